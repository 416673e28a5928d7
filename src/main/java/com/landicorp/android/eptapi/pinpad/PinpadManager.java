package com.landicorp.android.eptapi.pinpad;

import android.util.Log;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyHandle;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.MacMode;
import com.landicorp.pinpad.PinEntryCfg;
import com.landicorp.pinpad.PinEntryEvent;
import com.landicorp.pinpad.PinEntryEventListener;
import com.landicorp.pinpad.PinpadCfg;
import com.landicorp.pinpad.PinpadDevice;
import com.landicorp.pinpad.PinpadInfo;

import java.util.Arrays;

public class PinpadManager {

	PinpadDevice pinpadDevice;

	private boolean ippMode;

	private final String deviceName;
	private int kapIndex;
	private int errorCode;
	private boolean busy = false;
	private PinpadListener listener = null;

	public static final int ERR_PINPAD_NOT_FOUND = 0x20;
	public static final int ERR_INVALID_PARAM = 0x21;
	public static final int ERR_OUT_OF_SPACE = 0x22;
	public static final int ERR_TIMEOUT = 0x23;
	public static final int ERR_COMM = 0x24;
	public static final int ERR_UNSUPPORTED = 0x25;
	public static final int ERR_BUSY = 0x26;
	public static final int ERR_NO_KEY = 0x27;
	public static final int ERR_SENSITIVE_AUTH = 0x29;
	public static final int ERR_USER_CANCEL_PIN = 0x2A;
	public static final int ERR_NO_PIN = 0x2B;
	public static final int ERR_DUKPT_COUNTER_OVERFLOW = 0x2C;
	public static final int ERR_REOPEN = 0x2D;
	public static final int ERR_BAD_STATE = 0x2E;
	public static final int ERR_KEY_USAGE_EXCEEDED = 0x2F;
	public static final int ERR_KEY_USAGE_INVALID = 0x30;
	public static final int ERR_INVALID_KEY_HANDLE = 0x31;
	public static final int ERR_KEY_AREA_MISSING = 0x32;
	public static final int ERR_KEY_AREA_EXISTS = 0x33;
	public static final int ERR_KEY_USAGE_MISMATCH = 0x34;
	public static final int ERR_KEY_OUT_OF_AREA = 0x36;
	public static final int ERR_NO_PINPAD_PERMISSION = 0x3E;
	public static final int ERR_NO_KEY_AREA_PERMISSION = 0x3F;
	public static final int ERR_KEY_AREA_INCOMPATIBLE = 0x40;
	public static final int ERR_PIN_TOO_FREQUENT = 0x48;
	public static final int ERR_DUKPT_NOT_INIT = 0x49;
	public static final int STATUS_OK = 0x00;
	public static final int ERR_CONFLICTING_KEY_SYSTEM = 0x4A;
	public static final int ERR_KEY_FORMAT_SIMPLE = 0x4B;
	public static final int ERR_DUPLICATE_KEY = 0x4C;
	public static final int ERR_KEY_PACKAGE = 0x4D;
	public static final int ERR_MAG_TOO_FREQUENT = 0x4E;

	public static final int ERR_PIN_ENTRY_TIMEOUT = 0xFF01;
	public static final int ERR_PIN_ENTRY_COMM = 0xFF02;
	public static final int ERR_PIN_ENTRY_UNKNOWN = 0xFF03;

	public static final int CHAR_ONE = 0x01;
	public static final int CHAR_D = 0x64;
	public static final int CHAR_L = 0x6C;
	public static final int CHAR_T = 0x74;

	public static final int NO_HANDLE = -1;

	public static final int OPT_NONE = 0x00;
	public static final int OPT_ONE = 0x01;
	public static final int OPT_THREE = 0x03;

	public static final int KEY_USAGE_PIN = 0x00;
	public static final int KEY_USAGE_MAC = 0x01;
	public static final int KEY_USAGE_DATA = 0x02;
	public static final int KEY_USAGE_TRACK = 0x03;
	public static final int MODE_DUKPT = 0x04;
	public static final int MODE_MAX = 4;

	public static final int ENC_MODE_ECB = 0x00;
	public static final int ENC_MODE_CBC = 0x01;
	public static final int ENC_MODE_CFB = 0x02;
	public static final int ENC_MODE_OFB = 0x03;

