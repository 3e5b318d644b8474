/*
 * Drives each DialogUtils dialog under Robolectric. Each test shows a dialog, idles the main
 * looper and fetches the dialog through ShadowAlertDialog. It then clicks a button, picks an item
 * or presses back. Results are checked through the intents the activity started, observer call
 * counts, toasts and the request log of the StubServer returned by TestServer.start.
 */
package com.taldetor.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.taldetor.android.FlowObserver;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;
import com.taldetor.android.TestServer;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	/**
	 * Its request log is compared before and after a flow, so only that flow's requests are
	 * counted.
	 */
	private StubServer server;
	private Activity activity;
	private String portal;

	@Before
	public void setUp() {
		server = TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Common prefix of every listing URI the dialogs open. Tests append the query after
		// "&promoQuery=", then the encoded referrer.
		portal = SinContext.appsUrl + "?app_short_name=" + str("app_name_short") + "&app_type=" + str("app_type")
				+ "&app_package=" + activity.getPackageName() + "&promoQuery=";
	}

	private String str(String name) {
		// Reads the string resource by name through ResManager, so expected URIs use the same
		// values the dialogs use.
		return activity.getString(ResManager.getResStringId(activity, name));
	}

	private AlertDialog shown() {
		// show() work runs only once the main looper is idled. If no dialog was shown,
		// getLatestAlertDialog gives null and the next line throws.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idled again so click handlers and the dismissal run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened() {
		// getNextStartedActivity removes the intent it returns, so each call checks a different
		// launch. It gives null when nothing was started.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void promoMoreListsCategoriesAndOpensPickedOneOrDefaultListing() throws Exception {
		// org.json accepts single-quoted strings. The second category has an empty marketQuery so
		// the fallback can be checked.
		JSONObject config = new JSONObject("{'categories':["
				+ "{'category':'love','categoryName':'Love apps','marketQuery':'loveQuery'},"
				+ "{'category':'kids','categoryName':'Kids apps','marketQuery':''}]}");
		DialogUtils.showPromoMoreDialog(activity, config);
		AlertDialog d = shown();
		assertArrayEquals(new CharSequence[] { "Love apps", "Kids apps" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(0);
		// The referrer is URL-encoded, with %3D for '=' and %26 for '&'. Decoded, the whole value
		// reads from=<type>_<short>&campaign=catalog_love.
		String prefix = portal + "loveQuery&referrer=from%3D" + str("app_type") + "_" + str("app_name_short");
		assertEquals(prefix + "%26campaign%3Dcatalog_love", opened());

		// an empty query falls back to the general listing's name
		DialogUtils.showPromoMoreDialog(activity, config);
		shadowOf(shown()).clickOnItem(1);
		// Only the fallback query is checked here, not the campaign part.
		assertTrue(opened().contains("&promoQuery=PlayGameSite&referrer=from%3D"));

		DialogUtils.showPromoMoreDialog(activity, null);
		// Equality with nothing after the query shows that a null config adds no referrer.
		assertEquals(portal + SinContext.getContext().getMarketQuery(), opened());
	}

	@Test
	public void updateAvailableOpensAppListingAndTellsObserverOncePerWayOut() throws Exception {
		// A one-element array lets the anonymous observer change the count from inside.
		final int[] calls = { 0 };
		FlowObserver observer = new FlowObserver() {
			public void onContinue(Object result) {
				calls[0]++;
			}
		};
		// Each of the three exits, positive, negative and back, must call onContinue exactly once.
		DialogUtils.showUpdateAvailableDialog(activity, observer);
		click(shown(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, calls[0]);
		assertTrue(opened().startsWith(portal + activity.getPackageName() + "&referrer="));

		DialogUtils.showUpdateAvailableDialog(activity, observer);
		AlertDialog d = shown();
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		assertEquals(2, calls[0]);

		DialogUtils.showUpdateAvailableDialog(activity, observer);
		shown().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, calls[0]);
		// Nothing was consumed after the negative click, so this null shows that neither the
		// negative nor the back exit started an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The overload without an observer must still open the listing.
		DialogUtils.showUpdateAvailableDialog(activity);
		click(shown(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(opened().startsWith(portal + activity.getPackageName() + "&referrer="));
	}

	@Test
	public void mustUpdateCannotBeCancelledAndOpensTheGivenQuery() throws Exception {
		final int[] calls = { 0 };
		DialogUtils.showMustUpdateDialog(activity, "newVersionQuery", "Please update", new Observer() {
			public void update(Observable o, Object arg) {
				calls[0]++;
			}
		});
		AlertDialog d = shown();
		// Back does nothing on this dialog, so it stays showing.
		d.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isShowing());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, calls[0]);
		assertEquals(portal + "newVersionQuery&referrer=from%3D" + str("app_type") + "_" + str("app_name_short")
				+ "%26campaign%3DupdateMust%26action%3D1", opened());
	}

	/**
	 * Polls until the toast count differs from the given one or 20 s pass, then returns the count.
	 * On timeout the caller's assertEquals(1, ...) sees 0.
	 */
	private int waitForToast(int toasts) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.shownToastCount();
	}

	@Test
	public void becomeAFanAddsUserThenFanAndKeepsCountOrSaysNoNetwork() throws Exception {
		// Requests are recorded across the server's lifetime, so only those after this index
		// belong to this test.
		int sent = server.requests().size();
		SinPreferenceManager.fanUsers = -1;
		DialogUtils.showBecomeAFanDialog(activity, new Handler(Looper.getMainLooper()));
		click(shown(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, waitForToast(0));
		assertEquals(str("msg_thanks_for_becoming_fan"), ShadowToast.getTextOfLatestToast());
		List<String> r = server.requests().subList(sent, server.requests().size());
		int user = -1, fan = -1;
		// Keeps the last index of each query. The assertion then needs an addUser before the final
		// addFan.
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i).contains("/android-apps/service.php?query=addUser"))
				user = i;
			if (r.get(i).contains("/android-apps/service.php?query=addFan"))
				fan = i;
		}
		// On failure the message lists every request of the flow.
		assertTrue(r.toString(), user >= 0 && fan > user);

		// the device's user is the app's only fan
		DialogUtils.showYouAFanDialog(activity, null);
		assertEquals("1 Fans.", shadowOf(shown()).getMessage());

		sent = server.requests().size();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		DialogUtils.showBecomeAFanDialog(activity, new Handler(Looper.getMainLooper()));
		click(shown(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(str("msg_no_network_description"), ShadowToast.getTextOfLatestToast());
		// Gives any stray background request time to reach the server before the count is
		// compared. A later one would go unnoticed.
		Thread.sleep(300);
		assertEquals(sent, server.requests().size());
	}
}
