/*
 * A LinearLayout that hosts one ad view chosen at run time from the SinAdProvider values and feeds
 * it keywords held by SinContext. loadData reads the remote config from SinContext, or downloads
 * and stores it, on a background task, then posts to the given Handler in order: switching to the
 * provider named for this app, falling back to the provider string resource while still NONE, and
 * finally applying keywords and starting refreshAds. startProvider must run before setKeywords or
 * refreshAds, since both use the view it creates, and loadData calls all three through the
 * handler.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;
import com.taldetor.android.util.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extend LinLayout and is able to display different kind of ads
 *
 */
public class PhotoAdView extends LinearLayout {
	
	/**
	 * Names are matched with valueOf against config and resource strings, so they must be spelled
	 * exactly as here; only ADSENSE and ADMOB create a view.
	 */
	public enum SinAdProvider{
		NONE,
		ADSENSE,
		ADMOB,
		TALDETOR
	}
	
	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	/**
	 * Attempts made in the current refreshAds run; each refreshAds call resets it to 0.
	 */
	int refreshTrys = 0;
	/**
	 * When false, refreshAdsInternal starts no further AdMob requests; a request already under way
	 * still runs its onPostExecute check, which then stops.
	 */
	boolean refreshEnabled = true;
	
	/**
	 * Read by loadData's background thread while startProvider changes it on the handler's thread.
	 */
	public SinAdProvider sinAdProvider = SinAdProvider.NONE;
	
	public PhotoAdView(Context context) {
		super(context);
	}
	
	public PhotoAdView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	/**
	 * Start add provider..GoogleAdView or AdMobView deppends on parameter.
	 * @param provider ad provider to start
	 * @param testMode only logged
	 */
	public void startProvider(SinAdProvider provider,boolean testMode){
		Log.d(L.LOGTAG, "SinAd.startProvider() - provider:"+provider.toString()+" testMode:"+testMode);
		sinAdProvider = provider;

		// Clearing the old views and both references first leaves only the new provider's view;
		// for NONE or TALDETOR the layout stays empty and both references stay null, so
		// setKeywords and refreshAds do nothing for them.
		removeAllViews();
		googleAdView = null;
		admobAdView = null;
		
		switch (sinAdProvider){
			case ADSENSE:
				googleAdView = new GoogleAdView(getContext());
				addView(googleAdView);
				break;
			case ADMOB:
				// Marks the emulator as a test device before the AdMob view is built.
				AdManager.setTestDevices( new String[] {"emulator"} ); 
				// The cast requires the view's context to be an Activity; any other Context throws
				// ClassCastException here.
				admobAdView = new AdView((Activity)getContext());
				admobAdView.setAdListener(new AdMobListener());
				addView(admobAdView);
				break;
		};
	}
	
	public void setKeywords(String keywords){
		Log.d(L.LOGTAG, "SinAd.setKeywords() - kewords:"+keywords);
		Context context = getContext();
		
		// Each branch reads the keywords from SinContext and uses the view startProvider created
		// for the same provider.
		switch (sinAdProvider) {
		case ADSENSE:
			// The spec is built from string resources for client id, company name, app name and
			// channel, with test ads off, and showAds loads ads with it.
			AdSenseSpec adSenseSpec = new ExtendedAdSenseSpec(context.getString(ResManager.getResStringId(context, "adsence_client_id")))
				.setCompanyName(context.getString(ResManager.getResStringId(context, "adsence_company_name")))
				.setAppName(context.getString(ResManager.getResStringId(context, "app_name")))
				.setKeywords(SinContext.getContext(null).getKeyWords())
				.setChannel(context.getString(ResManager.getResStringId(context, "adsence_channel_id")))
				.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
				.setAdTestEnabled(false);
			googleAdView.showAds(adSenseSpec);
			break;
		case ADMOB:
			admobAdView.setKeywords(SinContext.getContext(null).getKeyWords());
			break;
		}
	}
	
	public void refreshAds(){
		Log.d(L.LOGTAG, "SinAd.refreshAds() called");
		// Resetting here gives each refreshAds call a fresh run of at most nine AdMob requests.
		refreshTrys = 0;
		refreshAdsInternal();
	}
	
	private void refreshAdsInternal(){
		refreshTrys++;
		Log.d(L.LOGTAG, "SinAd.refreshAdsInternal() called trys:"+refreshTrys);
		switch (sinAdProvider){
		case ADSENSE:
			Log.d(L.LOGTAG, "SinAd.refreshAdsInternal() success");
			break;
		case ADMOB:
			//request a fresh ad and retry after a pause until one arrives
			if(refreshEnabled && refreshTrys<10 && !admobAdView.hasAd()){ 
				new AsyncTask<Object,Object,Object>(){
					@Override
					protected Object doInBackground(Object... params) {
						// The request and the pause run on the background thread; onPostExecute
						// then checks on the UI thread and either tries again or logs success.
						admobAdView.requestFreshAd();
						try {
					        Log.d(L.LOGTAG, "SinAd.refreshAdsInternal() fail.. wait a moment and start again");
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Object result) {
						if (!admobAdView.hasAd()) { 
				        	refreshAdsInternal();
				        }
						else{
							Log.d(L.LOGTAG, "SinAd.refreshAdsInternal() success");
						}
					}
					
				}.execute();
			}
			break;
		}
	}
	
	/**
	 * Only AdMob is checked; every other provider, NONE included, reports true.
	 */
	public boolean hasAd(){
		boolean ret = false;
		switch (sinAdProvider) {
		case ADMOB:
			ret = admobAdView.hasAd();
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	}
	
	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}

	/**
	 * Each callback only passes through to SimpleAdListener; the retry loop polls hasAd instead of
	 * reacting to these.
	 */
	private class AdMobListener extends SimpleAdListener{

		@Override
		public void onFailedToReceiveAd(AdView adView) {
			super.onFailedToReceiveAd(adView);
		}

		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) {
			super.onFailedToReceiveRefreshedAd(adView);
		}

		@Override
		public void onReceiveAd(AdView adView) {
			super.onReceiveAd(adView);
		}

		@Override
		public void onReceiveRefreshedAd(AdView adView) {
			super.onReceiveRefreshedAd(adView);
		}
		
	}
	
