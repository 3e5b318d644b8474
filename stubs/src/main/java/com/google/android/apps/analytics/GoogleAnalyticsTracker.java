// Stand-in for the Google Analytics for Android tracker: records what it is sent, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instance = null;

	private final ArrayList<String> sent = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	public void start(String account, Context context) {
		record("start " + account);
	}

	public void stop() {
		record("stop");
	}

	public void trackPageView(String page) {
		record("pageView " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void dispatch() {
		record("dispatch");
	}

	/** What the tracker was sent so far, one line per call, oldest first. */
	public synchronized List<String> sent() {
		return new ArrayList<String>(sent);
	}

	private synchronized void record(String line) {
		sent.add(line);
	}
}
