package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.SinPreferenceManager;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Utils {

	private static final String TAG = "Utils - ";

	// Requests to the apps portal go out one at a time, in the order they were asked for
	// (addUser before addFan).
	private static final ExecutorService portal = Executors.newSingleThreadExecutor();

	/**
	 * Sends a usage message ("start", exit and promo clicks) to the apps portal. The message is
	 * put in the URL as given (callers encode it when needed).
	 */
	public static void sendRemoteMessageAsync(final Context context, final String message) {
		final String url = portalUrl(context, "message") + "&message=" + message;
		portal.execute(new Runnable() {
			public void run() {
				L.d(TAG, "sendRemoteMessageAsync() - ", url, " response:", NetUtils.getToJson(url));
			}
		});
	}

	/**
	 * Registers this user of the app with the apps portal.
	 */
	public static void addUser(final Context context) {
		final String url = portalUrl(context, "addUser");
		portal.execute(new Runnable() {
			public void run() {
				L.d(TAG, "addUser() - response:", NetUtils.getToJson(url));
			}
		});
	}

	/**
	 * Registers this user as a fan of the app. On success the portal's fan count is stored in
	 * SinPreferenceManager.fanUsers; either way a toast tells the outcome (posted to handler).
	 */
	public static void addFan(final Context context, final Handler handler) {
		final String url = portalUrl(context, "addFan");
		portal.execute(new Runnable() {
			public void run() {
				JSONObject json = NetUtils.getToJson(url);
				L.d(TAG, "addFan() - response:", json);
				final String msg;
				if ("ok".equals(json.optString("status")) && json.has("fans")) {
					SinPreferenceManager.fanUsers = json.optInt("fans");
					msg = "msg_thanks_for_becoming_fan";
				} else {
					msg = "msg_fail_becoming_fan";
				}
				handler.post(new Runnable() {
					public void run() {
						showToastShort(context, ResManager.getResStringId(context, msg));
					}
				});
			}
		});
	}

	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void shareImage(Activity activity, Uri image, String type, String[] emails) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		intent.putExtra(Intent.EXTRA_STREAM, image);
		if (emails != null)
			intent.putExtra(Intent.EXTRA_EMAIL, emails);
		activity.startActivity(Intent.createChooser(intent, activity.getString(ResManager.getResStringId(activity, "menu_share"))));
	}

	/**
	 * The portal URL for a query, naming the app and the user (the account when known, else the
	 * device id).
	 */
	private static String portalUrl(Context context, String query) {
		String user = SinContext.getContext().getUserAccount();
		if (user == null)
			user = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return SinContext.serverUrl + "?query=" + query
				+ "&appType=" + context.getString(ResManager.getResStringId(context, "app_type"))
				+ "&appId=" + context.getString(ResManager.getResStringId(context, "app_name_short"))
				+ "&appPackage=" + context.getPackageName()
				+ "&user=" + URLEncoder.encode(String.valueOf(user));
	}
}
