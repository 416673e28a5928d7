package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.util.Log;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.QrCodeWriter;
import com.landicorp.android.eptapi.utils.StringCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 新型热敏打印机的指令缓冲区。
 * </p>
 * 各打印方法只把指令写入缓冲区，由{@link PrintTask}将缓冲区数据发送给打印机。
 */
public class Printer2 {

	// 打印指令编号
	private static final int CMD_STYLE = 1;
	private static final int CMD_TEXT = 2;
	private static final int CMD_ENCODED_TEXT = 3;
	private static final int CMD_SIZED_TEXT = 4;
	private static final int CMD_STYLED_TEXT = 5;
	private static final int CMD_TEXT_POSITION = 6;
	private static final int CMD_BITMAP = 7;
	private static final int CMD_FEED = 8;
	private static final int CMD_CUT = 9;
	private static final int CMD_GRAY_LEVEL = 16;
	private static final int CMD_INVERT = 17;
	private static final int CMD_CHAR_SPACING = 18;
	private static final int CMD_ALIGN_TEXT = 19;
	private static final int CMD_ALIGN_TEXT_AT = 20;
	private static final int CMD_DOT_MODE = 21;
	private static final int CMD_BOLD = 22;
	private static final int CMD_FLOW_CONTROL = 23;
	private static final int CMD_SPEED_MODE = 24;
	private static final int CMD_RESERVED = 25;

	// 状态
	private static final int STATUS_OK = 0x00;
	private static final int STATUS_BUSY = 0x01;

	// 开关字段的开启值
	private static final int FLAG_ON = 0x01;

	/**
	 * 打印对齐方式编码
	 */
	public static final int ALIGN_CENTER_CODE = 0x01;
	public static final int ALIGN_RIGHT_CODE = 0x02;
	public static final int ALIGN_LEFT_CODE = 0x00;
	
	public static final int DENSITY_MAX = 240;

	public static final int CMD_242 = 0x00f2;
	public static final int CMD_243 = 0x00f3;
	public static final int CMD_245 = 0x00f5;
	public static final int CMD_225 = 0x00e1;
	public static final int CMD_244 = 0x00f4;
	public static final int CMD_251 = 0x00fb;
	public static final int CMD_252 = 0x00fc;
	public static final int CMD_238 = 0x00ee;
	public static final int CMD_246 = 0x00f6;
	public static final int CMD_247 = 0x00f7;
	public static final int CMD_248 = 0x00f8;
	public static final int CMD_230 = 0x00e6;
	public static final int CMD_224 = 0x00e0;
	public static final int CMD_226 = 0x00e2;
	public static final int CMD_227 = 0x00e3;
	public static final int CMD_229 = 0x00e5;
	

	private static Printer2 instance = new Printer2();
	// 打印缓冲区
	private Parcel buffer = null;
	private int density = 2;

	protected Printer2() {
	}

	/** 开始打印任务 */
	protected void startJob() {
		obtainBuffer();
		buffer.writeInt(density);
	}

	/** 获取缓冲区 */
	protected Parcel obtainBuffer() {
		releaseBuffer();
		buffer = Parcel.obtain();
		return buffer;
	}

	/** 将本缓冲区中的数据追加到全局实例的缓冲区 */
	protected void commitBuffer() {
		if (buffer != null && buffer.dataSize() > 0) {
			instance.buffer.appendFrom(buffer, 0, buffer.dataSize());
		}
	}
	
	protected void releaseBuffer(){
		if (buffer != null)
			buffer.recycle();
		buffer = null;
	}

	/**
	 * 获取新打印机实例。
	 * 
	 * @return
	 */
	public static Printer2 getInstance() {
		return instance;
	}

