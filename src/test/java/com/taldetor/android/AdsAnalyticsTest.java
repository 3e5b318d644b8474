/*
 * Checks that analytics calls reach the tracker only between start and stop, first through
 * SinContext and then through Taldetor.init and shutdown. Each part notes the tracker's log size
 * beforehand and compares only the entries added since, so traffic from earlier tests does not
 * matter.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.api.Taldetor;
import com.taldetor.android.net.RequestObserver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

	private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	/**
	 * Entries logged after index from; subList is a view of the tracker's list, and each caller
	 * compares it at once.
	 */
	private List<String> sentSince(int from) {
		List<String> sent = tracker.sent();
		return sent.subList(from, sent.size());
	}

	@Test
	public void trackingReachesTheTrackerOnlyWhileStarted() throws Exception {
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// SinContext is a process-wide singleton: start from a new one
		Field f = SinContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);

		int from = tracker.sent().size();
		// Tracked before start, so it must not show up in the expected list.
		SinContext.trackEvent("clicks", "before", "start");
		// Running AsyncTask work inline makes start finish its background step before the next
		// line, and the override is reset right after so other code keeps the normal executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SinContext.getContext().start(app);
		ShadowPausedAsyncTask.overrideExecutor(null);
		SinContext.trackPageView("/frames");
		SinContext.getContext().stop();
		SinContext.trackEvent("clicks", "after", "stop");
		// Start logs the configured analytics id and then a flow/start event, and each tracked
		// call is followed by a dispatch.
		assertEquals(Arrays.asList("start " + app.getString(R.string.props_google_analitics),
				"event flow/start/start/1", "dispatch", "pageView /frames", "dispatch", "stop"), sentSince(from));

		from = tracker.sent().size();
		Taldetor.init(app, null, null, null, null, new RequestObserver() {
			public void onSuccess(JSONObject json) {
			}

			public void onError(JSONObject json, Exception e) {
			}
		}, true);
		Properties props = new Properties();
		props.load(app.getAssets().open("taldetor.properties"));
		Taldetor.trackEvent("clicks", "gift", "sent");
		Taldetor.shutdown();
		assertEquals(Arrays.asList("start " + props.getProperty(Taldetor.PROP_KEY_GOOGLE_ANALYTICS),
				"event flow/start/start/1", "dispatch", "event clicks/gift/sent/1", "dispatch", "stop"), sentSince(from));
	}
}
