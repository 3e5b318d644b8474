/*
 * Builds a User from JSON: the id stays null without "userId", and the email defaults to "".
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFactory
{
	public static User createUser(JSONObject json) throws JSONException
	{
		User user = new User();
		if (json.has("userId"))
			user.setId(json.getInt("userId"));
		user.setEmail(json.optString("email"));
		return user;
	}
}
