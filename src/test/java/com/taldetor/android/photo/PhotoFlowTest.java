/*
 * Robolectric tests that drive the photo flow through real clicks from the start screen: a picked
 * or shot photo opens the frame grid, a grid tap opens the editor, and effects, undo, drag,
 * preview, save, wallpaper and share are checked against rendered pixels and files on the emulated
 * card. setUp clears the SinContext singleton by reflection, resets FrameActivity's static preview
 * flag, mounts storage and writes a 300x400 PNG that is red on the left half and blue on the
 * right. The helpers chain in order: first() builds the start screen, pick() answers the chooser
 * and builds the grid from the intent it started, frame() taps a cell and builds the editor, and
 * effect() feeds the effect picker's result back into the editor.
 */
package com.taldetor.android.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.TestServer;
import com.taldetor.android.photo.bean.ContextBean;
import com.taldetor.android.photo.loveframes.FirstActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The photo flow (pick or shoot, frame, effects, drag, preview, save, wallpaper, share), each test from the start screen as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFlowTest {

	/**
	 * A screen point inside the shown photo: the plain editor shows blue there, and the drag test
	 * expects red after moving the photo 20 pixels right.
	 */
	private static final int PROBE_X = 160, PROBE_Y = 200;

	/**
	 * Stub HTTP server for this test; frame downloads are checked through its request log and
	 * changed through its files map.
	 */
	private StubServer server;
	private File photo;
	/**
	 * The app's LoveFrames folder on the card, where the cache, recent and saved Love_ files are
	 * expected.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Clearing the static field makes SinContext build a fresh context instead of reusing one
		// an earlier test in the same process left behind.
		Field f = SinContext.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(null, null);
		// The flag is static, so without this reset it would keep whatever value an earlier test
		// left.
		FrameActivity.isOpenPreviewDialog = false;
		// The save test switches this to removed and back, so every test starts mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), "LoveFrames");
		// the picked photo: 300x400, left half red, right half blue
		Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Paints x 150 to 300 blue, leaving 0 to 150 red.
		new Canvas(b).drawRect(150, 0, 300, 400, blue);
		photo = new File(Environment.getExternalStorageDirectory(), "DCIM/pick.png");
		// The DCIM folder may not exist yet on the emulated card.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// PNG is lossless and ignores the quality value, so the decoded pixels are exactly red
			// and blue.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Runs every task queued on the main looper, so posted UI work lands before the next
	 * assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an activity started from a background thread. */
	private static Intent started(Activity a) throws InterruptedException {
		// At most 600 rounds of 25 ms, about 15 seconds; each round idles first so a start posted
		// to the main thread can run.
		for (int i = 0; i < 600; i++) {
			idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(25);
		}
		// fail throws, so the return only satisfies the compiler.
		fail("nothing started");
		return null;
	}

	/** Robolectric keeps started intents in two lists: take the request from both. */
	private static IntentForResult forResult(Activity a) {
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		// The same intent also sits in the plain started list; draining it here keeps a later
		// started() from returning this stale request.
		assertEquals(request.intent, shadowOf(a).getNextStartedActivity());
		return request;
	}

	private FirstActivity first() {
		return Robolectric.buildActivity(FirstActivity.class).setup().get();
	}

	/** Gallery button, pick data, and the grid that opens. */
	private SelectFrameActivity pick(FirstActivity first, Uri picked, String expectedPath) throws Exception {
		first.findViewById(R.id.getImageButtonId).performClick();
		Intent chooser = forResult(first).intent;
		// The chooser carries the real GET_CONTENT request in EXTRA_INTENT.
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
		// The picked Uri comes back as the result's data; the grid is then started off the main
		// thread, hence the poll in started().
		shadowOf(first).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		Intent next = started(first);
		assertEquals(SelectFrameActivity.class.getName(), next.getComponent().getClassName());
		// Null skips the path check, for content Uris whose copied file name is not known ahead.
		if (expectedPath != null)
			assertEquals(expectedPath, PhotoContext.getContext().getOriginalImagePath());
		// The grid is built from the very intent the start screen sent, so any extras it set reach
		// the grid.
		return Robolectric.buildActivity(SelectFrameActivity.class, next).setup().get();
	}

	private SelectFrameActivity grid() throws Exception {
		return pick(first(), Uri.fromFile(photo), photo.getPath());
	}

	private FrameActivity frame(SelectFrameActivity grid, int position) throws Exception {
		GridView g = (GridView) grid.findViewById(R.id.frameGrid);
		// No item view is passed; the position doubles as the item id.
		g.performItemClick(null, position, position);
		return Robolectric.buildActivity(FrameActivity.class, started(grid)).setup().get();
	}

	private static Bitmap render(FrameActivity frame) {
		idle();
		// The first child of the frame panel is the editing view that is drawn.
		View view = ((ViewGroup) frame.findViewById(R.id.framePanelId)).getChildAt(0);
		// Screen-sized from SinContext so the probe coordinates match the editor's own layout.
		Bitmap b = Bitmap.createBitmap(SinContext.getContext().getScreenWidth(), SinContext.getContext().getScreenHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	private static void assertNear(int expected, int actual) {
		// Checks the four 8-bit channels at shifts 0, 8, 16 and 24, each within 40, absorbing
		// scaling and blending; e.g. 0xFFFF0000 vs 0xFFE81010 differ by 23, 16 and 16 and pass.
		for (int shift = 0; shift < 32; shift += 8)
			assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 40);
	}

	/** The top edge of the shown frame is the frame's own top border, the middle shows the photo. */
	private static void assertFramedPhoto(Bitmap shown, Bitmap frame) {
		// Fits the frame to the screen width and the height less 50 pixels; e.g. a 320x480 screen
		// and a 480x640 frame give min(0.667, 0.672) = 0.667.
		float s = Math.min((float) shown.getWidth() / frame.getWidth(), (float) (shown.getHeight() - 50) / frame.getHeight());
		// Horizontal margin of the centred frame; in the example above (320 - 320) / 2 = 0.
		int left = (shown.getWidth() - Math.round(frame.getWidth() * s)) / 2;
		// The frame pixel must be opaque, so the comparison tests the frame's border and not photo
		// showing through.
		assertEquals(255, Color.alpha(frame.getPixel(frame.getWidth() / 2, 4)));
		// Maps the frame's middle column to the screen with the same scale and reads near the top
		// edge.
		assertNear(frame.getPixel(frame.getWidth() / 2, 4), shown.getPixel(left + Math.round(frame.getWidth() / 2 * s), 2));
		assertNear(Color.BLUE, shown.getPixel(PROBE_X, PROBE_Y));
	}

	/** Effects button, the pick (or back when index < 0), and the result fed back. */
	private static void effect(FrameActivity frame, int index) {
		frame.findViewById(R.id.button_effects_id).performClick();
		IntentForResult request = forResult(frame);
		assertEquals(SelectEffectActivity.class.getName(), request.intent.getComponent().getClassName());
		SelectEffectActivity select = Robolectric.buildActivity(SelectEffectActivity.class, request.intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.effectsList);
		// One row per entry of Effects.titles.
		assertEquals(Effects.titles.length, list.getAdapter().getCount());
		if (index < 0)
			select.findViewById(R.id.effectsBackId).performClick();
		else
			list.performItemClick(null, index, index);
		// Both back and a pick must finish the picker.
		assertTrue(select.isFinishing());
		// Hands the picker's code and data to the editor as the platform would, then idles so the
		// redraw runs.
		shadowOf(frame).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		idle();
	}

	/**
	 * Clicks a button that asks for confirmation and presses the dialog's positive button.
	 */
	private static void clickAndConfirm(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void preview(FrameActivity frame) {
		frame.findViewById(R.id.button_preview_id).performClick();
		idle();
	}

	@Test
	public void galleryPickKeepsPathAndOpensGridAlsoForContentUri() throws Exception {
		FirstActivity first = first();
		// A plain file Uri keeps the file's own path.
		pick(first, Uri.fromFile(photo), photo.getPath());

		// a picker's content Uri with no file behind it is copied into the card's cache folder
		Uri content = Uri.parse("content://media/external/images/media/7");
		// The resolver serves these bytes for a Uri that has no file behind it.
		shadowOf(first.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(Files.readAllBytes(photo.toPath())));
		// Null because the copy's file name is only known afterwards.
		pick(first, content, null);
		File copy = new File(PhotoContext.getContext().getOriginalImagePath());
		assertEquals(new File(dir, "cache"), copy.getParentFile());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void cameraShotInRecentDirOpensGrid() throws Exception {
		FirstActivity first = first();
		first.findViewById(R.id.getImageFromCameraButtonId).performClick();
		IntentForResult request = forResult(first);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// The camera click is also recorded as an analytics event.
		assertTrue(GoogleAnalyticsTracker.getInstance().sent().contains("event clicks/image_from_camera/clicked/1"));
		// EXTRA_OUTPUT names the file the camera should write, which must lie in
		// LoveFrames/recent.
		File shot = new File(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(dir, "recent"), shot.getParentFile());
		// The test plays the camera by putting the photo at that path before answering.
		Files.copy(photo.toPath(), shot.toPath());

		// No result data: the app reads the shot from the path it chose itself.
		shadowOf(first).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(SelectFrameActivity.class.getName(), started(first).getComponent().getClassName());
		assertEquals(shot.getPath(), PhotoContext.getContext().getOriginalImagePath());
	}

	@Test
	public void gridShowsIconsBundledFrameFramesPhotoBackClosesGrid() throws Exception {
		SelectFrameActivity grid = grid();
		GridView g = (GridView) grid.findViewById(R.id.frameGrid);
		// 83 cells; cell 11 holds one child view, cells 12 and 82 two, the same split as the
		// downloadable icons tested below.
		assertEquals(83, g.getAdapter().getCount());
		assertEquals(1, ((ViewGroup) g.getAdapter().getView(11, null, g)).getChildCount());
		assertEquals(2, ((ViewGroup) g.getAdapter().getView(12, null, g)).getChildCount());
		assertEquals(2, ((ViewGroup) g.getAdapter().getView(82, null, g)).getChildCount());

		FrameActivity frame = frame(grid, 2);
		// A bundled frame arrives as its position; the default of -5 makes a missing extra fail.
		assertEquals(2, frame.getIntent().getIntExtra("frame", -5));
		assertFramedPhoto(render(frame), BitmapFactory.decodeResource(frame.getResources(), ContextBean.frames[2]));

		grid.findViewById(R.id.backId).performClick();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void pickedFileThatIsNoPictureShowsFailedAndClosesTheEditor() throws Exception {
		// Text bytes make the picked file undecodable when the editor loads it.
		Files.write(photo.toPath(), "not a picture".getBytes());
		FrameActivity frame = frame(grid(), 0);
		assertEquals(frame.getString(R.string.msg_faild), ShadowToast.getTextOfLatestToast());
		assertTrue(frame.isFinishing());
	}

	@Test
	public void iconPastTwelfthDownloadsItsFrameElseErrorDialog() throws Exception {
		SelectFrameActivity grid = grid();
		// Snapshot of the log, so only requests made by this tap are searched.
		List<String> before = server.requests();
		FrameActivity frame = frame(grid, 12);
		// A downloaded frame is passed as -1 instead of a bundled position.
		assertEquals(-1, frame.getIntent().getIntExtra("frame", 0));
		assertTrue(server.requests().subList(before.size(), server.requests().size())
				.contains("GET http://frames.example/android/photo/loveframes_v1/down_frame_1.png"));
		assertFramedPhoto(render(frame), BitmapFactory.decodeFile("stubs/server/files/android/photo/loveframes_v1/down_frame_1.png"));

		// no network: the proxy points at a closed port
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds any free port, which is closed again on leaving the block, so the proxy
		// points at a port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			assertDownloadError(grid, 13);
		} finally {
			System.setProperty("http.proxyPort", port);
		}

		// an answer that is no picture
		server.files.put("/android/photo/loveframes_v1/down_frame_3.png", "not a picture".getBytes());
		try {
			assertDownloadError(grid, 14);
		} finally {
			// Removed again so the stub's file map returns to its former state.
			server.files.remove("/android/photo/loveframes_v1/down_frame_3.png");
		}
	}

	/** Taps a downloadable icon: the error dialog replaces the progress dialog, nothing opens, the error closes. */
	private static void assertDownloadError(SelectFrameActivity grid, int position) throws InterruptedException {
		Dialog shown = null;
		((GridView) grid.findViewById(R.id.frameGrid)).performItemClick(null, position, position);
		// Up to 400 polls of 25 ms, about 10 seconds, stopping at the first latest dialog that is
		// not a progress dialog.
		for (int i = 0; i < 400 && (shown == null || shown instanceof ProgressDialog); i++) {
			Thread.sleep(25);
			idle();
			shown = ShadowDialog.getLatestDialog();
		}
		assertTrue(shown.isShowing());
		assertEquals(grid.getString(R.string.msg_error_downloading), shadowOf((AlertDialog) shown).getTitle().toString());
		// A failed download must not open the editor.
		assertNull(shadowOf(grid).getNextStartedActivity());
		((AlertDialog) shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void effectsSetTitleAndPanelAndChangeThePicture() throws Exception {
		FrameActivity frame = frame(grid(), 0);
		TextView title = (TextView) frame.findViewById(R.id.effect_text_id);
		ViewGroup panel = (ViewGroup) frame.findViewById(R.id.seek_panel_id);
		Bitmap plain = render(frame);

		// Leaving the picker with back sets no effect title.
		effect(frame, -1);
		assertEquals("", title.getText().toString());

		// sepia at once, original back to the plain picture
		effect(frame, 8);
		assertEquals("Sepia", title.getText().toString());
		// Sepia applies at once, with no seek bar in the panel.
		assertEquals(0, panel.getChildCount());
		assertFalse(plain.sameAs(render(frame)));
		effect(frame, 10 /* original */);
		assertEquals(0, panel.getChildCount());
		// Original restores the exact plain render, not just a similar one.
		assertTrue(plain.sameAs(render(frame)));

		// black and white last: it replaces every other colour effect
		int[] picks = { 0, 1, 2, 4, 5, 6, 7, 3 };
		int[] bars = { R.id.seekZoomId, R.id.seekBrightnessId, R.id.seekContrastId, R.id.seekHueId, R.id.seekInvertId,
				R.id.seekInvertId, R.id.seekSaturationId, R.id.seekBlackAndWhiteId };
		String[] names = { "Zoom", "Brightness", "Contrast", "Hue", "Invert Light", "Invert Dark", "Saturation", "Black and White" };
		for (int i = 0; i < picks.length; i++) {
			effect(frame, picks[i]);
			assertEquals(names[i], title.getText().toString());
			SeekBar bar = (SeekBar) panel.findViewById(bars[i]);
			assertNotNull(names[i], bar);
			Bitmap before = render(frame);
			// Moves to a quarter when above half, else to three quarters, so progress always
			// changes; e.g. max 200 at 100 goes to 150.
			bar.setProgress(bar.getProgress() > bar.getMax() / 2 ? bar.getMax() / 4 : bar.getMax() * 3 / 4);
			assertFalse(names[i], before.sameAs(render(frame)));
		}

		effect(frame, 10); // colours back: black and white left all white
		effect(frame, 9);
		assertEquals("Rotate", title.getText().toString());
		// The rotate panel's redu and undo buttons each change the picture.
		for (int button : new int[] { R.id.reduButtonId, R.id.undoButtonId }) {
			Bitmap before = render(frame);
			panel.findViewById(button).performClick();
			assertFalse(before.sameAs(render(frame)));
		}
	}

	@Test
	public void undoRevertsTheEffectAndDragMovesThePhotoAlsoAfterAZoom() throws Exception {
		FrameActivity frame = frame(grid(), 0);
		Bitmap plain = render(frame);
		effect(frame, 1);
		((SeekBar) frame.findViewById(R.id.seekBrightnessId)).setProgress(160);
		assertFalse(plain.sameAs(render(frame)));
		// Undo brings back the exact plain render.
		frame.findViewById(R.id.button_undo_id).performClick();
		assertTrue(plain.sameAs(render(frame)));

		View view = ((ViewGroup) frame.findViewById(R.id.framePanelId)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down at x 150 and move to x 170 drags the photo 20 pixels right.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 170, 200, 0));
		// the red half moved right under the probe
		assertNear(Color.RED, render(frame).getPixel(PROBE_X, PROBE_Y));

		// zoomed to half about its centre, the photo's lower right quarter takes the finger too
		effect(frame, 0);
		((SeekBar) frame.findViewById(R.id.seekZoomId)).setProgress(25);
		// This drag goes 20 pixels left, which must move the zoomed photo so blue returns under x
		// 160.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 230, 250, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 210, 250, 0));
		assertNear(Color.BLUE, render(frame).getPixel(PROBE_X, 250));
	}

	@Test
	public void previewShowsSavedCompositeAndBackClosesIt() throws Exception {
		FrameActivity frame = frame(grid(), 0);
		Bitmap onScreen = render(frame);
		preview(frame);
		assertEquals(View.VISIBLE, frame.findViewById(R.id.preview_panel_id).getVisibility());
		// Loading indicator hidden once the composite is shown.
		assertEquals(View.GONE, frame.findViewById(R.id.preview_loading_id).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) frame.findViewById(R.id.img)).getDrawable()).getBitmap();
		File saved = new File(PhotoContext.getContext().getRecentImagePath());
		assertEquals(new File(dir, "recent"), saved.getParentFile());
		// The preview image is the file saved in LoveFrames/recent, decoded pixel for pixel.
		assertTrue(BitmapFactory.decodeFile(saved.getPath()).sameAs(shown));
		Bitmap frame1 = BitmapFactory.decodeResource(frame.getResources(), ContextBean.frames[0]);
		// The composite has the frame bitmap's size, not the screen's.
		assertEquals(frame1.getWidth() + "x" + frame1.getHeight(), shown.getWidth() + "x" + shown.getHeight());
		assertNear(frame1.getPixel(5, 5), shown.getPixel(5, 5));
		// A point five eighths across at mid height must fall in the photo's blue half.
		assertNear(Color.BLUE, shown.getPixel(shown.getWidth() * 5 / 8, shown.getHeight() / 2));

		// Back consumes the key and closes only the preview, leaving the editor open.
		assertTrue(frame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, frame.findViewById(R.id.preview_panel_id).getVisibility());
		assertFalse(frame.isFinishing());
		assertTrue(onScreen.sameAs(render(frame))); // saving left the photo where it was

		// the screen made anew (turned) while the preview is open: the new one edits, back asks to cancel
		preview(frame);
		// A new editor from the same intent stands for the screen being recreated while the
		// preview is open.
		FrameActivity turned = Robolectric.buildActivity(FrameActivity.class, frame.getIntent()).setup().get();
		turned.findViewById(R.id.button_effects_id).performClick();
		assertNotNull(shadowOf(turned).getNextStartedActivity());
		// On the recreated screen back asks to cancel the picture instead of closing a preview.
		assertTrue(turned.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(turned.getString(R.string.msg_cancel_pic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void saveWallpaperSendAndAppLinks() throws Exception {
		FrameActivity frame = frame(grid(), 0);
		preview(frame);
		clickAndConfirm(frame, R.id.preview_menu_saveId);
		// Only files named Love_ plus digits plus .png count as saved pictures.
		File[] saved = dir.listFiles((d, name) -> name.matches("Love_\\d+\\.png"));
		assertEquals(1, saved.length);
		// The saved picture is 480 pixels wide.
		assertEquals(480, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		// The saved path is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		assertEquals(frame.getString(R.string.msg_text_pic_saved), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickAndConfirm(frame, R.id.preview_menu_saveId);
		assertEquals(frame.getString(R.string.msg_text_no_sdcard), ShadowToast.getTextOfLatestToast());
		// With the card removed, saving adds no file.
		assertEquals(1, dir.listFiles((d, name) -> name.startsWith("Love_")).length);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		clickAndConfirm(frame, R.id.preview_menu_wallpaperId);
		assertEquals(frame.getString(R.string.msg_success_wallpaper_set), ShadowToast.getTextOfLatestToast());
		// The wallpaper set is also 480 pixels wide.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(frame)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(480, wallpaper.getWidth());

		frame.findViewById(R.id.preview_menu_sendId).performClick();
		// Share goes through a chooser wrapping the SEND intent in EXTRA_INTENT.
		Intent send = started(frame).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file is cache_ plus the context's image id plus .png in LoveFrames/cache, and
		// must not be empty.
		assertEquals(new File(new File(dir, "cache"), "cache_" + PhotoContext.getContext().getImageId() + ".png"), shared);
		assertTrue(shared.length() > 0);

		// Each pair is a link button and the promoQuery value its URL must carry.
		for (Object[] link : new Object[][] { { R.id.preview_menu_photoidId, "Photoid" }, { R.id.preview_menu_andrawingId, "Andrawing" } }) {
			frame.findViewById((Integer) link[0]).performClick();
			Intent view = shadowOf(frame).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertTrue(view.getDataString(), view.getDataString().contains("promoQuery=" + link[1] + "&"));
			// Following a link closes the preview, so it is reopened for the next pair.
			assertEquals(View.GONE, frame.findViewById(R.id.preview_panel_id).getVisibility());
			preview(frame);
		}
	}

	@Test
	public void backInEditorAsksThenCancelsToTheGrid() throws Exception {
		SelectFrameActivity grid = grid();
		FrameActivity frame = frame(grid, 0);
		// Taken now so the grid can later receive the editor's result for this request.
		IntentForResult request = shadowOf(grid).getNextStartedActivityForResult();
		assertTrue(frame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(frame.getString(R.string.msg_cancel_pic), shadowOf(ask).getTitle().toString());
		// The question alone does not close the editor; only the positive button does.
		assertFalse(frame.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(frame.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(frame).getResultCode());

		// The grid gets the cancelled result and stays open.
		shadowOf(grid).receiveResult(request.intent, shadowOf(frame).getResultCode(), shadowOf(frame).getResultIntent());
		assertFalse(grid.isFinishing());
	}
}
