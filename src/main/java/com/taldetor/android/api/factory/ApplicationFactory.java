/*
 * Maps one application JSON object onto an Application using only optional reads, so it never
 * throws: missing strings become "" and missing counts become 0.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Application;

import org.json.JSONObject;

public class ApplicationFactory
{
	public static Application createApplication(JSONObject json)
	{
		Application app = new Application();
		app.setAppUID(json.optString("appUID"));
		app.setType(json.optString("type"));
		app.setAppPackage(json.optString("package"));
		app.setName(json.optString("name"));
		app.setIcon(json.optString("icon"));
		app.setTotalUsers(json.optInt("totalUsers"));
		app.setTotalFans(json.optInt("totalFans"));
		app.setMaxLevel(json.optInt("maxLevel"));
		return app;
	}
}
