/*
 * Turns an image file or stream into the printer's 1-bit raster. fromFile opens the file and
 * passes the stream to fromStream, which decodes it with BitmapFactory, thresholds each pixel and
 * packs eight pixels into each byte. The object cannot be changed after it is built, but getData
 * hands out the array itself, so a caller that writes to it changes this bitmap.
 */
package com.landicorp.android.eptapi.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 打印机的单色位图：每点1位（1为黑），每字节最左点在最高位，自上而下逐行，宽度补齐为8的倍数。
 */
public class BitmapData {
	private final int width;
	private final int height;
	private final byte[] data;

	private BitmapData(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	/** 读取图片文件（BMP、JPEG、PNG等） */
	public static BitmapData fromFile(String path) throws FileNotFoundException {
		InputStream in = new FileInputStream(path);
		try {
			return fromStream(in);
		} finally {
			// Closing happens whether decoding returns or throws; a failure to close is ignored,
			// so it never replaces the decode result or its exception.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** 从输入流读取图片；暗于中灰的点打印为黑，透明点为白 */
	public static BitmapData fromStream(InputStream in) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		// The width is rounded up to a multiple of 8 so that every row fills whole bytes. A
		// 13-pixel image gives 16, and bits 13 to 15 of each row stay white.
		int width = (bitmap.getWidth() + 7) / 8 * 8;
		int height = bitmap.getHeight();
		byte[] data = new byte[width * height / 8];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				// This is integer luma with weights of 0.299, 0.587 and 0.114. Pure red (255, 0,
				// 0) gives 76245 / 1000 = 76, which is below 128, so that pixel prints black.
				int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
				// Pixel (x, y) is bit 7 − x%8 of byte (y·width + x)/8, using the padded width. In
				// a 16-wide image, x = 9 in row 1 sets 0x40 in byte (16 + 9)/8 = 3.
				if (Color.alpha(c) >= 128 && luma < 128)
					data[(y * width + x) / 8] |= 0x80 >> (x % 8);
			}
		}
		// Only the packed bytes are kept, so the decoded bitmap's pixel memory is released before
		// returning.
		bitmap.recycle();
		return new BitmapData(width, height, data);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getData() {
		return data;
	}
}
