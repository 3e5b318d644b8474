// Stand-in for the Mobclix SDK's session calls: remembers the activity between onCreate and onStop.
package com.mobclix.android.sdk;

import android.app.Activity;

public class Mobclix {

	static Activity session = null;

	public static void onCreate(Activity activity) {
		session = activity;
	}

	public static void onStop(Activity activity) {
		if (session == activity) {
			session = null;
		}
	}
}
