package com.taldetor.android.api.service;

import com.taldetor.android.api.Stat;
import com.taldetor.android.api.factory.AchievementFactory;
import com.taldetor.android.api.factory.AchievementsFactory;
import com.taldetor.android.api.factory.ProfileFactory;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Achievements;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementService
{
	public final static String TAG = "AchievementService - ";
	ApplicationService appService = new ApplicationService();
	
	/**
	 * Get Achievements for a player
	 *
	 * @param app
	 * @param profile
	 * @param appMode
	 * @param subAppUID
	 * @return Achievements <br>
	 */
	public Achievements getAchivements(Application app, Profile profile, String appMode, String subAppUID)
	{
		// subAppUID is left out of the query when null. Returns null when the response cannot be
		// turned into Achievements.
		Achievements achievements = null;

		// Prefix the Server Url
		String url = Stat.serverUrl + "?query=getAchievements";

		// Create the get string from application and user
		final String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + "&profileId=" + profile.getId() + (subAppUID == null ? "" : "&subAppUID=" + subAppUID)  + "&appMode=" + appMode;

		// Get the achievements from server as JSONArray
		JSONArray achievementArray = NetUtils.getToJsonArray(url + data);

		try
		{
			JSONObject achievementsJson = new JSONObject();
			// Each server entry gets the requesting profile attached as userProfile before the
			// factory runs, so every Achievement carries that profile.
			for (int i = 0; i < achievementArray.length(); i++)
			{
				final JSONObject obj = (JSONObject) achievementArray.get(i);
				obj.put("userProfile", ProfileFactory.toJSON(profile));
			}
			
			achievementsJson.put("achievementList", achievementArray);
			// maxLevel comes from the application, not from the server response.
			achievementsJson.put("maxLevel", app.getMaxLevel());

			// Create the achievements object from JSONObject
			achievements = AchievementsFactory.createAchievements(achievementsJson);

		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return achievements;
	}

	/**
	 * Get Highest Achievement of a user
	 * Send the application, profileId and userId
	 *
	 * @param app
	 * @param profile
	 * @param user
	 * @param appMode
	 * @param subAppUID
	 * @return type of Achievement  <br>
	 */
	public Achievement getHighestAchievement(Application app, Profile profile, User user, String appMode, String subAppUID)
	{
		Achievement achievement = null;

		// Prefix the server URL
		String url = Stat.serverUrl + "?query=getHighestAchievement";

		// Create the get string from the application and profile
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + (subAppUID == null ? "" : "&subAppUID=" + subAppUID) +  "&appMode=" + appMode  +
																			"&profileId=" + profile.getId()  + "&userId=" + user.getId();

		// Get the achievement from server
		JSONObject achievementJson = NetUtils.getToJson(url + data);

		// Sends both profileId and userId. On a JSON error the exception is printed and null is
		// returned.
		try
		{
			// Create the achievement object from JSONObject
			achievement = AchievementFactory.createAchievement(achievementJson);
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return achievement;
	}

	/**
	 * Submits the Achievements to the server
	 * 
	 * @param achList
	 * @param app
	 * @param appMode
	 * @param subAppUID
	 * @param profile
	 * @param observer
	 */
	public void submitAchievements(List<Achievement> achList, Application app, String appMode, String subAppUID, Profile profile, RequestObserver observer)
	{
		// List of Achievements to JSONArray
		JSONArray achJsonArray = new JSONArray();
		// Entries are converted in list order through AchievementFactory, then sent by the
		// JSONArray overload.
		for (int i = 0; i < achList.size(); i++)
		{
			achJsonArray.put(AchievementFactory.toJSON(achList.get(i)));
		}

		submitAchievements(achJsonArray, app, appMode, subAppUID, profile, observer);
	}

	/**
	 * Sends Achievements to server
	 * @param achList
	 * @param app
	 * @param appMode
	 * @param subAppUID
	 * @param profile
	 * @param observer
	 */
	public void submitAchievements(JSONArray achList, Application app, String appMode, String subAppUID, Profile profile, RequestObserver observer)
	{
		// Sent as POST parameters, with subAppUID left out when null. The request runs
		// asynchronously, so its result reaches only the observer.
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("query", "setAchievements");
		param.put("appType", app.getType());
		param.put("appUID", app.getAppUID());
		if(subAppUID != null)
			param.put("subAppUID", subAppUID);
		param.put("appMode", appMode);
		param.put("profileId", String.valueOf(profile.getId()));
		param.put("achievements", achList.toString());

		NetUtils.postToJsonAsyc(Stat.serverUrl, param, observer);
	}

	/**
	 * Reset Achievements
	 * 
	 * @param app
	 * @param appMode
	 * @param subAppUID
	 * @param profile
	 * @return true on success <br>
	 * 		   false on failure
	 * 
	 */
	public boolean resetAchievements(Application app, String appMode, String subAppUID, Profile profile)
	{
		// Unlike the other queries, a null subAppUID is sent as the app's own UID rather than left
		// out.
		boolean isReset = false;

		// Prefix the server URL
		String url = Stat.serverUrl + "?query=resetAchievements";

		// Create the get string from the application and profile
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + (subAppUID == null ? "&subAppUID=" + app.getAppUID() : "&subAppUID=" + subAppUID)  + "&appMode=" + appMode  + "&profileId=" + profile.getId();

		// Reset the achievement
		JSONObject resetAchievement = NetUtils.getToJson(url + data);

		// False unless status is exactly ok. A missing status is printed and also yields false.
		try
		{
			// Check JSONObject status is "ok"
			if (resetAchievement.getString("status").equals("ok"))
			{
				isReset = true;
			}
			else
			{
				isReset = false;
			}

		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return isReset;
	}
}
