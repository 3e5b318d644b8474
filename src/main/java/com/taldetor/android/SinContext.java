/*
 * Holds process-wide app state as a lazily created singleton: identity strings read from the app's
 * string resources, screen size, ad keywords and market query, the fetched remote JSON config, and
 * user and sound settings. start(Application) fills that state while the context is not started,
 * starts the analytics tracker and then fetches the remote config on a background task. The fetch
 * hands the parsed JSON to each registered listener, and the built-in RemoteConfigListener copies
 * the market query, keywords and ad-restart flag back into the singleton. The static track methods
 * do nothing until start has run, and one lock object guards both the listener list and the
 * start-up block.
 */
package com.taldetor.android;

import android.app.Application;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.util.NetUtils;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.Signer;
import com.taldetor.android.util.ThemeManager;
import com.taldetor.android.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinContext {

	public static final int REQUEST_GET_ACCOUTS = 123;
	public static final String TAG = "SinContext - ";
	
	public static final String PREFFERENCE_FILE_PREFIX = "sinPref_";
	
	/**
	 * The single shared instance, created on the first call of either getContext overload and
	 * never replaced afterwards.
	 */
	private static SinContext context = null;
	
	public static String serverUrl = "http://apps-portal.example/android-apps/service.php"; 
	public static String appsUrl = "http://apps-portal.example/"; 
	
	//google play search string
	private String marketQuery = "ExamplePublisher";
	//keywords used to select ads
	private String keyWords = "coca cola";
	//do we have to fetch admob ads (restart)
	private boolean adRefreshForce = false;
	//latest version code
	private int versionLatest = 0;
	
	/**
	 * Placeholder sizes of 10 pixels until start copies the real display metrics in.
	 */
	private int screenWidth = 10;
	private int screenHeight = 10;
	
	private String userAccount = null;
	private String userName = null;
	
	private JSONObject jsonConfig = null;
	
	private String appType = null;
	private String appId = null;
	private String appName = null;
	
	/**
	 * Guards contextListeners and the start-up block; fetchConfiguration holds it while notifying
	 * listeners on the background thread, so addListener from another thread waits instead of
	 * changing the list mid-iteration.
	 */
	private Object lock = new Object();
	
	/**
	 * Set by start and cleared by stop; the tracking methods check it, and the no-argument
	 * getContext only logs a warning when it is false.
	 */
	private boolean started = false;
	
	private SoundMethods soundAdapter = new SoundAdapter();
	
	private Application application = null;
	
	private ArrayList<SinContextListener> contextListeners = new ArrayList<SinContextListener>();
	
	private Signer signer = null;
	private ThemeManager theme = null;
			
	private SinContext() {
	}
	
	/**
	 * On the first call with a non-null app it records the app, registers a RemoteConfigListener,
	 * reads the three identity strings and starts a config fetch, but it never sets started, so
	 * the analytics calls stay inert after it. Later calls, and calls with null as PhotoAdView
	 * makes, just return the instance.
	 */
	@Deprecated
	public static SinContext getContext(Application app){
		if(context == null){
			context = new SinContext();
		}
		if(context.application == null && app != null){
			context.application = app;
			context.addListener(new RemoteConfigListener());
			context.appName = app.getString(ResManager.getResStringId(app, "app_name"));
			context.appType = app.getString(ResManager.getResStringId(app, "app_type"));
			context.appId = app.getString(ResManager.getResStringId(app, "app_name_short"));
			L.i(TAG,"call fetchConfiguration()");
			context.fetchConfiguration();
		}
		return context;
	}
	
	/**
	 * Returns the singleton, creating a bare one if needed; an unstarted context is still
	 * returned, with only a warning logged.
	 */
	public static SinContext getContext(){
		if(context == null){
			context = new SinContext();
		}
		if(!context.started){
			L.w(TAG,"SinContext not started !!!!");
		}
		return context;
	}
	
	/**
	 * Runs its set-up only while started is false, so a second call does nothing until stop clears
	 * the flag. The identity strings are read before the signer, log tag and config fetch use
	 * them, and the fetch starts after the lock is released; its background loop takes the same
	 * lock before notifying listeners.
	 */
	public void start(Application app){
		L.i(TAG,"start() called app:",app, " started:",context.started);
		if(!context.started){
			synchronized (lock) {
				context.started = true;
				context.application = app;
				context.addListener(new RemoteConfigListener());
				context.appName = app.getString(ResManager.getResStringId(app, "app_name"));
				context.appType = app.getString(ResManager.getResStringId(app, "app_type"));
				context.appId = app.getString(ResManager.getResStringId(app, "app_name_short"));
				context.theme = new ThemeManager(app);
				
				DisplayMetrics dm = app.getResources().getDisplayMetrics();
				// getContext() returns this same instance, and because started is already true no
				// warning is logged.
				getContext().setScreenHeight(dm.heightPixels);
				getContext().setScreenWidth(dm.widthPixels);
				
				L.LOGTAG = context.appId;
				
				String dbg = app.getString(ResManager.getResStringId(app, "props_debug_log_enabled"));
				// Debug logging is on only when the resource is exactly the string true; any other
				// value, or null, turns it off.
				L.debugLogEnabled = (dbg != null && dbg.equals("true"));
				// The signer is built from the app type followed by the app id, so type photo and
				// id cats give photocats.
				signer = new Signer(context.appType+context.appId);
				
				GoogleAnalyticsTracker.getInstance().start(app.getString(ResManager.getResStringId(app, "props_google_analitics")), app);
				Utils.sendRemoteMessageAsync(app, "start");
				// started is already true at this point, so this event is sent rather than dropped
				// by the check in trackEvent.
				trackEvent("flow","start","start");
				
				L.i(TAG,"start() L.debugLogEnabled:",L.debugLogEnabled, " contextStarted:",context.started);
			}
			context.fetchConfiguration();
		}
	}
	
	/**
	 * Only stops the tracker and clears started; listeners, config and identity fields stay, and a
	 * later start registers one more RemoteConfigListener.
	 */
	public void stop(){
		if(context.started){
			GoogleAnalyticsTracker.getInstance().stop();
			started = false;
		}
	}
	
	/**
	 * Sends a page view and dispatches it at once; skipped before start or after stop, and any
	 * tracker exception is printed rather than thrown.
	 */
	public static void trackPageView(String uri){
		if(context != null && context.started){
			try {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackPageView(uri);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the event with a value of 1.
	 */
	public static void trackEvent(String category,String action,String label){
		trackEvent(category,action,label,1);
	}
	
	public static void trackEvent(String category,String action,String label,int value){
		if(context != null && context.started){
			try {
				GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackEvent(category, action, label, value);
				tracker.dispatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A listener added after a fetch has already notified is only called on a later fetch; the
	 * current config is not replayed to it.
	 */
	public void addListener(SinContextListener l){
		synchronized (lock) {
			contextListeners.add(l);	
		}
	}
	
	/**
	 * Downloads the config on an AsyncTask background thread, stores whatever NetUtils.getToJson
	 * returns in jsonConfig as is, then calls every listener with it while holding lock, so
	 * listeners run off the UI thread.
	 */
	private void fetchConfiguration(){
		new AsyncTask<Object,Object,Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				L.i(TAG,"fetchConfiguration");
				String appType = application.getString(ResManager.getResStringId(application, "app_type"));
				String appId = application.getString(ResManager.getResStringId(application, "app_name_short"));
				String url = "http://ads-config.example/android/settings.php?appType="+appType+"&appId="+appId;
				L.i("Activity.loadAds() - fetch settings from url:",url);
				jsonConfig = NetUtils.getToJson(url);
				
				synchronized (lock) {
					for(SinContextListener l:contextListeners){
						l.onSinConfigurationChange(jsonConfig);
					}
				}
				
				return null;
			}
			
		}.execute();						
	}
	
	/**
	 * With no config fetched it returns the default marketQuery; with a config it returns the
	 * marketQuery of the first categories entry whose category equals the argument, or null when
	 * there is no categories array, no match, or a parse error. For categories [{category:games,
	 * marketQuery:abc}], games gives abc and music gives null.
	 */
	public String getMarketQueryForCategory(String category){
		String query = null;
		
		if(jsonConfig == null){
			query = marketQuery;
		}
		else{
			try {
				JSONArray categories = jsonConfig.optJSONArray("categories");
				if(categories != null){
					for(int i=0;i<jsonConfig.getJSONArray("categories").length();i++){
						if(categories.getJSONObject(i).getString("category").equals(category)){
							// optString yields an empty string, not null, for a matching entry
							// that lacks marketQuery.
							query = categories.getJSONObject(i).optString("marketQuery");
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				L.e("SinContext.getMarketQueryForCategory() - Failed partsing json",e);
			}
		}
		
		return query;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	public String getMarketQuery() {
		return marketQuery;
	}
	public void setMarketQuery(String marketQuery) {
		this.marketQuery = marketQuery;
	}
	public String getKeyWords() {
		return keyWords;
	}
	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}
	public void setVersionLatest(int versionLatest) {
		this.versionLatest = versionLatest;
	}
	public int getVersionLatest() {
		return versionLatest;
	}
	public String getUserAccount() {
		return userAccount;
	}
	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * PhotoAdView.loadData also sets this when it has to download the config itself.
	 */
	public JSONObject getJsonConfig() {
		return jsonConfig;
	}
	public void setJsonConfig(JSONObject jsonConfig) {
		this.jsonConfig = jsonConfig;
	}
	public void setAdRefreshForce(boolean adRefreshForce) {
		this.adRefreshForce = adRefreshForce;
	}
	
	public Application getApplication() {
		return application;
	}
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppId() {
		return appId;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setSoundMethods(SoundMethods soundAdapter){
		this.soundAdapter = soundAdapter;
	}
	
	public SoundMethods  getSoundMethods(){
		return this.soundAdapter;
	}
	
	public boolean isAdRefreshForce() {
		return adRefreshForce;
	}
	
	public Signer getSigner() {
		return signer;
	}
	
	public ThemeManager getTheme() {
		return theme;
	}

	public void setTheme(ThemeManager theme) {
		this.theme = theme;
	}
	
	//---------------------------------------------------------------		
	
	static class RemoteConfigListener implements SinContextListener{

		/**
		 * Applies a fetched config on the background fetch thread: a top-level marketQuery
		 * replaces the market query, then within the categories entry for this app's app_type the
		 * item whose itemUri equals app_name_short supplies keyWords and adRestart. A null config
		 * or a missing category or itemUri field throws and is caught, leaving any settings made
		 * before it in place.
		 */
		@Override
		public void onSinConfigurationChange(JSONObject jsonConfig) {
			try{
				L.d("BaseActivity.onSinConfigurationChange() - config:",jsonConfig);
				String appType = context.application.getString(ResManager.getResStringId(context.application, "app_type"));
				String appId = context.application.getString(ResManager.getResStringId(context.application, "app_name_short"));
				
				// The null fallback leaves the current query untouched when the key is absent.
				String marketQuery = jsonConfig.optString("marketQuery", null);
				if(marketQuery != null){
					SinContext.getContext().setMarketQuery(marketQuery);
				}
				//keywords
				JSONArray categoryItems = null;
				JSONArray categories = jsonConfig.optJSONArray("categories");
				if(categories != null){
					for(int i=0;i<jsonConfig.getJSONArray("categories").length();i++){
						// No break, so if several categories share this app_type the last one's
						// categoryItems are used.
						if(categories.getJSONObject(i).getString("category").equals(appType)){
							categoryItems = categories.getJSONObject(i).getJSONArray("categoryItems");
						}
					}
					if(categoryItems != null){
						for(int i=0;i<categoryItems.length();i++){
							JSONObject item = categoryItems.getJSONObject(i);
							if(item.getString("itemUri").equals(appId)){
								String keywords = item.optString("keyWords",null);
								if(keywords != null){
									SinContext.getContext().setKeyWords(keywords);
								}
								
								// A missing adRestart gives false, so each matching item resets
								// the force flag to false unless it says true.
								Boolean adRestart = item.optBoolean("adRestart", false);
								L.i("SinContext.adRestart:"+adRestart+"");
								if(adRestart != null){
									SinContext.getContext().setAdRefreshForce(adRestart);
								}
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
