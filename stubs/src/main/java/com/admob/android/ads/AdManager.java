// Stand-in for the AdMob SDK's AdManager: keeps the test devices it is given, nothing more.
package com.admob.android.ads;

public class AdManager {

	static String[] testDevices = null;

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
