package com.taldetor.android.api.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldetor.android.api.Stat;
import com.taldetor.android.api.factory.ApplicationCatalogFactory;
import com.taldetor.android.api.factory.ApplicationFactory;
import com.taldetor.android.api.factory.PlayerFactory;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business logic to access application data
 */
public class ApplicationService
{
	/**
	 * Start of every preference file name built by getPreference.
	 */
	private static final String PREF_PREFIX = "taldetorAppPref";

	/**
	 * Get Application Player
	 * 
	 * @param app
	 * @param playerId
	 * @return
	 */
	public Player getPlayer(Application app, int playerId)
	{
		String url = Stat.serverUrl + "?query=getPlayer&playerId=" + playerId;

		// Get the player as JSONObject
		JSONObject playerJson = NetUtils.getToJson(url);

		// Player data is read from the Player key of the response. Null is returned on a JSON
		// error.
		Player player = null;
		try
		{
			// Create the player object from JSONObject
			player = PlayerFactory.createPlayer(playerJson.getJSONObject("Player"));
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}

		return player;
	}

	/**
	 * Add Fan by playerId
	 * 
	 * @param player
	 * @return
	 */
	public boolean addFan(Player player)
	{
		boolean success = false;
		// Prefix the Url
		String url = Stat.serverUrl + "?query=addFan&playerId=" + player.getId();

		// Get the response from server
		JSONObject addFan = NetUtils.getToJson(url);

		// True only when status is exactly ok. A missing status is printed and yields false.
		try
		{
			if (addFan.getString("status").equals("ok"))
				success = true;
			else
				success = false;
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Check player is fan or not
	 * @param player
	 * @return player.isFan()
	 */
	public boolean isFan(Player player)
	{
		// Reads the flag already on the object; no server request is made.
		return player.isFan();
	}

	/**
	 * Get the SharedPreferences for the application, profile and mode
	 *
	 * @param context
	 * @param profile
	 * @param app
	 * @param appMode
	 * @param appSubUID
	 * @return SharedPrefrences
	 */
	public SharedPreferences getPreference(Context context, Profile profile, Application app, String appMode, String appSubUID)
	{
		// Example: app UID puzzle, profile 7, mode easy and no sub UID give
		// taldetorAppPrefpuzzle_7_easy. A null mode or sub UID adds nothing, and mode and sub UID
		// are joined without a separator.
		return context.getSharedPreferences(PREF_PREFIX + app.getAppUID() + "_" + profile.getId() + "_" + (appMode==null ? "" : appMode) + (appSubUID == null? "" : appSubUID),
		Context.MODE_PRIVATE);
	}

	public ApplicationCatalog getAppCatalog(Application app, Profile profile, User user)
	{
		// The server returns a JSON array that the factory turns into a catalog. Null is returned
		// on a JSON error.
		ApplicationCatalog appCatalog = null;

		//Prefix the server URL
		String url = Stat.serverUrl + "?query=getAppCatalog";

		//Create the get string from the application
		String data = "&userId=" + user.getId() +  "&appType=" + app.getType() + "&appUID=" + app.getAppUID();

		//Get the catalog from server
		JSONArray appCatalogJson = NetUtils.getToJsonArray(url + data);

		try
		{
			appCatalog = ApplicationCatalogFactory.createApplicationCatalog(appCatalogJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return appCatalog;
	}

	public List<Application> getGamesPlayed(Profile profile)
	{
		// Built from the fixed JSON string below, with no server request. It gives four entries on
		// success and an empty list if parsing fails. org.json accepts the unquoted key and single
		// quotes.
		List<Application> apps = new ArrayList<Application>();

		// Dummy Icon URl
		String iconUrl = "http://content.example/games/images/girlfashion300x300.gif";

		// Dummy games played data as a JSON string
		String jsonString = "{gamesPlayed:[{'name':'Point Hoops Corner','appUID':'app_short_name1','icon':'" + iconUrl + "','type':'puzzle','totalUsers':'20','totalFans':'52','package':'com.socialin.android.puzzle1'},"
				+ "{'name':'Point Hoops','appUID':'app_short_name1','icon':'" + iconUrl + "','type':'puzzle','totalUsers':'20','totalFans':'52','package':'com.socialin.android.puzzle2'},"
				+ "{'name':'Point Hoops','appUID':'app_short_name1','icon':'" + iconUrl + "','type':'puzzle','totalUsers':'5','totalFans':'52','package':'com.socialin.android.puzzle3'}," +
				"{'name':'Point Hoops','appUID':'app_short_name1','icon':'" + iconUrl + "','type':'puzzle','totalUsers':'11','totalFans':'52','package':'com.socialin.android.puzzle4'}]}";

		// Parsing the json
		try
		{
			// Parsing to JSONObject
			final JSONArray appsJsonArray = (new JSONObject(jsonString)).getJSONArray("gamesPlayed");

			// Returning the array of Applications[JSON Array to list Conversion]
			for (int i = 0; i < appsJsonArray.length(); i++)
			{
				// Creating application[String to Application]
				apps.add(ApplicationFactory.createApplication(appsJsonArray.getJSONObject(i)));
			}
		}
		catch (final JSONException e)
		{
			e.printStackTrace();
		}
		return apps;
	}
}
