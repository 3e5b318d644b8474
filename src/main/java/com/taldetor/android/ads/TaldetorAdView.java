package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ResManager;

/**
 * ViewFlipper that shows one child at a time. start adds one to four ad views, and the Mobclix
 * listener picks the displayed child.
 */
public class TaldetorAdView extends ViewFlipper {

	public static final String TAG = "TaldetorAdView - " ;
	
	/**
	 * Views are added in this order (ADSENSE, ADMOB, TALDETOR, MOBCLIX); the listener shows the
	 * child that holds the chosen provider's view.
	 */
	public enum AdProvilderPolicy { 
    	ADSENSE, 
    	ADMOB,
    	TALDETOR,
    	MOBCLIX,
    	MOBCLIX_ADSENSE,
    	MOBCLIX_ADMOB,
    	MOBCLIX_TALDETOR,
		MOBCLIX_ALL, 
		NONE,
		ALL
	};
	
	private GoogleAdView googleAdView = null;
	private AdView admobAdView = null;
	private TaldetorBannerView taldetorAdView = null;
	private MobclixMMABannerXLAdView mobclixAdView = null;
	
	private boolean started=false;
	
	int refreshTrys = 0;
	boolean refreshEnabled = true;
	public AdProvilderPolicy provider = AdProvilderPolicy.NONE;
	
	public TaldetorAdView(Context context) {
		super(context);
	}

	public TaldetorAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(AdProvilderPolicy provider) {
		L.d("SinAd.startProvider() - provider:",provider.toString());
		// Runs once per instance, and started is never reset, so later calls are ignored even with
		// another policy. NONE and ALL still set started but add no views. Every case except
		// ADSENSE casts the context to Activity.
		if(!started){
    		started=true;
			this.provider=provider;
	        googleAdView = null;
	    	admobAdView = null;
	    	taldetorAdView = null;
	    	mobclixAdView = null;
	    	
	    	switch(provider){
	    	case MOBCLIX:
	    		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
				addView(mobclixAdView);
				mobclixAdView.addMobclixAdViewListener(new MobclixListener());
	    		break;
			case ADSENSE:
	            googleAdView = new GoogleAdView(getContext());
	            addView(googleAdView);
				break;
			case ADMOB:
				// Only the plain ADMOB policy sets test devices; the combined policies do not.
				AdManager.setTestDevices( new String[] {"emulator"} );
				admobAdView = new AdView((Activity)getContext());
				admobAdView.setAdListener(new AdMobListener());
				addView(admobAdView);
				break;
			case TALDETOR:
		        taldetorAdView = new TaldetorBannerView((Activity)getContext());
		        addView(taldetorAdView);
				break;
			
			// Children are indexed in add order: here AdSense is 0 and Mobclix is 1.
			case MOBCLIX_ADSENSE:
	            googleAdView = new GoogleAdView(getContext());
	            addView(googleAdView);
	    		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
				addView(mobclixAdView);
				mobclixAdView.addMobclixAdViewListener(new MobclixListener());
				break;
			// AdMob becomes child 0 and Mobclix child 1.
			case MOBCLIX_ADMOB:
				admobAdView = new AdView((Activity)getContext());
				admobAdView.setAdListener(new AdMobListener());
				addView(admobAdView);
	    		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
				addView(mobclixAdView);
				mobclixAdView.addMobclixAdViewListener(new MobclixListener());
				break;
			// The Taldetor banner becomes child 0 and Mobclix child 1.
			case MOBCLIX_TALDETOR:
		        taldetorAdView = new TaldetorBannerView((Activity)getContext());
		        addView(taldetorAdView);
	    		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
				addView(mobclixAdView);
				mobclixAdView.addMobclixAdViewListener(new MobclixListener());
				break;
			// Adds AdSense 0, AdMob 1, Taldetor 2 and Mobclix 3.
			case MOBCLIX_ALL:
				googleAdView = new GoogleAdView(getContext());
				addView(googleAdView);
				admobAdView = new AdView((Activity)getContext());
				admobAdView.setAdListener(new AdMobListener());
				addView(admobAdView);
		        taldetorAdView = new TaldetorBannerView((Activity)getContext());
		        addView(taldetorAdView);
	    		mobclixAdView = new MobclixMMABannerXLAdView((Activity)getContext());
				addView(mobclixAdView);
				mobclixAdView.addMobclixAdViewListener(new MobclixListener());
				break;
	    	}
	    	// Keywords are applied after the views exist, since setKeywords skips any null view.
	    	setKeywords(SinContext.getContext().getKeyWords());
		}
	}

	
	/**
	 * Views that were not created are skipped, so this may run before start or under any policy.
	 * keywords must be non-null when an AdMob view exists.
	 */
	public void setKeywords(String keywords) {
		L.d("SinAd.setKeywords() - kewords:",keywords);
		Context context=getContext();
        if(googleAdView != null){
        	setAdsenseKeywords(keywords, context);
        }
        // AdMob gets commas replaced by spaces, e.g. "games,puzzle" becomes "games puzzle". The
        // other views get the string unchanged.
        if(admobAdView != null){
        	admobAdView.setKeywords(keywords.replaceAll(",", " "));
        }
        if(taldetorAdView != null){
        	taldetorAdView.setKeywords(keywords);
        }
    }

