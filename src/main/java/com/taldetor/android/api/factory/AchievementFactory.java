/*
 * Converts between Achievement objects and their JSON form, passing the nested user profile
 * through ProfileFactory in both directions. Parsing needs "level" but defaults score to 0 and
 * leaves the profile null when it is absent.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Achievement;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementFactory
{
	/**
	 * An object without "level" (e.g. an empty answer) is no achievement: JSONException.
	 */
	public static Achievement createAchievement(JSONObject json) throws JSONException
	{
		Achievement achievement = new Achievement();
		achievement.setLevel(json.getInt("level"));
		achievement.setScore(json.optInt("score"));
		JSONObject profileJson = json.optJSONObject("userProfile");
		if (profileJson != null)
			achievement.setUserProfile(ProfileFactory.createProfile(profileJson));
		return achievement;
	}

	public static JSONObject toJSON(Achievement achievement)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("level", achievement.getLevel());
			json.put("score", achievement.getScore());
			// The key is omitted rather than written as null, matching the optional read in
			// createAchievement.
			if (achievement.getUserProfile() != null)
				json.put("userProfile", ProfileFactory.toJSON(achievement.getUserProfile()));
		}
		catch (JSONException e)
		{
			// A failure is printed and the object built so far is returned.
			e.printStackTrace();
		}
		return json;
	}
}
