/*
 * Start screen that lets the user take a photo or pick one from the gallery, then passes the
 * image's file path on to SelectFrameActivity. The chosen image comes back through
 * onActivityResult, where a background thread resolves its path through PhotoUtils and calls
 * startMainActivityFor. That method records the path and a new image id in PhotoContext. The
 * screen also hosts an ad view, which is prepared once the shared configuration lists this app.
 * When destroyed, the screen empties the image cache and recent folders.
 */
package com.taldetor.android.photo.loveframes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.SelectFrameActivity;
import com.taldetor.android.util.PhotoUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstActivity extends BaseActivity implements View.OnClickListener {

	public static final int REQUEST_GET_PICK_FROM_ALBUM = 1;
	public static final int REQUEST_GET_PICK_FROM_CAMERA = 2;
	public static final int REQUEST_GET_FRAMED_IMAGE = 3;

	private File tmpFile = null;
	private ProgressDialog progressDialog = null;

	private RelativeLayout adLayout = null;
	private TaldetorAdView taldetorAdView = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.first);

		Button openGalleryButton = (Button) findViewById(R.id.getImageButtonId);
		openGalleryButton.setOnClickListener(this);

		Button openCameraButton = (Button) findViewById(R.id.getImageFromCameraButtonId);
		// The camera button may be absent from the layout, so it is wired only when found.
		if (openCameraButton != null){
			openCameraButton.setOnClickListener(this);
		}

		adLayout = (RelativeLayout) this.findViewById(R.id.ad_panel);

		// Ad block
		taldetorAdView = new TaldetorAdView(this);
		adLayout.addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);

		SinContext.getContext(null).addListener(this);
		// Check if we have already taldetor configuration
		JSONObject conf = SinContext.getContext(null).getJsonConfig();
		// Applies a configuration already loaded before this listener was added.
		if (conf != null){
			onSinConfigurationChange(conf);
		}
	}

	public void onSinConfigurationChange(JSONObject config){
		try {
			L.d("FrameActivity.onSinConfigurationChange() - config:", config);

			JSONArray categories = config.optJSONArray("categories");
			if(categories != null){
				JSONArray categoryItems = null;
				// Every category is checked without stopping, so if several match app_type, the
				// last one's items are used.
				for (int i = 0; i < config.getJSONArray("categories").length(); i++) {
					if (categories
							.getJSONObject(i)
							.getString("category")
							.equals(getString(R.string.app_type))) {
						categoryItems = categories.getJSONObject(i)
								.getJSONArray("categoryItems");
					}
				}
				if(categoryItems != null){
					for (int i = 0; i < categoryItems.length(); i++) {
						JSONObject item = categoryItems.getJSONObject(i);
						// Each item whose itemUri equals the short app name prepares the ad view,
						// so several matches prepare it several times.
						if (item.getString("itemUri").equals(getResources().getString(R.string.app_name_short))) {
							TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.ADSENSE, item, handler);
						}
					}
				}
			}			
		} catch (Exception e) {
			// A missing key or wrong type stops the lookup here; the error is only printed.
			e.printStackTrace();
		}

	}

	public void onClick(View v) {

		if(v.getId() == R.id.getImageButtonId){
			openImagesFromGallery();
			SinContext.trackEvent("clicks", "image_from_gallery", "clicked");
		}

		if (v.getId() == R.id.getImageFromCameraButtonId) {
			getImageFromCamera();
			SinContext.trackEvent("clicks", "image_from_camera", "clicked");
		}
	}

	private void openImagesFromGallery(){
		// Shown before the chooser opens and dismissed when its result returns in
		// onActivityResult.
		progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...",
				true, true);

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				REQUEST_GET_PICK_FROM_ALBUM);
	}

	private void getImageFromCamera(){
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("return-data", true);

		PhotoUtils.createCustomDir(getResources().getString(
				R.string.resent_dir), this);
		// The photo goes to a file named by the current time in milliseconds inside the recent
		// folder, which createCustomDir prepares first; the field keeps it for the camera result.
		tmpFile = new File(Environment
				.getExternalStorageDirectory()
				+ "/"
				+ getResources().getString(R.string.image_dir)
				+ "/"
				+ getResources().getString(R.string.resent_dir), ""
						+ String.valueOf(System.currentTimeMillis()));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		startActivityForResult(intent, REQUEST_GET_PICK_FROM_CAMERA);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resp;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here and DIALOG_EXIT is shown instead of finishing. This class's
			// onCreateDialog leaves building it to the superclass.
			showDialog(DIALOG_EXIT);
			resp = true;
			break;
		default:
			resp = super.onKeyDown(keyCode, event);
			break;
		}
		return resp;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closes the gallery wait dialog whatever the result, including a cancelled pick.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_GET_PICK_FROM_ALBUM) {
				// The path lookup runs on a worker thread, and this new wait dialog covers it
				// until startMainActivityFor dismisses it.
				progressDialog = ProgressDialog.show(this, "", "Please wait...",
						true, true);

				new Thread() {
					public void run() {
						String path = PhotoUtils.getRealPathFromAlbumPic(
								FirstActivity.this, data);
						startMainActivityFor(path);
					}
				}.start();
			}

			if (requestCode == REQUEST_GET_PICK_FROM_CAMERA) {
				progressDialog = ProgressDialog.show(this, "", "Please wait...",
						true, true);

				new Thread() {
					public void run() {
						// The camera lookup also gets tmpFile, the file named in EXTRA_OUTPUT.
						String path = PhotoUtils.getRealPathFromCameraPic(
								FirstActivity.this, data, tmpFile);
						startMainActivityFor(path);
					}
				}.start();
			}

		}
	}

	/**
	 * Runs on the worker thread; the image id is the current time in milliseconds as a decimal
	 * string.
	 */
	private void startMainActivityFor(String path) {
		String imageId = ""+System.currentTimeMillis();
		PhotoContext.getContext().setImageId(imageId);
		PhotoContext.getContext().setOriginalImagePath(path);

		Intent intent = new Intent(FirstActivity.this, SelectFrameActivity.class);
		startActivity(intent);

		// The wait dialog stays until the path is resolved.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		String cacheDir = getString(R.string.image_dir)+"/"+getString(R.string.cache_dir);
		PhotoUtils.clearDir(this, cacheDir);

		// Clearing the recent folder also removes the photo files written by getImageFromCamera.
		String resentDir = getString(R.string.image_dir)+"/"+getString(R.string.resent_dir);
		PhotoUtils.clearDir(this, resentDir);
	}
}
