/*
 * Shows one banner from a chosen ad provider inside a linear layout and feeds it keyword
 * targeting. startProvider clears the old child, builds the view for the chosen provider and
 * applies the keywords held by the shared SinContext. setKeywords, refreshAds and hasAd then
 * switch on the same sinAdProvider field, so they expect startProvider to have built the matching
 * view first. For ADMOB only, refreshAds chains background tasks that re-request an ad until one
 * is present, the try limit is hit or refresh is disabled.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;

public class SinAdView extends LinearLayout {

	public enum SinAdProvider {NONE, ADSENSE, ADMOB, TALDETOR}; 

	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	private TaldetorBannerView taldetorAdView = null;
	
	/**
	 * Counts the tries since the last refreshAds call; refreshAdsInternal raises it before
	 * comparing it with 10.
	 */
	int refreshTrys = 0;
	/**
	 * Checked on every ADMOB try, so clearing it stops a running retry chain at its next step.
	 */
	boolean refreshEnabled = true;
	/**
	 * Stays NONE until startProvider runs, and with NONE setKeywords, refreshAds and hasAd do
	 * nothing.
	 */
	public SinAdProvider sinAdProvider = SinAdProvider.NONE;
	
	public SinAdView(Context context) {
		super(context);
	}

	public SinAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces whatever ad view was shown before. ADMOB and TALDETOR cast the context to Activity,
	 * so a plain Context throws ClassCastException for those providers.
	 */
	public void startProvider(SinAdProvider provider,boolean testMode) {
		L.d("SinAd.startProvider() - provider:",provider.toString()," testMode:",testMode);
    	sinAdProvider=provider;
    	// Detaches the previous provider's view before the fields lose their references to it.
    	removeAllViews();
        googleAdView = null;
    	admobAdView = null;
    	taldetorAdView = null;
    	
    	switch(sinAdProvider){
		case NONE:
			break;
		case ADSENSE:
            googleAdView = new GoogleAdView(getContext());
            addView(googleAdView);
			break;
		case ADMOB:
			// The test device list is set before the AdView is built, so the new view uses it.
			AdManager.setTestDevices( new String[] {"emulator"} );
			admobAdView = new AdView((Activity)getContext());
			admobAdView.setAdListener(new AdMobListener());
			addView(admobAdView);
			break;
		case TALDETOR:
	        taldetorAdView = new TaldetorBannerView((Activity)getContext());
	        addView(taldetorAdView);
			break;
    	}
    	
    	// Runs for every provider, so a new view starts with the current shared keywords; for NONE
    	// the call does nothing.
    	setKeywords(SinContext.getContext().getKeyWords());
	}

	/**
	 * Re-applies the context keywords when force is true, or when the context reports
	 * isAdRefreshForce; otherwise nothing happens.
	 */
	public void restartAdProvider(boolean force) {
		if(force){
			L.d("SinAdView.restartAdProvider() force:",force);
			setKeywords(SinContext.getContext().getKeyWords());
		}else{
			if(SinContext.getContext().isAdRefreshForce()){
				L.d("SinAdView.restartAdProvider() force:",force);
				setKeywords(SinContext.getContext().getKeyWords());
			}
		}
	}
	
	public void setKeywords(String keywords) {
		L.d("SinAd.setKeywords() - kewords:",keywords);
		Context context=getContext();
        switch(sinAdProvider){
		case NONE:
			break;
		case ADSENSE:
	        // Resource ids are looked up by name at run time, and each call builds a new spec and
	        // calls showAds again.
	        String channelID = context.getString(ResManager.getResStringId(context,"adsence_channel_id"));
	        AdSenseSpec adsenseSpec = new ExtendedAdSenseSpec(context.getString(ResManager.getResStringId(context,"adsence_client_id")))
	        .setCompanyName(context.getString(ResManager.getResStringId(context,"adsence_company_name")))
	        .setAppName(context.getString(ResManager.getResStringId(context,"app_name")))
	        .setKeywords(keywords)	
	        .setChannel(channelID)
	        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
	        .setAdTestEnabled(false);
	        googleAdView.showAds(adsenseSpec);
			break;
		case ADMOB:
			// The keyword string is passed on unchanged.
			admobAdView.setKeywords(keywords);
			break;
		case TALDETOR:
			taldetorAdView.setKeywords(keywords);
			break;
        	}
    }
    
    /**
     * Resetting the counter gives each call a fresh retry budget.
     */
    public void refreshAds() {
    	L.d("SinAd.refreshAds() called");
    	refreshTrys = 0;
    	refreshAdsInternal();
    }
    
    private void refreshAdsInternal() {
    	++refreshTrys;
    	L.d("SinAd.refreshAdsInternal() called trys:"+refreshTrys);
        switch(sinAdProvider) {
		case NONE:
			break;
		case ADSENSE:
			L.d("SinAd.refreshAdsInternal() success");
			break;
		case ADMOB:
			// With the counter reset to 0, tries 1 to 9 start a task and try 10 stops, so one
			// refreshAds call makes at most nine requests.
			if(refreshEnabled && refreshTrys < 10 && !admobAdView.hasAd()){
				// The task keeps the view it was started for: startProvider may clear the field meanwhile.
				final AdView adView = admobAdView;
	    		new AsyncTask(){
	    			@Override
	    			protected Object doInBackground(Object... params) {
	                	adView.requestFreshAd();
	            		// wait a little because have ad immediately return false value
	                	try {
		            		L.d("SinAd.refreshAdsInternal() fail.. wait a moment and start again");
							// The 3-second pause runs on the background thread, so the hasAd check
							// in onPostExecute sees the result of the request.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    				return null;
	    			}
	    			
	    			@Override
	    			protected void onPostExecute(Object result) {
	    				// onPostExecute runs on the UI thread, so each next try and counter
	    				// increment happens there.
	    				if(!adView.hasAd()){
	    					refreshAdsInternal();
	    				}else{
	            			L.d("SinAd.refreshAdsInternal() success");
	    				}
	    			}
	    		}.execute();
        	}
			break;
		case TALDETOR:
			break;
        }
    }

    /**
     * This method is useful only in case of AdProvider = ADMOB
     * return true will returned in case of use one of other AdProvider
     */
	public boolean hasAd() {
		// Starts as true, and only ADMOB replaces it with the view's own answer.
		boolean hasAd=true;
        switch(sinAdProvider) {
		case NONE:
			break;
		case ADSENSE:
			break;
		case ADMOB:
			hasAd=admobAdView.hasAd();
			break;
		case TALDETOR:
			break;
        }
        return hasAd;
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}


	/**
	 * Attached in startProvider for ADMOB; each override only calls the base class.
	 */
	private class AdMobListener extends SimpleAdListener {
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
}
