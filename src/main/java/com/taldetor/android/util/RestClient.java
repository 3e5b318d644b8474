package com.taldetor.android.util;

import org.json.JSONObject;

public class RestClient {

	/**
	 * Same as NetUtils.getToJson: a failed call gives an empty object.
	 */
	public static JSONObject toJSON(String url) {
		return NetUtils.getToJson(url);
	}
}
