/*
 * Wraps HttpURLConnection for JSON calls. The blocking get helpers and the async get/post helpers
 * all go through request, which opens the connection via open (space escaping, timeouts, no
 * caches), writes a form body when there is one and hands off to read. read turns a status of 400
 * or more into an IOException and always disconnects. The async helpers start one thread per call
 * and call the RequestObserver on it, so an observer that touches views has to post back to the
 * main thread. doUpload builds a multipart body itself and runs on the caller's thread.
 */
package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldetor.android.L;
import com.taldetor.android.net.RequestObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP through HttpURLConnection. The blocking calls never give null: a failed call (no
 * connection, an HTTP error status, a body that is not JSON) gives an empty object or array.
 */
public class NetUtils {

	private static final String TAG = "NetUtils - ";
	/**
	 * Used for both the connect and the read timeout, in milliseconds: 20000 is 20 s each, so one
	 * slow call can take about 40 s.
	 */
	private static final int TIMEOUT = 20000;

	public static JSONObject getToJson(String url) {
		try {
			// A null form makes request send a plain GET.
			return new JSONObject(request(url, null));
		} catch (Exception e) {
			L.e(TAG, "getToJson() failed url:", url, e);
			return new JSONObject();
		}
	}

	public static JSONArray getToJsonArray(String url) {
		try {
			return new JSONArray(request(url, null));
		} catch (Exception e) {
			L.e(TAG, "getToJsonArray() failed url:", url, e);
			return new JSONArray();
		}
	}

	/**
	 * GET on a new thread; the observer is called on that thread.
	 */
	public static void getToJsonAsync(final String url, final RequestObserver observer) {
		// A new, unpooled thread for each call; nothing limits how many run at once.
		new Thread() {
			public void run() {
				call(url, null, observer);
			}
		}.start();
	}

	/**
	 * Form POST (application/x-www-form-urlencoded) on a new thread; the observer is called on
	 * that thread.
	 */
	public static void postToJsonAsyc(final String url, final HashMap<String, String> params, final RequestObserver observer) {
		new Thread() {
			public void run() {
				StringBuilder form = new StringBuilder();
				try {
					for (Map.Entry<String, String> p : params.entrySet()) {
						if (form.length() > 0)
							form.append('&');
						// Each key and value is encoded as a UTF-8 form field, and String.valueOf
						// turns a null value into the text "null"; for example {"q": "a b"}
						// becomes q=a+b.
						form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
					}
				} catch (IOException e) {
					// UnsupportedEncodingException is an IOException, so it lands here; the
					// observer gets an empty object and no request is sent.
					observer.onError(new JSONObject(), e);
					return;
				}
				call(url, form.toString(), observer);
			}
		}.start();
	}

	private static void call(String url, String form, RequestObserver observer) {
		// Starts empty so that onError receives {} when the request or the parse fails, as
		// RequestObserver promises.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(request(url, form));
		} catch (Exception e) {
			L.e(TAG, "request failed url:", url, e);
			// The return keeps onSuccess from running as well: each call gives exactly one
			// callback.
			observer.onError(json, e);
			return;
		}
		observer.onSuccess(json);
	}

	/**
	 * Multipart POST of the image to url + "?upload" + data (data is the rest of the query,
	 * starting with "=1&..."). Returns the response body.
	 */
	public static String doUpload(InputStream image, String url, String data, String ext) throws IOException {
		// The millisecond timestamp makes it unlikely that the boundary occurs inside the image
		// bytes.
		String boundary = "----upload" + System.currentTimeMillis();
		// data has to start with "=1&..." so the query reads "?upload=1&..."; beyond open's space
		// replacement, nothing is encoded.
		HttpURLConnection conn = open(url + "?upload" + data);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		// The part is named "uploadedfile" and its filename is "image" plus ext, so ".png" gives
		// "image.png" and ext has to carry its dot.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"image" + ext
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		byte[] buf = new byte[8192];
		int n;
		while ((n = image.read(buf)) > 0)
			out.write(buf, 0, n);
		// The closing delimiter is the boundary followed by "--". Closing out ends the body before
		// read asks for the response; the image stream is not closed here.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
		// platform throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String request(String url, String form) throws IOException {
		HttpURLConnection conn = open(url);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Declares UTF-8 to match the bytes written below.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		// Callers build queries with spaces left in (e.g. a gift description); the platform's client
		// sends them as %20, so do the same here.
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Caching is off so that every call reaches the server.
		conn.setUseCaches(false);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			int status = conn.getResponseCode();
			// A status of 400 or more throws before the body is read, so the JSON helpers return
			// their empty fallback instead of parsing an error page.
			if (status >= 400)
				throw new IOException("HTTP " + status + " for " + conn.getURL());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8, whatever charset the response declares.
			return body.toString("UTF-8");
		} finally {
			// Runs even when the status check or the read throws, so the connection is always
			// released.
			conn.disconnect();
		}
	}
}