	/**
	 * Reads the spec from string resources on every call and requests new ads with it.
	 */
	private void setAdsenseKeywords(String keywords, Context context) {
		String channelID = context.getString(ResManager.getResStringId(context,"adsence_channel_id"));
		AdSenseSpec adsenseSpec = new ExtendedAdSenseSpec(context.getString(ResManager.getResStringId(context,"adsence_client_id")))
		.setCompanyName(context.getString(ResManager.getResStringId(context,"adsence_company_name")))
		.setAppName(context.getString(ResManager.getResStringId(context,"app_name")))
		.setKeywords(keywords)	
		.setChannel(channelID)
		.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
		.setAdTestEnabled(false);
		googleAdView.showAds(adsenseSpec);
	}
    
    public void refreshAds() {
    	L.d("SinAd.refreshAds() called");
    	refreshTrys = 0;
    	refreshAdsInternal();
    }
    
    private void refreshAdsInternal() {
    	++refreshTrys;
    	L.d("SinAd.refreshAdsInternal() called trys:"+refreshTrys);
        // Only the plain ADMOB policy retries. Combined policies that include AdMob match no case
        // and do nothing.
        switch(provider) {
		case ADSENSE:
			L.d("SinAd.refreshAdsInternal() success");
			break;
		case ADMOB:
			// With refreshTrys starting at 1 and stopping at 10, there are at most 9 requests,
			// about 3 seconds apart.
			if(refreshEnabled && refreshTrys < 10 && !admobAdView.hasAd()){
	    		new AsyncTask(){
	    			@Override
	    			protected Object doInBackground(Object... params) {
	                	admobAdView.requestFreshAd();
	            		// wait a little because have ad immediately return false value
	                	try {
		            		L.d("SinAd.refreshAdsInternal() fail.. wait a moment and start again");
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    				return null;
	    			}
	    			
	    			@Override
	    			protected void onPostExecute(Object result) {
	    				// Runs on the UI thread, so each retry's AsyncTask is started from there.
	    				if(!admobAdView.hasAd()){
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
		// Combined policies such as MOBCLIX_ADMOB also report true here; only plain ADMOB asks the
		// view.
		boolean hasAd=true;
        switch(provider) {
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
	 * Switches the flipper's displayed child according to Mobclix load results.
	 */
	private class MobclixListener implements MobclixAdViewListener {

		/**
		 * Reads SinContext on every call, so a keyword change made after start is still returned.
		 */
		public String keywords() {
			return SinContext.getContext().getKeyWords();
		}

		public String query() {
			return "query";
		}

		/**
		 * Shows the Mobclix child.
		 */
		public void onSuccessfulLoad(MobclixAdView view) {
			/**
			 * This event is raised when the ad request is successful and the view
			 * is about to display an ad.
			 */
			Log.v("MobclixAdvertisingView", "The ad request was successful!");
			// Setting the displayed view to the ad view
			setDisplayedChild(indexOfChild(mobclixAdView));
		}

		public void onFailedLoad(MobclixAdView view, int errorCode) {
			/**
			 * This event is raised when the ad request failed; falls back to
			 * another provider depending on the error code.
			 */
			L.d(TAG,"Mobclix.onFailedLoad() - The ad request failed with error code: "
							+ errorCode);
			// The three code checks are independent. Each switches only when start created the
			// matching view; any other code leaves the current child shown.
			if(errorCode == -750){
				/* This error indicates that you should load the AdMob SDK. */
				if(admobAdView != null){
					L.d(TAG,"Mobclix.onFailedLoad() admob:",AdProvilderPolicy.ADMOB.ordinal());
					setDisplayedChild(indexOfChild(admobAdView));
				}
			}
			if(errorCode == -10100){
				/* This error indicates that you should load the Google AdSense SDK. */
				if(googleAdView != null){
					L.d(TAG,"Mobclix.onFailedLoad() google:",AdProvilderPolicy.ADSENSE.ordinal());
					setDisplayedChild(indexOfChild(googleAdView));
				}
			}
			if(errorCode == -1006){
				/* This error indicates that you should load a third party SDK. */
				if(taldetorAdView != null){
					L.d(TAG,"Mobclix.onFailedLoad() other:",AdProvilderPolicy.TALDETOR.ordinal());
					setDisplayedChild(indexOfChild(taldetorAdView));
				}
			}

		}

		public void onAdClick(MobclixAdView adView) {
			/** This event is raised when the ad view is clicked. */
			L.d(TAG,"Mobclix.onAdClick() Ad clicked!");
		}

		public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
			/**
			 * This event is raised when using a custom action.
			 **/
			L.d(TAG,"Mobclix.onCustomAdTouchThrough()","The custom ad responded with '", string,
							"' when touched!");
		}

		public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) {
			/**
			 * This event is raised when using Open Allocation and may have fallback
			 * logic here.
			 */
			L.d("Mobclix.onOpenAllocationLoad","The ad request returned open allocation code: ", openAllocationCode);
			// Same code-to-child mapping as onFailedLoad.
			if(openAllocationCode == -10100){
				/* This error indicates that you should load the Google AdSense SDK. */
				if(googleAdView != null){
					L.d(TAG,"Mobclix.onOpenAllocationLoad() google");
					setDisplayedChild(indexOfChild(googleAdView));
				}
			}
			if(openAllocationCode == -750){
				/* This error indicates that you should load the AdMob SDK. */
				if(admobAdView != null){
					L.d(TAG,"Mobclix.onOpenAllocationLoad() admob");
					setDisplayedChild(indexOfChild(admobAdView));
				}
			}
			if(openAllocationCode == -1006){
				/* This error indicates that you should load a third party SDK. */
				if(taldetorAdView != null){
					L.d(TAG,"Mobclix.onOpenAllocationLoad() other");
					setDisplayedChild(indexOfChild(taldetorAdView));
				}
			}

			// Returns false whatever the code.
			return false;
		}
	}

	
	
	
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
