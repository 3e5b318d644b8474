// Stand-in for the AdSense for Mobile Apps view: a plain placeholder box with a label, no network.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x33, 0x99, 0x33));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		setText("AdSense ad");
	}

	/** Shows the placeholder for the spec: its keywords on the label. */
	public void showAds(AdSenseSpec spec) {
		setText("AdSense ad: " + spec.keywords);
	}
}
