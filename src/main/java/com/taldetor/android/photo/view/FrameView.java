/*
 * A custom view that draws a photo beneath a decorative frame, lets the user drag, zoom and rotate
 * the photo, and applies colour effects through a ColorMatrix filter on one shared Paint. The
 * constructor loads both bitmaps, fits the frame to the screen, and keeps a working copy of the
 * photo. Effect methods store a per-effect matrix and call initPaint to rebuild the filter and
 * redraw. Zoom and rotate update the geometry through initData. The save method maps the on-screen
 * geometry onto the full-size frame, composes the photo and frame into a new bitmap and writes it
 * out, and clearBitmaps releases every bitmap.
 */
package com.taldetor.android.photo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.FrameActivity;
import com.taldetor.android.photo.bean.ContextBean;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import java.io.File;

public class FrameView extends View {

	/**
	 * Sides accepted by rotate(); each step turns the photo by rotateFactor degrees.
	 */
	public static final int ROTATE_REDO = 2;
	public static final int ROTATE_UNDO = 1;

	private Bitmap imageBitmap = null;
	private Bitmap frameBitmap = null;
	private Bitmap scaledFrameBitmap = null;
	private Bitmap scaledImageBitmap = null;

	private Context context = null;

	/**
	 * Pixels kept free below the frame when fitting it to the screen height.
	 */
	private int offSet = 50;

	/**
	 * Top-left of the displayed photo in view coordinates, moved by dragging and by the
	 * recentering in initData.
	 */
	int xpos = 0;
	int ypos = 0;

	/**
	 * Right and bottom edges of the photo's hit box (xpos + currentWidth, ypos + currentHeight),
	 * read by onTouchEvent.
	 */
	int dx = 0;
	int dy = 0;

	int currentWidth = 0;
	int currentHeight = 0;

	int origWidth = 0;
	int origHeight = 0;

	/**
	 * Left offset that centres a scaled-down frame; yposFrame stays 0 and is not changed here.
	 */
	int xposFrame = 0;
	int yposFrame = 0;

	/**
	 * Finger offset from the photo's corner at ACTION_DOWN, so the grabbed point stays under the
	 * finger while moving.
	 */
	int offsetX = 0;
	int offsetY = 0;

	/**
	 * scaleImage is the fit-to-screen factor that zoom multiplies; scaleFrame is the
	 * screen-to-full-size factor that save uses to map positions back.
	 */
	private float scaleImage = 1.0f;
	private float scaleFrame = 1.0f;

	private float scale = 1f;
	private int rotateFactor = 10;
	private int rotateCount = 0;

	/**
	 * Each non-null array is a 4x5 colour matrix combined in buildColorMatrix; null means that
	 * effect is off.
	 */
	private float saturation = 1.0f;
	private float[] brightness = null;
	private float[] contrast = null;
	private float[] blackAndWhite = null;
	private float[] hue = null;
	private float[] invert = null;
	private float[] colorize = null;
	private MaskFilter blurMask = null;
	private float[] sepia = null;

	private int zoomProgress = 50;
	private int saturationProgress = 50;
	private int brightnessProgress = 100;
	private int contrastProgress = 50;
	private int blackAndWhiteProgress = 120;
	private int hueProgress = 120;
	private int invertProgress = 120;
	private int blurProgress = 50;
	/**
	 * Colour stops for interpColor; red is both first and last, so the sweep returns to its
	 * starting colour.
	 */
	private int[] mainColors = null;
	/**
	 * Index into ContextBean.frames, or -1 to use the frame bitmap held by ContextBean.
	 */
	private int frameId = 0;

	private Paint paint = new Paint();

