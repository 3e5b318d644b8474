package com.taldetor.android.photo;

/**
 * The effects offered by SelectEffectActivity. items holds the codes FrameActivity switches on
 * (and FrameView.revertEffect clears), titles the names shown for them, in the same order.
 */
public class Effects {

	public static final int[] items = new int[] { 9, 6, 7, 1, 2, 3, 4, 5, 8, 10, 11 };

	public static final String[] titles = new String[] {
			"Zoom",
			"Brightness",
			"Contrast",
			"Black and White",
			"Hue",
			"Invert Light",
			"Invert Dark",
			"Saturation",
			"Sepia",
			"Rotate",
			"Original"
	};
}
