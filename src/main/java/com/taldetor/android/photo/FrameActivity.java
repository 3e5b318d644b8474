/*
 * Hosts a FrameView for the frame id passed in the launching intent and lets the user adjust the
 * photo through one effect panel at a time. The effect is picked in SelectEffectActivity, and
 * onActivityResult passes the index to selectEffectCallback. That callback inflates the panel and
 * seeds its seek bar, and onProgressChanged then stores each value in the FrameView and applies
 * it. Preview, save, share and finishing with RESULT_OK first call frameView.save(), then read the
 * file at PhotoContext's recent image path. The static isOpenPreviewDialog flag blocks seek-bar
 * and button input while the preview panel is shown. AdSense ads are prepared into a
 * TaldetorAdView from the JSON config held by SinContext.
 */
package com.taldetor.android.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.PhotoAdView;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.view.FrameView;
import com.taldetor.android.util.DialogUtils;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance listens to every seek bar and button it registers, and tells them apart by view id
 * inside onProgressChanged and onClick.
 */
public class FrameActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Ids passed to showDialog and matched in onCreateDialog; DIALOG_SAVE is public while the
     * others stay private.
     */
    private static final int DIALOG_DONE_CONFIRM = 1;
    private static final int DIALOG_CANCEL_CONFIRM = 2;
    public static final int DIALOG_SAVE = 3;
    private static final int DIALOG_SET_WALLPAPER = 4;

    /**
     *  Menu
     */
    private static final int MENU_SAVE = Menu.FIRST;
    /**
     * Consecutive ids counted from Menu.FIRST, matched by onOptionsItemSelected.
     */
    private static final int MENU_PREVIEW = Menu.FIRST + 1;
    private static final int MENU_WALLPAPER = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;
    private static final int MENU_EMAIL = Menu.FIRST + 4;
    private static final int MENU_MORE = Menu.FIRST + 5;

    public static final int VIEW_MAIN_INDEX = 0;
    public static final int VIEW_EFFECTS_INDEX = 1;   

    /**
     * Request code for SelectEffectActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_SELECT_EFFECT = 11;

    /**
     * The listener on this button is swapped between this activity and a no-op by initRevertBut
     * and disableRevertButton; onCreate does not set one.
     */
    private Button undoButton = null;
    private Button previewButton = null;
    private Button saveButton = null;
    private Button effectsButton = null;

    /**
     * Frame View
     */
    private FrameView frameView = null;

    /**
     * Ad View
     */
    private PhotoAdView adView = null;

    /**
     * Effect panel
     */
    private LinearLayout effectsPanel = null;

    /**
     * Preview
     */
    private RelativeLayout previewPanel = null;
    /**
     * Static, so the value is shared by every instance of this activity; onCreate clears it, as a
     * new instance starts with its preview closed. While it is true, seek-bar changes and button
     * clicks are ignored, and the back key closes the preview instead of asking to cancel.
     */
    public static boolean isOpenPreviewDialog = false;
    private ImageView previewImage = null;
    private RelativeLayout adLayout = null;

    /**
     * Built during onCreate, so posted work runs on the activity's main thread; it is used for the
     * preview work and handed to the ad manager.
     */
    final Handler handler = new Handler();
    /**
     * Chooses between the two invert modes: selectEffectCallback sets true for effect code 3 and
     * false for code 4. addInvert and the invert seek bar then pass the value to frameView.invert.
     */
    private boolean isinvert = true;
    /**
     * Effect code taken from Effects.items and handed to frameView.revertEffect by the undo
     * button. Its start value of 0 matches no case in selectEffectCallback.
     */
    private int currentEffect = 0;
    private TextView currentEffectTextView = null;
    private Typeface comicFont = null;
    /**
     * Decoded in the preview runnable and recycled by closePreviewMode, so only one preview bitmap
     * is held at a time.
     */
    private Bitmap previewBitmap = null;
    private ProgressDialog progressDialog = null;
    private TaldetorAdView taldetorAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.frame_layout);
        isOpenPreviewDialog = false;

        comicFont = Typeface.createFromAsset(getAssets(), "fonts/comic.ttf");

        RelativeLayout panel = (RelativeLayout) findViewById(R.id.framePanelId);

        // Throws if the intent has no extras; Bundle.getInt returns 0 when the "frame" key is
        // absent.
        int frameId = getIntent().getExtras().getInt("frame");

        frameView = new FrameView(this, frameId);
        panel.addView(frameView);
        // FrameView has shown "Failed" and finished when the photo can't be read: nothing to set up.
        if (isFinishing())
            return;

        effectsPanel = (LinearLayout) findViewById(R.id.seek_panel_id);
        adLayout = (RelativeLayout) findViewById(R.id.ad_panel);

        undoButton = (Button) findViewById(R.id.button_undo_id);
        previewButton = (Button) findViewById(R.id.button_preview_id);
        saveButton = (Button) findViewById(R.id.button_save_id);
        effectsButton = (Button) findViewById(R.id.button_effects_id);

        // undoButton is left out here; it gets a listener only once initRevertBut runs.
        effectsButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        currentEffectTextView = (TextView) findViewById(R.id.effect_text_id);
        currentEffectTextView.setTypeface(comicFont);

        // Shows the zoom panel first; it needs effectsPanel and frameView already assigned, since
        // it seeds the bar from frameView.getZoomProgress().
        addZoom();
        // The ad view must exist before onSinConfigurationChange runs below, because prepare is
        // handed taldetorAdView.
        taldetorAdView = new TaldetorAdView(this);
        adLayout.addView(taldetorAdView);
        
		// Paired with TaldetorAdManager.onStop in onStop.
		TaldetorAdManager.onCreate(this);
		
		// With no config loaded yet, no ads are prepared in onCreate.
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		if (jsonConf != null)
			onSinConfigurationChange(jsonConf);
    }	
	/**
	 * Uses the last "categories" entry whose "category" equals app_type. For each of its
	 * "categoryItems" whose "itemUri" equals app_name_short, it prepares an AdSense ad in
	 * taldetorAdView. A missing key or wrong type throws, and the catch stops processing at that
	 * point. Ads prepared before the throw stay prepared.
	 */
	public void onSinConfigurationChange(JSONObject jsonConfig) {
		try{
			
			L.d("FrameActivity.onSinConfigurationChange() - config:", jsonConfig);
		
			
			// optJSONArray yields null for a missing key, so an absent "categories" skips
			// everything quietly; the get* calls below throw instead and end in the catch.
			JSONArray categoriesArray = jsonConfig.optJSONArray("categories");
			JSONArray categoryItemsArray = null;  
			if(categoriesArray != null){
				// The bound re-reads the same "categories" array from jsonConfig on each pass, and
				// each match overwrites categoryItemsArray.
				for(int i=0; i<jsonConfig.getJSONArray("categories").length(); i++){
					if (categoriesArray.getJSONObject(i).getString("category").equals(getString(R.string.app_type))){
						categoryItemsArray = categoriesArray.getJSONObject(i).getJSONArray("categoryItems");
					}
				}
				
				if (categoryItemsArray != null){
					for (int i=0;i<categoryItemsArray.length();i++){
						JSONObject adIdsJSONObject = categoryItemsArray.getJSONObject(i);
						// Each matching item triggers its own prepare call, so two items with the
						// same itemUri prepare twice.
						if ( adIdsJSONObject.getString("itemUri").equals(getResources().getString(R.string.app_name_short))){
							TaldetorAdManager.prepare(taldetorAdView, TaldetorAdView.AdProvilderPolicy.ADSENSE, adIdsJSONObject, handler);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Also fires when setProgress in the add* methods changes the value, since fromUser is not
     * checked, so seeding a bar applies its effect.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!isOpenPreviewDialog) {

            // Each case stores the progress in frameView before applying it, so the add* methods
            // can later restore the bar from the getters.
            switch (seekBar.getId()) {
                case R.id.seekHueId:
                    initRevertBut();
                    frameView.setHueProgress(progress);
                    frameView.hue(progress);
                    break;

                case R.id.seekInvertId:
                    initRevertBut();
                    frameView.setInvertProgress(progress);
                    // Uses the mode last chosen in selectEffectCallback; the same progress gives a
                    // light or dark inversion depending on isinvert.
                    frameView.invert(progress, isinvert);
                    break;

                case R.id.seekSaturationId:
                    initRevertBut();
                    frameView.setSaturationProgress(progress);
                    frameView.saturation(progress);
                    break;

                case R.id.seekBlackAndWhiteId:
                    initRevertBut();
                    frameView.setBlackAndWhiteProgress(progress);
                    frameView.blackAndWhite(progress);
                    break;

                case R.id.seekContrastId:
                    initRevertBut();
                    frameView.setContrastProgress(progress);
                    frameView.contrast(progress);
                    break;

                case R.id.seekBrightnessId:
                    initRevertBut();
                    frameView.setBrightnessProgress(progress);
                    frameView.brightness(progress);
                    break;

                case R.id.seekZoomId:
                    // Unlike the other bars, zoom does not call initRevertBut, so moving it does
                    // not re-enable the undo button.
                    frameView.setZoomProgress(progress);
                    frameView.zoom(progress);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; dragging needs no start or stop handling here.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
    	// The ad manager is told before super.onStop runs.
    	TaldetorAdManager.onStop(this);
    	super.onStop();
    }
    /**
     * Revert
     */
    private void revert() {
        // Unlike done, this path never calls frameView.save(), so the edits are not written out.
        frameView.clearBitmaps();
        // Return status
        // The caller receives RESULT_CANCELED with an empty intent.
        setResult(RESULT_CANCELED, new Intent());
        frameView.clearBitmaps();
        // Finish
        finish();
    }

    /**
     * Done
     */
    private void done() {
        // Writes the edited image to the recent image path before returning RESULT_OK to the
        // caller.
        frameView.save();

        // Return status
        setResult(RESULT_OK, new Intent());
        // Finish
        finish();
    }

    /**
     * Sets the flag first, so seek bars and the main buttons are ignored from this point. The save
     * and decode are posted to the handler rather than run inline. That lets the current event
     * finish before the slow work starts, so the panel and loading text can appear first.
     */
    private void openPreviewMode() {
        isOpenPreviewDialog = true;

        previewPanel = (RelativeLayout) findViewById(R.id.preview_panel_id);
        previewPanel.setVisibility(View.VISIBLE);

        final TextView loadingText = (TextView) findViewById(R.id.preview_loading_id);
        loadingText.setVisibility(View.VISIBLE);

        previewImage = (ImageView) findViewById(R.id.img);
       
        handler.post(new Runnable() {
			public void run() {
				// The preview shows the file just written by save; when decoding yields null, the
				// loading text stays visible and no image is set.
				frameView.save();
                previewBitmap = BitmapFactory.decodeFile(PhotoContext.getContext().getRecentImagePath());
                if (previewBitmap != null) {
                    previewImage.setImageBitmap(previewBitmap);
                    loadingText.setVisibility(View.GONE);
                }
			}
        });
        
        // This local hides the saveButton field. Each time the preview opens, these listeners are
        // set again and replace the previous ones.
        LinearLayout saveButton = (LinearLayout) findViewById(R.id.preview_menu_saveId);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SAVE);
            }
        });

        LinearLayout wallpaperButton = (LinearLayout) findViewById(R.id.preview_menu_wallpaperId);
        wallpaperButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SET_WALLPAPER);
            }
        });

        LinearLayout sendButton = (LinearLayout) findViewById(R.id.preview_menu_sendId);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares by email with no preset recipients and records a tracking event.
                share("email", null);

                SinContext.trackEvent("clicks", "send_email_from_icon", "clicked");
            }
        });
        
        LinearLayout photoidButton = (LinearLayout) findViewById(R.id.preview_menu_photoidId);
        photoidButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Hands the image to the other app's screen, then closes the preview so the flag
            	// is cleared and the bitmap is freed.
            	PhotoUtils.openPhotoid(FrameActivity.this, true);
            	closePreviewMode();
                
            }
        });
        
        LinearLayout andrawingButton = (LinearLayout) findViewById(R.id.preview_menu_andrawingId);
        andrawingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	PhotoUtils.openAndrawing(FrameActivity.this, true);
            	closePreviewMode();
            }
        });        
    }

    /**
     * The image view is cleared before the bitmap is recycled, so the view is not left holding a
     * recycled bitmap. previewPanel must already be set, which openPreviewMode does.
     */
    private void closePreviewMode() {
    	if (previewBitmap != null) {
    		previewImage.setImageBitmap(null);
            previewBitmap.recycle();
            previewBitmap = null;        		
    	}
        
        previewPanel.setVisibility(View.GONE);
        isOpenPreviewDialog = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Three entries are added: save, preview and more.
        menu.add(0, MENU_SAVE, 0, getResources().getString(R.string.menu_save)).setIcon(R.drawable.ic_menu_save);
        menu.add(0, MENU_PREVIEW, 0, getResources().getString(R.string.menu_preview)).setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, MENU_MORE, 0, getResources().getString(R.string.menu_more)).setIcon(R.drawable.ic_menu_more);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        {
            // A handled id returns true; any other id falls through and returns false.
            switch (item.getItemId()) {
                case MENU_SAVE:
                    showDialog(DIALOG_SAVE);
                    return true;
                case MENU_PREVIEW:
                    openPreviewMode();
                    return true;
                case MENU_WALLPAPER:
                    showDialog(DIALOG_SET_WALLPAPER);
                    return true;
                case MENU_EMAIL:
                    share("email", null);
                    SinContext.trackEvent("clicks", "send_email_from_menu", "clicked");
                    return true;
                case MENU_MORE:
                	DialogUtils.showPromoMoreDialog(this, SinContext.getContext(null).getJsonConfig());
                    SinContext.trackEvent("clicks", "more_games_from_menu", "clicked");
                    return true;
            }
        }
        return false;
    }

    /**
     * Old panel views are removed first, so findViewById resolves the seek bar of the panel just
     * inflated into the content view. Seeding with setProgress applies the zoom through
     * onProgressChanged when the value differs from the bar's default.
     */
    private void addZoom() {
        effectsPanel.removeAllViews();
        
        LinearLayout zoomPanel = (LinearLayout) View.inflate(this, R.layout.top_menu_zoom, null);
        effectsPanel.addView(zoomPanel);
        
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekZoomId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getZoomProgress());
    }

    /**
     * Marks undo as available, swaps in the brightness panel and seeds its bar from the stored
     * progress.
     */
    private void addBrightness() {
        initRevertBut();
        
        effectsPanel.removeAllViews();

        LinearLayout brightnessPanel = (LinearLayout) View.inflate(this, R.layout.top_menu_brightness, null);
        effectsPanel.addView(brightnessPanel);
       
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBrightnessId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getBrightnessProgress());
    }

    /**
     * Same steps as addBrightness, but for contrast.
     */
    private void addContrast() {
        initRevertBut();
        effectsPanel.removeAllViews();

        LinearLayout contrastPanel = (LinearLayout) View.inflate(this, R.layout.top_menu_contrast, null);
        effectsPanel.addView(contrastPanel);       

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekContrastId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getContrastProgress());
    }

    /**
     * Same setup as the other seek-bar panels.
     */
    private void addBlackAndWhite() {
        initRevertBut();
        effectsPanel.removeAllViews();

        LinearLayout blackAndWhitePanel = (LinearLayout) View
                .inflate(this, R.layout.top_menu_black_and_white, null);
        effectsPanel.addView(blackAndWhitePanel);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBlackAndWhiteId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getBlackAndWhiteProgress());

        // setProgress calls the listener only when the value changes, so the effect is applied
        // directly here. Without this, a stored progress equal to the bar's default would leave
        // the effect unapplied.
        frameView.blackAndWhite(frameView.getBlackAndWhiteProgress());
    }

    private void addHue() {
        initRevertBut();

        effectsPanel.removeAllViews();

        LinearLayout huePanel = (LinearLayout) View.inflate(this, R.layout.top_menu_hue, null);
        effectsPanel.addView(huePanel);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekHueId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getHueProgress());

        // Re-applied directly for the same reason as in addBlackAndWhite.
        frameView.hue(frameView.getHueProgress());
    }

    private void addInvert() {
        initRevertBut();
        effectsPanel.removeAllViews();

        LinearLayout invertPanel = (LinearLayout) View.inflate(this, R.layout.top_menu_invert, null);
        effectsPanel.addView(invertPanel);
        
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekInvertId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getInvertProgress());

        // Re-applied with the current isinvert, so switching between light and dark at an
        // unchanged progress still redraws with the new mode.
        frameView.invert(frameView.getInvertProgress(), isinvert);
    }

    /**
     * Unlike hue and invert, no direct apply follows, so an unchanged value relies on the image
     * already carrying it.
     */
    private void addSaturation() {
        initRevertBut();
        effectsPanel.removeAllViews();

        LinearLayout saturationPanel = (LinearLayout) View
                .inflate(this, R.layout.top_menu_saturation, null);
        effectsPanel.addView(saturationPanel);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekSaturationId);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(frameView.getSaturationProgress());
    }

    /**
     * Rotation has no seek bar and does not touch the undo button. Its two buttons live in the
     * inflated panel and are routed to onClick by id. The local undoButton hides the field of that
     * name.
     */
    private void addRotate() {
       
        effectsPanel.removeAllViews();

        LinearLayout rotatePanel = (LinearLayout) View.inflate(this, R.layout.top_menu_rotate, null);
        effectsPanel.addView(rotatePanel);

        Button undoButton = (Button) findViewById(R.id.undoButtonId);
        undoButton.setOnClickListener(this);

        Button redoButton = (Button) findViewById(R.id.reduButtonId);
        redoButton.setOnClickListener(this);
    }

    /**
     * Sepia has no controls: the panel is emptied and the tone is applied at once.
     */
    private void addSepia() {
        initRevertBut();
        effectsPanel.removeAllViews();
        frameView.sepiaTone();
    }

    /**
     * Empties the panel and calls original() without enabling undo.
     */
    private void addOriginal() {
        effectsPanel.removeAllViews();
        frameView.original();       
    }

    /**
     * Active drawable plus this activity as listener, so the button_undo_id case in onClick runs
     * on the next press.
     */
    private void initRevertBut() {
        undoButton
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_button_undo));
        undoButton.setOnClickListener(this);
    }

    /**
     * Inactive drawable and an empty listener; the button stays dead until initRevertBut runs
     * again.
     */
    private void disableRevertButton() {
        undoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_undo_inactive));

        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds an AdSense ad view from the configured resources.
     */
    private GoogleAdView getAdView() {
        Resources res = getResources();
        GoogleAdView adView = new GoogleAdView(this);

        AdSenseSpec adSenseSpec = new AdSenseSpec(res.getString(R.string.adsence_client_id))
                .setCompanyName(res.getString(R.string.adsence_company_name))
                .setAppName(res.getString(R.string.app_name))
                .setKeywords(res.getString(R.string.adsence_keywords))
                .setChannel(res.getString(R.string.adsence_channel_id))
                .setAdType(AdSenseSpec.AdType.TEXT_IMAGE).setAdTestEnabled(false);

        adView.showAds(adSenseSpec);
        return adView;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
  
    @Override
    protected Dialog onCreateDialog(int id) {
        // Under Activity's managed dialogs this is called once per id, and later showDialog calls
        // reuse the dialog built here.
        Dialog dialog;
        switch (id) {
            case DIALOG_DONE_CONFIRM:
                dialog = new AlertDialog.Builder(this).setTitle(
                        getResources().getString(R.string.msg_done_pic))
                        .setNegativeButton(getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(getResources().getString(R.string.button_done),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Saves, returns RESULT_OK and finishes.
                                        FrameActivity.this.done();
                                    }
                                }).create();

                break;

            case DIALOG_CANCEL_CONFIRM:
                dialog = new AlertDialog.Builder(this).setTitle(
                        getResources().getString(R.string.msg_cancel_pic))
                        .setNegativeButton(getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Leaves without saving, returning RESULT_CANCELED.
                                        FrameActivity.this.revert();
                                    }
                                }).create();
                break;
                
            case DIALOG_SAVE:
                dialog = new AlertDialog.Builder(this).setTitle(
                        getResources().getString(R.string.msg_save))
                        .setNegativeButton(getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(getResources().getString(R.string.button_save),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // frameView.save() first writes the current edit to the
                                        // recent image path, so save() copies the latest state to
                                        // external storage.
                                        frameView.save();
                                        save();
                                    }
                                }).create();
                
                
                break;
                
            case DIALOG_SET_WALLPAPER:
                dialog = new AlertDialog.Builder(this).setTitle(
                        getResources().getString(R.string.msg_wallpaper_pic))
                        .setNegativeButton(getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Uses whatever image the last frameView.save() wrote;
                                        // when reached from the preview panel, openPreviewMode has
                                        // already saved.
                                        setAsWallPaper();
                                    }
                                }).create();
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public void onClick(View v) {
        // All clicks, rotate buttons included, are ignored while the preview is open.
        if (!isOpenPreviewDialog) {
            switch (v.getId()) {
                case R.id.button_effects_id:
                    Intent intent = new Intent(this, SelectEffectActivity.class);
                    // The chosen index comes back through onActivityResult.
                    startActivityForResult(intent, REQUEST_SELECT_EFFECT);
                    break;
                    
                case R.id.button_preview_id:
                    openPreviewMode();
                    break;
                    
                case R.id.button_undo_id:
                    // Undoes the current effect and then disables the button, so a second press
                    // does nothing until another change calls initRevertBut.
                    frameView.revertEffect(currentEffect);
                    disableRevertButton();
                    break;
                    
                case R.id.button_save_id:
                    showDialog(DIALOG_SAVE);
                    break;
                    
                case R.id.undoButtonId:
                    // rotate one way
                    frameView.rotate(FrameView.ROTATE_UNDO);
                    break;
                    
                case R.id.reduButtonId:
                    // rotate the other way
                    frameView.rotate(FrameView.ROTATE_REDO);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed in both branches, so the activity never finishes by the default
        // handling. Leaving goes through the cancel dialog and revert instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOpenPreviewDialog) {
                closePreviewMode();
            } else {
                showDialog(DIALOG_CANCEL_CONFIRM);
               
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }    

    /**
     * Maps a picker index through Effects.items to an effect code and through Effects.titles to
     * its label. For example, code 4 sets isinvert to false and opens the invert panel, which
     * re-applies the dark inversion. Codes outside 1 to 11 change only the label and
     * currentEffect.
     */
    private void selectEffectCallback(int selectedEffectIndex) {
        currentEffect = Effects.items[selectedEffectIndex];
        currentEffectTextView.setText(Effects.titles[selectedEffectIndex]);

        switch (currentEffect) {
            case 9: // zoom
                addZoom();
                break;
            case 6: // brightness
                addBrightness();
                break;
            case 7: // contrast
                addContrast();
                break;
            case 1: // black and white
                addBlackAndWhite();
                break;
            case 2: // hue
                addHue();
                break;
            case 3: // invert light
                isinvert = true;
                addInvert();
                break;
            case 4: // invert dark
                isinvert = false;
                addInvert();
                break;
            case 5: // saturation
                addSaturation();
                break;
            case 8: // sepia
                addSepia();
                break;
            case 10: // rotate
                addRotate();
                break;
            case 11: // original
                addOriginal();
                break;
            default:
                break;
        }
    }

    /*
     * Save to sdcard.
     */
    private void save() {
        // Writes only while external storage is mounted; otherwise it logs and shows a toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // The name comes from the current time in milliseconds; for example, 1000 gives
            // "Love_1000.png", so each save gets a new file name.
            String picName = "Love_" + System.currentTimeMillis() + ".png";

            FileInputStream imageStream;

            try {
                imageStream = new FileInputStream(PhotoContext.getContext().getRecentImagePath());
                // The source stream reads the file that frameView.save() wrote just before this
                // call.
                PhotoUtils.writeSdCard(this, null, picName, imageStream, true);
                Utils.showToastShort(this, R.string.msg_text_pic_saved);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Utils.showToastShort(this, R.string.msg_error_cannot_save_file);
            }

        } else {
            Log.d(L.LOGTAG, "No SDcard installed");
            Utils.showToastShort(this, R.string.msg_text_no_sdcard);
        }
    }

    private void setAsWallPaper() {

        Bitmap bitmap = BitmapFactory
                .decodeFile(PhotoContext.getContext().getRecentImagePath());

        try {
            if (bitmap == null)
                throw new FileNotFoundException(PhotoContext.getContext().getRecentImagePath());
            setWallpaper(bitmap);
            Toast.makeText(this, R.string.msg_success_wallpaper_set, Toast.LENGTH_SHORT).show();
            // The bitmap is recycled only after the wallpaper is set successfully.
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.msg_error_cannot_save_file, Toast.LENGTH_SHORT).show();
        }

    }

    private void share(final String type, final String[] emails) {
        // An indeterminate, cancelable wait dialog, kept in the field so the worker thread can
        // dismiss it.
        progressDialog = ProgressDialog.show(FrameActivity.this, "", "Please wait...", true, true);

        // Saving, copying and sharing run on a new thread instead of the caller's.
        new Thread() {
            public void run() {
                String chacheImagePath = "";
                File file = null;
                frameView.save();
                // The cache name depends only on the image id, so repeated shares of one image
                // reuse one name; for example, id 7 gives "cache_7.png".
                String picName = "cache_" + PhotoContext.getContext().getImageId() + ".png";

                FileInputStream imageStream;

                try {
                    imageStream = new FileInputStream(PhotoContext.getContext()
                            .getRecentImagePath());
                    file = PhotoUtils.writeSdCard(FrameActivity.this, getResources().getString(R.string.cache_dir), picName,
                            imageStream, false);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                }

                // Dismissed whether or not the copy succeeded.
                progressDialog.dismiss();

                // Nothing is shared when the write failed or the file was missing; the exception
                // is only printed.
                if (file != null) {
                    chacheImagePath = "file://" + file.getPath();
                    Utils.shareImage(FrameActivity.this, Uri.parse(chacheImagePath), type, emails);
                }

            };

        }.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, or a result for any other request, leaves the current effect and
        // panel unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_EFFECT) {
            // Throws if the result intent has no extras; a missing key reads as 0.
            int selectedEffectIndex = data.getExtras().getInt("selectedEffectIndex");

            selectEffectCallback(selectedEffectIndex);
        }
    }
}