	public FrameView(Context context, int index) {
		super(context);

		try {
			int screenWidth = SinContext.getContext(null).getScreenWidth();
			int screenHeight = SinContext.getContext(null).getScreenHeight();
			this.context = context;
			frameId = index;

			// Loads the photo with 322 by 240 passed as its target size, plus the frame.
			initOrigBitmaps(322, 240);

			// A frame that fits within the screen width and within the height minus offSet is
			// copied as a mutable bitmap at scale 1.
			if (frameBitmap.getWidth() <= screenWidth
					&& frameBitmap.getHeight() <= screenHeight - offSet) {
				scaledFrameBitmap = frameBitmap.copy(frameBitmap.getConfig(), true);
				scaleFrame = 1f;
			} else {
				scaledFrameBitmap = PhotoUtils.scale(frameBitmap, screenWidth, screenHeight - offSet);
				// The factor is read from PhotoUtils.scale after the scaling call above.
				scaleFrame = PhotoUtils.scale;

				if (frameBitmap.getHeight() > screenHeight - offSet)
					xposFrame = (screenWidth - scaledFrameBitmap.getWidth()) / 2;
			}

			// A resource frame is released now and decoded again in save. A ContextBean frame (-1)
			// is kept, and clearBitmaps releases it.
			if (index != -1) {
				frameBitmap.recycle();
				frameBitmap = null;
			}

			if (imageBitmap.getWidth() > screenWidth) {

				// The copy stays at full size, and scale is applied when drawing. Example: a
				// 960x720 photo on a 480x800 screen gives min(0.5, 1.11) = 0.5.
				scale = Math.min((float) screenWidth / imageBitmap.getWidth(),
						(float) screenHeight / imageBitmap.getHeight());

				scaleImage = scale;

			} else {
				scaleImage = 1.0f;
			}
			Bitmap.Config config = imageBitmap.getConfig();

			// Bitmap.copy needs a config, and getConfig can return null, so RGB_565 is the
			// fallback.
			if (config == null) {
				config = Bitmap.Config.RGB_565;
			}

			scaledImageBitmap = imageBitmap.copy(config, true);
			imageBitmap.recycle();
			imageBitmap = null;

			dx = scaledImageBitmap.getWidth() + xpos;
			dy = scaledImageBitmap.getHeight() + ypos;

			origWidth = scaledImageBitmap.getWidth();
			origHeight = scaledImageBitmap.getHeight();

			currentWidth = (int) (scaledImageBitmap.getWidth() * scale);
			currentHeight = (int) (scaledImageBitmap.getHeight() * scale);

			mainColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToastShort(context, context.getResources().getString(R.string.msg_faild));
			((FrameActivity) context).finish();
		}

	}

	private void initOrigBitmaps(int width, int heidth) {

		// Only missing bitmaps are loaded, so repeated calls do not reload. A failed photo load is
		// printed and leaves imageBitmap null.
		if (imageBitmap == null)
			try {

				imageBitmap = PhotoUtils.getScaledBitmapFromRealPath(PhotoContext.getContext()
						.getOriginalImagePath(), width, heidth, PhotoContext.getContext().getImageOrientation());

			} catch (Exception e) {
				e.printStackTrace();
			}

		if (frameBitmap == null) {
			if (frameId != -1) {
				frameBitmap = BitmapFactory.decodeResource(context.getResources(), ContextBean.frames[frameId]);
			} else {
				frameBitmap = ContextBean.getContext().getFrameBitmep();
			}
		}
	}

