package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Player;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFactory
{
	/**
	 * The player's own profile comes from "userProfile"; without "playerId" or "userProfile" a
	 * JSONException is thrown.
	 */
	public static Player createPlayer(JSONObject json) throws JSONException
	{
		Player player = new Player();
		player.setId(json.getInt("playerId"));
		player.setFan(json.optBoolean("fan"));
		player.setTotalPlays(json.optInt("totalPlays", -1));
		player.setProfile(ProfileFactory.createProfile(json.getJSONObject("userProfile")));
		return player;
	}
}
