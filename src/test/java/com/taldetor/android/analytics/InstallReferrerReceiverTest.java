/*
 * Sends two install referrer broadcasts to the app and checks in the stub server's request log
 * that only the one with from, to and campaign is passed on.
 */
package com.taldetor.android.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.taldetor.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

	private static final String SENT = "GET http://referrals.example/taldetor/referrer.php?action=2";

	private void broadcast(String referrer) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage aims the broadcast at the app itself, and idling the main looper delivers it.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		app.sendBroadcast(intent.putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wellFormedReferrerIsSentBadlyFormedIsNot() throws Exception {
		StubServer server = TestServer.start();
		// the "to" pair is missing
		broadcast("from=photo_bad&campaign=promo1");
		broadcast("from=photo_other&to=photo_loveframes&campaign=spring sale");

		// The space in the campaign arrives encoded as a plus.
		String good = SENT + "&from=photo_other&to=photo_loveframes&campaign=spring+sale";
		long end = System.currentTimeMillis() + 20000;
		// Idling inside the loop lets work posted back to the main thread run while the test
		// waits.
		while (!server.requests().contains(good) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The extra wait gives a late request for the bad referrer time to appear before the
		// negative check.
		Thread.sleep(300);

		assertTrue(server.requests().toString(), server.requests().contains(good));
		assertFalse(server.requests().toString(), server.requests().toString().contains("photo_bad"));
	}
}
