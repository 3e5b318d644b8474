/*
 * Parses a leaderboard answer: each entry of "achievements" becomes a Leader through createLeader,
 * which hands the nested achievement to AchievementFactory. A leader without an "achievement"
 * object, or one without a level, makes the whole parse throw.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Leader;
import com.taldetor.android.api.model.Leaderboard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFactory
{
	/**
	 * "achievements" holds the ranked leaders, "achievement" the asking profile's own entry (absent
	 * when it has none) and "position" its rank.
	 */
	public static Leaderboard craeteLeaderboard(JSONObject json) throws JSONException
	{
		JSONArray leadersJson = json.getJSONArray("achievements");
		List<Leader> leaders = new ArrayList<Leader>();
		for (int i = 0; i < leadersJson.length(); i++)
		{
			leaders.add(createLeader(leadersJson.getJSONObject(i)));
		}
		Leaderboard leaderboard = new Leaderboard();
		leaderboard.setAchievements(leaders);
		JSONObject ownJson = json.optJSONObject("achievement");
		if (ownJson != null)
			leaderboard.setAchievement(createLeader(ownJson));
		// -1 stands for "no position given".
		leaderboard.setPosition(json.optInt("position", -1));
		return leaderboard;
	}

	/**
	 * The player id defaults to 0 and fan to false when absent; only the nested "achievement"
	 * object is required.
	 */
	private static Leader createLeader(JSONObject json) throws JSONException
	{
		Leader leader = new Leader();
		leader.setPlayerId(json.optInt("playerId"));
		leader.setFan(json.optBoolean("fan"));
		leader.setAchievement(AchievementFactory.createAchievement(json.getJSONObject("achievement")));
		return leader;
	}
}
