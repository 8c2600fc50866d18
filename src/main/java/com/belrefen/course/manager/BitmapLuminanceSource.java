package com.belrefen.course.manager;

import android.graphics.Bitmap;

import com.a.a.g;

/**
 * Luminance source over the pixels of an Android Bitmap.
 */
public class BitmapLuminanceSource extends g {

	private byte pixels[];

	public BitmapLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());

		// Total number of pixels suffices, can ignore shape
		int size = bitmap.getWidth() * bitmap.getHeight();
		int rgb[] = new int[size];
		pixels = new byte[size];
		bitmap.getPixels(rgb, 0, b(), 0, 0,
				b(), c());
		// keeps the low byte of each ARGB pixel
		for (int i = 0; i < rgb.length; i++) {
			pixels[i] = (byte) rgb[i];
		}
	}

	@Override
	public byte[] a() {
		return pixels;
	}

	@Override
	public byte[] a(int y, byte[] row) {
		System.arraycopy(pixels, y * b(), row, 0, b());
		return row;
	}

}
