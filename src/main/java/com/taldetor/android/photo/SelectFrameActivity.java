/*
 * Shows a full-screen grid of frame icons and opens FrameActivity for the frame picked,
 * downloading it first when it is not built in. Grid positions below ContextBean.frames.length
 * open a built-in frame at once. Later positions start a background download, whose bitmap is
 * stored in the ContextBean instance before FrameActivity opens with frame -1. The grid, the
 * download thread and the progress dialog's cancel listener share isRunning, isStarting and
 * downloadNumber. These decide whether a finished download still counts and whether a new tap may
 * start another. A RESULT_OK coming back from FrameActivity is passed up and closes this screen.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.bean.ContextBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SelectFrameActivity extends Activity {

	private ProgressDialog mProgressDialog;

	/**
	 * Index among the downloadable frames, counted from 0; the URL uses it plus one.
	 */
	private int downloadFrameIndex = 0;
	/**
	 * Set when a download starts and cleared by cancelling the progress dialog; volatile because
	 * the download thread reads it.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Set once a download's connection is open and it is still current; while set, new taps are
	 * ignored and cancelling no longer clears isRunning.
	 */
	private volatile boolean isStarting = false;
	// The latest download's number: a thread whose number is older drops its result.
	private volatile int downloadNumber = 0;

	public static final int DIALOG_PROGRESS = 1;
	public static final int DIALOG_NO_CONNECTION = 2;
	public static final int SUCCESS_RETURN_CODE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_frame_layout);

		GridView gridview = (GridView) findViewById(R.id.frameGrid);
		gridview.setAdapter(new FrameAdapter());
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Positions at or past frames.length are downloadable: with 12 built-in frames,
				// position 12 downloads index 0.
				if (position > ContextBean.frames.length - 1){
					startDownloadFrame(position - ContextBean.frames.length);
				} else {
					Intent intent = new Intent(SelectFrameActivity.this, FrameActivity.class);
					intent.putExtra("frame", position);
					SelectFrameActivity.this.startActivityForResult(intent, SUCCESS_RETURN_CODE);
				}
			}
		});

		Button backButton = (Button)findViewById(R.id.backId);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectFrameActivity.this.finish();
			}
		});

	}

	private void startDownloadFrame(int index) {
		if (!isStarting){

			showDialog(DIALOG_PROGRESS);

			downloadFrameIndex = index;

			// Example: index 0 gives down_frame_1.png, under a folder built from the short app
			// name and the downloadable version strings.
			final String url = "http://frames.example/android/photo/"+getString(R.string.app_name_short)+"_v"+getString(R.string.downloadable_version)+"/down_frame_"+(downloadFrameIndex+1)+".png";

			// Cancelling the progress dialog clears this flag. A result that finishes
			// after a cancel, or after a later download has started, is then dropped.
			isRunning = true;
			// Captured before the thread starts so the thread can compare it with downloadNumber
			// once the download ends.
			final int number = ++downloadNumber;

			new Thread(){
				@Override
				public void run() {

					final boolean success = downloadFrame(url, number);

					// Only the latest, uncancelled download may close the dialog or open a screen;
					// a stale one changes nothing.
					if (isRunning && number == downloadNumber){
						if (success){
							isStarting = false;
							finishedDownloding();
						}

						if (!success){
							isStarting = false;

							// On failure the progress dialog is dropped and the error dialog is
							// shown from the UI thread.
							removeDialog(DIALOG_PROGRESS);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDialog(DIALOG_NO_CONNECTION);
								}
							});
						}
					}
				}
			}.start();

		}
	}

	/**
	 * Returns false when the URL is malformed, the connection fails or the body does not decode as
	 * an image. Otherwise returns true, including when the download was superseded or cancelled
	 * before reading and nothing was stored.
	 */
	private boolean downloadFrame(String url, int number) {

		long downloadTime = System.currentTimeMillis();
		boolean success = true;
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.connect();

			if (isRunning && number == downloadNumber){
				// From here the download is committed: the dialog can no longer be cancelled, and
				// taps are ignored until the caller clears isStarting.
				isStarting = true;

				mProgressDialog.setCancelable(false);

				InputStream inputStream = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				if (bitmap == null)
					throw new IOException("not an image: " + url);
				// A mutable copy is kept in the shared instance, and the decoded original is
				// recycled to free its memory.
				ContextBean.getContext().setFrameBitmep(bitmap.copy(bitmap.getConfig(), true));
				bitmap.recycle();

				inputStream.close();

				Log.d(L.LOGTAG, "~Utils.downloadImage()-"+url+" downloadTime:"+(System.currentTimeMillis()-downloadTime));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return success;
	}

	private void finishedDownloding() {

		removeDialog(DIALOG_PROGRESS);

		Intent intent = new Intent(SelectFrameActivity.this, FrameActivity.class);
		// -1 is passed instead of a grid position; the frame itself was stored in ContextBean by
		// downloadFrame.
		intent.putExtra("frame", -1);
		SelectFrameActivity.this.startActivityForResult(intent, SUCCESS_RETURN_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for SUCCESS_RETURN_CODE closes this screen and hands RESULT_OK on; any
		// other result leaves the grid open.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case SUCCESS_RETURN_CODE:
				setResult(RESULT_OK, new Intent());
				finish();
				break;		

			default:
				break;
			}
		}	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			// Built anew on each show because the dialog is removed, not dismissed, after each
			// download, so mProgressDialog points at the current one.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.msg_downloading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Before the download is committed, cancelling clears isRunning so the thread
					// drops its result; after that it does nothing.
					if (!isStarting){
						isRunning = false;
					}
				}
			});
			dialog = mProgressDialog;
			break;
		case DIALOG_NO_CONNECTION:
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.msg_error_downloading))
			.setCancelable(false)
			.setNegativeButton(getResources().getString(R.string.btn_close),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_NO_CONNECTION);
				}
			})
			.create();

			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public class FrameAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new cell is built on every call; convertView is not reused.
			RelativeLayout view = new RelativeLayout(SelectFrameActivity.this);
			ImageView imageView = new ImageView(SelectFrameActivity.this);
			imageView.setImageDrawable(getResources().getDrawable(ContextBean.frame_icons[position]));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Each cell is a third of the screen width wide and 100 pixels high.
			view.setLayoutParams(new GridView.LayoutParams(SinContext.getContext(null).getScreenWidth()/3, 100));
			view.addView(imageView);

			// Downloadable positions get a download badge added over the icon.
			if (position > ContextBean.frames.length - 1){
				ImageView downloadImage = new ImageView(SelectFrameActivity.this);
				downloadImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
				view.addView(downloadImage);
			}

			return view;
		}

		@Override
		public final int getCount() {
			return ContextBean.frame_icons.length;
		}

		@Override
		public final Object getItem(int position) {
			return ContextBean.frame_icons[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
