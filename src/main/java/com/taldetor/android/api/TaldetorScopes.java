/*
 * Storage scopes that Taldetor.getAppKey uses to name preference files.
 */
package com.taldetor.android.api;

public enum TaldetorScopes {

	TALDETOR,
	APPLICATION,
	PROFILE
	
}
