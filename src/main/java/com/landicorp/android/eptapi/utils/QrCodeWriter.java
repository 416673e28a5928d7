/*
 * Encodes the content with ZXing's QRCodeWriter, passing UTF-8 and the given margin as hints.
 * toBmp then lays the resulting BitMatrix out as a 1-bit BMP byte array, and writeToFile writes
 * that array to the path. Encoding errors and I/O errors both come back as false and are never
 * thrown to the caller.
 */
package com.landicorp.android.eptapi.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

/**
 * 把内容编码为二维码，写成单色BMP图片文件，供打印机按位图打印。
 */
public class QrCodeWriter {
	private final String content;
	private final int margin;

	/**
	 * @param content
	 *            二维码内容（UTF-8）
	 * @param margin
	 *            四周空白的模块数
	 */
	public QrCodeWriter(String content, int margin) {
		this.content = content;
		this.margin = margin;
	}

	/**
	 * 写入图片文件。
	 * 
	 * @param path
	 *            文件路径
	 * @param size
	 *            二维码边长（点）
	 * @return 内容为空或写入失败时为false
	 */
	public boolean writeToFile(String path, int size) {
		if (content == null || content.length() == 0)
			return false;
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, margin);
		try {
			// The same size is asked for as both width and height, so the matrix comes out square.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(toBmp(matrix));
			} finally {
				// The stream is closed in finally, so a failed write still releases the file. An
				// IOException from the write or from the close falls through to the catch below.
				out.close();
			}
			return true;
		} catch (WriterException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	// 1位BMP：调色板0为白、1为黑，行按4字节对齐，自下而上
	private static byte[] toBmp(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Each BMP row is padded to a 4-byte boundary. A 33-pixel row needs 5 bytes and is rounded
		// to (33 + 31)/32·4 = 8.
		int stride = (width + 31) / 32 * 4;
		// The 62 bytes before the pixels are the 14-byte file header, the 40-byte info header and
		// two 4-byte palette entries.
		ByteBuffer bmp = ByteBuffer.allocate(62 + stride * height).order(ByteOrder.LITTLE_ENDIAN);
		// File header: the signature, the total file size, a reserved zero, and the offset 62
		// where the pixel rows begin.
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(62);
		// Info header: its own size (40), width and height, one plane, 1 bit per pixel, no
		// compression, the pixel data size, 2835 pixels per metre each way (about 72 dpi), and two
		// palette colours.
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1)
				.putInt(0).putInt(stride * height).putInt(2835).putInt(2835).putInt(2).putInt(0);
		// Palette entry 0 is white and entry 1 is black, so a set bit prints dark.
		bmp.putInt(0xFFFFFF).putInt(0);
		// A positive height means the rows are stored bottom-up, so the loop starts at the last
		// matrix row.
		for (int y = height - 1; y >= 0; y--) {
			byte[] row = new byte[stride];
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y))
					row[x / 8] |= 0x80 >> (x % 8);
			}
			bmp.put(row);
		}
		return bmp.array();
	}
}
