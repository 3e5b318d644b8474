// Stand-in for the AdMob SDK's banner view: a plain placeholder box with a label, no network.
package com.admob.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The placeholder is the ad: a request always "receives" it, so hasAd() is true after the first
 * requestFreshAd(). requestFreshAd may run off the UI thread, so it does not touch the view.
 */
public class AdView extends TextView {

	private SimpleAdListener listener = null;
	private volatile boolean hasAd = false;

	public AdView(Activity activity) {
		super(activity);
		setBackgroundColor(Color.rgb(0x33, 0x66, 0xcc));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		setText("AdMob ad");
	}

	public void setAdListener(SimpleAdListener listener) {
		this.listener = listener;
	}

	public void setKeywords(String keywords) {
		setText("AdMob ad: " + keywords);
	}

	public void requestFreshAd() {
		boolean refreshed = hasAd;
		hasAd = true;
		if (listener != null) {
			if (refreshed) {
				listener.onReceiveRefreshedAd(this);
			} else {
				listener.onReceiveAd(this);
			}
		}
	}

	public boolean hasAd() {
		return hasAd;
	}
}
