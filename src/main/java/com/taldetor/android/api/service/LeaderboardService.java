/*
 * Fetches one leaderboard from the server. The app, mode, optional sub-app, profile, user, board
 * type and row limit go into the query string, and the factory turns the reply's "leaderboard"
 * object into the model.
 */
package com.taldetor.android.api.service;

import com.taldetor.android.api.Stat;
import com.taldetor.android.api.factory.LeaderboardFactory;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.Leaderboard;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardService {
	public Leaderboard getLeaderboad(Application app, String appMode, String subAppUID, User user, Profile profile, String lbType, int limit, RequestObserver ro) {
		Leaderboard lb = null;
		
		String url = "" + Stat.serverUrl + "?query=getLeaderboad";
		String data = "&appType=" + app.getType() + "&appUID=" + app.getAppUID() + "&appMode="+ appMode +(subAppUID == null ? "" :("&subAppUID="+subAppUID)) + "&profileId=" + profile.getId() + "&userId=" + user.getId() + "&leaderBoadType=" + lbType + "&limit=" + limit;
		JSONObject json = NetUtils.getToJson(url + data);
		try {
			// If the reply has no "leaderboard" key, a JSONException is thrown and printed, and
			// the method returns null.
			lb = LeaderboardFactory.craeteLeaderboard(json.getJSONObject("leaderboard"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lb;
	}
}
