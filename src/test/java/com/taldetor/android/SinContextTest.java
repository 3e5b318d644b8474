/*
 * Starts a new SinContext against the stub server, then checks that the settings request goes out
 * and that the app's item from the answer is applied.
 */
package com.taldetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SinContextTest {

	@Test
	public void startFetchesConfigAndRemoteConfigListenerAppliesIt() throws Exception {
		StubServer server = TestServer.start();
		// SinContext is a process-wide singleton: start from a new one
		Field f = SinContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);

		// Counting the earlier requests lets the check look only at the ones this start sends.
		int sent = server.requests().size();
		SinContext.getContext().start(RuntimeEnvironment.getApplication());
		SinContext c = SinContext.getContext();
		// The config arrives on another thread, so the test polls for up to 20 seconds until the
		// forced-refresh flag shows the listener has applied it.
		long end = System.currentTimeMillis() + 20000;
		while (!c.isAdRefreshForce() && System.currentTimeMillis() < end)
			Thread.sleep(50);

		assertTrue(server.requests().subList(sent, server.requests().size()).contains("GET http://ads-config.example/android/settings.php?appType=photo&appId=loveframes"));
		// values of the app's own item (photo / loveframes) in stubs/server/settings.json
		assertTrue(c.isAdRefreshForce());
		assertEquals("pub:ExamplePublisher", c.getMarketQuery());
		assertEquals("love, valentine, photo frames", c.getKeyWords());
		assertEquals("ExamplePublisher photo", c.getMarketQueryForCategory("photo"));
	}
}
