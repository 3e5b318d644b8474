package com.taldetor.android;

/**
 * Values kept for the app's session.
 */
public class SinPreferenceManager {

	// fan total from the apps portal, set when the user becomes a fan (Utils.addFan)
	public static int fanUsers = 0;
}
