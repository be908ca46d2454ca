/*
 * Checks BitmapEffect.setNativeEffect on a 6 by 4 ARGB bitmap. A two-tone picture split down the
 * middle must gain contrast across the split while its outer columns keep their values. A
 * single-colour picture must come back unchanged.
 */
package jp.qualevel.anywherescannerfree.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapEffectTest {

	private static final int W = 6, H = 4;

	// Applies the effect as EffectAsyncTask does and returns the pixels.
	private int[] effect(int[] pixels) {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, W, 0, 0, W, H);
		// The effect needs a View, so a plain one is made from the application; true is passed as
		// EffectAsyncTask passes it.
		new BitmapEffect().setNativeEffect(bmp, new View(RuntimeEnvironment.getApplication()), true);
		int[] out = new int[W * H];
		bmp.getPixels(out, 0, W, 0, 0, W, H);
		return out;
	}

	@Test
	public void edgeGetsSharper() {
		int[] pixels = new int[W * H];
		for (int i = 0; i < pixels.length; i++) {
			// Columns 0 to 2 get grey 0x40 and columns 3 to 5 grey 0xa0, so the edge lies between
			// columns 2 and 3.
			pixels[i] = i % W < W / 2 ? 0xff404040 : 0xffa0a0a0;
		}
		int[] out = effect(pixels);
		// Row 2 starts at index 12, so the pair compared is at indexes 14 and 15. Only the low
		// byte is read, since all three colour channels are equal.
		int row = W * (H / 2);
		int before = (pixels[row + W / 2] & 0xff) - (pixels[row + W / 2 - 1] & 0xff);
		int after = (out[row + W / 2] & 0xff) - (out[row + W / 2 - 1] & 0xff);
		assertTrue("contrast " + before + " -> " + after, after > before);
		// Sharpening must leave alpha fully opaque.
		assertEquals(0xff, out[row + W / 2] >>> 24);
		// away from the edge nothing changes
		assertEquals(pixels[row], out[row]);
		assertEquals(pixels[row + W - 1], out[row + W - 1]);
	}

	@Test
	public void flatPictureIsUnchanged() {
		int[] pixels = new int[W * H];
		Arrays.fill(pixels, 0xff336699);
		assertArrayEquals(pixels, effect(pixels));
	}
}
