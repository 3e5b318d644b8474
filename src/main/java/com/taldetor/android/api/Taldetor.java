/*
 * Process-wide singleton that holds the SDK's shared state: application context, properties loaded
 * from the taldetor.properties asset, guest user and player, the local Application model,
 * controllers and theme. init must run first. It builds the instance, loads the config, detects a
 * fresh or updated install from a stored version code, starts analytics, restores the cache,
 * resolves an account identity and then registers the user through userController. Most other
 * methods read the fields init filled in. getAppKey derives the SharedPreferences file names used
 * for the per-scope, per-mode and per-profile storage that the mode and sub-app accessors rely on.
 */
package com.taldetor.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.L;
import com.taldetor.android.api.controller.AchievementController;
import com.taldetor.android.api.controller.ApplicationController;
import com.taldetor.android.api.controller.GiftController;
import com.taldetor.android.api.controller.LeaderboardController;
import com.taldetor.android.api.controller.UserController;
import com.taldetor.android.api.model.Achievement;
import com.taldetor.android.api.model.Application;
import com.taldetor.android.api.model.ApplicationCatalog;
import com.taldetor.android.api.model.Leader;
import com.taldetor.android.api.model.Player;
import com.taldetor.android.api.model.Profile;
import com.taldetor.android.api.model.User;
import com.taldetor.android.api.service.UserService;
import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Signer;
import com.taldetor.android.util.StringEncrypter;
import com.taldetor.android.util.ThemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public class Taldetor {

	private static final String TAG = "Taldetor - ";
	
	/**
	 * Replaced with a new empty Bundle on every init, so values stored through getBundle do not
	 * survive a forced re-init.
	 */
	private Bundle bundle = null;
	
	/**
	 * Created only by init; getInstance returns it even while it is still null.
	 */
	private static Taldetor instance;
	
	/**
	 * Stops init from running twice unless force is passed, and makes shutdown do nothing until
	 * init has run.
	 */
	private static boolean started = false;
	public static boolean freshInstall = false;
	public static boolean updateInstall = false;
	public static int versionCode = 0;
	
	private Properties props = null;
	
	/**
	 * Listeners are never removed; one added twice is notified twice.
	 */
	private ArrayList<TaldetorListener> listeners = new ArrayList<TaldetorListener>();
	
	private Context context = null;
	
	private Signer signer = null;
	
	private StringEncrypter encrypter = new StringEncrypter("ENCRYPTION_KEY_PLACEHOLDER");
	
	private ThemeManager theme = null;
	
	private Leader leader = null;

	private User user = null;
	private Player player = null;
	private Application app = null;
	private ApplicationCatalog appCatalog = null;
	private Achievement lastAchievement = null;
	
	private ApplicationController appController = new ApplicationController();
	private UserController userController = new UserController();
	private AchievementController achievementController = new AchievementController();
	private LeaderboardController leaderboardController = new LeaderboardController();
	private GiftController giftController = new GiftController();
	
	private static final String PREFFERENCE_FILE_PREFIX = "sinPref";
	
	public static final String PROP_KEY_GOOGLE_ANALYTICS = "googleAnalytics";
	public static final String PROP_KEY_CACHE_ROOT = "cacheRootPath";
	
	public static final String PROP_KEY_APP_UID = "appUID";
	public static final String PROP_KEY_APP_TYPE = "appType";
	public static final String PROP_KEY_APP_SIGNATURE = "appSignature";
	
	public static final String PROP_KEY_USE_DEBUG_LOG = "useDebugLog";
	
    /**
     * Only replaced when init receives a non-null hook.
     */
    private TaldetorShutdownHook shutdownHook = new TaldetorShutdownHook() {
		
		@Override
		public void onShutdown(Context ctx) {
			L.d("Default ShutdownHook does nothing..");
		}
	};
	
	/**
	 * A forced re-run reuses the same instance but rebuilds its bundle, user, player, properties
	 * and app. Throws InstantiationException when the properties asset cannot be opened or read,
	 * leaving started unchanged.
	 */
	public static void init(Context ctx, String apiUrl, String desKey, TaldetorStartupHook startHook, TaldetorShutdownHook shutdownHook, RequestObserver requestObserver, boolean force) throws InstantiationException
	{
		
		if(!started || force)
		{
		
			if(instance == null) instance = new Taldetor();
			instance.bundle = new Bundle();
			
			// The application context is kept instead of the caller's. The cast on the next line
			// throws ClassCastException if that context is not an android.app.Application.
			instance.context = ctx.getApplicationContext();
			instance.theme = new ThemeManager((android.app.Application) instance.context); 
						
			if(shutdownHook!=null) instance.shutdownHook = shutdownHook;
			// Runs before the properties are loaded and receives the caller's original context.
			if(startHook!=null) startHook.onStartup(ctx);
			
			//create default user and player. (guest)
			instance.user = new User();
			// An empty email tells setUser that no identity is fixed yet. loadAccountIdentity
			// replaces it before registration.
			instance.user.setEmail("");
			
			Profile p = new Profile();
			p.setName("guest");
			p.setPicUrl("nopic");
			
			instance.player = new Player();
			instance.player.setProfile(p);
			
			//load config
			
			instance.props = new Properties();
			// try-with-resources closes the asset stream even when load fails.
			try (InputStream in = ctx.getAssets().open("taldetor.properties")) {
				
				instance.props.load(in);
				
			} catch (IOException e) {
				throw new InstantiationException(e.getMessage());
			}
			
			instance.app = new Application();
			instance.app.setAppUID(instance.props.getProperty(PROP_KEY_APP_UID, "unknownApp"));
			instance.app.setType(instance.props.getProperty(PROP_KEY_APP_TYPE, "unknownType"));
			instance.app.setAppPackage(ctx.getPackageName());
			
			// The signer is keyed by the app UID, so the UID must be set before this line.
			instance.signer = new Signer(instance.app.getAppUID());
			
			// Needs context and app set, because the app UID names its preference file. It also
			// sets freshInstall, which is read below.
			instance.checkAppVersion();
			
			L.LOGTAG = instance.app.getAppUID();
			
			// An absent key defaults to "true". Any other value, such as "false" or "TRUE",
			// disables debug logging because equals is case-sensitive.
			L.debugLogEnabled = "true".equals(instance.props.getProperty(PROP_KEY_USE_DEBUG_LOG, "true"));
			L.i(TAG, "logDebugEnabled:", L.debugLogEnabled );
			
			//start analytics
			if(!"".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, "")))
			{
			
				// Analytics starts only for a non-empty tracker id. trackEvent can then run
				// because props is already loaded.
				GoogleAnalyticsTracker.getInstance().start(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, ""), instance.context);
				trackEvent("flow", "start", "start");
				
			}
			
			// Set before the cache restore and identity lookup, so getInstance does not warn
			// during them.
			started = true;
			
			
			// On a fresh install (stored version code 0) the cache restore is skipped.
			if(!freshInstall) {
				new UserService().initFromCache();
			}
			
			instance.loadAccountIdentity();
			// Registers under the name "Guest", using the resolved identity as the email;
			// requestObserver handles the response.
			instance.userController.addOrUpdateUser(ctx, "Guest", instance.getUser().getEmail(), requestObserver);
			
		}
		
	}
	
    
    public boolean isUpdateAvailable()
    {
    	JSONObject obj = null;    	
		
		// obj is still null at this point, so the cached AppConfig is always read.
		if(obj == null || obj.optString("versionCode").equals(""))
		{		
			
			//query AppConfig from local cache
			obj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
			L.d(TAG, "isUpdateAvailable() - reading from cache AppConfig:", obj);
		}
		
    	
    	if(obj!=null && !obj.optString("versionCode").equals(""))
    	{
			
    		int availableVersionCode = obj.optInt("versionCode");
    		
    		// Example: installed versionCode 12 and a cached "versionCode" of 15 gives true. A
    		// non-numeric value makes optInt return 0, which gives false.
    		return (instance.versionCode < availableVersionCode && context != null);
    		
	    } 
    	else
    	{
	        return false;
    	}
    	
    }
    
    
    public JSONObject getAppConfigJson() {
    	// Returns null when no AppConfig is cached.
    	return instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
	}
    
    
    public String getAdProvider() {
    	JSONObject obj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
    	L.d(TAG, "getAdProvider() - reading from cache AppConfig:", obj);    	
    	// Falls back to "ADSENSE" when there is no cached config or the field is missing or empty;
    	// the two getters below work the same way with their own defaults.
    	return (obj != null && !obj.optString("adProvider").equals("")) ? obj.optString("adProvider")  : "ADSENSE";
	}
    
    public String getMarketQuery() {
    	JSONObject obj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
    	L.d(TAG, "getMarketQuery() - reading from cache AppConfig:", obj);    	
    	return (obj != null && !obj.optString("marketQuery").equals("")) ? obj.optString("marketQuery") : "ExampleStudio";
	}
    
    public String getKeyWords() {
    	JSONObject obj = instance.appController.getJsonObjForKey("AppConfig", TaldetorScopes.APPLICATION, null, null);
    	L.d(TAG, "getKeyWords() - reading from cache AppConfig:", obj);    	
    	return (obj != null && !obj.optString("keyWords").equals("")) ? obj.optString("keyWords") : "coca cola";
	}
    
    
    
    private void loadAccountIdentity()
    {
    	// The preference file is named "sinPref_" plus the app's app_name_short string resource.
    	SharedPreferences prefs = context.getSharedPreferences(PREFFERENCE_FILE_PREFIX+"_"+context.getString(ResManager.getResStringId(context, "app_name_short")), Context.MODE_PRIVATE);
    	String identity = prefs.getString("accountEmail", "");

    	//if no email account found try get device id IMEI
		if(identity==null || "".equals(identity) || identity.indexOf("@")<0)
		{
			// A stored value without "@" is discarded in the same way as a missing one.
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			identity = telephonyManager.getDeviceId();
		}
		
		//if no IMEI use the Android ID
		if(identity==null)
		{
			identity = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		// Identity is resolved in this order: stored email, device id, Android ID, then
		// "notfound".
		if(identity==null) identity = "notfound";
		
		StringEncrypter enc = new StringEncrypter("ENCRYPTION_KEY_PLACEHOLDER");
		
		L.d(TAG, "loadAccountIdentity identity found");

		try {
			JSONObject identityJson = new JSONObject();
			identityJson.put("identity", enc.encrypt(identity));
			// Only this stored copy is encrypted. A failure here is logged and does not stop the
			// email being set below.
			instance.appController.putJsonObjForKey("accounIdentity", identityJson, TaldetorScopes.TALDETOR, null, null);
		} 
		catch (Exception e) 
		{
			L.e(TAG, "failed loading account identity - ",e);
		}
		
		
		// The user's email holds the raw, unencrypted identity.
		instance.user.setEmail(identity);
		
    }
    
	public static Taldetor getInstance()
	{
		if(!started) L.w(TAG, "getInstance() Taldetor CONTEXT NOT STARTED !!!");
		// Before the first init this returns null.
		return instance;
	}
	
	public void addListener(TaldetorListener listener)
	{
		listeners.add(listener);
	}
	
	public void notifyListeners()
	{
		for (TaldetorListener listener : listeners) {
			// Called on the caller's thread in the order the listeners were added.
			listener.onChange();
		}
	}

	public Bundle getBundle() {
		return bundle;
	}
	
	private void checkAppVersion() {
		
		// The version code is stored in a preference file named by the app UID.
		SharedPreferences prefs = context.getSharedPreferences(app.getAppUID(), Context.MODE_PRIVATE);
		int storedVersionCode = prefs.getInt("versionCode", 0);
		
		PackageManager pm = context.getPackageManager();
		
		//---get the package info---
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			// A stored value of 0 means this is the first run that has recorded a version.
			freshInstall = (storedVersionCode==0);
			
			versionCode = pi.versionCode;
			
			// Example: stored 10 and installed 11 makes updateInstall true; stored 11 and
			// installed 11 sets neither flag.
			updateInstall = pi.versionCode > storedVersionCode && !freshInstall;
			
			//---display the versionCode---
			L.i(TAG, "checkAppVersion() - versionCode:"+pi.versionCode+" storeVersionCode:"+storedVersionCode+" freshInstall:"+freshInstall+" updateInstall:"+updateInstall);
			
			
		} catch (PackageManager.NameNotFoundException e) {
			// If package info is missing, the flags keep their earlier values and versionCode
			// keeps its previous static value, which is then stored.
			e.printStackTrace();
		}
		
		// Writes the current code so the next launch compares against it; commit writes
		// synchronously.
		prefs.edit().putInt("versionCode", versionCode).commit();
		
	}
	
	public User getUser()
	{
		return user;
	}

	public void setUser(User u) {
		
		L.d(TAG, "userEmail:", u.getEmail(), " localUserEmail:", this.user.getEmail());
		// A new user is accepted only while the local email is empty or matches the incoming
		// email. Example: local "a@x" and incoming "b@x" throws.
		if(!this.user.getEmail().equals("") && !u.getEmail().equals(this.user.getEmail()))
		{
			//capture wrong registration !!!!
			throw new RuntimeException("Taldetor registration faild!! wrong user data received in response!!!");
		}
		else
		{
			this.user = u;
		}
	}

	public Leader getLeader() {
		return leader;
	}

	public void setLeader(Leader leader) {
		this.leader = leader;
	}

	public ApplicationCatalog getAppCatalog() {
		return appCatalog;
	}

	public void setAppCatalog(ApplicationCatalog appCatalog) {
		this.appCatalog = appCatalog;
	}

	public void setApp(Application app) {
		// Accepts the server's app only when its package matches the local one. Just the icon,
		// name and counts are copied, so the UID, type and package stay local.
		if(!app.getAppPackage().equals(this.app.getAppPackage()))
		{
			throw new RuntimeException("Taldetor registration faild!! wrong app data received in response!!! \nlocal package:"+this.app.getAppPackage()+" remote package:"+app.getAppPackage());
		}
		else
		{
			this.app.setIcon(app.getIcon());
			this.app.setName(app.getName());
			this.app.setTotalUsers(app.getTotalUsers());
			this.app.setTotalFans(app.getTotalFans());
		}
	}

	public Application getApp() {
		return app;
	}

	public Player getPlayer() {
		return player;
	}

	public String getCacheDirRoot()
	{
		// Defaults to "Taldetor/.cache" when the property is absent.
		return props.getProperty(PROP_KEY_CACHE_ROOT, "Taldetor/.cache");
	}
	
	public String getGlobalProfileKey() {
		return "sKey_"+player.getProfile().getId();
	}
	
	public String getProfileKey() {
		// Example: app UID "quiz" and profile id 7 give "sKey_quiz_7"; getGlobalProfileKey gives
		// "sKey_7".
		return "sKey_"+app.getAppUID()+"_"+player.getProfile().getId();
	}
	
	public String getAppKey(TaldetorScopes scope, String appMode, String appSubUID)
	{
		// Example: TALDETOR with mode "hard" gives "sKey_TALDETOR_hard". APPLICATION for app UID
		// "quiz" with sub "s1" gives "sKey_quiz_s1". PROFILE then adds the current profile id, so
		// switching player changes the key.
		String key = "sKey_"+(TaldetorScopes.TALDETOR.equals(scope) ? scope.toString() :  app.getAppUID()) +
				(appMode==null ? "":"_"+appMode) + (appSubUID==null ? "" :"_"+appSubUID);
		                          
		if(scope.equals(TaldetorScopes.PROFILE)) key+="_"+player.getProfile().getId();
		return key;
	}
	
	public SharedPreferences getSharedPreferences(TaldetorScopes scope, String appMode, String appSubUID)
	{
		String prefKey = getAppKey(scope, appMode, appSubUID);
		// Each distinct key is a separate preferences file.
		return context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
	}

	public void setPlayer(Player player) {
		L.d(TAG, "player received from server", player.getProfile().getName());
		this.player = player;
	}

	public Achievement getLastAchievement() {
		return lastAchievement;
	}

	public void setLastAchievement(Achievement lastAchievement) {
		this.lastAchievement = lastAchievement;
	}

	public Context getAndroidApplicationContext() {
		return context;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public Properties getProps() {
		return props;
	}
	
	public static void trackPageView(String pageName)
	{
		
		// Requires init to have run, because instance.props is read. Each hit is dispatched
		// immediately, and failures are printed and swallowed.
		if(!"".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, "")) && instance.context!=null)
		{
			try {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				
				tracker.trackPageView(pageName);
				tracker.dispatch();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void trackEvent(String category, String action, String label)
	{
		
		if(!"".equals(instance.props.getProperty(PROP_KEY_GOOGLE_ANALYTICS, "")) && instance.context!=null)
		{
			try {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				
				// Every event is sent with the value 1.
				tracker.trackEvent(category, action, label, 1);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static void shutdown()
	{
		// started is never reset, so repeated calls run the hook and stop the tracker again.
		// Tracker failures are ignored.
		if(started)
		{
			L.d(TAG, "shutdown() called");
			if(instance.shutdownHook!=null && instance.context!=null) instance.shutdownHook.onShutdown(instance.context);
			try {
				GoogleAnalyticsTracker.getInstance().stop();
			} catch (Exception e) {
				
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public Signer getSigner() {
		return signer;
	}
	
	public boolean isFreshInstall() {
		return freshInstall;
	}

	public boolean isUpdateInstall() {
		return updateInstall;
	}

	public ApplicationController getAppController() {
		return appController;
	}

	public UserController getUserController() {
		return userController;
	}


	public AchievementController getAchievementController() {
		return achievementController;
	}


	public LeaderboardController getLeaderboardController() {
		return leaderboardController;
	}

	
	public GiftController getGiftController() {
		return giftController;
	}

	
	//app mode holds current player app mode
	public void setCurrentAppMode(String aMode)
	{
		// Stored under the current profile key, so each app and profile pair keeps its own mode.
		SharedPreferences prefs = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
		prefs.edit().putString("appMode", aMode).commit();
	}
	
	public String getCurrentAppMode()
	{
		return getCurrentAppMode(null);
	}
	
	public String getCurrentAppMode(String defaultMode)
	{
		SharedPreferences prefs = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
		return prefs.getString("appMode", defaultMode);
	}
	
	
	//subApp holds current app category or sub module, stored locally per profile
	public void setCurrentSubAppUID(String subAppUID)
	{
		// Kept in the same per-profile file as the app mode; getCurrentSubAppUID returns null when
		// none is set.
		SharedPreferences prefs = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
		prefs.edit().putString("appSubUID", subAppUID).commit();
	}
	
	public String getCurrentSubAppUID()
	{
		L.d(TAG, "getCurrentSubAppUID() profileKey:", instance.getProfileKey());
		SharedPreferences prefs = context.getSharedPreferences(instance.getProfileKey(), Context.MODE_PRIVATE);
		return prefs.getString("appSubUID", null);
	}

	public void setTheme(ThemeManager theme) {
		this.theme = theme;
	}

	public ThemeManager getTheme() {
		return theme;
	}
	
}