	/**
	 * 设置打印样式。
	 * 
	 * @param printStyle
	 * @throws PrinterException
	 */
	public void setStyle(PrintStyle printStyle) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_STYLE);
		printStyle.writeTo(buffer);
	}

	/**
	 * 打印常规文本。
	 * 
	 * @param text
	 *            要打印的文本内容。
	 * @throws PrinterException
	 */
	public void printText(String text) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_TEXT);
		buffer.writeByteArray(encodeText(text));
	}

	/**
	 * 打印已编码文本。
	 * 
	 * @param encodedString
	 *            已编码的字符串。
	 * @throws PrinterException
	 * @see StringCodec
	 */
	public void printEncodedText(String encodedString) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_ENCODED_TEXT);
		byte[] bytes = StringCodec.encode(encodedString);
		buffer.writeByteArray(bytes);
	}
	
	/** 居中打印一行文本 */
	public void printLine(String text) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_ALIGN_TEXT);
		buffer.writeByteArray(encodeText(text));
		buffer.writeInt(ALIGN_CENTER_CODE);
	}

	/** 对齐模式打印 */
	public void printAlignedText(Align align, String text)
			throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_ALIGN_TEXT);
		buffer.writeByteArray(encodeText(text));
		if (align == Align.RIGHT)
			buffer.writeInt(ALIGN_RIGHT_CODE);
		else if (align == Align.CENTER)
			buffer.writeInt(ALIGN_CENTER_CODE);
		else
			buffer.writeInt(ALIGN_LEFT_CODE);
	}

	/**
	 * 打印二维码。
	 * 
	 * @param textPos
	 *            横向打印位置
	 * @param qrCodeWriter
	 *            二维码打印类实例
	 * @param bottomPadding
	 *            传给二维码打印类的参数
	 * @throws PrinterException
	 */
	public void printQrCode(int textPos, QrCodeWriter qrCodeWriter,
			int bottomPadding) throws PrinterException {
		File qrCodeFile = new File("/tmp/ept_tmp_qrcode_"
				+ android.os.Process.myPid() + ".dat");
		if (!qrCodeWriter.writeToFile(qrCodeFile.getAbsolutePath(), bottomPadding)) {
			qrCodeFile.delete();
			return;
		}
		printBitmapFile(textPos, qrCodeFile.getAbsolutePath());
		qrCodeFile.delete();
	}

	/** 对齐方式打印二维码 */
	public void printAlignedQrCode(Align align, QrCodeWriter qrCodeWriter,
			int bottomPadding) throws PrinterException {
		File qrCodeFile = new File("/tmp/ept_tmp_qrcode_"
				+ android.os.Process.myPid() + ".dat");
		if (!qrCodeWriter.writeToFile(qrCodeFile.getAbsolutePath(), bottomPadding)) {
			qrCodeFile.delete();
			return;
		}
		printBitmapFileAligned(align, qrCodeFile.getAbsolutePath());
		qrCodeFile.delete();
	}

	/**
	 * 发送响铃控制字符（BEL）。
	 * 
	 * @throws PrinterException
	 */
	public void ringBell() throws PrinterException {
		this.printText("\u0007");
	}

	/**
	 * 发送退格控制字符。
	 * 
	 * @throws PrinterException
	 */
	public void sendBackspace() throws PrinterException {
		this.printText("\b");
	}

	/**
	 * 以指定的字体大小打印文本内容。
	 * 
	 * @param fontSize
	 *            字体大小。
	 * @param text
	 *            要打印的文本。
	 * @throws PrinterException
	 */
	public void printSizedText(int fontSize, String text)
			throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_SIZED_TEXT);
		buffer.writeInt(fontSize);
		buffer.writeByteArray(encodeText(text));
	}

	/**
	 * 以指定样式打印文本内容。
	 * 
	 * @param printStyle
	 *            打印样式。
	 * @param text
	 *            要打印的文本。
	 * @throws PrinterException
	 */
	public void printStyledText(PrintStyle printStyle, String text)
			throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_STYLED_TEXT);
		printStyle.writeTo(buffer);
		buffer.writeByteArray(encodeText(text));
	}

	/**
	 * 在指定位置以特定样式打印文本内容。
	 * 
	 * @param printStyle
	 *            样式参数。
	 * @param type
	 *            类型参数。
	 * @param x
	 *            横向位置。
	 * @param y
	 *            纵向位置。
	 * @param text
	 *            要打印的文本。
	 * @throws PrinterException
	 */
	public void printTextAtPosition(int printStyle, int type, int x, int y,
			String text) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_TEXT_POSITION);
		buffer.writeInt(printStyle);
		buffer.writeInt(type);
		buffer.writeInt(x);
		buffer.writeInt(y);
		buffer.writeByteArray(encodeText(text));
	}

	/**
	 * 在指定位置打印文本内容，样式参数取-1。
	 * 
	 * @param x
	 *            横向位置。
	 * @param y
	 *            纵向位置。
	 * @param text
	 *            要打印的文本。
	 * @throws PrinterException
	 */
	public void printTextAt(int x, int y, String text) throws PrinterException {
		this.printTextAtPosition(-1, -1, x, y, text);
	}

	/** 以对齐方式在指定位置打印文本 */
	public void printAlignedTextAt(Align align, int x, int y, String text)
			throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_ALIGN_TEXT_AT);
		buffer.writeInt(align == Align.LEFT ? ALIGN_LEFT_CODE : align == Align.CENTER ? ALIGN_CENTER_CODE : ALIGN_RIGHT_CODE);
		buffer.writeByteArray(encodeText(text));
		buffer.writeInt(x);
		buffer.writeInt(y);
	}

	/** 以对齐方式打印文本，位置参数取-1 */
	public void printAlignedTextDefault(Align align, String text)
			throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_ALIGN_TEXT_AT);
		buffer.writeInt(align == Align.LEFT ? ALIGN_LEFT_CODE : align == Align.CENTER ? ALIGN_CENTER_CODE : ALIGN_RIGHT_CODE);
		buffer.writeByteArray(encodeText(text));
		buffer.writeInt(-1);
		buffer.writeInt(-1);
	}

	/** 打印文本，所有位置和样式参数均取-1 */
	public void printTextDefault(String text) throws PrinterException {
		this.printTextAtPosition(-1, -1, -1, -1, text);
	}

	/**
	 * 打印图片数据，RAW格式。
	 * 
	 * @param rawData
	 *            图片的RAW格式数据
	 * @throws PrinterException
	 */
	public void printBitmapData(int textPos, int width, int height,
			byte[] rawData) throws PrinterException {
		checkBuffer();
		if (rawData != null && rawData.length >= width * height / 8) {

			buffer.writeInt(CMD_BITMAP);
			buffer.writeInt(textPos);
			buffer.writeInt(width);
			buffer.writeInt(height);
			buffer.writeByteArray(rawData);
		}
	}

	/**
	 * 打印图片文件。
	 * 
	 * @param imagePath
	 *            图片路径。
	 * @throws PrinterException
	 */
	public void printBitmapFile(int textPos, String imagePath)
			throws PrinterException {
		BitmapData bitmap;
		try {
			bitmap = BitmapData.fromFile(imagePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		printBitmapData(textPos, bitmap.getWidth(), bitmap.getHeight(), bitmap.getData());
	}

	/**
	 * 从输入流读取图片并打印。
	 * 
	 * @param inputStream
	 *            图片文件流
	 * @throws PrinterException
	 */
	public void printBitmapStream(int textPos, InputStream inputStream)
			throws PrinterException {
		BitmapData bitmap = BitmapData.fromStream(inputStream);
		printBitmapData(textPos, bitmap.getWidth(), bitmap.getHeight(), bitmap.getData());
	}

	/**
	 * 以<i>align</i>所指定的对齐方式打印位图。
	 * 
	 * @param align
	 *            对齐方式。
	 * @param imagePath
	 *            图片路径。
	 * @throws PrinterException
	 */
	public void printBitmapFileAligned(Align align, String imagePath)
			throws PrinterException {
		BitmapData bitmap;
		try {
			bitmap = BitmapData.fromFile(imagePath);
			int left = 0;
			switch (align) {
			case CENTER:
				left = (384 - bitmap.getWidth()) / 2;
				break;
			case RIGHT:
				left = 384 - bitmap.getWidth();
				break;
			case LEFT:
			default:
				break;
			}
			printBitmapData(left, bitmap.getWidth(), bitmap.getHeight(), bitmap.getData());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按对齐方式从输入流读取图片并打印。
	 * 
	 * @param inputStream
	 *            图片文件流
	 * @throws PrinterException
	 */
	public void printBitmapStreamAligned(Align align, InputStream inputStream)
			throws PrinterException {
		BitmapData bitmap = BitmapData.fromStream(inputStream);
		int left = 0;
		switch (align) {
		case CENTER:
			left = (384 - bitmap.getWidth()) / 2;
			break;
		case RIGHT:
			left = 384 - bitmap.getWidth();
			break;
		case LEFT:
		default:
			break;
		}
		printBitmapData(left, bitmap.getWidth(), bitmap.getHeight(), bitmap.getData());
	}

	/**
	 * 走纸。
	 * 
	 * @param length
	 *            走纸长度。
	 * @throws PrinterException
	 */
	public void feedPaper(int length) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_FEED);
		buffer.writeByte((byte) 0x00); // 方向：正向
		buffer.writeByte((byte) (length > 0 ? FLAG_ON : 0x00));
		buffer.writeInt(length <= 0 ? -length : length);
	}

	/**
	 * 逆向走纸。
	 * 
	 * @param length
	 *            走纸长度。
	 * @throws PrinterException
	 */
	public void feedPaperReverse(int length) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_FEED);
		buffer.writeByte((byte) 0x01); // 方向：逆向
		buffer.writeByte((byte) (length <= 0 ? 0x00 : FLAG_ON));
		buffer.writeInt(length <= 0 ? -length : length);
	}

	/**
	 * 启用打印流控。
	 * 
	 * @throws PrinterException
	 */
	public void enableFlowControl() throws PrinterException {
		checkBuffer();
		setFlowControl(0);

	}

	/**
	 * 禁用打印流控。
	 * 
	 * @throws PrinterException
	 */
	public void disableFlowControl() throws PrinterException {
		checkBuffer();
		setFlowControl(1);
	}

	/**
	 * 启用或禁用流控制
	 * 
	 * @param mode
	 *            0为启用，1为禁用。
	 * @throws PrinterException
	 */
	private void setFlowControl(int mode) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_FLOW_CONTROL);
		buffer.writeInt(mode);
	}

	/**
	 * 设置新打印机原始格式图片灰度。
	 * 
	 * @param grayLevel
	 *            灰度值。
	 * @throws PrinterException
	 */
	public void setGrayLevel(int grayLevel) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_GRAY_LEVEL);
		buffer.writeInt(grayLevel);
	}

	/**
	 * 设置新打印机原始格式图片反色。
	 * 
	 * @param invert
	 *            是否反色。
	 * @throws PrinterException
	 */
	public void setInvertPrint(boolean invert) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_INVERT);
		buffer.writeByte((byte) (invert ? FLAG_ON : 0x00));
	}

	/**
	 * 设置打印字符间隔。
	 * 
	 * @param charSpacing
	 *            字符间隔。
	 */
	public void setCharSpacing(int charSpacing) {
		buffer.writeInt(CMD_CHAR_SPACING);
		buffer.writeInt(charSpacing);
	}

	/**
	 * 将已添加的所有打印内容按指定次数再追加到缓冲区。
	 * 
	 * @param times
	 *            重复次数。不大于0时不做任何操作。
	 */
	public void repeatBuffer(int times) {
		if (times <= 0)
			return;
		Parcel tmpBuffer = Parcel.obtain();
		try {
			// 跳过开头4字节的浓度值
			tmpBuffer.appendFrom(buffer, 4, buffer.dataSize() - 4);
			for (int i = 0; i < times; i++) {
				buffer.appendFrom(tmpBuffer, 0, tmpBuffer.dataSize());
			}
		} finally {
			tmpBuffer.recycle();
		}
	}

	/**
	 * 读取打印机状态。
	 * 
	 * @return
	 * @throws ParamFormatException
	 */
	public int readStatus() throws ParamFormatException {
		Parcel reply = Parcel.obtain();
		try {
			ControllerClient.getInstance().transactReply(258, null, reply);
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	/**
	 * 设置切刀模式。
	 * 
	 * @param mode
	 */
	public void setCutMode(int mode) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_CUT);
		buffer.writeByte((byte) mode);
	}

	/**
	 * 设置打印点密度
	 * 
	 * @param mode
	 * @throws PrinterException
	 */
	public void setDotMode(PrintMode mode) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_DOT_MODE);
		buffer.writeByte((byte) mode.ordinal());
	}

	/**
	 * 设置打印速度
	 * 
	 * @param mode
	 * @throws PrinterException
	 */
	public void setSpeedMode(PrintSpeed mode) throws PrinterException {
		checkBuffer();
		buffer.writeInt(CMD_SPEED_MODE);
		buffer.writeByte((byte) mode.ordinal());
	}

	/**
	 * 设置打印加粗
	 */
	public void setBoldOn() {
		buffer.writeInt(CMD_BOLD);
		buffer.writeByte((byte) 1);
	}

	/**
	 * 取消打印加粗
	 */
	public void setBoldOff() {
		buffer.writeInt(CMD_BOLD);
		buffer.writeByte((byte) 0);
	}

	public void setDensity(int density) {
		this.density = density;
	}

	// 检查缓冲区是否可用
	protected void checkBuffer() throws PrinterException {
		if (buffer == null)
			throw new PrinterException();
	}

	// 对字符串进行编码
	private byte[] encodeText(String text) {
		return StringCodec.encode(text);
	}

	/**
	 * 对齐方式的枚举
	 */
	public enum Align {
		LEFT, RIGHT, CENTER
	}
	
	public static class PrintStyle {
		/**
		 * ASCII字体的枚举
		 */
		public static enum AsciiFont {
			/** 5*7点阵 */
			DOT5x7(1),
			/** 7*7点阵 */
			DOT7x7(2),
			/** 16*8点阵 */
			DOT16x8(3),
			/** 24*12点阵 */
			DOT24x12(4),
			/** 24*8点阵 */
			DOT24x8(5),
			/** 32*12点阵 */
			DOT32x12(6);

			private int value;

			AsciiFont(int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}
		}

		public static enum AsciiScale {
			SC1x1(0x01), SC2x1(0x02), SC2x1SP(0x03), SC1x2(0x04), SC2x2(0x05), SC1x3(
					0x06), SC2x3(0x07), SC3x1(0x08), SC3x2(0x09), SC3x3(0x0A), ;
			private int value;

			private AsciiScale(int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}

		}

		/**
		 * 中文字体的枚举
		 */
		public static enum ChineseFont {
			/** 16*16点阵 */
			DOT16x16(0x01),
			/** 24*24点阵 */
			DOT24x24(0x02),
			/** 24*16点阵 */
			DOT24x16(0x03),
			/** 32*24点阵 */
			DOT32x24(0x04);

			private int value;

			ChineseFont(int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}
		}

		public static enum ChineseScale {
			SC1x1(0x01), SC2x1(0x02), SC1x2(0x04), SC2x2(0x05), SC1x3(0x06), SC2x3(
					0x07), SC3x1(0x08), SC3x2(0x09), SC3x3(0x0A),;
			private int value;

			private ChineseScale(int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}

		}

		/**
		 * 字体放大的枚举
		 */
		public static enum Zoom {

			/** 1倍缩放 */
			SC1x1(0x01),
			/** 2倍缩放 */
			SC2x2(0x02),
			/** 3倍缩放 */
			SC3x3(0x03);

			private int value;

			Zoom(int value) {
				this.value = value;
			}

			int getValue() {
				return value;
			}
		}

		public static final AsciiFont ASCII_FONT_24X8 = AsciiFont.DOT24x8;

		public static final AsciiFont ASCII_FONT_24X12 = AsciiFont.DOT24x12;
		public static final AsciiFont ASCII_FONT_32X12 = AsciiFont.DOT32x12;
		public static final AsciiFont ASCII_FONT_16X8 = AsciiFont.DOT16x8;
		public static final AsciiFont ASCII_FONT_7X7 = AsciiFont.DOT7x7;
		public static final AsciiFont ASCII_FONT_5X7 = AsciiFont.DOT5x7;
		public static final AsciiScale ASCII_SCALE_1X1 = AsciiScale.SC1x1;
		public static final AsciiScale ASCII_SCALE_2X1 = AsciiScale.SC2x1;
		public static final AsciiScale ASCII_SCALE_2X1_SP = AsciiScale.SC2x1SP;
		public static final AsciiScale ASCII_SCALE_1X2 = AsciiScale.SC1x2;
		public static final AsciiScale ASCII_SCALE_1X3 = AsciiScale.SC1x3;
		public static final AsciiScale ASCII_SCALE_2X2 = AsciiScale.SC2x2;
		public static final AsciiScale ASCII_SCALE_2X3 = AsciiScale.SC2x3;
		public static final AsciiScale ASCII_SCALE_3X1 = AsciiScale.SC3x1;
		public static final AsciiScale ASCII_SCALE_3X2 = AsciiScale.SC3x2;
		public static final AsciiScale ASCII_SCALE_3X3 = AsciiScale.SC3x3;
		public static final ChineseFont CHINESE_FONT_24X24 = ChineseFont.DOT24x24;
		public static final ChineseFont CHINESE_FONT_24X16 = ChineseFont.DOT24x16;
		public static final ChineseFont CHINESE_FONT_16X16 = ChineseFont.DOT16x16;

		public static final ChineseFont CHINESE_FONT_32X24 = ChineseFont.DOT32x24;
		public static final ChineseScale CHINESE_SCALE_1X1 = ChineseScale.SC1x1;
		public static final ChineseScale CHINESE_SCALE_2X1 = ChineseScale.SC2x1;
		public static final ChineseScale CHINESE_SCALE_1X2 = ChineseScale.SC1x2;
		public static final ChineseScale CHINESE_SCALE_2X2 = ChineseScale.SC2x2;
		public static final ChineseScale CHINESE_SCALE_1X3 = ChineseScale.SC1x3;
		public static final ChineseScale CHINESE_SCALE_2X3 = ChineseScale.SC2x3;
		public static final ChineseScale CHINESE_SCALE_3X1 = ChineseScale.SC3x1;
		public static final ChineseScale CHINESE_SCALE_3X2 = ChineseScale.SC3x2;

		public static final ChineseScale CHINESE_SCALE_3X3 = ChineseScale.SC3x3;
		public static final Zoom ZOOM_1X1 = Zoom.SC1x1;
		public static final Zoom ZOOM_2X2 = Zoom.SC2x2;
		public static final Zoom ZOOM_3X3 = Zoom.SC3x3;
		private AsciiScale asciiScale = null;
		private ChineseScale chineseScale = null;

		private AsciiFont asciiFont = null;

		private ChineseFont chineseFont = null;

		private int spacingX = -1;

		private int spacingY = -1;

		private Zoom zoom = null;

		/**
		 * 设置文本打印的样式
		 * 
		 * @param asciiFont
		 *            包含外文、数字等字符的字体
		 * @param scale
		 *            包含外文、数字等字符的缩放
		 */
		public static PrintStyle create(AsciiFont asciiFont, AsciiScale scale) {
			PrintStyle printStyle = new PrintStyle();

			printStyle.setAsciiFont(asciiFont);
			printStyle.setAsciiScale(scale);
			return printStyle;
		}

		public static PrintStyle createAsciiFont(AsciiFont asciiFont) {
			return create(asciiFont, null);
		}

		public static PrintStyle createAsciiScale(AsciiScale scale) {
			return create(null, scale);
		}

		public static PrintStyle createChinese(ChineseFont chineseFont,
				ChineseScale scale) {
			PrintStyle printStyle = new PrintStyle();
			printStyle.setChineseFont(chineseFont);
			printStyle.setChineseScale(scale);
			return printStyle;
		}

		public static PrintStyle createChineseFont(ChineseFont chineseFont) {
			return createChinese(chineseFont, null);
		}

		public static PrintStyle createChineseScale(ChineseScale scale) {
			return createChinese(null, scale);
		}

		public static PrintStyle createSpacing(int spacingX, int spacingY) {
			PrintStyle printStyle = new PrintStyle();

			printStyle.setSpacingX(spacingX);
			printStyle.setSpacingY(spacingY);
			return printStyle;
		}

		public AsciiFont getAsciiFont() {
			return asciiFont;
		}

		public AsciiScale getAsciiScale() {
			return asciiScale;
		}

		public ChineseFont getChineseFont() {
			return chineseFont;
		}

		public ChineseScale getChineseScale() {
			return chineseScale;
		}

		public int getSpacingX() {
			return spacingX;
		}

		public int getSpacingY() {
			return spacingY;
		}

		public Zoom getZoom() {
			return zoom;
		}

		public void setAsciiFont(AsciiFont asciiFont) {
			this.asciiFont = asciiFont;
		}

		public void setAsciiScale(AsciiScale asciiScale) {
			this.asciiScale = asciiScale;
		}

		public void setChineseFont(ChineseFont chineseFont) {
			this.chineseFont = chineseFont;
		}

		public void setChineseScale(ChineseScale chineseScale) {
			this.chineseScale = chineseScale;
		}

		public void setSpacingX(int spacingX) {
			this.spacingX = spacingX;
		}

		public void setSpacingY(int spacingY) {
			this.spacingY = spacingY;
		}

		/**
		 * 设置打印样式
		 * 
		 * @param zoom
		 *            缩放比例的枚举
		 */
		public static PrintStyle createZoom(Zoom zoom) {
			PrintStyle printStyle = new PrintStyle();
			printStyle.setZoom(zoom);
			return printStyle;
		}

		public void setZoom(Zoom zoom) {
			this.zoom = zoom;
		}

		private void writeTo(Parcel buffer) {
			byte[] data = new byte[7];
			data[0] = (byte) (asciiFont == null ? 0 : asciiFont.getValue());// 1-6
			data[1] = (byte) (asciiScale == null ? 0 : asciiScale.getValue()); // 1-10
			data[2] = (byte) (chineseFont == null ? 0 : chineseFont.getValue());// 1-4
			data[3] = (byte) (chineseScale == null ? 0 : chineseScale
					.getValue());// 1-10
			data[4] = (byte) spacingX;
			data[5] = (byte) spacingY;
			data[6] = (byte) (zoom != null ? zoom.getValue() : 0);
			buffer.writeByteArray(data);
		}
	}
	
	/**
	 * 打印任务类。
	 */
	public static abstract class PrintTask extends AsyncCallback {
		/** 打印任务的回调类型 */
		private static final int TYPE_PRINT = 0x0201;

		public PrintTask() {
			super();
		}

		public PrintTask(CardHandle holder) {
			super(holder);
		}

		private static Thread printThread;
		/** 打印机动作列表 */
		private List<PrintAction> actions = new ArrayList<PrintAction>();

		/** 添加一个打印动作到队列末尾 */
		public final void addAction(PrintAction action) {
			if (action != null)
				actions.add(action);
		}

		/**
		 * 立即打印。 若处于进行打印状态，则会拒绝打印操作。
		 * 
		 * @throws ParamFormatException
		 */
		public final void printNow() throws ParamFormatException {
			synchronized (PrintTask.class) {
				if (isPrinting()) {
					return;
				}
				Printer2 printer = Printer2.getInstance();
				printer.startJob();
				try {
					for (PrintAction action : actions)
						action.execute(printer);
					onPrint(printer);
					finishPrint(printer);
				} catch (ParamFormatException ex) {
					throw ex;
				} catch (PrinterException ex) {
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					printer.releaseBuffer();
				}
			}
		}

		/**
		 * 刷写一次打印操作。 若正在进行一次打印操作，则中断它并开始新的打印操作。
		 * 
		 * @param blockMode
		 * @throws ParamFormatException
		 */
		public final void flushPrint(boolean blockMode)
				throws ParamFormatException {
			if (!blockMode)
				printNow();
			else {
				synchronized (PrintTask.class) {
					if (isPrinting()) {
						long t = System.currentTimeMillis();
						while (true) {
							interruptPrint();
							if (!isPrinting())
								break;
							if (t + 500 < System.currentTimeMillis()) {
								throw new IllegalStateException(
										"----------the printer was started----------");
							}
							try {
								// Waiting gives up the lock, so the print thread can end.
								PrintTask.class.wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}
					printThread = new Thread("printer") {
						@Override
						public void run() {
							Printer2 printer = Printer2.getInstance();
							printer.startJob();
							Log.d("EPT",
									"----------------------- flush mode start ------------------------");
							try {
								for (PrintAction action : actions) {
									action.execute(printer);
								}
								onPrint(printer);
								Log.d("EPT",
										"----------------------- flush final start ------------------------");
								finishPrint(printer);
								Log.d("EPT",
										"----------------------- flush final end ------------------------");
							} catch (ParamFormatException e) {
								Log.d("EPT",
										"---------------------- req exception -------------------");
								dispatchEvent();
							} catch (PrinterException ex) {

							} catch (PrintInterruptedException ex) {
								Log.d("EPT",
										"---------------------- interrupt -------------------");
							} catch (Exception ex) {
								Log.d("EPT",
										"---------------------- excpetion -------------------");
								throw new RuntimeException(ex);
							} finally {
								synchronized (PrintTask.class) {
									printThread = null;
									printer.releaseBuffer();
								}
							}
						}
					};
					printThread.start();
				}
			}
		}

		/** 执行动作，并根据结果分发事件 */
		protected final boolean runActions(Printer2 printer)
				throws ParamFormatException {
			beginSession(printer);
			printer.startJob();
			boolean polling = true;
			while (polling) {
				int ret = printer.readStatus();
				if (ret == STATUS_OK) {
					polling = false;
				} else if (ret == 0xf7)
				{
					// 继续查询状态
				} else {
					final int status = ret;
					postRunnable(new Runnable() {
						@Override
						public void run() {
							onError(status);
						}
					});
					waitForResume();
					return false;
				}
			}
			return true;
		}

		private void finishPrint(Printer2 printer)
				throws ParamFormatException {
			ControllerClient.getInstance().addListener(this);
			ControllerClient.getInstance().transactWithListener(
					257, printer.buffer, this);
		}

		private void beginSession(Printer2 printer)
				throws ParamFormatException {
			ControllerClient.getInstance().transactData(257,
					printer.buffer);
		}

		private boolean isPrinting() {
			return printThread != null && printThread.isAlive();
		}

		protected void interruptPrint() {
			synchronized (PrintTask.class) {
				if (printThread != null)
					printThread.interrupt();
			}
		}

		protected void resumePrint() {
			if (printThread != null) {
				synchronized (printThread) {
					printThread.notify();
				}
			}
		}

		private void waitForResume() {
			synchronized (printThread) {
				try {
					printThread.wait();
				} catch (InterruptedException e) {
					throw new PrintInterruptedException();
				}
			}
		}

		@Override
		protected final void onParcel(Parcel data) {
			ControllerClient.getInstance().removeListener(this);
			int status = data.readInt();
			if (status == 0xE9)
				status = 0;
			onStatus(status);
		}

		@Override
		public final int getType() {
			return TYPE_PRINT;
		}

		/**
		 * 在此方法中调用打印方法，向打印缓冲区写入数据。
		 * 
		 * @param printer
		 * @throws Exception
		 */
		public abstract void onPrint(Printer2 printer) throws Exception;

		protected void onError(int status) {
		}

		public abstract void onStatus(int status);

		class PrintInterruptedException extends RuntimeException {
			private static final long serialVersionUID = 1L;

		}
	}

	public static enum PrintMode {
		NORMAL, BASE16X8;
	}

	public static enum PrintSpeed {
		SLOWMODE, FASTMODE
	};

	public interface PrintAction {
		void execute(Printer2 printer) throws Exception;
	}

}
