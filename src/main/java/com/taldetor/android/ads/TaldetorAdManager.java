package com.taldetor.android.ads;

import android.app.Activity;
import android.os.Handler;

import com.mobclix.android.sdk.Mobclix;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;

import org.json.JSONObject;

/**
 * Static helpers that configure a TaldetorAdView and forward activity lifecycle calls to Mobclix.
 */
public class TaldetorAdManager {
	private static final String TAG = "TaldetorAdManager - ";

	/**
	 * Applies the ad provider and keywords from the given parameters on the handler's thread.
	 * @param adView
	 * @param defaultProvider
	 * @param initialParameters
	 * @param h
	 */
	public static void prepare(final TaldetorAdView adView, final TaldetorAdView.AdProvilderPolicy defaultProvider,final JSONObject initialParameters,Handler h){
		// Steps run in this order on the handler's thread: the explicit provider, then the default
		// if still NONE, then the keywords.
		h.post(new Runnable(){
			@Override
			public void run() {
		    	// "games" applies only when initialParameters is null. With parameters but no
		    	// "keywords" key, keywords becomes empty and no keyword update happens.
		    	String keywords="games";
		        String newAdProvider=null;
		        if( initialParameters != null )
		        {
		        	// optString gives an empty string for a missing key. The empty checks further
		        	// down are what filter out absent values.
		        	if(initialParameters.optString("adProvider")!=null){
		        		newAdProvider=initialParameters.optString("adProvider");
		        	}
		        	if(initialParameters.optString("keywords")!=null){
		        		keywords =initialParameters.optString("keywords");
		        	}
		        }
	   		
		   		if( newAdProvider!= null && !newAdProvider.equals("") )
		   		{
	        		try {
		        		// valueOf throws for a name that is not an AdProvilderPolicy constant.
		        		// That is caught and the provider is left unchanged.
		        		TaldetorAdView.AdProvilderPolicy newPolicyAsEnum = TaldetorAdView.AdProvilderPolicy.valueOf(newAdProvider);
		        		if( !newPolicyAsEnum.equals(adView.provider) )
		        		{
		        			L.d(TAG,"prepare() - changing provider to adProvider:",newPolicyAsEnum,"  !!");	        			
		        			// start acts only once per view, so this has no effect if the view was
		        			// already started with another policy.
		        			adView.start(newPolicyAsEnum);
		        		}
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		   		}
		        
		        // Start ad provider in case it's not started yet
		   		if(adView.provider.equals(TaldetorAdView.AdProvilderPolicy.NONE)){
		   			try {
		   				adView.start(defaultProvider);
		   			}catch (Exception e) {
		   				e.printStackTrace();
		   			}
		   		}
		        
		   		// Set Category keywords if need to
		   		if(keywords!=null && !keywords.equals("")){
		   			// Stored in SinContext first, so later start calls and the Mobclix listener
		   			// read the same value.
		   			SinContext.getContext().setKeyWords(keywords);
		   			adView.setKeywords(keywords);
		   		}
			}
		});
	}

	public static void onCreate(Activity activity){
		Mobclix.onCreate(activity);
	}

	public static void onStop(Activity activity){
		Mobclix.onStop(activity);
	}

}
