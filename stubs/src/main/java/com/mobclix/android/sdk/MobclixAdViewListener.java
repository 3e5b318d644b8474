// Stand-in for the Mobclix SDK's ad view listener interface (the callbacks the app implements).
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {

	String keywords();

	String query();

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	void onAdClick(MobclixAdView view);

	void onCustomAdTouchThrough(MobclixAdView view, String string);

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
}
