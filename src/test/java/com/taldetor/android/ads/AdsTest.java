/*
 * Exercises the ad views: SinAdView switching among providers, PhotoAdView and FirstActivity
 * picking their provider from a remote config, and TaldetorBannerView loading its bundled page.
 * Before each test the SinContext singleton is reset and a plain activity is built. config()
 * builds the smallest JSON tree the views read, categories then categoryItems, matched by the
 * app's app_type and app_name_short strings.
 */
package com.taldetor.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.admob.android.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.TestServer;
import com.taldetor.android.photo.loveframes.FirstActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private Activity activity;

	@Before
	public void freshContext() throws Exception {
		// SinContext is a process-wide singleton: start each test from a new one
		Field f = SinContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);
		// setup() takes the activity through create, start and resume, so views built on it have a
		// live context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A remote config whose item for this app names the given provider and keywords. */
	private JSONObject config(String adProvider, String keywords) throws Exception {
		// The item sets both keyWords and keywords, plus versionCode 7, which the photo test reads
		// back through getVersionLatest.
		JSONObject item = new JSONObject().put("itemUri", activity.getString(R.string.app_name_short))
				.put("adProvider", adProvider).put("keyWords", keywords).put("keywords", keywords).put("versionCode", 7);
		JSONObject category = new JSONObject().put("category", activity.getString(R.string.app_type))
				.put("categoryItems", new JSONArray().put(item));
		return new JSONObject().put("categories", new JSONArray().put(category));
	}

	@Test
	public void sinAdViewShowsOnlyTheChosenProvidersView() {
		SinAdView v = new SinAdView(activity);
		v.startProvider(SinAdView.SinAdProvider.ADMOB, false);
		// Starting a provider leaves exactly one child, that provider's own view.
		assertEquals(1, v.getChildCount());
		assertTrue(v.getChildAt(0) instanceof AdView);
		// the AdMob view has not received an ad yet, the other providers always report one
		assertFalse(v.hasAd());
		// a retry of the AdMob request still waits on the UI thread when the provider changes
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		v.refreshAds();
		ShadowPausedAsyncTask.overrideExecutor(null);

		// Idling the main looper runs the waiting AdMob retry after the switch, and the child
		// count must still be one.
		v.startProvider(SinAdView.SinAdProvider.TALDETOR, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, v.getChildCount());
		TaldetorBannerView banner = (TaldetorBannerView) v.getChildAt(0);
		// Keywords set on SinAdView are passed on to the current banner.
		v.setKeywords("love, frames");
		assertEquals("love, frames", banner.getKeywords());
		assertTrue(v.hasAd());

		// NONE removes every ad view.
		v.startProvider(SinAdView.SinAdProvider.NONE, false);
		assertEquals(0, v.getChildCount());
	}

	@Test
	public void photoAdViewAppliesItsItemOfTheConfig() throws Exception {
		// the item names AdMob, not the app's default provider (props_ad_provider)
		SinContext.getContext().setJsonConfig(config("ADMOB", "love, frames"));
		PhotoAdView v = new PhotoAdView(activity);
		// Running AsyncTask work inline and then idling the main looper lets both the background
		// load and what it posts to the handler finish before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		v.loadData(new Handler(Looper.getMainLooper()));
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PhotoAdView.SinAdProvider.ADMOB, v.sinAdProvider);
		assertEquals(1, v.getChildCount());
		assertTrue(v.getChildAt(0) instanceof AdView);
		assertEquals("love, frames", SinContext.getContext().getKeyWords());
		// The item's versionCode 7 is kept as the latest version.
		assertEquals(7, SinContext.getContext().getVersionLatest());
	}

	@Test
	public void firstActivityPreparesItsAdPanelFromALoadedConfig() throws Exception {
		// SinContext is started against the stub server, then its loaded settings are replaced
		// with a MOBCLIX_ADSENSE item before the activity reads them.
		TestServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SinContext.getContext().start(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(null);
		SinContext.getContext().setJsonConfig(config("MOBCLIX_ADSENSE", "love,frames"));

		FirstActivity a = Robolectric.buildActivity(FirstActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup panel = (ViewGroup) a.findViewById(R.id.ad_panel);
		// The ad view is the last child of ad_panel.
		TaldetorAdView v = (TaldetorAdView) panel.getChildAt(panel.getChildCount() - 1);

		assertEquals(TaldetorAdView.AdProvilderPolicy.MOBCLIX_ADSENSE, v.provider);
		// MOBCLIX_ADSENSE keeps both views, Google's at index 0 and Mobclix's at index 1.
		assertEquals(2, v.getChildCount());
		assertTrue(v.getChildAt(0) instanceof GoogleAdView);
		assertTrue(v.getChildAt(1) instanceof MobclixAdView);
		assertEquals("love,frames", SinContext.getContext().getKeyWords());
		// the Mobclix view loaded, so its listener shows it
		assertEquals(1, v.getDisplayedChild());
	}

	@Test
	public void bannerLoadsItsPageWithTheSinInterface() throws Exception {
		TaldetorBannerView v = new TaldetorBannerView(activity);
		ShadowWebView web = shadowOf(v);
		// The banner loads its page from the app's assets when it is built.
		assertEquals("file:///android_asset/banner.html", web.getLastLoadedUrl());
		assertTrue(v.getSettings().getJavaScriptEnabled());
		// the page calls sin.testJs2Java(): the platform hands pages only annotated methods
		assertTrue(web.getJavascriptInterface("sin").getClass().getMethod("testJs2Java").isAnnotationPresent(JavascriptInterface.class));

		InputStream in = activity.getAssets().open("banner.html");
		// The \A delimiter makes Scanner return the whole asset up to the end of input.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page.contains("sin.testJs2Java()"));
	}
}
