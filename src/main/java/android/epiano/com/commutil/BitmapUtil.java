package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Image helpers for the falling-key schemes: format, colour, size and shape changes. Each returns
 * a new bitmap and leaves its input as it was.
 */
public class BitmapUtil {

	/**
	 * Returns a mutable ARGB_8888 copy, so the result can be drawn on or have its pixels set
	 * whatever format the input had.
	 */
	static Bitmap Bitmap_8888(Bitmap bmp) {
		return bmp.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Saturation 0 gives grey, 1 leaves the colours as they are.
	 */
	static Bitmap SaturationImg(Bitmap bmp, float saturation) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(saturation);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		// The output is always ARGB_8888 and the size of the input. The colour filter applies only
		// while drawing, so the input is just read.
		Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bmp, 0, 0, paint);
		return out;
	}

	Bitmap getGrayImage(Bitmap bmp) {
		return SaturationImg(bmp, 0f);
	}

	/**
	 * Scales each axis on its own to exactly w by h.
	 */
	Bitmap zoomBitmap(Bitmap bmp, int w, int h) {
		Matrix matrix = new Matrix();
		// Each axis has its own factor, so the aspect ratio is not kept. A 100x50 bitmap zoomed to
		// 40x40 scales by 0.4 across and 0.8 down.
		matrix.postScale((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
		// The last argument turns on filtering, which smooths the scaled pixels.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	Bitmap rotateBitmap(Bitmap bmp, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// createBitmap sizes the result to the bounds of the turned image. Any angle that is not a
		// multiple of 90 therefore gives a larger bitmap.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Turns by angle degrees; the bitmap grows to hold the turned image.
	 */
	Bitmap rotateBitmapKeepOrg(Bitmap bmp, int angle) {
		return rotateBitmap(bmp, (float) angle);
	}

	/**
	 * Stretches the rows from top*height to bottom*height sideways, about the middle: the first of
	 * those rows by s1 and the last by s2, the rows between by a factor that moves evenly from one
	 * to the other. Rows above are copied as they are.
	 */
	Bitmap UIImageMovingTail(Bitmap bmp, float top, float bottom, float s1, float s2) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		int y0 = (int) (top * h);
		// At least one row is stretched, even when bottom*height is not below top*height.
		int y1 = Math.max(y0 + 1, (int) (bottom * h));
		canvas.drawBitmap(bmp, new Rect(0, 0, w, y0), new Rect(0, 0, w, y0), null);
		for (int y = y0; y < Math.min(y1, h); y++) {
			// Example: with y0 10, y1 20, s1 1 and s2 0.5, row 15 gets 0.75.
			float s = s1 + (s2 - s1) * (y - y0) / (float) (y1 - y0);
			// half is truncated. The destination is centred on w/2, so a factor above 1 reaches
			// past the edges and is clipped.
			int half = (int) (w * s / 2);
			canvas.drawBitmap(bmp, new Rect(0, y, w, y + 1), new Rect(w / 2 - half, y, w / 2 + half, y + 1), null);
		}
		return out;
	}

	/**
	 * Makes every pixel whose red, green and blue are all at least threshold fully transparent.
	 */
	Bitmap UIImageWhitePixelAlpha0(Bitmap bmp, int threshold) {
		Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth();
		int h = out.getHeight();
		int[] px = new int[w * h];
		out.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			// Alpha is not tested. A threshold of 0 clears every pixel, and one above 255 clears
			// none.
			if (((c >> 16) & 0xFF) >= threshold && ((c >> 8) & 0xFF) >= threshold && (c & 0xFF) >= threshold) {
				// 0 is transparent black.
				px[i] = 0;
			}
		}
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}
}
