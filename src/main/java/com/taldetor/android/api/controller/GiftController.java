/*
 * An empty class: it declares no fields or methods.
 */
package com.taldetor.android.api.controller;

public class GiftController {

}
