/*
 * Builds Achievements from {"achievementList": [...], "maxLevel": n}, parsing each entry with
 * AchievementFactory. A missing list, or any entry without a level, throws JSONException and
 * nothing is returned.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsFactory
{
	public static Achievements createAchievements(JSONObject json) throws JSONException
	{
		JSONArray listJson = json.getJSONArray("achievementList");
		List<Achievement> list = new ArrayList<Achievement>();
		for (int i = 0; i < listJson.length(); i++)
		{
			list.add(AchievementFactory.createAchievement(listJson.getJSONObject(i)));
		}
		Achievements achievements = new Achievements();
		achievements.setAchievementList(list);
		// -1 marks an absent maxLevel, so it cannot be confused with a real 0.
		achievements.setMaxLevel(json.optInt("maxLevel", -1));
		return achievements;
	}
}
