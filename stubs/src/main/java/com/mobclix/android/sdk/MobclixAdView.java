// Stand-in for the Mobclix SDK's ad view: a plain placeholder box with a label, no network.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Once shown in a window during a Mobclix session (Mobclix.onCreate), the placeholder is its ad:
 * it asks the listeners for keywords, shows them and reports a successful load.
 */
public class MobclixAdView extends TextView {

	private final ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

	public MobclixAdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xcc, 0x66, 0x00));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		setText("Mobclix ad");
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (Mobclix.session == null) {
					return;
				}
				for (MobclixAdViewListener l : new ArrayList<MobclixAdViewListener>(listeners)) {
					setText("Mobclix ad: " + l.keywords());
					l.onSuccessfulLoad(MobclixAdView.this);
				}
			}
		});
	}
}
