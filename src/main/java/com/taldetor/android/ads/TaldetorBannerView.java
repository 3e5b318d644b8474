/*
 * A WebView that loads a local HTML banner with JavaScript turned on, gives page scripts a small
 * Java bridge, and sends JavaScript alerts to the log. Both constructors call init, so the page
 * starts loading as soon as the view is built. Keywords are only stored and read back here;
 * nothing in this class passes them to the page.
 */
package com.taldetor.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taldetor.android.L;

public class TaldetorBannerView extends WebView{
	
	private static String url = "file:///android_asset/banner.html";
	/**
	 * Returned by getKeywords until setKeywords replaces it.
	 */
	private String keywords = "coca cola";

	public TaldetorBannerView(Context context) {
        super(context);
        init();
    }
    public TaldetorBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

	@SuppressWarnings("deprecation")
	private void init() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // 100 sets the page's starting zoom to 100 percent.
        setInitialScale(100);
        setBackgroundColor(Color.BLACK);
        WebSettings webSettings = getSettings();
		webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach TaldetorJavaScriptInterface through the global name "sin".
        addJavascriptInterface(new TaldetorJavaScriptInterface(), "sin");
		loadUrl(url);
    }

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getKeywords() {
		return keywords;
	}

	final class TaldetorJavaScriptInterface {
		/**
		 * The annotation is what makes the method callable from page script on newer Android
		 * versions.
		 */
		@JavascriptInterface
		public void testJs2Java(){
			L.d("testJs2Java() called!!");
		}
    }
    

    final class MyWebChromeClient extends WebChromeClient {
		/**
		 * Confirming the result and returning true marks the alert as handled, so the message is
		 * logged and no dialog is shown.
		 */
		@Override
		public boolean onJsAlert(
				WebView view, String url, String message,
				final JsResult result) {
			L.d(message);
			result.confirm();
			return true;
		}
    }
}
