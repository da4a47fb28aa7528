/*
 * Makes tab icon variants: a grayscale copy with saturation 0, and a copy tinted with the primary
 * color. Both are painted by drawFiltered through a ColorFilter onto a new bitmap the size of the
 * source.
 */
package com.draredex.mimgulf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Tab icon states: each call draws a new bitmap, so the caller may recycle the source.
 */
public class TabIconUtils {

	public static Bitmap createGrayIcon(Resources resources, Bitmap icon) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		return drawFiltered(icon, new ColorMatrixColorFilter(matrix));
	}

	public static Bitmap createSelectedIcon(Resources resources, Bitmap icon) {
		// SRC_ATOP keeps the icon's alpha and replaces its colors with the primary color, so only
		// the shape stays visible.
		return drawFiltered(icon, new PorterDuffColorFilter(resources.getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP));
	}

	private static Bitmap drawFiltered(Bitmap icon, ColorFilter filter) {
		// ARGB_8888 keeps the transparency around the icon's shape.
		Bitmap result = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(filter);
		new Canvas(result).drawBitmap(icon, 0, 0, paint);
		return result;
	}
}
