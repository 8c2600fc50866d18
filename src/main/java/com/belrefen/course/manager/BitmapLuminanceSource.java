package com.belrefen.course.manager;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source over the pixels of an Android Bitmap.
 */
public class BitmapLuminanceSource extends LuminanceSource {

	/**
	 * One byte per pixel, in row-major order, width times height in size.
	 */
	private byte pixels[];

	public BitmapLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());

		// Total number of pixels suffices, can ignore shape
		int size = bitmap.getWidth() * bitmap.getHeight();
		int rgb[] = new int[size];
		pixels = new byte[size];
		bitmap.getPixels(rgb, 0, getWidth(), 0, 0,
				getWidth(), getHeight());
		// keeps the low byte of each ARGB pixel
		for (int i = 0; i < rgb.length; i++) {
			pixels[i] = (byte) rgb[i];
		}
	}

	@Override
	public byte[] getMatrix() {
		// Returns the backing array itself, so callers see and can change the stored pixels.
		return pixels;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		// y must be in [0, height), and row must be non-null and hold at least getWidth() bytes.
		System.arraycopy(pixels, y * getWidth(), row, 0, getWidth());
		return row;
	}

}