	private void initPaint() {
		paint.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix()));
		invalidate();
	}

	private ColorMatrix buildColorMatrix() {
		ColorMatrix cm = new ColorMatrix();

		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(saturation);
		cm.set(saturationMatrix);

		if (brightness != null) {
			ColorMatrix brightnessMatrix = new ColorMatrix();
			brightnessMatrix.set(brightness);
			// setConcat(cm, m) applies m before cm, so pixels pass through sepia, contrast,
			// colorize, invert, hue and brightness in that order, then saturation last.
			cm.setConcat(cm, brightnessMatrix);
		}

		if (hue != null) {
			ColorMatrix hueMatrix = new ColorMatrix();
			hueMatrix.set(hue);
			cm.setConcat(cm, hueMatrix);
		}

		if (invert != null) {
			ColorMatrix invertMatrix = new ColorMatrix();
			invertMatrix.set(invert);
			cm.setConcat(cm, invertMatrix);
		}

		if (colorize != null) {
			ColorMatrix colorizeMatrix = new ColorMatrix();
			colorizeMatrix.set(colorize);
			cm.setConcat(cm, colorizeMatrix);
		}

		if (contrast != null) {
			ColorMatrix contrastMatrix = new ColorMatrix();
			contrastMatrix.set(contrast);
			cm.setConcat(cm, contrastMatrix);
		}

		if (sepia != null) {
			ColorMatrix sepiaMatrix = new ColorMatrix();
			sepiaMatrix.set(sepia);
			cm.setConcat(cm, sepiaMatrix);
		}

		// black and white replaces every other effect
		if (blackAndWhite != null) {
			cm.set(blackAndWhite);
		}

		return cm;
	}

	public void zoom(int value) {
		// A value of 0 is ignored. 50 maps to 1, 100 to 3 and 25 to 0.5, all times scaleImage. For
		// example, 75 gives 2, and with scaleImage 0.5 the result is 1.0.
		if (value != 0) {
			if (value >= 50)
				scale = 1 + ((float) (value - 50) / 25);

			if (value < 50)
				scale = 1 - ((float) (50 - value) / 50);

			scale = scaleImage * scale;

			initData();
			invalidate();
		}
	}

	public void saturation(int value) {

		// -1 keeps the current saturation but still rebuilds the paint. 0 gives grey, 50 gives 1
		// and 100 gives 2.
		if (value != -1) {
			if (value >= 50)
				saturation = 1 + ((float) (value - 50) / 50);

			if (value < 50)
				saturation = 1 - ((float) (50 - value) / 50);
		}
		initPaint();
	}

	public void brightness(int value) {
		// Adds value - 100 to each of R, G and B, so 100 is neutral and 130 brightens by 30.
		if (value != -1)
			brightness = new float[] { 1, 0, 0, 0, value - 100f, 0, 1, 0, 0, value - 100f, 0, 0, 1, 0, value - 100f, 0,
					0, 0, 1, 0 };

		initPaint();
	}

	public void sepiaTone() {

		// Fixed sepia weights; alpha passes through unchanged.
		sepia = new float[] { 0.14f, .45f, .05f, 0, 0, 0.12f, .39f, .04f, 0, 0, 0.08f, .28f, .03f, 0, 0, 0, 0, 0, 1,
				0f, };
		initPaint();
	}

	public void blackAndWhite(int value) {
		// Each channel becomes value * (r + g + b) - 256 * 120. With value 120 this is 120 * (r +
		// g + b - 256), so pixels whose sum exceeds 256 clip to white and the rest to black.
		blackAndWhite = new float[] { value, value, value, 0, -(256 * 120f), value, value, value, 0, -(256 * 120f),
				value, value, value, 0, -(256 * 120f), 0, 0, 0, 1, 0 };
		initPaint();
	}

	public void contrast(int value) {
		if (value != -1) {
			float c = 0.6f;

			// Scales R, G and B by c: 0 gives black, 50 is neutral and 100 doubles them.
			if (value >= 50)
				c = 1 + ((float) (value - 50) / 50);

			if (value < 50)
				c = 1 - ((float) (50 - value) / 50);

			contrast = new float[] { c, 0, 0, 0, 0, 0, c, 0, 0, 0, 0, 0, c, 0, 0, 0, 0, 0, 1, 0, };
		}

		initPaint();
	}

	public void invert(int value, boolean isinvert) {
		// A value from 0 to 255 selects a point along mainColors, whose channels become the
		// offsets added to R, G and B.
		float f = value / 255f;
		int color = interpColor(mainColors, f);

		int a = color >> 24 & 0xFF;
		int r = color >> 16 & 0xFF;
		int g = color >> 8 & 0xFF;
		int b = color >> 0 & 0xFF;

		// For colorize, output alpha becomes (a/255/3) * (R+G+B). For invert, RGB is negated and
		// shifted by the colour, and alpha is a minus a small weighted sum.
		float alphaWeight = (a / 255f) * (isinvert ? -1 / 1000f : 0.333333f);
		float add = (isinvert ? 1f * a : 0f);

		float constrast = (isinvert ? -1f : 1f);

		if (isinvert)
			invert = new float[] { constrast, 0, 0, 0, r, 0, constrast, 0, 0, g, 0, 0, constrast, 0, b, alphaWeight,
					alphaWeight, alphaWeight, 0, add };
		else
			colorize = new float[] { constrast, 0, 0, 0, r, 0, constrast, 0, 0, g, 0, 0, constrast, 0, b, alphaWeight,
					alphaWeight, alphaWeight, 0, add };

		initPaint();
	}

	public void hue(int value) {

		float degrees = value;
		float rt = 0.213f;
		float gt = 0.715f;
		float bt = 0.072f;
		// Hue rotation by value degrees, built from cos and sin with luminance weights 0.213,
		// 0.715 and 0.072 that keep brightness roughly constant.
		float rad = (float) (3.14159 * degrees / 180.0);

		float u = (float) Math.cos(rad);
		float w = (float) Math.sin(rad);

		hue = new float[] { rt + u * (1 - rt) + w * (-rt), gt + u * (-gt) + w * (-gt), bt + u * (-bt) + w * (1 - bt),
				0, 0, (float) (rt + u * (-rt) + w * 0.143), (float) (gt + u * (1 - gt) + w * 0.14),
				(float) (bt + u * (-bt) + w * -0.283),
				0, 0, rt + u * (-rt) + w * (-(1 - rt)), gt + u * (-gt) + w * (gt), bt + u * (1 - bt) + w * (bt), 0, 0,
				0, 0, 0, 1f, 0, 0, 0, 0, 0, 1f };

		initPaint();
	}

	public void original() {
		saturation = 1.0f;
		brightness = null;
		contrast = null;
		blackAndWhite = null;
		hue = null;
		invert = null;
		colorize = null;
		sepia = null;
		blurMask = null;

		// reset also clears any other Paint settings; initPaint then installs a neutral filter.
		paint.reset();
		initPaint();
	}

	public void rotate(int side) {
		// Other side values change nothing but still redraw. The count can go negative, turning
		// the photo the other way.
		if (side == ROTATE_REDO)
			rotateCount++;

		if (side == ROTATE_UNDO)
			rotateCount--;

		initData();
		invalidate();
	}

	private void initData() {
		int oldCurrentWidth = currentWidth;
		int oldCurrentHeight = currentHeight;

		currentWidth = (int) (scaledImageBitmap.getWidth() * scale);
		currentHeight = (int) (scaledImageBitmap.getHeight() * scale);

		// keep the image centered on its previous center
		xpos += (oldCurrentWidth - currentWidth) / 2;
		ypos += (oldCurrentHeight - currentHeight) / 2;

		// The hit box is refreshed so touches follow the new size.
		dx = xpos + currentWidth;
		dy = ypos + currentHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();

		float x = xpos + currentWidth / 2;
		float y = ypos + currentHeight / 2;

		// Rotation is about the displayed centre. Scaling about (xpos, ypos) keeps the bitmap's
		// top-left there while it spans currentWidth.
		canvas.rotate(rotateCount * rotateFactor, x, y);
		canvas.scale(scale, scale, xpos, ypos);

		if (scaledImageBitmap != null)
			canvas.drawBitmap(scaledImageBitmap, xpos, ypos, paint);

		// Restoring first draws the frame unrotated and unscaled on top, with a plain Paint so the
		// colour effects skip it.
		canvas.restore();

		if (scaledFrameBitmap != null)
			canvas.drawBitmap(scaledFrameBitmap, xposFrame, yposFrame, new Paint());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while the preview dialog is open.
		if (FrameActivity.isOpenPreviewDialog)
			return false;

		boolean result = false;
		int state = event.getAction();

		int x = (int) event.getX();
		int y = (int) event.getY();

		// The test uses the unrotated rectangle. Returning false on a down outside it means the
		// rest of that gesture is not delivered here.
		if (x <= dx && y <= dy && x >= xpos && y >= ypos) {
			if (state == MotionEvent.ACTION_DOWN) {
				offsetX = x - xpos;
				offsetY = y - ypos;
			}
			if (state == MotionEvent.ACTION_MOVE) {

				xpos = x - offsetX;
				ypos = y - offsetY;

				dx = currentWidth + xpos;
				dy = currentHeight + ypos;

				invalidate();
			}
			result = true;
		} else
			result = false;

		return result;
	}

	public void save() {
		// Reloads the photo and frame at landscape size. The output bitmap has the frame's full
		// dimensions.
		initOrigBitmaps(ContextBean.LANDSCAPE_IMAGE_WIDTH, ContextBean.LANDSCAPE_IMAGE_HEIGHT);
		boolean canvasSaved = false;
		Bitmap bitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		int x = xpos;
		int y = ypos;
		int w = currentWidth;
		int h = currentHeight;

		// less the frame's margin on screen, in a local: the on-screen position stays as it is
		int xpos = this.xpos - xposFrame;

		// map screen coordinates back to the full-size frame
		if (scaleFrame > 1) {
			// Example: with scaleFrame 0.5, a photo at 40,30 sized 200x150 on screen maps to 80,60
			// sized 400x300.
			x = (int) (xpos * scaleFrame);
			y = (int) (ypos * scaleFrame);
			w = (int) (currentWidth * scaleFrame);
			h = (int) (currentHeight * scaleFrame);
		}

		if (scaleFrame < 1) {
			x = (int) (xpos / scaleFrame);
			y = (int) (ypos / scaleFrame);
			w = (int) (currentWidth / scaleFrame);
			h = (int) (currentHeight / scaleFrame);
		}

		Bitmap tempBitmap = null;

		try {
			tempBitmap = PhotoUtils.scale(imageBitmap, w, h);
		} catch (OutOfMemoryError e) {
			// fall back to scaling through the canvas
			tempBitmap = imageBitmap.copy(imageBitmap.getConfig(), true);
			float scale = Math.min((float) w / imageBitmap.getWidth(), (float) h / imageBitmap.getHeight());
			canvas.save();
			canvasSaved = true;
			canvas.scale(scale, scale, x, y);
			e.printStackTrace();
		}

		float px = w / 2 + x;
		float py = h / 2 + y;

		// canvasSaved keeps exactly one save for the single restore below.
		if (!canvasSaved)
			canvas.save();

		canvas.rotate(rotateCount * rotateFactor, px, py);
		canvas.drawBitmap(tempBitmap, x, y, paint);
		canvas.restore();

		// The frame is drawn last over the whole bitmap, so it covers the photo.
		canvas.drawBitmap(frameBitmap, new Matrix(), new Paint());

		File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir), PhotoContext
				.getContext().getImageId(), bitmap, context, null);

		String path = workingFile.getAbsolutePath();
		// The saved file's path is recorded as the recent image.
		PhotoContext.getContext().setRecentImagePath(path);

		// imageBitmap and frameBitmap stay loaded until clearBitmaps.
		tempBitmap.recycle();
		bitmap.recycle();

		System.gc();
	}

	private int interpColor(int colors[], float unit) {
		int result = 0;
		if (unit <= 0) {
			result = colors[0];
		} else if (unit >= 1) {
			result = colors[colors.length - 1];
		} else {
			// Example: unit 0.25 over 7 stops gives p = 1.5, i = 1, so the colour lies halfway
			// between stops 1 and 2. Units at or beyond 0 or 1 return the end stops.
			float p = unit * (colors.length - 1);
			int i = (int) p;
			p -= i;

			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);

			result = Color.argb(a, r, g, b);
		}

		return result;
	}

	private int ave(int s, int d, float p) {
		// Linear blend of one channel, rounded to the nearest integer.
		return s + Math.round(p * (d - s));
	}

	public void revertEffect(int effectType) {

		// Codes 1 to 8 switch off one effect each; any other code changes nothing but still
		// rebuilds the paint.
		switch (effectType) {
		case 1:
			blackAndWhite = null;
			break;

		case 2:
			hue = null;
			break;

		case 3:
			invert = null;
			break;

		case 4:
			colorize = null;
			break;

		case 5:
			saturation = 1.0f;
			break;

		case 6:
			brightness = null;
			break;

		case 7:
			contrast = null;
			break;

		case 8:
			sepia = null;
			break;

		}
		initPaint();
	}

	public void clearBitmaps() {

		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}

		if (imageBitmap != null) {
			imageBitmap.recycle();
			imageBitmap = null;
		}

		if (scaledFrameBitmap != null) {
			scaledFrameBitmap.recycle();
			scaledFrameBitmap = null;
		}

		if (scaledImageBitmap != null) {
			scaledImageBitmap.recycle();
			scaledImageBitmap = null;
		}

		// Also releases the frame held by ContextBean. Afterwards onDraw's null checks skip both
		// bitmaps.
		if (ContextBean.getContext().getFrameBitmep() != null) {
			ContextBean.getContext().getFrameBitmep().recycle();
			ContextBean.getContext().setFrameBitmep(null);
		}
		System.gc();
	}

	/**
	 * The progress fields only hold slider positions for callers; the effect methods do not read
	 * them.
	 */
	public int getZoomProgress() {
		return zoomProgress;
	}

	public int getSaturationProgress() {
		return saturationProgress;
	}

	public void setSaturationProgress(int saturationProgress) {
		this.saturationProgress = saturationProgress;
	}

	public void setZoomProgress(int zoomProgress) {
		this.zoomProgress = zoomProgress;
	}

	public int getBrightnessProgress() {
		return brightnessProgress;
	}

	public void setBrightnessProgress(int brightnessProgress) {
		this.brightnessProgress = brightnessProgress;
	}

	public int getBlackAndWhiteProgress() {
		return blackAndWhiteProgress;
	}

	public void setBlackAndWhiteProgress(int blackAndWhiteProgress) {
		this.blackAndWhiteProgress = blackAndWhiteProgress;
	}

	public int getHueProgress() {
		return hueProgress;
	}

	public void setHueProgress(int hueProgress) {
		this.hueProgress = hueProgress;
	}

	public void setInvertProgress(int invertProgress) {
		this.invertProgress = invertProgress;
	}

	public int getInvertProgress() {
		return invertProgress;
	}

	public int getBlurProgress() {
		return blurProgress;
	}

	public void setBlurProgress(int blurProgress) {
		this.blurProgress = blurProgress;
	}

	public int getContrastProgress() {
		return contrastProgress;
	}

	public void setContrastProgress(int contrastProgress) {
		this.contrastProgress = contrastProgress;
	}

	public static void dumpMemory() {
		// Java heap total and native allocated size, in MiB truncated by integer division.
		long heap = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		long external = android.os.Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
		Log.d(L.LOGTAG, "Memory - heap:" + heap + " external:" + external + " total:" + (heap + external));
	}

}
