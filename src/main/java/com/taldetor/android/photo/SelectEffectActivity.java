/*
 * Shows a full-screen list of Effects.titles. The returned "selectedEffectIndex" is a list
 * position, not an effect code: index Effects.items with it, whose order matches titles (position
 * 0, "Zoom", is code 9). Back finishes without a result, so the caller gets RESULT_CANCELED and no
 * intent.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.taldetor.android.R;

/**
 * Lists Effects.titles. A pick returns RESULT_OK with the list position in "selectedEffectIndex";
 * back returns nothing.
 */
public class SelectEffectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_effects);

		ListView effectsList = (ListView) findViewById(R.id.effectsList);
		effectsList.setAdapter(new ArrayAdapter<String>(this, R.layout.effects_list, R.id.list_text, Effects.titles));
		effectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Position 10 is "Original", so an index past 10 cannot arrive from this list.
				intent.putExtra("selectedEffectIndex", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button backButton = (Button) findViewById(R.id.effectsBackId);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
