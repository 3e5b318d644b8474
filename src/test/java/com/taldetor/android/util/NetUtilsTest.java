/*
 * Checks NetUtils failure paths against the TestServer. The synchronous calls give an empty JSON
 * object or array. The asynchronous call reports onError with an empty object and an IOException.
 */
package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldetor.android.TestServer;
import com.taldetor.android.net.RequestObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

	@Test
	public void failedCallsGiveEmptyObjectOrArrayAndOnError() throws Exception {
		TestServer.start();
		// the server answers 404 for an app it has no configuration for, and for a missing file
		assertEquals(0, NetUtils.getToJson("http://ads-config.example/android/settings.php?appType=photo&appId=unknown").length());
		assertEquals(0, NetUtils.getToJsonArray("http://frames.example/no/such/file.json").length());

		// The callback runs on another thread. The array carries its values back, and the latch
		// makes the test wait up to 20 s. If onSuccess fires instead, result[0] stays null and the
		// length check throws.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		// a referral without "from" is refused (400)
		NetUtils.getToJsonAsync("http://tracker.example/promo/referrer.php?campaign=x", new RequestObserver() {
			public void onSuccess(JSONObject json) {
				done.countDown();
			}

			public void onError(JSONObject json, Exception e) {
				result[0] = json;
				result[1] = e;
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(0, ((JSONObject) result[0]).length());
		assertTrue(result[1] instanceof java.io.IOException);
	}
}
