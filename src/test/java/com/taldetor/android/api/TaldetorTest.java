/*
 * Covers Taldetor.init against the stub server: registering the user, caching the app config,
 * per-profile mode values, the shutdown hook, an account email with a plus, and falling back to
 * the cache when the server cannot be reached. start() is shared with other test classes; it waits
 * for the observer's answer and then joins the thread that delivered it, so the listeners have run
 * before the caller checks anything.
 */
package com.taldetor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldetor.android.R;
import com.taldetor.android.TestServer;
import com.taldetor.android.net.RequestObserver;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaldetorTest {

	/** Taldetor.init against the stub server; returns the addUser answer once the worker thread (observer, listeners) is done. */
	public static JSONObject start(TaldetorShutdownHook hook) throws Exception {
		TestServer.start();
		final Object[] got = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Taldetor.init(RuntimeEnvironment.getApplication(), null, null, null, hook, new RequestObserver() {
			public void onSuccess(JSONObject json) {
				got[0] = json;
				got[1] = Thread.currentThread();
				done.countDown();
			}

			public void onError(JSONObject json, Exception e) {
				// Throwing here fails the worker thread, not the test, so the latch is never
				// released and the await assertion fails instead.
				throw new AssertionError(e);
			}
		}, true);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		((Thread) got[1]).join(10000);
		return (JSONObject) got[0];
	}

	@Test
	public void initRegistersTheDeviceUserAndServesTheCachedAppConfig() throws Exception {
		final Context[] shutdownWith = new Context[1];
		// The first init only makes sure an instance exists for addListener; the second init must
		// then notify that listener.
		start(null);
		final CountDownLatch changed = new CountDownLatch(1);
		Taldetor.getInstance().addListener(changed::countDown);
		JSONObject json = start(ctx -> shutdownWith[0] = ctx);
		assertTrue(changed.await(1, TimeUnit.SECONDS));

		Taldetor t = Taldetor.getInstance();
		assertEquals(json.getJSONObject("User").getString("email"), t.getUser().getEmail());
		assertEquals(json.getJSONObject("User").getInt("userId"), (int) t.getUser().getId());
		assertEquals(json.getJSONObject("Player").getJSONObject("userProfile").getInt("profileId"), (int) t.getPlayer().getProfile().getId());
		assertTrue(t.getApp().getTotalUsers() > 0);
		assertEquals("photo", t.getAppCatalog().getAppCategories().get(0).getName());
		// AppConfig of settings.json for photo/loveframes, read back from the cache
		assertEquals("love, valentine, photo frames", t.getKeyWords());
		assertEquals("ExamplePublisher photo", t.getMarketQuery());
		assertEquals("ADSENSE", t.getAdProvider());
		// versionCode is static, so setting it below the server's offer makes an update available.
		Taldetor.versionCode = 0; // the server offers versionCode 1
		assertTrue(t.isUpdateAvailable());

		t.setCurrentAppMode("easy");
		t.setCurrentSubAppUID("level1");
		assertEquals("easy", t.getCurrentAppMode());
		assertEquals("level1", t.getCurrentSubAppUID());
		// Mode and sub-app values are kept per profile, so a new profile id makes them read as
		// null.
		t.getPlayer().getProfile().setId(-1); // another profile keeps its own
		assertNull(t.getCurrentAppMode());
		assertNull(t.getCurrentSubAppUID());

		Taldetor.shutdown();
		// shutdown hands the hook the application that init was given.
		assertSame(RuntimeEnvironment.getApplication(), shutdownWith[0]);
	}

	@Test
	public void anAccountEmailWithAPlusRegistersUnchanged() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The email goes into the prefs file named sinPref_ plus the app's short name, where init
		// looks for the account.
		ctx.getSharedPreferences("sinPref_" + ctx.getString(R.string.app_name_short), 0).edit().putString("accountEmail", "ann+frames@example.org").commit();
		start(null);
		assertEquals("ann+frames@example.org", Taldetor.getInstance().getUser().getEmail());
	}

	@Test
	public void aLaterStartWithoutTheServerReadsTheCache() throws Exception {
		JSONObject json = start(null);
		String proxyPort = System.getProperty("http.proxyPort");
		// A socket bound and then closed gives a port nothing listens on, so the proxy refuses and
		// init gets no answer.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			assertEquals(0, start(null).length()); // no answer
		} finally {
			// The stub server's port is restored even if the assertion fails, since TestServer
			// sets it only once per run.
			System.setProperty("http.proxyPort", proxyPort);
		}
		Taldetor t = Taldetor.getInstance();
		assertEquals(json.getJSONObject("Player").getInt("playerId"), (int) t.getPlayer().getId());
		assertEquals(json.getJSONObject("User").getInt("userId"), (int) t.getUser().getId());
		assertEquals("love, valentine, photo frames", t.getKeyWords());
		assertEquals(1, t.getAppCatalog().getAppCategories().size());
	}
}
