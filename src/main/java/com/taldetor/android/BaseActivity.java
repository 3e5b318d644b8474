package com.taldetor.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.taldetor.android.util.DialogUtils;

import org.json.JSONObject;

/**
 * Parent of the app's screens: starts SinContext, offers the click sounds and builds the exit
 * dialog.
 */
public class BaseActivity extends Activity implements SinContextListener {

	public static final int DIALOG_EXIT = 103;

	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SinContext.getContext().start(getApplication());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_EXIT) {
			// showExitDialog shows its own dialog; nothing is left for the activity to manage
			DialogUtils.showExitDialog(this, handler);
			return null;
		}
		return super.onCreateDialog(id);
	}

	public void onSinConfigurationChange(JSONObject jsonConfig) {
	}

	public void soundClickPositive() {
		SinContext.getContext().getSoundMethods().soundClickPositive();
	}

	public void soundClickNegative() {
		SinContext.getContext().getSoundMethods().soundClickNegative();
	}
}
