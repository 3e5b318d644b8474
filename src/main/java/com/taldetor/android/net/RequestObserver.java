package com.taldetor.android.net;

import org.json.JSONObject;

/**
 * Told the outcome of an asynchronous request. On error the json is what was received so far
 * (an empty object when nothing was).
 */
public interface RequestObserver {

	public void onSuccess(JSONObject json);

	public void onError(JSONObject json, Exception e);
}
