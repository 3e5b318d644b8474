/*
 * Receives the Play Store install-referrer broadcast and splits its referrer string into key/value
 * pairs. When the from, to and campaign keys are all present, it sends those three values as
 * URL-encoded query parameters in an asynchronous GET request. formatReferrer does the parsing and
 * returns null for incomplete input, encodeParam encodes each value, and the request's outcome is
 * only logged.
 */
package com.taldetor.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taldetor.android.net.RequestObserver;
import com.taldetor.android.util.NetUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class InstallReferrerReceiver extends BroadcastReceiver {

	
	private static final String TAG = "socialinanalytics - ";
	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    
	    String ref =  intent.getStringExtra("referrer");
	    
	    // Any other broadcast, or an intent without a referrer extra, is ignored without logging.
	    if(INSTALL_ACTION.equals(intent.getAction()) && ref!=null)
	    {
	    	Log.d(TAG, "Raw referrer:"+ref);
	    	HashMap<String,String> params = formatReferrer(ref);
	    	
	    	if(params!=null)
	    	{
	    		String requestURL = "http://referrals.example/taldetor/referrer.php?action=2";
	    		// A non-null map from formatReferrer always holds from, to and campaign, so
	    		// encodeParam never receives null here.
	    		String query = "&from="+encodeParam(params.get("from"));
	    		query+="&to="+encodeParam(params.get("to"));
	    		query+="&campaign="+encodeParam(params.get("campaign"));
	    		Log.d(TAG, "Formated referrer:"+query);
	    		
	    		NetUtils.getToJsonAsync(requestURL+query, new RequestObserver() {
					
					@Override
					public void onSuccess(JSONObject json) {
						Log.d(TAG, "Submit success - "+json.toString());
					}
					
					@Override
					public void onError(JSONObject json, Exception ex) {
						Log.w(TAG, "Submit failed - "+json.toString());
					}
				});
	    	}
	    	else
	    	{
	    		Log.w(TAG, "Badly formatted referrer, ignored");
	    	}
	    	
	    }
	}
	
	
	private static String encodeParam(String value)
	{
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Splits on '&' and then on '='. A piece that does not give exactly two parts is skipped, so
	 * "x", "a=b=c" and "from=" are all dropped ("from=" because split discards the empty trailing
	 * part). A repeated key keeps its last value, and values are stored without decoding.
	 */
	static HashMap<String,String> formatReferrer(String referrer)
	{
		String[] params = referrer.split("&");
		HashMap<String,String> hash = new HashMap<String, String>();
		
		for (String param : params) {
			String[] pair = param.split("=");
			if(pair.length!=2) continue;
			hash.put(pair[0], pair[1]);
		}
		
		String from = hash.get("from");
		String to = hash.get("to");
		String cid = hash.get("campaign");
		
		if(from==null || to==null || cid==null)
		{
			Log.w(TAG, "Badly formatted referrer missing campaign, from or to");
			hash = null;
		}
		
		return hash;
	}

}
