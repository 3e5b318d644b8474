/*
 * Wraps the server's user, profile and friend queries, each built as parameters appended to the
 * server URL and answered in JSON. addOrUpdateUser gathers device and app details, sends them on a
 * worker thread, and passes the reply to initData. initData merges each reply section with a cache
 * kept through ApplicationController and sets the resulting models on the Taldetor singleton.
 * initFromCache runs the same merge on an empty reply, so state comes from the cache alone. The
 * "profileId" preference links these: initData saves the player's profile id there, and
 * addOrUpdateUser sends it back on its next call.
 */
package com.taldetor.android.api.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.taldetor.android.L;
import com.taldetor.android.api.Taldetor;
import com.taldetor.android.api.TaldetorScopes;
import com.taldetor.android.api.Stat;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.factory.AchievementFactory;
import com.taldetor.android.api.factory.ApplicationCatalogFactory;
import com.taldetor.android.api.factory.ApplicationFactory;
import com.taldetor.android.api.factory.PlayerFactory;
import com.taldetor.android.api.factory.ProfileFactory;
import com.taldetor.android.api.factory.UserFactory;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Friend;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
	private static final String TAG = "UserService - ";
	/**
	 * Start of each per-profile preference file name that getPreference builds.
	 */
	private static final String PREF_PREFIX = "sinUserPref_";
	
	/**
	 * Sends a registerUser request with the given email and name plus device and app details, and
	 * returns the server's JSON reply. Unlike addOrUpdateUser, it runs on the caller's thread and
	 * leaves cached state untouched. Any exception raised while gathering details or before the
	 * reply arrives is printed, and the empty object created first is returned.
	 */
	public JSONObject register(final Context context, String userEmail, String userName) {

		String url = "" + Stat.serverUrl + "?query=registerUser";
		JSONObject jsonObject = new JSONObject();
		try {
			TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    String phone_network_country = tMgr.getNetworkCountryIso();
		    String phone_network_operator = tMgr.getNetworkOperatorName();
		    String phone_sim_country = tMgr.getSimCountryIso();
		    String phone_sim_operator = tMgr.getSimOperatorName();
		    
		    Integer phone_api_level = ReflectionUtils.getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
		    String phone_taldetor_type = context.getResources().getString(ResManager.getResStringId(context, "socialType"));
		    
		    String phone_manufacturer = ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER");
		    String phone_model = ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL");
		    
			Application app = Taldetor.getInstance().getApp();
			Taldetor taldetor = Taldetor.getInstance();
			String subAppUID = taldetor.getCurrentSubAppUID();
		    
			// Free-text values (email, name, model, network operator, manufacturer) are
			// URL-encoded as UTF-8, while the other values are appended as they are. subAppUID
			// falls back to the app's own UID when no sub-app is current, so that parameter is
			// always present.
			String data = "&email=" + URLEncoder.encode(userEmail, "UTF-8") + "&name=" + URLEncoder.encode(userName, "UTF-8") + "&appUID=" + app.getAppUID() + "&appType=" + app.getType() + "&appPackage=" + app.getAppPackage() + "&subAppUID=" + (subAppUID == null ? app.getAppUID() : subAppUID) + "&appMode=" + taldetor.getCurrentAppMode() + "&phone_model=" + URLEncoder.encode(phone_model, "UTF-8") + "&phone_api_level=" + phone_api_level + "&phone_network_country=" + phone_network_country + "&phone_network_operator=" + URLEncoder.encode(phone_network_operator, "UTF-8") + "&phone_sim_country=" + phone_sim_country + "&phone_sim_operator=" + phone_sim_operator + "&phone_type=" + phone_taldetor_type + "&phone_manufacturer=" + URLEncoder.encode(phone_manufacturer, "UTF-8");
			L.d("data= ",data);
		    
			L.d(TAG,"registerUser() - addOrUpdateUser " + url + data);	
			jsonObject = NetUtils.getToJson(url + data);
			L.d(TAG ,"registerUser() - jsonResponse:", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		L.d("addUser response--", jsonObject);
		return jsonObject;

	}
	
	/**
	 * Returns at once after starting a new thread that sends the addUser request. Results reach
	 * the caller only through rObserver, whose methods run on that worker thread. Any exception
	 * goes to onError together with the reply received so far, or an empty object if no reply
	 * came.
	 */
	public void addOrUpdateUser(final Context context, final String userEmailAccount, final RequestObserver rObserver) { 
		Thread thread = new Thread() {
			public void run() {
				String url = "" + Stat.serverUrl + "?query=addUser";

				
				String socialUserName = "";
				if(userEmailAccount != null && userEmailAccount.indexOf("@")>0) {
					socialUserName = userEmailAccount.substring(0, userEmailAccount.lastIndexOf("@"));	
				}  else {
					socialUserName = userEmailAccount;
				}
				
				JSONObject jsonObject = new JSONObject();
				// With a null account, nothing is sent and neither observer method is called.
				if(userEmailAccount != null) {
				try {
					TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				    String phone_network_country = tMgr.getNetworkCountryIso();
				    String phone_network_operator = tMgr.getNetworkOperatorName();
				    String phone_sim_country = tMgr.getSimCountryIso();
				    String phone_sim_operator = tMgr.getSimOperatorName();
				    
				    Integer phone_api_level = ReflectionUtils.getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
				    
				    String phone_taldetor_type = context.getResources().getString(ResManager.getResStringId(context, "socialType"));
				    
				    String phone_manufacturer = ReflectionUtils.getStaticFieldAsString(Build.class, "MANUFACTURER");
				    String phone_model = ReflectionUtils.getStaticFieldAsString(Build.class, "MODEL");
				    
					Application app = Taldetor.getInstance().getApp();
					Taldetor taldetor = Taldetor.getInstance();
					String subAppUID = taldetor.getCurrentSubAppUID();
					
					// Reads the profile id that initData saved earlier. 0 is the default when none
					// is stored, and in that case the parameter is left out of the request.
					int profileId = Taldetor.getInstance().getSharedPreferences(TaldetorScopes.APPLICATION, null, null).getInt("profileId", 0);
				    
					String data = "&email=" + URLEncoder.encode(userEmailAccount, "UTF-8") + "&name=" + URLEncoder.encode(socialUserName, "UTF-8") + (profileId == 0? "" : ("&profileId="+profileId))+ "&appUID=" + app.getAppUID() + "&appType=" + app.getType() + "&appPackage=" + app.getAppPackage() +  "&subAppUID=" + (subAppUID == null ? app.getAppUID() : subAppUID)+ "&appMode=" + taldetor.getCurrentAppMode() +  "&phone_model=" + URLEncoder.encode(phone_model, "UTF-8") + "&phone_api_level=" + phone_api_level + "&phone_network_country=" + phone_network_country + "&phone_network_operator=" + URLEncoder.encode(phone_network_operator, "UTF-8") + "&phone_sim_country=" + phone_sim_country + "&phone_sim_operator=" + phone_sim_operator + "&phone_type=" + phone_taldetor_type +  "&phone_manufacturer=" + URLEncoder.encode(phone_manufacturer, "UTF-8");
				    L.d("data= ",data);
				    
					L.d(L.LOGTAG,"addOrUpdateUser()-  " + url + data);
					jsonObject = NetUtils.getToJson(url + data);
					// initData runs before onSuccess and notifyListeners, so the singleton and
					// cache already hold the new app, user and player when those callbacks run.
					initData(context, jsonObject);
						rObserver.onSuccess(jsonObject);
					Taldetor.getInstance().notifyListeners();
					L.d("addUser response--", jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
					rObserver.onError(jsonObject, e);
				}
			} 
		}
	};
	
	thread.start();
}
	/**
	 * Passes an empty object, so every section in initData misses and is read from the cache
	 * instead. The null context is accepted because initData never reads its context. Failures are
	 * printed and not rethrown.
	 */
	public void initFromCache() {
		L.d(TAG, "initFromCache() - preloading user state from cache..");
		try {
			initData(null, new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles six sections in a fixed order: App, User, Player, AppCatalog, lastAchievment and
	 * AppConfig. For most sections, a reply section whose key field is non-empty replaces the
	 * cached copy; otherwise the cached copy is used. If the chosen copy has that key field, it is
	 * turned into a model and set on the singleton.
	 */
	private void initData(Context context, JSONObject jsonObject) throws JSONException {
		ApplicationController aCtrl = new ApplicationController();
		Taldetor taldetor = Taldetor.getInstance();
		

		
		JSONObject appJson = jsonObject.optJSONObject("App");
		
		// optString returns "" for a missing key, so this one test covers both an absent and an
		// empty appUID.
		if(appJson == null || appJson.optString("appUID").equals("")) {
			appJson = aCtrl.getJsonObjForKey("App", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG,"initData - reading from cache appJson:", appJson.toString());
		} else {
			if(appJson != null && appJson.optString("appUID") != null) {
			aCtrl.putJsonObjForKey("App", appJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG,"initData - put into cache appJson:", appJson.toString());
			}
		}
		
		// Checked again because the cached copy may also lack appUID; in that case the singleton's
		// current app is left as it was.
		if(appJson != null && !appJson.optString("appUID").equals("")) {
			Application app = ApplicationFactory.createApplication(appJson);
			Taldetor.getInstance().setApp(app);
		}
		
		
		
		JSONObject userJson = jsonObject.optJSONObject("User");
		// The same rule is keyed on "email": a reply user without one falls back to the cached
		// user.
		if(userJson == null || userJson.optString("email").equals("") ) {
			userJson = aCtrl.getJsonObjForKey("User", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG,"initData - reading from cache userJson:", userJson.toString());
		} else {
			aCtrl.putJsonObjForKey("User", userJson, TaldetorScopes.APPLICATION, null, null);
			L.d(TAG,"initData - put into cache userJson:", userJson.toString());
		}
		
		if(userJson != null && !userJson.optString("email").equals("")) {
			User user = UserFactory.createUser(userJson);
			taldetor.setUser(user);
		}
		
		JSONObject playerJson = jsonObject.optJSONObject("Player");
			// The same rule again, keyed on "playerId".
			if(playerJson == null || playerJson.optString("playerId").equals("")) {
				playerJson = aCtrl.getJsonObjForKey("Player", TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - reading from cache playerJson:", playerJson.toString());
			} else {
				aCtrl.putJsonObjForKey("Player", playerJson, TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - put into cache playerJson:", playerJson.toString());
			}
			
		if(playerJson != null && !playerJson.optString("playerId").equals("")) {
			Player player = PlayerFactory.createPlayer(playerJson);
			Taldetor.getInstance().setPlayer(player); 	
			// The player's profile id is stored under "profileId" for the next addOrUpdateUser
			// call. commit writes it before returning.
			Taldetor.getInstance().getSharedPreferences(TaldetorScopes.APPLICATION, null, null).edit().putInt("profileId", player.getProfile().getId()).commit();

		}
		
			// The catalog has no key field, so any array present in the reply replaces the cached
			// one, even an empty array.
			JSONArray jsonArray = jsonObject.optJSONArray("AppCatalog");
			if(jsonArray == null) {
				jsonArray = aCtrl.getJsonArrayForKey("AppCatalog", TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - reading from cache appCatalogJson:", jsonArray.toString());
			} else {
				aCtrl.putJsonArrayForKey("AppCatalog", jsonArray, TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - put into cache appCatalogJson:", jsonArray.toString());
			}
			if(jsonArray != null) {
				ApplicationCatalog aCatalog = ApplicationCatalogFactory.createApplicationCatalog(jsonArray);
				Taldetor.getInstance().setAppCatalog(aCatalog);		
			}
			
			JSONObject lastAchievementResponse = jsonObject.optJSONObject("lastAchievment");
			// A last achievement counts as present only when it has a non-empty "level".
			if(lastAchievementResponse == null || lastAchievementResponse.optString("level").equals("")) {
				lastAchievementResponse = aCtrl.getJsonObjForKey("lastAchievment", TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - reading from cache lastAchievementJson:", lastAchievementResponse.toString());
			} else {
				aCtrl.putJsonObjForKey("lastAchievment", lastAchievementResponse, TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - put into cache lastAchievementJson:", lastAchievementResponse.toString());
			}
			
			if(lastAchievementResponse != null && !lastAchievementResponse.optString("level").equals("")) {
				Achievement lastAchievement = AchievementFactory.createAchievement(lastAchievementResponse);
				taldetor.setLastAchievement(lastAchievement);
			}
			
			
					
			JSONObject appConfigResponse = jsonObject.optJSONObject("AppConfig");
			// This section is chosen by "versionCode", but only its "d" value is applied below.
			if(appConfigResponse == null || appConfigResponse.optString("versionCode").equals("") ) {
				appConfigResponse = aCtrl.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - reading from cache AppConfig:", appConfigResponse.toString());
			} else {
				aCtrl.putJsonObjForKey("AppConfig", appConfigResponse, TaldetorScopes.APPLICATION, null, null);
				L.d(TAG,"initData - put into cache AppConfig:", appConfigResponse.toString());
			}
			
			// A "d" of 1 turns debug logging on, and any other value turns it off. A missing or
			// empty "d" leaves the flag unchanged.
			if(appConfigResponse != null && !appConfigResponse.optString("d").equals("") && appConfigResponse.optString("d") != null) {
				try {
					L.debugLogEnabled = appConfigResponse.optInt("d") == 1;
				} catch (Exception e) {
				}
			}
	}
	
	/**
	 * Opens the private preference file for one app and profile. For example, app UID "abc" and
	 * profile 7 give "sinUserPref_abc_7".
	 */
	public SharedPreferences getPreference(Context context, Profile profile, Application app) {
		return context.getSharedPreferences(PREF_PREFIX + app.getAppUID() + "_" + profile.getId(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Sends two requests, the name update first and then the picture update. The picture call's
	 * list is returned, unless it is null (for example, when its reply lacks "userProfiles"); then
	 * the name call's list is returned.
	 */
	public List<Profile> updateProfile(int profileId, int userId, String profileName, String imagePath) {
		
		List<Profile> userProfiles = updateUserProfileName(profileId, userId, profileName);
		List<Profile> userProfilesFinal = updateUserProfilePic(profileId, userId, imagePath);
		return userProfilesFinal == null ? userProfiles : userProfilesFinal;

	}
	
	/**
	 * Returns the user's full profile list only when the reply's status is "ok". Any other status,
	 * or a missing status, gives null. If parsing fails part way through, the profiles read so far
	 * are returned.
	 */
	public List<Profile> addUserProfile(int userId, int appId, String profileName, String picUrl) {
		List<Profile> userProfiles = null;
		
		String url = "" + Stat.serverUrl + "?query=addProfile";
		String data = "&userId="+userId + "&appId=" + appId + "&profileName=" + URLEncoder.encode(profileName) + "&picUrl=" + URLEncoder.encode(picUrl);
		L.d(TAG, "addUserProfile() - url:", url, data);
		JSONObject json = NetUtils.getToJson(url + data);
		try {
			if(json.getString("status").equals("ok")) {
				userProfiles = new ArrayList<Profile>();
				JSONArray userProfilesJsonArray = json.getJSONArray("userProfiles");
				for(int i = 0; i < userProfilesJsonArray.length(); i++) {
					userProfiles.add(ProfileFactory.createProfile(userProfilesJsonArray.getJSONObject(i)));
				}
				return userProfiles;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * Follows the same "ok" status rule as addUserProfile, with the new name URL-encoded as UTF-8.
	 */
	public List<Profile> updateUserProfileName( int profileId, int userId,String profileName) {
		
		List<Profile> userProfiles = null;
		
		String url = "" + Stat.serverUrl + "?query=updateUserProfileName";
		try {
			String data = "&userId="+userId + "&profileId=" + profileId + "&profileName=" + URLEncoder.encode(profileName, "UTF-8");
			L.d(L.LOGTAG, "updateUserProfileName() -  " + url + data);
			JSONObject json = NetUtils.getToJson(url + data);
			if(json.getString("status").equals("ok")) {
				userProfiles = new ArrayList<Profile>();
				JSONArray userProfilesJsonArray = json.getJSONArray("userProfiles");
				for(int i = 0; i < userProfilesJsonArray.length(); i++) {
					userProfiles.add(ProfileFactory.createProfile(userProfilesJsonArray.getJSONObject(i)));
				}
				return userProfiles;
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * Has no status check: any reply with a "userProfiles" array is parsed. A reply without that
	 * array gives null, because the array is read before the list is created.
	 */
	public List<Profile> updateUserProfilePic(int profileId, int userId, String imgUrl) {
		
		List<Profile> userProfiles = null;
		
		String url = "" + Stat.serverUrl + "?query=uploadUserProfilePic";
		try {
			String data = "&userId="+userId + "&profileId=" + profileId + "&picUrl=" + URLEncoder.encode(imgUrl, "UTF-8");
			JSONObject json = NetUtils.getToJson(url + data);
			JSONArray userProfilesJsonArray = json.getJSONArray("userProfiles");
			userProfiles = new ArrayList<Profile>();
			for(int i = 0; i < userProfilesJsonArray.length(); i++) {
				userProfiles.add(ProfileFactory.createProfile(userProfilesJsonArray.getJSONObject(i)));
			}
			return userProfiles;
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * The list is created before parsing, so a reply without "userProfiles" gives an empty list
	 * rather than null.
	 */
	public List<Profile> deleteProfile(int profileId, int userId) {
		
		List<Profile> userProfiles = null;
		
		String url = "" + Stat.serverUrl + "?query=deleteProfile";
		String data = "&profileId=" + profileId + "&userId=" + userId;
		
		JSONObject json = NetUtils.getToJson(url + data);
		try {
			
			userProfiles = new ArrayList<Profile>();
			JSONArray userProfilesJsonArray = json.getJSONArray("userProfiles");
			for(int i = 0; i < userProfilesJsonArray.length(); i++) {
				userProfiles.add(ProfileFactory.createProfile(userProfilesJsonArray.getJSONObject(i)));
			}
			return userProfiles;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userProfiles;
	}
	
	/**
	 * Joins the emails with commas into one encoded parameter, so ["a@x", "b@y"] becomes
	 * "a@x,b@y". It returns the addresses the server lists under "emails". An empty input list
	 * sends an empty string, and a parse failure returns whatever was collected, possibly nothing.
	 */
	public List<String> suggestFriend(List<String> emails) {
		List<String> emailsHasTaldetorAccount = new ArrayList<String>(); 
		String emailsStr = "";
		for(int i = 0; i < emails.size(); i++) {
			emailsStr += emails.get(i);
			if(i < emails.size() - 1)
				emailsStr += ",";
		}
		String url = "" + Stat.serverUrl + "?query=suggestFriend";
		try {
			String data = "&emailsStr=" + URLEncoder.encode(emailsStr, "UTF-8");

			JSONObject json = NetUtils.getToJson(url + data);
			JSONArray jsonArray = json.getJSONArray("emails");
			for(int i = 0; i < jsonArray.length(); i++) {
				emailsHasTaldetorAccount.add(jsonArray.getString(i));
			}
			return emailsHasTaldetorAccount;
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return emailsHasTaldetorAccount;
	}
	
	/**
	 * Expects a bare JSON array with one Friend per element. If any element fails to parse, the
	 * loop stops and the friends built so far are returned.
	 */
	public ArrayList<Friend> getFriends(int userProfileId) {
		ArrayList<Friend> friendsList = new ArrayList<Friend>();
		String url = "" + Stat.serverUrl + "?query=getFriends";
		String data = "&userProfileId="+userProfileId;
		
		JSONArray jsonArray = NetUtils.getToJsonArray(url + data);
		try {
			for(int i = 0; i < jsonArray.length(); i++) {
				friendsList.add(new Friend(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendsList;
		
	}
	
	/**
	 * True only when the reply's status is exactly "ok". A missing status is caught and gives
	 * false.
	 */
	public boolean addFriend(int fromUserProfileId, int toUserProfileId) {
		String url = "" + Stat.serverUrl + "?query=addFriend";
		String data = "&fromUserProfileId=" + fromUserProfileId + "&toUserProfileId=" + toUserProfileId;
		JSONObject json = NetUtils.getToJson(url + data);
		try {
			if(json.getString("status").equals("ok")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
}