	public static final int PIN_FORMAT_ANSI = 0x00;
	public static final int PIN_FORMAT_MASK = 0x10;

	public static final int MAC_MODE_NONE = 0x00;
	public static final int MAC_MODE_X99 = 0x01;

	public static final int MAX_TRACK_LEN = 256;
	public static final int MAX_DATA_LEN = 256;

	public static final int KEY_CANCEL = 0x1b;
	public static final int KEY_ENTER = '\r';
	public static final int KEY_CLEAR = 'e';

	public static final int FLAG_ON = 0x01;
	public static final int FLAG_DOUBLE = 0x02;
	public static final int FLAG_OFF = 0x00;
	public static final int FLAG_SINGLE = 0x01;

	public static final int KEY_CANCEL_ALT = 0x1b;
	public static final int KEY_SPACE = ' ';

	public PinpadManager(int kapIndex, String productName) {
		this.deviceName = productName;
		this.kapIndex = kapIndex;
		ippMode = productName.equals("IPP");
	}

	public PinpadDevice getPinpadDevice() {
		return pinpadDevice;
	}

	private int ensureKap() {
		KapId id = new KapId(0, kapIndex);
		KapInfo info = new KapInfo();
		int rs = pinpadDevice.getKapInfo(id, info);
		if (rs == ERR_KEY_AREA_MISSING) {
			return pinpadDevice.createKap(new KapId(0, kapIndex), "", null);
		}
		return rs;
	}

	private byte[] pinFormat = { 0x00, 0x06 };

	public void setPinFormat(byte[] pinFormat) {
		if (pinFormat != null) {
			this.pinFormat = pinFormat;
		}
	}

	private int keyTimeout = 60;

	public void startPinEntry(final int keyIndex) {
		startPinEntryWithPan(null, keyIndex);
	}

	public void startPinEntryWithPan(byte[] pan, final int keyIndex) {
		byte[] cardData = new byte[8];
		if (pan != null) {
			System.arraycopy(pan, 0, cardData, 0, pan.length < cardData.length ? pan.length : cardData.length);
		}
		startPinEntryCore(true, keyIndex, cardData);
	}

	private void startPinEntryCore(final boolean encPin, final int keyIndex, final byte[] cardData) {
		if (pinpadDevice == null) {
			setErrorCode(ERR_INVALID_KEY_HANDLE);
			notifyListener(2, 0, null, 0);
			return;
		}

		PinEntryCfg config;
		if (encPin) {
			config = new PinEntryCfg((byte) 0, toKeyHandle(keyIndex), cardData, pinFormat,
					(byte) 0, (byte) 0, keyTimeout, 300,
					ippMode ? 15 : 0);
		} else {
			config = new PinEntryCfg((byte) 3, null, null, pinFormat);
			config.mTimeoutBetweenPinKeys = keyTimeout;
			config.mReactionMode = ippMode ? 15 : 0;
		}
		busy = true;
		int rs = pinpadDevice.startPinEntry(new PinEntryEventListener() {
			@Override
			public int a(PinEntryEvent event) {
				switch (event.mState) {
				case 1:
					setErrorCode(STATUS_OK);
					notifyListener(0, event.mPinNumInputed, event.mPinBlock, event.mKeyCode);
					break;
				case 0:
					setErrorCode(STATUS_OK);
					notifyListener(1, event.mPinNumInputed, null, event.mKeyCode);
					break;
				case 5:
					setErrorCode(STATUS_OK);
					notifyListener(0, event.mPinNumInputed, null, event.mKeyCode);
					break;
				case 4:
					setErrorCode(STATUS_OK);
					notifyListener(3, 0, null, event.mKeyCode);
					break;
				case 3:
					setErrorCode(ERR_PIN_ENTRY_TIMEOUT);
					notifyListener(2, 0, null, event.mKeyCode);
					break;
				case 7:
					setErrorCode(ERR_PIN_ENTRY_COMM);
					notifyListener(2, 0, null, event.mKeyCode);
					break;
				case -1:
				case 2:
					setErrorCode(ERR_PIN_ENTRY_UNKNOWN);
					notifyListener(2, 0, null, event.mKeyCode);
					break;
				default:
					break;
				}
				return 0;
			}
		}, config);
		if (rs != STATUS_OK) {
			setErrorCode(rs);
			notifyListener(2, 0, null, 0);
		}
	}

