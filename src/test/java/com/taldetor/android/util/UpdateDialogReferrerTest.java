/*
 * Checks that OK on the update-available and must-update dialogs sends a referral GET. It does so
 * by polling the StubServer's request log for an exact line.
 */
package com.taldetor.android.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.taldetor.android.TestServer;

import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogReferrerTest {

	private StubServer server;

	/**
	 * Idles so the dialog shows, clicks OK, then polls for up to 20 s while idling. The match is
	 * exact, including the "GET " prefix and the order of parameters.
	 */
	private void clickOkAndAwait(String request) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 20000;
		while (!server.requests().contains(request) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(server.requests().toString(), server.requests().contains(request));
	}

	@Test
	public void updateAvailableAndMustUpdateSendTheirReferrer() throws Exception {
		server = TestServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		DialogUtils.showUpdateAvailableDialog(activity);
		// The update-available referral also carries a "to" parameter; the must-update one below
		// does not.
		clickOkAndAwait("GET http://tracker.example/promo/referrer.php?from=photo_loveframes&campaign=update&action=1&to=photo_loveframes");

		// An observer is required by this overload. It does nothing here because only the request
		// matters.
		DialogUtils.showMustUpdateDialog(activity, "query", "Please update", new Observer() {
			public void update(Observable o, Object arg) {
			}
		});
		clickOkAndAwait("GET http://tracker.example/promo/referrer.php?from=photo_loveframes&campaign=updateMust&action=1");
	}
}
