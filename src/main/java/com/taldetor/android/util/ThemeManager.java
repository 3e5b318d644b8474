package com.taldetor.android.util;

import android.app.Application;

/**
 * The look of the app's screens; holds the application it belongs to.
 */
public class ThemeManager {

	private Application application;

	public ThemeManager(Application application) {
		this.application = application;
	}
}