	public void startPlainPinEntry() {
		busy = true;
		startPinEntryCore(false, 0, null);
	}

	public byte[] calculateMac(final int macMode, final int keyIndex, final byte[] data) {
		byte[] mac = new byte[8];
		boolean success = new PinpadTask() {

			@Override
			int run() {
				boolean extraOption = (macMode & 0xf00) > 0;
				byte algo;
				switch (macMode & 0xf) {
				case MAC_MODE_X99:
					algo = 16;
					break;
				default:
					algo = 0;
				}
				byte paddingMode = 0;
				switch (macMode & 0xf0) {
				case 0:
					paddingMode = 0;
					break;
				case PIN_FORMAT_MASK:
					paddingMode = 1;
					break;
				}
				MacMode mm = new MacMode(algo, paddingMode, (byte) 0, extraOption);
				checkResult(pinpadDevice.macInit(mm, new byte[8], '\0', toKeyHandle(keyIndex)));
				if (data.length <= 1024) {
					checkResult(pinpadDevice.macLoadData(data));
				} else {
					macLoadChunked(data);
				}
				return pinpadDevice.macGenerate(mac);
			}

			void macLoadChunked(byte[] data) {
				int blocks = 1024;
				int partitions = data.length / blocks + (data.length % blocks == 0 ? 0 : 1);
				int srcPos = 0;
				for (int i = 0; i < partitions; i++) {
					int len = data.length - srcPos >= blocks ? blocks : (data.length - srcPos);
					int srcEndIndex = srcPos + len;
					byte[] chunk = Arrays.copyOfRange(data, srcPos, srcEndIndex);
					checkResult(pinpadDevice.macLoadData(chunk));
					srcPos = srcEndIndex;
				}
			}

		}.execute();
		return success ? mac : null;
	}

	private KeyHandle toKeyHandle(final int keyRef) {
		return new KeyHandle(buildKapId(), 0, keyRef);
	}

