package com.taldetor.android.ads;

import com.google.ads.AdSenseSpec;

/**
 * The app's AdSense request spec, built with the client id from the string resources.
 */
public class ExtendedAdSenseSpec extends AdSenseSpec {

	public ExtendedAdSenseSpec(String clientId) {
		super(clientId);
	}
}
