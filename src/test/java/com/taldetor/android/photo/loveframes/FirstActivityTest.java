/*
 * Robolectric tests of the start screen: launch() waits until the remote configuration and the
 * start message have reached the shared SinContext, then the tests check the buttons, screen size,
 * service requests and ad view. The back key's exit dialog is tested for its two portal rows,
 * which open view links with promo queries, and for its two buttons.
 */
package com.taldetor.android.photo.loveframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.taldetor.android.SinContext;
import com.taldetor.android.TestServer;
import com.taldetor.android.ads.TaldetorAdView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	private StubServer server;
	/**
	 * Size of the request log at test start, so sentSince only sees this test's requests.
	 */
	private int sent;

	@Before
	public void freshContext() throws Exception {
		server = TestServer.start();
		sent = server.requests().size();
		// SinContext is a process-wide singleton: start each test from a new one
		Field f = SinContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Launches the start screen and waits until the remote configuration is applied. */
	private FirstActivity launch() throws Exception {
		FirstActivity a = Robolectric.buildActivity(FirstActivity.class).setup().get();
		// Polls every 50 ms for up to 20 seconds until the config is loaded, its marketQuery is
		// copied into the context, and a message=start request is logged.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && (SinContext.getContext().getJsonConfig() == null
				|| !SinContext.getContext().getJsonConfig().optString("marketQuery").equals(SinContext.getContext().getMarketQuery())
				|| !sentSince("message=start"))) {
			Thread.sleep(50);
		}
		// A short pause and an idle let work posted after the config arrives reach the views.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private boolean sentSince(String part) {
		List<String> r = server.requests();
		for (String line : r.subList(sent, r.size()))
			if (line.contains(part))
				return true;
		return false;
	}

	@Test
	public void launchStartsSinContextShowsButtonsAndAppliesConfig() throws Exception {
		FirstActivity a = launch();
		assertTrue(a.findViewById(R.id.getImageButtonId).isShown());
		assertTrue(a.findViewById(R.id.getImageFromCameraButtonId).isShown());
		RelativeLayout adPanel = (RelativeLayout) a.findViewById(R.id.ad_panel);
		TaldetorAdView adView = (TaldetorAdView) adPanel.getChildAt(0);

		assertEquals(a.getResources().getDisplayMetrics().widthPixels, SinContext.getContext().getScreenWidth());
		assertEquals(a.getResources().getDisplayMetrics().heightPixels, SinContext.getContext().getScreenHeight());
		assertTrue(sentSince("/android-apps/service.php?query=message"));
		// The settings request names this app's type and short name.
		assertTrue(sentSince("/android/settings.php?appType=" + a.getString(R.string.app_type) + "&appId=" + a.getString(R.string.app_name_short)));
		// the config's item for this app prepared the ad view
		assertNotEquals(TaldetorAdView.AdProvilderPolicy.NONE, adView.provider);
	}

	private AlertDialog back(FirstActivity a) {
		// Back is consumed and must leave a showing dialog.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private String pickRow(FirstActivity a, int row) {
		// Clicks a list row of the exit dialog and returns the URL it opened.
		shadowOf(back(a)).clickOnItem(row);
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void backShowsExitDialogWithPortalRowsQuitAndCancel() throws Exception {
		FirstActivity a = launch();
		JSONObject config = SinContext.getContext().getJsonConfig();
		String appType = a.getString(R.string.app_type);
		String categoryQuery = null;
		JSONArray categories = config.getJSONArray("categories");
		// Finds the category entry named like the app type; row 0 must carry its marketQuery.
		for (int i = 0; i < categories.length(); i++)
			if (categories.getJSONObject(i).getString("category").equals(appType))
				categoryQuery = categories.getJSONObject(i).getString("marketQuery");

		String url = pickRow(a, 0);
		assertTrue(url, url.startsWith(SinContext.appsUrl + "?app_short_name=" + a.getString(R.string.app_name_short)));
		assertTrue(url, url.contains("&promoQuery=" + categoryQuery + "&"));
		// The URL ends with campaign=exit_0 in encoded form.
		assertTrue(url, url.endsWith("campaign%3Dexit_0"));

		url = pickRow(a, 1);
		assertTrue(url, url.contains("&promoQuery=" + config.getString("marketQuery") + "&"));
		assertTrue(url, url.endsWith("campaign%3Dexit_1"));

		AlertDialog d = back(a);
		// Positive only dismisses the dialog; the negative button quits.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());

		back(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