	public byte[] getKeyCheckValue(final int index) {
		final byte[] kcv = new byte[4];
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.getKcv(toKeyHandle(index), kcv);
			}
		}.execute() ? kcv : null;
	}

	public byte[] encryptMagTrack(final int mode, final int keyIndex, final byte[] data) {
		final byte[] cardData = new byte[data.length + 8];
		final IntWraper dataLen = new IntWraper();
		boolean success;
		success = new PinpadTask() {

			@Override
			int run() {
				boolean refreshIV = (mode & 0xf00) > 0;
				char modeOfUse = (char) (mode & 0xff);
				return pinpadDevice.encryptMagTrackData(toKeyHandle(keyIndex), modeOfUse, refreshIV, data, dataLen,
						cardData);
			}
		}.execute();
		return success ? ByteUtils.copyOfRange(cardData, 0, dataLen.getIntValue()) : null;
	}

	public byte[] encryptDes(final int keyIndex, final byte[] data) {
		final byte[] cipherOut = new byte[data.length + 8];
		final IntWraper dataLen = new IntWraper();
		boolean success = new PinpadTask() {
			@Override
			int run() {
				DesMode mode = new DesMode((byte) 0, (byte) 0);
				KeyHandle hKey = toKeyHandle(keyIndex);
				return pinpadDevice.calculateDes(hKey, mode, null, data, dataLen, cipherOut);
			}
		}.execute();
		return success ? ByteUtils.copyOfRange(cipherOut, 0, dataLen.getIntValue()) : null;
	}

	public byte[] decryptDes(final int keyIndex, final byte[] data) {
		final byte[] cipherOut = new byte[data.length + 8];
		final IntWraper dataLen = new IntWraper();

		boolean success = new PinpadTask() {
			@Override
			int run() {
				DesMode mode = new DesMode((byte) 1, (byte) 0);
				KeyHandle hKey = toKeyHandle(keyIndex);
				return pinpadDevice.calculateDes(hKey, mode, null, data, dataLen, cipherOut);
			}
		}.execute();
		return success ? ByteUtils.copyOfRange(cipherOut, 0, dataLen.getIntValue()) : null;
	}

	abstract class PinpadTask {

		boolean execute() {
			if (pinpadDevice == null) {
				setErrorCode(ERR_INVALID_KEY_HANDLE);
				return false;
			}
			try {
				int rs = run();
				setErrorCode(rs);
				if (rs != PinpadManager.STATUS_OK) {
					return false;
				}
				return true;
			} catch (PinpadException e) {
				setErrorCode(e.getCode());
			}
			return false;
		}

		protected void checkResult(int rs) {
			if (rs != STATUS_OK) {
				throw new PinpadException(rs);
			}
		}

		abstract int run();

		class PinpadException extends RuntimeException {
			private static final long serialVersionUID = 1L;
			private int code;

			public PinpadException(int code) {
				super();
				setCode(code);
			}

			public int getCode() {
				return code;
			}

			public void setCode(int code) {
				this.code = code;
			}

		}
	}

	public boolean resetPinpad() {
		return new PinpadTask() {
			@Override
			int run() {
				PinpadCfg config = new PinpadCfg();
				config.mEnableKeyTone = true;
				return pinpadDevice.resetPinpad(config);
			}
		}.execute();
	}

	public boolean isOpen() {
		return pinpadDevice != null;
	}

	public boolean openDevice() {
		if (pinpadDevice != null) {
			return true;
		}
		pinpadDevice = PinpadDevice.openDevice(deviceName);
		return pinpadDevice != null;
	}

	public boolean closeDevice() {
		if (pinpadDevice == null) {
			return true;
		}
		pinpadDevice.closeDevice();
		pinpadDevice = null;
		return true;
	}

	public void setListener(PinpadListener listener) {
		this.listener = listener;
	}

	public interface PinpadListener {
		void onReset();

		void onError(int errorCode);

		void onPinKey(int kbdType, int keyCode);

		void onPinBlock(byte[] pinBlock, boolean empty);
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean loadPlainKey(int keyIndex, byte[] keyValue) {
		return loadPlainKeyAndActivate(keyIndex, keyValue, true);
	}

	public boolean loadPlainKeyAndActivate(final int keyIndex, final byte[] keyValue, boolean activate) {
		boolean success = new PinpadTask() {

			@Override
			int run() {
				KeyHandle hKey = toKeyHandle(keyIndex);
				KeyCfg config = new KeyCfg((byte) 12, 'T', 'D', (byte) 0, (byte) 78);
				return pinpadDevice.loadPlainTextKey(hKey, config, keyValue);
			}
		}.execute();
		if (success && activate) {
			return activateKap();
		}
		return success;
	}

	public boolean loadEncKeyAndVerify(final int keyIndex, final int encKeyIndex, final byte[] encKey,
			final byte[] expectedKcv) {
		return new PinpadTask() {

			@Override
			int run() {
				KeyHandle hKey = toKeyHandle(keyIndex);
				KeyHandle hEncKey = toKeyHandle(encKeyIndex);
				KeyCfg config = new KeyCfg((byte) 12, 'T', 'D', (byte) 0, (byte) 78);
				int rs = pinpadDevice.loadEncKey(hKey, hEncKey, keyVersion, config, encKey);
				if (rs != 0) {
					return rs;
				}
				byte[] kcv = new byte[4];
				rs = pinpadDevice.getKcv(hKey, kcv);
				if (rs != 0) {
					return rs;
				}
				return Arrays.equals(expectedKcv, kcv) ? 0 : 1;
			}
		}.execute();
	}

	public boolean activateKap() {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice
						.switchKapToWorkMode(buildKapId());
			}
		}.execute();
	}

	public boolean readKapMode(final IntWraper mode) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice
						.getKapMode(buildKapId(), mode);
			}
		}.execute();
	}

	public boolean isWorkMode(IntWraper mode) {
		return mode.getIntValue() == 1;
	}

	public boolean checkKey(final int keyIndex, final BooleanWraper isKcv, final KeyInfo keyInfo) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.checkKey(toKeyHandle(keyIndex), isKcv, keyInfo);
			}
		}.execute();
	}

	public boolean loadEncKeyWithUsage(final int keyIndex, final int keyUsage, final int encKeyIndex,
			final byte[] encKey) {
		return new PinpadTask() {

			@Override
			int run() {
				KeyHandle hKey = toKeyHandle(keyIndex);
				KeyHandle hEncKey = toKeyHandle(encKeyIndex);
				KeyCfg config = new KeyCfg();
				switch (keyUsage) {
				case KEY_USAGE_PIN:
					config = new KeyCfg((byte) 12, 'T', 'D', (byte) 0, (byte) 78);
					break;
				case KEY_USAGE_MAC:
					config.mKeyUsage = 17;
					config.mModeOfUse = 'C';
					break;
				case KEY_USAGE_DATA:
					config.mKeyUsage = 20;
					config.mModeOfUse = 'E';
					break;
				case KEY_USAGE_TRACK:
					config.mKeyUsage = 32;
					config.mModeOfUse = 'E';
					break;
				case MODE_DUKPT:
					config.mKeyUsage = 3;
					config.mModeOfUse = 'B';
					break;
				default:
					break;
				}
				config.mKeyAlgorithm = 'T';
				config.mVersionNumber = 0;
				config.mExportability = 78;
				return pinpadDevice.loadEncKey(hKey, hEncKey, keyVersion, config, encKey);
			}
		}.execute();
	}

	public boolean readPinpadInfo(final PinpadInfo info) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.getPinpadInfo(info);
			}
		}.execute();
	}

	public byte[] generateRandom() {
		final byte[] random = new byte[8];
		boolean success = new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.getRandom(8, random);
			}
		}.execute();
		return success ? random : null;
	}

	private KapId buildKapId() {
		return new KapId(0, kapIndex);
	}

	public boolean generateKey(final int keyIndex, final int keyUsage, final int encKeyIndex, final byte[] encKey) {
		return new PinpadTask() {

			@Override
			int run() {
				KeyHandle hKey = toKeyHandle(keyIndex);
				KeyHandle hEncKey = toKeyHandle(encKeyIndex);
				KeyCfg cfg = new KeyCfg();
				switch (keyUsage) {
				case KEY_USAGE_MAC:
					cfg.mKeyUsage = 17;
					cfg.mModeOfUse = 'C';
					break;
				case KEY_USAGE_DATA:
					cfg.mKeyUsage = 20;
					cfg.mModeOfUse = 'E';
					break;
				case KEY_USAGE_TRACK:
					cfg.mKeyUsage = 32;
					cfg.mModeOfUse = 'E';
					break;
				default:
					break;
				}
				cfg.mKeyAlgorithm = 'T';
				cfg.mVersionNumber = 0;
				cfg.mExportability = 78;
				return pinpadDevice.generateKey('\u0001', hKey, encKey, cfg, hEncKey,
						null, null);
			}
		}.execute();
	}

	private void notifyListener(int type, int arg, byte[] array, int keyCode) {
		busy = type == 1;
		PinpadListener listener = this.listener;
		if (listener == null) {
			return;
		}
		synchronized (listener) {
			switch (type) {
			case 0: // on pin block
				listener.onPinBlock(hexCharsToLetters(array), array == null || array.length == 0);
				break;
			case 1: // on pin key;
				int kc = 0;
				if (keyCode == KEY_ENTER) {
					kc = KEY_ENTER;
				} else if (keyCode == KEY_CANCEL) {
					kc = KEY_CANCEL;
				} else if (keyCode == KEY_CLEAR) {
					kc = KEY_CLEAR;
				} else {
					kc = keyCode;
				}
				listener.onPinKey(arg, kc);
				break;
			case 2: // on error
				listener.onError(errorCode);
				break;
			case 3: // on reset
				listener.onReset();
				break;
			default:
				break;
			}
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	private void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		this.busy = false;
	}

	public boolean injectFuncKey(final int code) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.injectPinEntryFuncKey(code);
			}
		}.execute();
	}

	public boolean cancelPinEntry(final int initiation) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.cancelPinEntry((char) initiation);
			}
		}.execute();
	}

	public boolean cancelPinEntryDefault() {
		return cancelPinEntry(1);
	}

	public void setKeyTimeout(int newTimeout) {
		this.keyTimeout = newTimeout;
	}

	public boolean deleteKey(final int keyIndex) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.deleteKey(toKeyHandle(keyIndex));
			}
		}.execute();
	}

	public boolean formatKap() {
		return new PinpadTask() {

			@Override
			int run() {
				checkResult(ensureKap());
				return pinpadDevice.formatKap(new KapId(0, kapIndex), null);
			}
		}.execute();
	}

	public boolean showOnPinpad(final int line, final String message) {
		return new PinpadTask() {

			@Override
			int run() {
				return pinpadDevice.dispPinpad(line, message);
			}
		}.execute();
	}

	private int keyVersion = 0;

	public void setKeyVersion(int keyVersion) {
		this.keyVersion = keyVersion;
	}

	private static byte[] hexCharsToLetters(byte[] input) {
		if (input == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			if (input[i] >= 0x3A && input[i] <= 0x3f) {
				input[i] -= 0x3A;
				input[i] = (byte) (input[i] + 'A');
			}
		}
		return input;
	}

	public boolean isIpp() {
		return ippMode;
	}

	public static String errorMessage(int error) {
		String errMess;
		switch (error) {
		case ERR_PINPAD_NOT_FOUND:
			errMess = "用户指定名称的pinpad不存在";
			break;
		case ERR_INVALID_PARAM:
			errMess = "PINPAD调用失败，无效实参";
			break;
		case ERR_OUT_OF_SPACE:
			errMess = "空间不足";
			break;
		case ERR_TIMEOUT:
			errMess = "超时";
			break;
		case ERR_COMM:
			errMess = "通讯错误";
			break;
		case ERR_UNSUPPORTED:
			errMess = "当前PINPAD版本不支持该功能";
			break;
		case ERR_BUSY:
			errMess = "PINPAD忙!";
			break;
		case ERR_NO_KEY:
			errMess = "无指定密钥";
			break;
		case ERR_SENSITIVE_AUTH:
			errMess = "敏感服务认证错误";
			break;
		case ERR_USER_CANCEL_PIN:
			errMess = "输入PIN 时，用户按取消退出";
			break;
		case ERR_NO_PIN:
			errMess = "无PIN";
			break;
		case ERR_DUKPT_COUNTER_OVERFLOW:
			errMess = "DUKPT计数器溢出";
			break;
		case ERR_REOPEN:
			errMess = "不可重复打开Pinpad设备";
			break;
		case ERR_BAD_STATE:
			errMess = "pinpad模块当前状态错误或者当前状态不支持该调用";
			break;
		case ERR_KEY_USAGE_EXCEEDED:
			errMess = "超出密钥的用途";
			break;
		case ERR_KEY_USAGE_INVALID:
			errMess = "密钥的用途错";
			break;
		case ERR_INVALID_KEY_HANDLE:
			errMess = "无效的密钥句柄";
			break;
		case ERR_KEY_AREA_MISSING:
			errMess = "该操作指定的密钥区不存在";
			break;
		case ERR_KEY_AREA_EXISTS:
			errMess = "指定的密钥区已经存在";
			break;
		case ERR_KEY_USAGE_MISMATCH:
			errMess = "待下载的密钥用途与用途模式不匹配";
			break;
		case ERR_KEY_OUT_OF_AREA:
			errMess = "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
			break;
		case ERR_NO_PINPAD_PERMISSION:
			errMess = "没有权限访问Pinpad";
			break;
		case ERR_NO_KEY_AREA_PERMISSION:
			errMess = "没有权限访问该密钥区";
			break;
		case ERR_KEY_AREA_INCOMPATIBLE:
			errMess = "该密钥区不兼容";
			break;
		case ERR_PIN_TOO_FREQUENT:
			errMess = "PIN输入调用太频繁";
			break;
		case ERR_DUKPT_NOT_INIT:
			errMess = "当前密钥区的dukpt机构尚未初始化";
			break;

		case ERR_CONFLICTING_KEY_SYSTEM:
			errMess = "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
			break;
		case ERR_KEY_FORMAT_SIMPLE:
			errMess = "当前待载入的密文密钥的格式太简单";
			break;
		case ERR_DUPLICATE_KEY:
			errMess = "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
			break;
		case ERR_KEY_PACKAGE:
			errMess = "当前待载入的密文密钥的打包内容错误";
			break;
		case ERR_MAG_TOO_FREQUENT:
			errMess = "调用磁道加密操作太频繁";
			break;

		case ERR_PIN_ENTRY_TIMEOUT:
			errMess = "PIN输入超时";
			break;
		case ERR_PIN_ENTRY_COMM:
			errMess = "PIN输入通讯异常";
			break;
		case ERR_PIN_ENTRY_UNKNOWN:
			errMess = "未知的PIN输入错误";
			break;
		case 0x1b:
			errMess = "用户取消";
			break;
		default:
			errMess = "错误";
			Log.d("pinpad module", " -------------------unkown - error ----------------------- " + error);
			break;
		}
		return errMess;
	}

}
