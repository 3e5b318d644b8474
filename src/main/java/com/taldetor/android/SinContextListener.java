package com.taldetor.android;

import org.json.JSONObject;

/**
 * Told by SinContext when the remote configuration has been fetched.
 */
public interface SinContextListener {

	public void onSinConfigurationChange(JSONObject jsonConfig);
}
