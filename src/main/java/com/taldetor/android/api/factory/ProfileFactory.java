/*
 * Converts Profile objects to and from JSON. Reading defaults name and picUrl to ""; toJSON writes
 * all three fields.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFactory
{
	/**
	 * A missing "profileId" leaves the id null.
	 */
	public static Profile createProfile(JSONObject json) throws JSONException
	{
		Profile profile = new Profile();
		// The has() check leaves the Integer id null, rather than 0, when the key is absent.
		if (json.has("profileId"))
			profile.setId(json.getInt("profileId"));
		profile.setName(json.optString("name"));
		profile.setPicUrl(json.optString("picUrl"));
		return profile;
	}

	public static JSONObject toJSON(Profile profile)
	{
		JSONObject json = new JSONObject();
		try
		{
			// getId() is an Integer, so put(String, Object) is chosen; a null id removes the key,
			// and the JSON has no "profileId", as it had when it was parsed.
			json.put("profileId", profile.getId());
			json.put("name", profile.getName());
			json.put("picUrl", profile.getPicUrl());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