	/**
	 * The Handler must belong to the thread that owns this view, since every view change is posted
	 * to it; posts run in the order queued, so the provider switch and the fallback run before the
	 * final keywords-and-refresh task.
	 */
	public void loadData(final Handler mHandler){
		new AsyncTask<Object,Object,Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				
				Log.d(L.LOGTAG, "Activity.loadAds() - fetch settings");
				JSONObject json = null;
				// A cached config is reused; otherwise the downloaded one is stored in SinContext,
				// so later calls and getMarketQueryForCategory see it.
				if(SinContext.getContext(null).getJsonConfig() != null){
					json = SinContext.getContext(null).getJsonConfig();
					Log.d(L.LOGTAG, "jsonObject from context");
				}
				else{
					//	 there is no config we load new one..
					json =  RestClient.toJSON("http://ads-config.example/android/settings.php?appType="+PhotoAdView.this.getContext().getString(ResManager.getResStringId(PhotoAdView.this.getContext(), "app_type"))+"&appId="+PhotoAdView.this.getContext().getString(ResManager.getResStringId(PhotoAdView.this.getContext(), "app_name_short")));
					SinContext.getContext(null).setJsonConfig(json);
				}
				
				// A null json, or a missing category or itemUri field, throws and is caught here,
				// skipping only the per-item posts; the fallback and keyword posts below still
				// run.
				try {
					JSONArray categoryArray = null;
					JSONArray categories = json.optJSONArray("categories");
					if(categories != null){
						for(int i=0;i<json.getJSONArray("categories").length();i++){
							String cat = PhotoAdView.this.getContext().getString(ResManager.getResStringId(PhotoAdView.this.getContext(), "app_type"));
							// No break, so the last category matching app_type supplies the items.
							if(categories.getJSONObject(i).getString("category").equals(cat)){
								categoryArray = categories.getJSONObject(i).getJSONArray("categoryItems");
							}
						}
						
						if(categoryArray != null){
							for(int i=0;i<categoryArray.length();i++){
								final JSONObject categoryItem = categoryArray.getJSONObject(i);
								// Each item whose itemUri equals app_name_short posts its own
								// task, so duplicates apply in list order and the last one's
								// values remain.
								if(categoryItem.getString("itemUri").equals(PhotoAdView.this.getResources().getString(ResManager.getResStringId(PhotoAdView.this.getContext(), "app_name_short")))){
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {									
												String adProviderStr = categoryItem.getString("adProvider");
												Log.d(L.LOGTAG, "Activity.loadAds() - adProvider:"+adProviderStr);
												if(adProviderStr != null){
													try {
														// valueOf throws for a name not in SinAdProvider,
														// which is caught and leaves the current provider; a
														// provider equal to the current one is not
														// restarted.
														SinAdProvider adProvider = SinAdProvider.valueOf(adProviderStr); 
														if(!adProvider.equals(sinAdProvider)){
															Log.d(L.LOGTAG, "Activity.loadAds() - adProvider present applying !!");
															startProvider(adProvider,false);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											//keywords
											String keywords = categoryItem.optString("keyWords",null);
											if(keywords != null){
												SinContext.getContext(null).setKeyWords(keywords);
											}
											//versionCode
											try {
												// getInt throws when versionCode is absent or not a
												// number, leaving versionLatest at its old value.
												SinContext.getContext(null).setVersionLatest(categoryItem.getInt("versionCode"));
											} catch (Exception e) {
												Log.d(L.LOGTAG, "latest version not available ");
											}
										}
									});
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// This is read on the background thread before the earlier posts have run, so it
				// is usually still NONE; the posted task checks again so it does not override a
				// provider the config has just set.
				if(sinAdProvider.equals(SinAdProvider.NONE)){
					//set initial adds provider
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								
								// props_ad_provider must hold one of the enum names exactly, or
								// valueOf throws and no provider starts.
								SinAdProvider adProvider = SinAdProvider.valueOf(getContext().getString(ResManager.getResStringId(getContext(), "props_ad_provider"))); 
								if(sinAdProvider.equals(SinAdProvider.NONE)) startProvider(adProvider,false);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});
				}
				
				//set keywords and refresh ads
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Queued last, so the keywords go to whichever view is current after any
						// provider change; with no view created this does nothing.
						setKeywords(SinContext.getContext(null).getKeyWords());
						refreshAds();
					}
				});
				
				return null;
			}
			
		}.execute();
	}
	
}
