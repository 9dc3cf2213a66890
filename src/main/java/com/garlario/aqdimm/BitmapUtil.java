/*
 * Decodes a drawable resource in two passes, first reading only its size and then sampling it
 * down, and finally scales the result to fit inside width by height with its aspect ratio kept.
 */
package com.garlario.aqdimm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * Decodes a drawable resource into a Bitmap that fits width by height, keeping its aspect ratio.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// decoded.
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		// Decode at the largest power-of-two reduction that still covers the target size.
		options.inSampleSize = 1;
		// For example, a 1000x800 image with a 200x150 target stops at a sample of 4, which
		// decodes 250x200, because a sample of 8 would give only 125 pixels across.
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		// Continuing the example, min(0.8, 0.75) is 0.75, so the result is 188x150, and Math.max
		// keeps each side at least 1 pixel.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
