/*
 * Builds bitmaps in memory and as a PNG file. It checks PhotoUtils only by output sizes, the
 * static scale factor and one pixel.
 */
package com.taldetor.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sizing rules FrameView relies on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {

	@Test
	public void scaleFitsInsideKeepingAspectAndNeverReturnsTheSource() {
		Bitmap frame = Bitmap.createBitmap(480, 645, Bitmap.Config.ARGB_8888);
		// The width ratio is 320/480 = 0.667 and the height ratio is 420/645 = 0.651. The smaller
		// one wins, so 480 × 0.651 = 312.6, which becomes 313 wide, and the height is 420.
		Bitmap fitted = PhotoUtils.scale(frame, 320, 420);
		assertEquals("313x420", fitted.getWidth() + "x" + fitted.getHeight());
		// The static field holds the factor used by the call above.
		assertEquals(420f / 645, PhotoUtils.scale, 1e-4);
		// Even a target equal to the source size must yield a new bitmap.
		assertNotSame(frame, PhotoUtils.scale(frame, 480, 645));
	}

	@Test
	public void photoIsDecodedSampledNearTheBoxAndTurnedByItsOrientation() throws Exception {
		Bitmap photo = Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(photo).drawRect(0, 0, 40, 40, blue);
		// Written to the app's cache directory so the call reads a real file path.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap plain = PhotoUtils.getScaledBitmapFromRealPath(file.getPath(), 322, 240, 0);
		// 1400/4 = 350 and 1000/4 = 250, both still no smaller than the 322×240 box.
		assertEquals("350x250", plain.getWidth() + "x" + plain.getHeight());
		Bitmap turned = PhotoUtils.getScaledBitmapFromRealPath(file.getPath(), 322, 240, 90);
		// A 90° orientation swaps width and height.
		assertEquals("250x350", turned.getWidth() + "x" + turned.getHeight());
		// a quarter turn clockwise takes the top-left corner to the top-right
		assertEquals(Color.BLUE, turned.getPixel(245, 4));
	}
}
