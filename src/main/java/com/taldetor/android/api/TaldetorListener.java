/*
 * Callback notified by Taldetor.notifyListeners when shared state changes.
 */
package com.taldetor.android.api;

public interface TaldetorListener {

	public void onChange();
	
}
