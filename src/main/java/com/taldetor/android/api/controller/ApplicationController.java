/*
 * Stores JSON values as strings in Taldetor's shared preferences, picked by scope, app mode and
 * sub app UID. The getters parse the stored string and fall back to a new empty object or array,
 * so callers never get null. The putters serialize with toString() and commit synchronously.
 */
package com.taldetor.android.api.controller;

import com.taldetor.android.L;
import com.taldetor.android.api.Taldetor;
import com.taldetor.android.api.TaldetorScopes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local JSON cache, kept in Taldetor's shared preferences of the given scope, app mode and sub app.
 * A key not cached (or not readable) gives an empty object / array.
 */
public class ApplicationController {

	private static final String TAG = "ApplicationController - ";

	public JSONObject getJsonObjForKey(String key, TaldetorScopes scope, String appMode, String subAppUID) {
		// The null default tells an absent key apart from a stored value.
		String value = Taldetor.getInstance().getSharedPreferences(scope, appMode, subAppUID).getString(key, null);
		if(value != null) {
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				// A malformed value is logged and treated as absent; it stays in preferences until
				// it is overwritten.
				L.e(TAG, "cached ", key, " is no JSON object", e);
			}
		}
		return new JSONObject();
	}

	public JSONArray getJsonArrayForKey(String key, TaldetorScopes scope, String appMode, String subAppUID) {
		String value = Taldetor.getInstance().getSharedPreferences(scope, appMode, subAppUID).getString(key, null);
		if(value != null) {
			try {
				return new JSONArray(value);
			} catch (JSONException e) {
				L.e(TAG, "cached ", key, " is no JSON array", e);
			}
		}
		return new JSONArray();
	}

	public void putJsonObjForKey(String key, JSONObject value, TaldetorScopes scope, String appMode, String subAppUID) {
		// commit() writes on the calling thread and returns once the value is stored; a null value
		// throws NullPointerException at toString().
		Taldetor.getInstance().getSharedPreferences(scope, appMode, subAppUID).edit().putString(key, value.toString()).commit();
	}

	public void putJsonArrayForKey(String key, JSONArray value, TaldetorScopes scope, String appMode, String subAppUID) {
		Taldetor.getInstance().getSharedPreferences(scope, appMode, subAppUID).edit().putString(key, value.toString()).commit();
	}
}
