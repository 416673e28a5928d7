/*
 * CommandBuilder turns typed Java calls into numbered remote commands. Each public method creates
 * an anonymous CommandTask, writes its arguments into a Parcel in a fixed order inside
 * writeParams, and runs execute with a number specific to that method. In readResult it copies any
 * reply into a holder the caller supplies, such as a list, ByteSequence, StringBuffer, IntCallback
 * or flag object. Every task passes the same COMMAND_TASK_CODE to RemoteCommand, so only the
 * execute number tells one command from another; methods that return int hand back the int from
 * execute. Card transactions take a second path: startRequest registers a CardEventListener with
 * ControllerClient and then sends a TransRequest serialised by writeToParcel, and the listener
 * unregisters itself on the first reply parcel it recognises and turns it into onCard* callbacks.
 */
package com.landicorp.android.eptapi.command;

import android.os.Parcel;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.emv.AidInfo;
import com.landicorp.android.eptapi.emv.AppInfo;
import com.landicorp.android.eptapi.emv.CapkFull;
import com.landicorp.android.eptapi.emv.CapkIndex;
import com.landicorp.android.eptapi.emv.CapkKey;
import com.landicorp.android.eptapi.emv.EmvTagData;
import com.landicorp.android.eptapi.emv.LogAppInfo;
import com.landicorp.android.eptapi.emv.ParamBase;
import com.landicorp.android.eptapi.emv.TermCapability;
import com.landicorp.android.eptapi.emv.TermCurrencyParam;
import com.landicorp.android.eptapi.emv.TerminalConfig;
import com.landicorp.android.eptapi.emv.TransParam;
import com.landicorp.android.eptapi.device.driver.DriverManager;
import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.IntCallback;
import com.landicorp.android.eptapi.utils.ReflectivePacket;
import com.landicorp.android.eptapi.utils.StringCodec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A single shared instance, reached through getInstance. The builder has no instance fields, so
 * all state for a call lives in the CommandTask created for that call.
 */
public class CommandBuilder {
	/**
	 * Several of these constants share a value. For example, CODE_24 and CODE_37 are both 0x12,
	 * and CODE_66, CODE_70, CODE_112 and CODE_116 are all 0x01, so a stored or received value
	 * cannot by itself show which constant was meant.
	 */
	public static final int CODE_1 = 0x49;
	public static final int CODE_2 = 0x71;
	public static final int CODE_3 = 0x4a;
	public static final int CODE_4 = 0x4b;
	public static final int CODE_5 = 0x4c;
	public static final int CODE_6 = 0x4d;
	public static final int CODE_7 = 0x4e;
	public static final int CODE_8 = 0x4f;
	public static final int CODE_9 = 0x50;
	public static final int CODE_10 = 0x51;
	public static final int CODE_11 = 0x52;
	public static final int CODE_12 = 0x53;
	public static final int CODE_13 = 0x54;
	public static final int CODE_14 = 0x55;
	public static final int CODE_15 = 0x74;
	public static final int CODE_16 = 0xd1;
	public static final int CODE_17 = 0xd2;
	public static final int CODE_18 = 0xd3;
	public static final int CODE_19 = 0xd4;
	public static final int CODE_20 = 0xd5;
	public static final int CODE_21 = 0xe7;
	public static final int CODE_22 = 0xf8;
	public static final int CODE_23 = 0x3c;
	public static final int CODE_24 = 0x12;
	public static final int CODE_25 = 0x64;
	public static final int CODE_26 = 0x80;
	public static final int CODE_27 = 0x00;
	private static final int CODE_28 = 0x08;
	private static final int CODE_29 = 0x09;
	private static final int CODE_30 = 0x0a;
	private static final int CODE_31 = 0x0b;
	private static final int CODE_32 = 0x0c;
	private static final int CODE_33 = 0x0d;
	private static final int CODE_34 = 0x0e;
	private static final int CODE_35 = 0x0f;
	private static final int CODE_36 = 0x11;
	private static final int CODE_37 = 0x12;
	private static final int CODE_38 = 0x13;
	private static final int CODE_39 = 0x14;
	private static final int CODE_40 = 0x15;
	private static final int CODE_41 = 0x16;
	private static final int CODE_42 = 0x17;
	private static final int CODE_43 = 0x18;
	private static final int CODE_44 = 0x19;
	private static final int CODE_45 = 0x1a;
	private static final int CODE_46 = 0x1b;
	private static final int CODE_47 = 0x1c;
	private static final int CODE_48 = 0x1d;
	private static final int CODE_49 = 0x1e;
	private static final int CODE_50 = 0x1f;
	private static final int CODE_51 = 0x20;
	private static final int CODE_52 = 0x21;
	private static final int CODE_53 = 0x22;
	public static final int CODE_54 = 0x10;
	public static final int CODE_55 = 0x61;
	public static final int CODE_56 = 0x60;
	public static final int CODE_57 = 0x62;
	public static final int CODE_58 = 0x63;
	public static final int CODE_59 = 0x65;
	public static final int CODE_60 = 0x66;
	public static final int CODE_61 = 0x67;
	public static final int CODE_62 = 0x68;
	public static final int CODE_63 = 0xee;
	public static final int CODE_64 = 0x21;
	public static final int CODE_65 = 0x22;
	public static final int CODE_66 = 0x01;
	public static final int CODE_67 = 0x02;
	public static final int CODE_68 = 0x07;
	public static final int CODE_69 = 0x04;
	public static final int CODE_70 = 0x01;
	public static final int CODE_71 = 0x02;
	/**
	 * Every CommandTask hands this to the RemoteCommand constructor, so all commands built here
	 * carry the same code and differ only in the number passed to execute.
	 */
	private static final int COMMAND_TASK_CODE = 0xFF0002;
	private static final int CODE_73 = 0x01;
	private static final int CODE_74 = 0x02;
	private static final int CODE_75 = 0x03;
	private static final int CODE_76 = 0x04;
	private static final int CODE_77 = 0x05;
	private static final int CODE_78 = 0x06;
	private static final int CODE_79 = 0x07;
	public static final int CODE_80 = 0x8F;
	private static final int CODE_81 = 0xFF00;
	private static final int CODE_82 = 0xFF01;
	private static final int CODE_83 = 0xFF02;
	private static final int CODE_84 = 0xFF03;
	private static final int CODE_85 = 0x23;
	private static final int CODE_86 = 0x24;
	private static final int CODE_87 = 0x25;
	private static final int CODE_88 = 0x26;
	private static final int CODE_89 = 0x27;
	private static final int CODE_90 = 0x28;
	private static final int CODE_91 = 0x29;
	private static final int CODE_92 = 0x2a;
	private static final int CODE_93 = 0x2b;
	private static final int CODE_94 = 0x2c;
	private static final int CODE_95 = 0x2d;
	private static final int CODE_96 = 0x2e;
	private static final int CODE_97 = 0x2f;
	private static final int CODE_98 = 0x30;
	private static final int CODE_99 = 0x31;
	private static final int CODE_100 = 0x32;
	private static final int CODE_101 = 0x33;
	private static final int CODE_102 = 0x34;
	private static final int CODE_103 = 0x35;
	private static final int CODE_104 = 0x36;
	private static final int CODE_105 = 0x37;
	private static final int CODE_106 = 0x38;
	private static final int CODE_107 = 0x39;
	private static final int CODE_108 = 0x3a;
	private static final int CODE_109 = 0x3b;
	private static final int CODE_110 = 0x3c;
	public static final int CODE_111 = 0x8B;
	public static final int CODE_112 = 0x01;
	public static final int CODE_113 = 0x02;
	public static final int CODE_114 = 0x05;
	public static final int CODE_115 = 0x00;
	public static final int CODE_116 = 0x01;
	public static final int CODE_117 = 0x02;
	public static final int CODE_118 = 0x03;
	public static final int CODE_119 = 0x04;
	public static final int CODE_120 = 0x30;
	public static final int CODE_121 = 0x32;
	public static final int CODE_122 = 0x33;
	public static final int CODE_123 = 0x34;
	public static final int CODE_124 = 0x35;
	public static final int CODE_125 = 0x36;
	public static final int CODE_126 = 0x40;
	public static final int CODE_127 = 0x42;
	public static final int CODE_128 = 0x43;
	public static final int CODE_129 = 0x44;
	public static final int CODE_130 = 0x45;
	public static final int CODE_131 = 0xE7;
	public static final int CODE_132 = 0x46;
	public static final int CODE_133 = 0x47;
	public static final int CODE_134 = 0x48;
	
	/**
	 * Created eagerly when the class loads. Because the constructor is private, this is the only
	 * instance and getInstance never returns null.
	 */
	private static CommandBuilder instance = new CommandBuilder();

	public static CommandBuilder getInstance() {
		return instance;
	}

	private CommandBuilder() {
	}

	/**
	 * Command 1 writes the whole currency object through writeItem and reads no reply; the caller
	 * only gets the status int from execute.
	 */
	public int sendTermCurrency(final TermCurrencyParam currency) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeItem(writer, currency);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(1);
	}

	/**
	 * Command 2 has the same shape as sendTermCurrency: the configuration object goes out through
	 * writeItem and nothing is read back.
	 */
	public int sendTermConfig(final TerminalConfig config) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeItem(writer, config);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(2);

	}

	/**
	 * Command 3 writes kind, length and code as ints, then the name encoded by StringCodec. The
	 * reply is read as AppInfo entries into the caller's listout.
	 */
	public int sendParam(final ParamBase param, final int code,
			final List<AppInfo> listout) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(param.getKind());
				writer.writeInt(param.getLength());
				writer.writeInt(code);
				// The name is appended only when it is non-null, so the parcel carries three items
				// without a name and four with one.
				if (param.getName() != null) {
					writer.writeByteArray(StringCodec.encode(param.getName()));
				}
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, AppInfo.class, listout);
			}
		}.execute(3);
	}

	/**
	 * Command 4 sends a single int and reads no reply. sendSelect (37), sendIndex (38),
	 * sendIntOnly (55) and sendValue (56) send the same one-int layout under other numbers.
	 */
	public int sendCode(final int code) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(code);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(4);
	}

	/**
	 * Command 5 writes the transaction type int before the serialised TransParam. The reply is
	 * read as AppInfo entries into listout, the same reply shape as sendParam.
	 */
	public int sendTrans(final int transType, final TransParam param,
			final List<AppInfo> listout) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(transType);
				writeItem(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, AppInfo.class, listout);
			}
		}.execute(5);
	}

	/**
	 * Command 6 sends no arguments; the reply is read as one byte array and stored in output
	 * through setData.
	 */
	public int receiveData(final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}

			@Override
			public void writeParams(Parcel writer) {
			}
		}.execute(6);
	}

	/**
	 * Command 7 sends an empty request and reads no reply; it builds the same task that
	 * sendCommand(7) would.
	 */
	public int sendReady() {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(7);
	}

	/**
	 * Command 8 sends isEC as 1 or 0, followed by appType.
	 */
	public int sendFlag(final boolean isEC, final int appType,
			final ConfigFlags out) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(isEC ? 1 : 0);
				writer.writeInt(appType);
			}

			@Override
			public void readResult(Parcel reader) {
				// The reply int is narrowed to a byte, so only its low eight bits reach the flags;
				// a reply of 0x1E5 would be stored as 0xE5.
				out.setBits((byte) reader.readInt());
			}
		}.execute(8);
	}

	/**
	 * Command 9 sends no arguments, and the reply int is narrowed to a byte exactly as in sendFlag
	 * before it lands in out.
	 */
	public int sendStatus(final StatusFlags out) {
		return new CommandTask() {
			@Override
			public void readResult(Parcel reader) {
				out.setBits((byte) reader.readInt());
			}

			@Override
			public void writeParams(Parcel writer) {
			}
		}.execute(9);
	}

	/**
	 * Command 10 names the tag by an int, while sendTagBytes (11) names it by raw bytes; both read
	 * the reply into data with readItem.
	 */
	public int sendTagById(final int tagId, final EmvTagData data) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(tagId);
			}

			@Override
			public void readResult(Parcel reader) {
				readItem(reader, data);
			}
		}.execute(10);
	}

	public int sendTagBytes(final byte[] tagId, final EmvTagData data) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(tagId);
			}

			@Override
			public void readResult(Parcel reader) {
				readItem(reader, data);
			}
		}.execute(11);
	}

	/**
	 * Command 12 writes the capability object with writeItem and reads no reply.
	 */
	public int sendTermCapability(final TermCapability param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeItem(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(12);
	}

	/**
	 * Command 13 sends the array as given; sendPayload (22) uses the same layout under a different
	 * number.
	 */
	public int sendBytes(final byte[] data) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(data);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(13);
	}

	/**
	 * Command 14 converts the hex text with ByteUtils.fromHex before sending and stores the reply
	 * byte array in output. transactHexAlt (15) and transactHexCode (45) differ only in the
	 * command number.
	 */
	public int transactHex(final String hex, final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(ByteUtils.fromHex(hex));
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(14);
	}

	public int transactHexAlt(final String hex, final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(ByteUtils.fromHex(hex));
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(15);
	}

	/**
	 * Command 17 writes three ints in the order a, b, c and reads no reply.
	 */
	public int sendIntTriple(final int a, final int b, final int c) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(a);
				writer.writeInt(b);
				writer.writeInt(c);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(17);
	}

	/**
	 * Command 18 writes the CAPK index list with writeList and reads no reply.
	 */
	public int sendCapkIndexes(final List<CapkIndex> param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeList(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(18);
	}

	/**
	 * Sends command 19 with no payload. The method is void, so the status from execute never
	 * reaches the caller; sendEnd (21), sendClear (27) and sendAbort (58) work the same way.
	 */
	public void sendInit() {
		sendCommand(19);
	}

	/**
	 * Command 20 writes two arrays and then the int, in that order; sendBytesInt (24) sends one
	 * array followed by an int.
	 */
	public int sendBytesPair(final byte[] buff1, final byte[] buff2,
			final int digit) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(buff1);
				writer.writeByteArray(buff2);
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(20);
	}

	public void sendEnd() {
		sendCommand(21);
	}

	public int sendPayload(final byte[] data) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(data);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(22);
	}

	/**
	 * Command 23 writes the AID list with writeList and reads nothing back.
	 */
	public int sendAidList(final List<AidInfo> list) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeList(writer, list);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(23);
	}

	public int sendBytesInt(final byte[] buff, final int digit) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(buff);
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(24);
	}

	/**
	 * Command 25 sends no payload, but unlike sendInit it returns the int from execute. queryCount
	 * does the same with command 32.
	 */
	public int queryState() {
		return sendCommand(25);
	}

	/**
	 * Command 26 reads the reply only while the parcel still has data, so an empty reply leaves
	 * list exactly as the caller passed it.
	 */
	public int receiveAidList(final List<AidInfo> list) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				if (reader.dataAvail() > 0) {
					readInto(reader, AidInfo.class, list);
				}
			}
		}.execute(26);
	}

	/**
	 * Command 28 sends digit and fills info only when the reply has bytes left; otherwise info
	 * keeps its previous contents.
	 */
	public int sendIntAid(final int digit, final AidInfo info) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				if (reader.dataAvail() > 0) {
					readItem(reader, info);
				}
			}
		}.execute(28);
	}

	public void sendClear() {
		sendCommand(27);
	}

	public void sendAbort() {
		sendCommand(58);
	}

	/**
	 * Command 29 writes the array before the int.
	 */
	public int sendPayloadInt(final byte[] data, final int index) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(data);
				writer.writeInt(index);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(29);
	}

	/**
	 * Command 30 writes a full CAPK with writeItem; sendCapkKey uses command 59 for a CapkKey.
	 */
	public int sendCapkFull(final CapkFull param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeItem(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(30);
	}

	public int sendCapkKey(final CapkKey param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeItem(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(59);
	}

	/**
	 * Command 31 writes array, int, array. This differs from sendBytesPair, where the int comes
	 * last.
	 */
	public int sendTripleBytes(final byte[] buff1, final int digit,
			final byte[] buff2) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(buff1);
				writer.writeInt(digit);
				writer.writeByteArray(buff2);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(31);
	}

	public int queryCount() {
		return sendCommand(32);
	}

	/**
	 * Command 33 sends only buff and digit. param serves purely as the output and is filled only
	 * when the reply has data.
	 */
	public int sendBytesIntCapk(final byte[] buff, final int digit,
			final CapkFull param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(buff);
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				if (reader.dataAvail() > 0) {
					readItem(reader, param);
				}
			}
		}.execute(33);
	}

	/**
	 * Command 34 reads the list without a dataAvail check, unlike the single-item reads in this
	 * class.
	 */
	public int sendIntCapks(final int digit, final List<CapkFull> list) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, CapkFull.class, list);
			}
		}.execute(34);
	}

	/**
	 * Command 35 reads the single CAPK into param only when the reply has data left.
	 */
	public int sendIntCapk(final int digit, final CapkFull param) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				if (reader.dataAvail() > 0) {
					readItem(reader, param);
				}
			}
		}.execute(35);
	}

	/**
	 * Command 36 empties the buffer before appending the decoded text, so two calls with the same
	 * buffer do not join two replies.
	 */
	public int receiveHex(final StringBuffer out) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				out.setLength(0);
				out.append(StringCodec.decode(reader.createByteArray()));
			}
		}.execute(36);
	}

	public int sendSelect(final int code) {
		return new CommandTask() {

			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(code);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(37);
	}

	/**
	 * Command 38. The method is void, so the status from execute is dropped.
	 */
	public void sendIndex(final int index) {
		new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(index);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(38);
	}

	/**
	 * Command 39 passes the reply int to result.setValue.
	 */
	public int receiveInt(final IntCallback result) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				result.setValue(reader.readInt());
			}
		}.execute(39);
	}

	/**
	 * Command 40 sends nothing and reads the reply into out with readItem.
	 */
	public int receiveTagData(final EmvTagData out) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				readItem(reader, out);
			}
		}.execute(40);
	}

	/**
	 * Command 41 sends an empty request and reads a byte-array reply. receiveBytesOnly (47),
	 * receiveDataReply (53) and receiveData (6) have the same shape.
	 */
	public int receiveBytes(final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(41);
	}

	/**
	 * Command 42 uses output as both input and output. Its current bytes follow the two ints only
	 * when output and its data are non-null, and the reply is read back only when output is
	 * non-null; passing null sends two ints and skips the reply.
	 */
	public int sendIntsWithData(final int digit1, final int digit2,
			final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit1);
				writer.writeInt(digit2);
				if (output != null && output.getData() != null)
					writer.writeByteArray(output.getData());
			}

			@Override
			public void readResult(Parcel reader) {
				if (output != null) {
					output.setData(reader.createByteArray());
				}
			}
		}.execute(42);
	}

	/**
	 * Command 43 reads the AppInfo list first and the trailing byte array second, so the two reads
	 * must keep this order; the array is read only when output is non-null. sendApps (command 60)
	 * sends the same request without reading the trailing array.
	 */
	public int sendAppsWithData(final int digit,
			final List<AppInfo> listout, final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, AppInfo.class, listout);
				if (output != null) {
					output.setData(reader.createByteArray());
				}
			}
		}.execute(43);
	}

	public int sendApps(final int digit, final List<AppInfo> listout) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, AppInfo.class, listout);
			}
		}.execute(60);
	}

	/**
	 * Command 44 writes digit and then the serialised TransParam; the reply fills listout with
	 * AppInfo entries.
	 */
	public int sendTransApps(final int digit, final TransParam param,
			final List<AppInfo> listout) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
				writeItem(writer, param);
			}

			@Override
			public void readResult(Parcel reader) {
				readInto(reader, AppInfo.class, listout);
			}
		}.execute(44);
	}

	public int transactHexCode(final String hex, final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(ByteUtils.fromHex(hex));
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(45);
	}

	/**
	 * Command 46 writes the strings through writeStrings before digit and puts the reply byte
	 * array into output.
	 */
	public int sendStrings(final List<String> list, final int digit,
			final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writeStrings(writer, list);
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(46);
	}

	public int receiveBytesOnly(final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(47);
	}

	/**
	 * Command 48 writes the raw buffer first, then the bytes that ByteUtils.fromHex makes from
	 * hex.
	 */
	public int sendBytesHex(final byte[] buff, final String hex,
			final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeByteArray(buff);
				writer.writeByteArray(ByteUtils.fromHex(hex));
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(48);
	}

	/**
	 * Command 49 sends two ints and reads no reply. sendIntPairReceive (54) sends the same pair
	 * and also reads a byte array back.
	 */
	public int sendIntPair(final int digit1, final int digit2) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit1);
				writer.writeInt(digit2);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(49);
	}

	/**
	 * Command 50 decodes the reply bytes with StringCodec into a local buffer. If nothing was
	 * appended, or the decoded text is empty, the method returns null instead of an empty string.
	 */
	public String getTextByCode(final int digit) {
		final StringBuffer out = new StringBuffer();
		new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				out.append(StringCodec.decode(reader.createByteArray()));
			}
		}.execute(50);
		return out.length() == 0 ? null : out.toString();
	}

	/**
	 * Command 51 always sends a single 0 and returns the decoded reply, again with null standing
	 * in for empty text.
	 */
	public String getText() {
		final StringBuffer out = new StringBuffer();
		new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(0);
			}

			@Override
			public void readResult(Parcel reader) {
				out.append(StringCodec.decode(reader.createByteArray()));
			}
		}.execute(51);
		return out.length() == 0 ? null : out.toString();
	}

	/**
	 * Command 52 uses the same request layout as sendParam, including the optional name. The reply
	 * is read as LogAppInfo entries, and only when the parcel still has data.
	 */
	public int sendEcParam(final ParamBase param, final int code,
			final List<LogAppInfo> listout) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(param.getKind());
				writer.writeInt(param.getLength());
				writer.writeInt(code);
				if (param.getName() != null)
					writer.writeByteArray(StringCodec.encode(param.getName()));
			}

			@Override
			public void readResult(Parcel reader) {
				if (reader.dataAvail() > 0) {
					readInto(reader, LogAppInfo.class, listout);
				}
			}
		}.execute(52);
	}

	public int receiveDataReply(final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(53);
	}

	public int sendIntPairReceive(final int digit1, final int digit2,
			final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit1);
				writer.writeInt(digit2);
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(54);
	}

	public int sendIntOnly(final int digit) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(55);
	}

	public int sendValue(final int digit) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(56);
	}

	/**
	 * Command 57 sends one int and reads one byte array back into output.
	 */
	public int sendIntReceive(final int digit, final ByteSequence output) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				writer.writeInt(digit);
			}

			@Override
			public void readResult(Parcel reader) {
				output.setData(reader.createByteArray());
			}
		}.execute(57);
	}

	/**
	 * Used by the no-argument commands. It sends an empty request, reads no reply and returns the
	 * status from execute.
	 */
	private int sendCommand(final int code) {
		return new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(code);
	}

	/**
	 * Resets the listener and adds it to ControllerClient before sending, so it is already
	 * registered when the first reply parcel can arrive. The parcel starts with CLIENT_TAG's
	 * bytes, followed by the fields from writeToParcel. An EcTransRequest selects command EVENT_3
	 * and any other TransRequest EVENT_1, matching the two field layouts. The status from execute
	 * is dropped, and a null listener throws at reset before anything is registered or sent.
	 */
	public void startRequest(final TransRequest request,
			CardEventListener listener) {
		listener.reset();
		ControllerClient.getInstance().addListener(listener);
		new CommandTask() {
			@Override
			public void writeParams(Parcel writer) {
				// String.getBytes uses the platform default charset, while the other strings in
				// this class go through StringCodec; the tag holds only ASCII letters and
				// underscores.
				writer.writeByteArray(CardEventListener.CLIENT_TAG.getBytes());
				request.writeToParcel(writer);
			}

			@Override
			public void readResult(Parcel reader) {
			}
		}.execute(request instanceof EcTransRequest ? CardEventListener.EVENT_3
				: CardEventListener.EVENT_1);
	}

	/**
	 * Sends EVENT_2 as a bare command, and only a status of exactly 1 counts as success. On
	 * success it clears ControllerClient's listeners for 1537, the value CardEventListener.getType
	 * returns, and returns true. Any other status leaves the listeners in place and returns false.
	 */
	public boolean checkCancel() {
		int ret = sendCommand(CardEventListener.EVENT_2);
		if (ret == 1) {
			ControllerClient.getInstance().clearListeners(1537);
			return true;
		} else
			return false;
	}

	/**
	 * A one-shot AsyncCallback for startRequest. The first parcel with a recognised subtype
	 * removes it from ControllerClient and is decoded into at most one onCard* call; parcels with
	 * other subtypes leave it registered.
	 */
	public static abstract class CardEventListener extends AsyncCallback {
		/**
		 * EVENT_1, EVENT_2 and EVENT_3 serve as command numbers in startRequest and checkCancel.
		 */
		public static final int EVENT_1 = 0xFF01;
		public static final int EVENT_2 = 0xFF02;
		public static final int EVENT_3 = 0xFF03;
		public static final int EVENT_4 = 0xFF04;
		public static final int EVENT_5 = 0xFF05;
		public static final int EVENT_6 = 0xFF06;
		public static final int EVENT_7 = 0xFF07;
		public static final int EVENT_8 = 0xFF08;
		public static final int EVENT_9 = 0xFF09;
		public static final int EVENT_10 = 0xFF0A;
		public static final int EVENT_11 = 0xFF0B;

		private static final int EVENT_BASE = 0xff00;
		/**
		 * Only OP_CARD_EVENT and OP_CARD_INFO are switched on in onParcel; OP_3 and OP_4 carry
		 * the same values.
		 */
		private static final int OP_CARD_EVENT = 0x01;
		private static final int OP_CARD_INFO = 0x02;
		private static final int OP_3 = 0x01;
		private static final int OP_4 = 0x02;
		private static final int OP_5 = 0x03;
		private static final int OP_6 = 0x04;
		private static final int OP_7 = 0x05;
		private static final int OP_8 = 0x06;
		private static final int OP_9 = 0x07;
		private static final int OP_10 = 0x08;
		/**
		 * Written as the first item of every startRequest parcel, ahead of the request fields.
		 */
		private static final String CLIENT_TAG = "QPBOC_SERV_CLIENT";

		public CardEventListener() {
			super();
		}

		public CardEventListener(CardHandle handle) {
			super(handle);
		}

		@Override
		protected void onParcel(Parcel reader) {
			// The first int selects the payload kind: OP_CARD_EVENT carries a card event and
			// OP_CARD_INFO carries card details. Any other value is ignored and the listener stays
			// registered.
			int subType = reader.readInt();
			switch (subType) {
			case OP_CARD_EVENT:
				// The listener is removed before decoding, so it is already unregistered even if a
				// callback throws.
				ControllerClient.getInstance().removeListener(this);
				handleCardEvent(reader);
				break;
			case OP_CARD_INFO:
				ControllerClient.getInstance().removeListener(this);
				handleCardInfo(reader);
				break;
			}
		}

		/**
		 * Reads event type, slot and card type as ints in that order, then an optional category
		 * string that defaults to "USERCARD" when the parcel is exhausted. A driver is fetched
		 * only for card type 2 (under "CPU") or 3 (under "PRO"); any other type passes null to the
		 * callback. Events 5 and 6 both end in onCardClose, and an unknown event calls nothing.
		 * For example, event 2 with card type 3 calls onCardApdu with the slot and the "PRO"
		 * driver.
		 */
		private void handleCardEvent(Parcel reader) {
			int eventType = reader.readInt();
			int cardSlot = reader.readInt();
			int cardType = reader.readInt();
			String cardCategory = "USERCARD";
			if (reader.dataAvail() > 0) {
				cardCategory = reader.readString();
			}
			CpuCardDriver driver = null;
			if (cardType == 2) {
				// The cast throws ClassCastException if DriverManager returns a driver of another
				// class for this category and name.
				driver = (CpuCardDriver) DriverManager.getInstance().getDriver(cardCategory, "CPU");
			} else if (cardType == 3) {
				driver = (CpuCardDriver) DriverManager.getInstance().getDriver(cardCategory, "PRO");
			}
			switch (eventType) {
			case 1:
				onCardStart(cardSlot, driver);
				break;
			case 2:
				onCardApdu(cardSlot, driver);
				break;
			case 3:
				onCardDetect(cardSlot, driver);
				break;
			case 4:
				onCardReset(cardSlot, driver);
				break;
			case 5:
			case 6:
				onCardClose(cardSlot, driver);
				break;
			case 7:
				onCardPowerOff(cardSlot, driver);
				break;
			case 8:
				onCardEject(cardSlot, driver);
				break;
			}
		}

		/**
		 * Always reads the info type first, and passes a null card to onCardInfo when nothing
		 * follows it. Otherwise it reads the fields in a fixed order that has to match the parcel:
		 * time, serial, card number, track 2, expiry, track 3, holder name, packed ICC data, ATR,
		 * and an optional trailing PAN.
		 */
		private void handleCardInfo(Parcel reader) {
			int type = reader.readInt();
			if (reader.dataAvail() > 0) {
				CardInfo card = new CardInfo();
				// The int is treated as seconds and widened to long before multiplying by 1000,
				// because 2,000,000,000 seconds times 1000 overflows an int; a negative int gives
				// a date before 1970.
				card.setDate(new Date(((long) reader.readInt()) * 1000));
				card.setSerial(reader.readInt());
				card.setCardNo(reader.readString());
				card.setTrack2(reader.readString());
				card.setExpiry(reader.readString());
				card.setTrack3(reader.readString());
				card.setHolderName(reader.readString());
				// The ICC data arrives as one byte array and is unpacked into a new AppInfo.
				AppInfo ic = new AppInfo();
				ic.unpack(reader.createByteArray());
				card.setIccData(ic);
				card.setAtr(reader.createByteArray());
				// If the trailing string is missing, pan gets the same "USERCARD" default that
				// handleCardEvent uses for the card category.
				card.setPan(reader.dataAvail() > 0 ? reader.readString() : "USERCARD");
				onCardInfo(type, card);
			} else {
				onCardInfo(type, null);
			}
		}

		/**
		 * apduType is the first int after the subtype; card is null when the parcel carried no
		 * details.
		 */
		public abstract void onCardInfo(int apduType, CardInfo card);
		/**
		 * In every card-event callback the driver is null unless the card type was 2 or 3.
		 */
		public abstract void onCardStart(int cardSlot, CpuCardDriver driver);
		public abstract void onCardDetect(int cardSlot, CpuCardDriver driver);
		public abstract void onCardApdu(int cardSlot, CpuCardDriver driver);
		public abstract void onCardReset(int cardSlot, CpuCardDriver driver);
		public abstract void onCardClose(int cardSlot, CpuCardDriver driver);
		public abstract void onCardPowerOff(int cardSlot, CpuCardDriver driver);
		public abstract void onCardEject(int cardSlot, CpuCardDriver driver);

		/**
		 * The same 1537 that checkCancel passes to clearListeners.
		 */
		@Override
		public int getType() {
			return 1537;
		}

		/**
		 * startRequest calls this before each registration; the body is empty, so nothing is
		 * reset.
		 */
		private void reset() {
		}
	}

	/**
	 * Request payload for startRequest. The setters only store values, and writeToParcel fixes the
	 * wire order; subclasses change two places in that order through writeAppList and writeExtra.
	 */
	public static class TransRequest {
		private int type;
		private int amount;
		private int currency;
		private int otherAmount;
		private int cashback;
		private int transType;
		private int timeout;
		/**
		 * Defaults to true, so forceOnline goes out as 1 unless setForceOnline(false) is called.
		 */
		private boolean forceOnline = true;
		private byte[] track;
		private List<CapkFull> capks = new ArrayList<CapkFull>();
		private List<AppConfig> apps = new ArrayList<AppConfig>();
		/**
		 * Set through setCardReader. It must be non-null before writeToParcel, which calls pack on
		 * it.
		 */
		private TermCurrencyParam reader;
		private String pan;
		private String track2;
		private String track3;
		/**
		 * Written last in the parcel; it stays "USERCARD" unless setCardCategory changes it.
		 */
		private String cardCategory = "USERCARD";

		/**
		 * Writes type, amount, currency, the packed reader, the app list, the CAPK count and each
		 * packed CAPK, the extra field, timeout, pan, track2, track3, cashback, transType,
		 * forceOnline as 1 or 0, the raw track and the encoded category. Each list goes out as its
		 * size followed by one packed byte array per element, in insertion order; two apps give 2,
		 * pack(app0), pack(app1).
		 */
		void writeToParcel(Parcel writer) {
			writer.writeInt(type);
			writer.writeInt(amount);
			writer.writeInt(currency);
			writer.writeByteArray(reader.pack());
			writeAppList(writer);
			writer.writeInt(capks.size());
			for (int i = 0; i < capks.size(); i++) {
				writer.writeByteArray(capks.get(i).pack());
			}
			// This slot differs by subclass: an int otherAmount here, the encoded 12-digit
			// amountText in EcTransRequest. That is why startRequest picks a different command
			// number for each.
			writeExtra(writer);
			writer.writeInt(timeout);
			// A null pan, track2 or track3 becomes an empty array, whereas track is written as
			// given.
			writer.writeByteArray(pan == null ? new byte[] {}
					: StringCodec.encode(pan));
			writer.writeByteArray(track2 == null ? new byte[] {}
					: StringCodec.encode(track2));
			writer.writeByteArray(track3 == null ? new byte[] {}
					: StringCodec.encode(track3));
			writer.writeInt(cashback);
			writer.writeInt(transType);
			writer.writeInt(forceOnline ? 1 : 0);
			writer.writeByteArray(track);
			writer.writeByteArray(StringCodec.encode(cardCategory));
		}

		void writeExtra(Parcel writer) {
			writer.writeInt(otherAmount);
		}

		void writeAppList(Parcel writer) {
			writer.writeInt(apps.size());
			for (int i = 0; i < apps.size(); i++) {
				writer.writeByteArray(apps.get(i).pack());
			}
		}

		public void setAmount(int amount) {
			this.amount = amount;
		}

		public void setCurrency(int currency) {
			this.currency = currency;
		}

		public void setOtherAmount(int otherAmount) {
			this.otherAmount = otherAmount;
		}

		public void setCashback(int cashback) {
			this.cashback = cashback;
		}

		public void setTransType(int transType) {
			this.transType = transType;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		public void setForceOnline(boolean forceOnline) {
			this.forceOnline = forceOnline;
		}

		public void setTrack(byte[] track) {
			this.track = track;
		}

		/**
		 * Appends without checking for duplicates; list order is the order written to the parcel.
		 */
		public void addCapk(CapkFull param) {
			this.capks.add(param);
		}

		/**
		 * Same append rule for apps. EcTransRequest overrides this method and keeps its own list.
		 */
		public void addApp(AppConfig app) {
			this.apps.add(app);
		}

		public void setCardReader(TermCurrencyParam param) {
			this.reader = param;
		}

		public void setPan(String pan) {
			this.pan = pan;
		}

		public void setTrack2(String track2) {
			this.track2 = track2;
		}

		public void setTrack3(String track3) {
			this.track3 = track3;
		}

		public void setCardCategory(String cardCategory) {
			this.cardCategory = cardCategory;
		}

		/**
		 * One application's settings, packed through ReflectivePacket. fieldNames gives
		 * ReflectivePacket the field names in their order.
		 */
		public static class AppConfig extends ReflectivePacket {
			/**
			 * Fixed-size buffers: aid holds 16 bytes and ddol and tdol 252 each. aidLen, ddolLen
			 * and tdolLen record how many bytes the caller actually supplied.
			 */
			private byte[] aid = new byte[16];
			private int aidLen;
			private byte partSelect;
			private byte[] ddol = new byte[252];
			private int ddolLen;
			private byte[] tdol = new byte[252];
			private int tdolLen;
			private byte tmType;
			private byte tmCap;
			private byte[] tmCapAd = new byte[3];
			private byte[] appVerNo = new byte[2];
			private int lmt;
			private byte[] percent = new byte[3];
			private byte[] maxPercent = new byte[3];
			private byte[] tac_Denial = new byte[5];
			private byte[] tac_Online = new byte[5];
			private byte[] tac_Default = new byte[5];
			private int floorLmt;
			private byte ecflag;
			private int ecLimt;
			private int rfFloorLmt;
			private int rfLimt;
			private int rfCVMLimt;
			private byte forceOnline;
			private byte[] flag9F66 = new byte[4];

			public AppConfig() {
				super();
			}

			@Override
			protected String[] fieldNames() {
				return new String[] { "aid", "aidLen", "partSelect", "ddol",
						"ddolLen", "tdol", "tdolLen", "tmType", "tmCap",
						"tmCapAd", "appVerNo", "lmt", "percent", "maxPercent",
						"tac_Denial", "tac_Online", "tac_Default", "floorLmt",
						"ecflag", "ecLimt", "rfFloorLmt", "rfLimt",
						"rfCVMLimt", "forceOnline", "flag9F66", };
			}

			/**
			 * Copies into the fixed 16-byte buffer with copyBytes and records the caller's length,
			 * so a 7-byte AID gives aidLen 7. A null aid fails no later than aid.length.
			 */
			public void setAid(byte[] aid) {
				copyBytes(this.aid, aid);
				aidLen = aid.length;
			}

			public void setPartSelect(byte partSelect) {
				this.partSelect = partSelect;
			}

			/**
			 * Same pattern as setAid, against the 252-byte ddol buffer; setTdol does the same for
			 * tdol.
			 */
			public void setDdol(byte[] ddol) {
				copyBytes(this.ddol, ddol);
				ddolLen = ddol.length;
			}

			public void setTdol(byte[] tdol) {
				copyBytes(this.tdol, tdol);
				tdolLen = tdol.length;
			}

			public void setTmType(byte tmType) {
				this.tmType = tmType;
			}

			public void setTmCap(byte tmCap) {
				this.tmCap = tmCap;
			}

			/**
			 * No length is recorded for this field, unlike aid, ddol and tdol.
			 */
			public void setTmCapAd(byte[] tmCapAd) {
				copyBytes(this.tmCapAd, tmCapAd);
			}

			public void setAppVerNo(byte[] appVerNo) {
				copyBytes(this.appVerNo, appVerNo);
			}

			public void setLmt(int lmt) {
				this.lmt = lmt;
			}

			public void setPercent(byte[] percent) {
				copyBytes(this.percent, percent);
			}

			public void setMaxPercent(byte[] maxPercent) {
				copyBytes(this.maxPercent, maxPercent);
			}

			public void setTacDenial(byte[] tacDenial) {
				copyBytes(tac_Denial, tacDenial);
			}

			public void setTacOnline(byte[] tacOnline) {
				copyBytes(tac_Online, tacOnline);
			}

			public void setTacDefault(byte[] tacDefault) {
				copyBytes(tac_Default, tacDefault);
			}

			public void setFloorLmt(int floorLmt) {
				this.floorLmt = floorLmt;
			}

			public void setEcFlag(byte ecflag) {
				this.ecflag = ecflag;
			}

			public void setEcLimit(int ecLimt) {
				this.ecLimt = ecLimt;
			}

			public void setRfFloorLmt(int rfFloorLmt) {
				this.rfFloorLmt = rfFloorLmt;
			}

			public void setRfLimit(int rfLimt) {
				this.rfLimt = rfLimt;
			}

			public void setRfCvmLimit(int rfCVMLimt) {
				this.rfCVMLimt = rfCVMLimt;
			}

			/**
			 * The boolean is stored as byte 1 or 0 to fit the byte field.
			 */
			public void setForceOnline(boolean forceOnline) {
				this.forceOnline = (byte) (forceOnline ? 1 : 0);
			}

			public void setFlag9F66(byte[] flag9F66) {
				copyBytes(this.flag9F66, flag9F66);
			}

		}
	}

	/**
	 * The variant that startRequest sends under EVENT_3. It writes its own EcAppConfig list in the
	 * app-list slot and a 12-digit amount string in the extra slot.
	 */
	public static class EcTransRequest extends TransRequest {
		private String amountText = "";
		/**
		 * Hides the private apps list of TransRequest. writeAppList is overridden to write this
		 * list, and the parent's list stays empty because addApp(AppConfig) throws.
		 */
		private List<EcAppConfig> apps = new ArrayList<EcTransRequest.EcAppConfig>();

		/**
		 * Does not store an int: it formats the value as 12 zero-padded digits and validates the
		 * result, so 150 becomes "000000000150". A negative value such as -5 formats as
		 * "-00000000005", fails the digit check and throws IllegalArgumentException. Any
		 * non-negative int passes, since the largest has 10 digits.
		 */
		@Override
		public void setOtherAmount(int otherAmount) {
			setAmountText(String.format("%012d", otherAmount));
		}

		/**
		 * Accepts exactly 12 characters, each from '0' to '9'. Anything else throws
		 * IllegalArgumentException and leaves the previous text in place, and a null argument
		 * throws NullPointerException from length().
		 */
		public void setAmountText(String amountText) {
			if (amountText.length() != 12) {
				throw new IllegalArgumentException("amount format error!");
			}
			for (int i = 0; i < amountText.length(); i++) {
				char c = amountText.charAt(i);
				if (c < '0' || c > '9') {
					throw new IllegalArgumentException("amount format error!");
				}
			}
			this.amountText = amountText;
		}

		/**
		 * Writes the StringCodec-encoded amount text where the parent writes the otherAmount int.
		 */
		@Override
		void writeExtra(Parcel writer) {
			writer.writeByteArray(StringCodec.encode(amountText));
		}

		@Override
		void writeAppList(Parcel writer) {
			writer.writeInt(apps.size());
			for (int i = 0; i < apps.size(); i++) {
				writer.writeByteArray(apps.get(i).pack());
			}
		}

		/**
		 * 不再使用，调用将报{@link IllegalAccessError}
		 */
		@Deprecated
		@Override
		public void addApp(AppConfig app) {
			throw new IllegalAccessError("not support");
		}

		/**
		 * Java picks the overload from the argument's static type, so passing an AppConfig reaches
		 * the deprecated overload that throws; only an EcAppConfig lands in this list.
		 */
		public void addApp(EcAppConfig app) {
			this.apps.add(app);
		}

		/**
		 * Mirrors AppConfig with the same field names and order, except that lmt, floorLmt,
		 * ecLimt, rfFloorLmt, rfLimt and rfCVMLimt are 13-byte arrays rather than ints.
		 */
		public static class EcAppConfig extends ReflectivePacket {
			private byte[] aid = new byte[16];
			private int aidLen;
			private byte partSelect;
			private byte[] ddol = new byte[252];
			private int ddolLen;
			private byte[] tdol = new byte[252];
			private int tdolLen;
			private byte tmType;
			private byte tmCap;
			private byte[] tmCapAd = new byte[3];
			private byte[] appVerNo = new byte[2];
			private byte[] lmt = new byte[13];
			private byte[] percent = new byte[3];
			private byte[] maxPercent = new byte[3];
			private byte[] tac_Denial = new byte[5];
			private byte[] tac_Online = new byte[5];
			private byte[] tac_Default = new byte[5];
			private byte[] floorLmt = new byte[13];
			private byte ecflag;
			private byte[] ecLimt = new byte[13];
			private byte[] rfFloorLmt = new byte[13];
			private byte[] rfLimt = new byte[13];
			private byte[] rfCVMLimt = new byte[13];
			private byte forceOnline;
			private byte[] flag9F66 = new byte[4];

			public EcAppConfig() {
				super();
			}

			@Override
			protected String[] fieldNames() {
				return new String[] { "aid", "aidLen", "partSelect", "ddol",
						"ddolLen", "tdol", "tdolLen", "tmType", "tmCap",
						"tmCapAd", "appVerNo", "lmt", "percent", "maxPercent",
						"tac_Denial", "tac_Online", "tac_Default", "floorLmt",
						"ecflag", "ecLimt", "rfFloorLmt", "rfLimt",
						"rfCVMLimt", "forceOnline", "flag9F66", };
			}

			/**
			 * Same copy-and-record-length rule as AppConfig.setAid: aidLen takes the caller's
			 * length.
			 */
			public void setAid(byte[] aid) {
				copyBytes(this.aid, aid);
				aidLen = aid.length;
			}

			public void setPartSelect(byte partSelect) {
				this.partSelect = partSelect;
			}

			public void setDdol(byte[] ddol) {
				copyBytes(this.ddol, ddol);
				ddolLen = ddol.length;
			}

			public void setTdol(byte[] tdol) {
				copyBytes(this.tdol, tdol);
				tdolLen = tdol.length;
			}

			public void setTmType(byte tmType) {
				this.tmType = tmType;
			}

			public void setTmCap(byte tmCap) {
				this.tmCap = tmCap;
			}

			public void setTmCapAd(byte[] tmCapAd) {
				copyBytes(this.tmCapAd, tmCapAd);
			}

			public void setAppVerNo(byte[] appVerNo) {
				copyBytes(this.appVerNo, appVerNo);
			}

			/**
			 * Copied into the 13-byte buffer with copyBytes. No length is stored, as with the
			 * other limit fields.
			 */
			public void setLmt(byte[] lmt) {
				copyBytes(this.lmt, lmt);
			}

			public void setPercent(byte[] percent) {
				copyBytes(this.percent, percent);
			}

			public void setMaxPercent(byte[] maxPercent) {
				copyBytes(this.maxPercent, maxPercent);
			}

			public void setTacDenial(byte[] tacDenial) {
				copyBytes(tac_Denial, tacDenial);
			}

			public void setTacOnline(byte[] tacOnline) {
				copyBytes(tac_Online, tacOnline);
			}

			public void setTacDefault(byte[] tacDefault) {
				copyBytes(tac_Default, tacDefault);
			}

			public void setFloorLmt(byte[] floorLmt) {
				copyBytes(this.floorLmt, floorLmt);
			}

			public void setEcFlag(byte ecflag) {
				this.ecflag = ecflag;
			}

			public void setEcLimit(byte[] ecLimt) {
				copyBytes(this.ecLimt, ecLimt);
			}

			public void setRfFloorLmt(byte[] rfFloorLmt) {
				copyBytes(this.rfFloorLmt, rfFloorLmt);
			}

			public void setRfLimit(byte[] rfLimt) {
				copyBytes(this.rfLimt, rfLimt);
			}

			public void setRfCvmLimit(byte[] rfCVMLimt) {
				copyBytes(this.rfCVMLimt, rfCVMLimt);
			}

			public void setForceOnline(boolean forceOnline) {
				this.forceOnline = (byte) (forceOnline ? 1 : 0);
			}

			public void setFlag9F66(byte[] flag9F66) {
				copyBytes(this.flag9F66, flag9F66);
			}
		}
	}

	/**
	 * Card details decoded by handleCardInfo. Every setter except setPan is package-private, so
	 * code outside the package can read all fields but change only pan.
	 */
	public static class CardInfo {
		private Date date;
		private int serial;
		private String cardNo;
		private String track2;
		private String expiry;
		private String track3;
		private String holderName;
		private byte[] atr;
		private String pan;
		private AppInfo iccData;

		public Date getDate() {
			return date;
		}

		void setDate(Date date) {
			this.date = date;
		}

		public String getHolderName() {
			return holderName;
		}

		void setHolderName(String holderName) {
			this.holderName = holderName;
		}

		public String getCardNo() {
			return cardNo;
		}

		void setCardNo(String cardNo) {
			this.cardNo = cardNo;
		}

		public String getTrack2() {
			return track2;
		}

		void setTrack2(String track2) {
			this.track2 = track2;
		}

		public String getTrack3() {
			return track3;
		}

		void setTrack3(String track3) {
			this.track3 = track3;
		}

		public String getExpiry() {
			return expiry;
		}

		void setExpiry(String expiry) {
			this.expiry = expiry;
		}

		public int getSerial() {
			return serial;
		}

		void setSerial(int serial) {
			this.serial = serial;
		}

		public AppInfo getIccData() {
			return iccData;
		}

		void setIccData(AppInfo iccData) {
			this.iccData = iccData;
		}

		public byte[] getAtr() {
			return atr;
		}

		void setAtr(byte[] atr) {
			this.atr = atr;
		}

		public String getPan() {
			return pan;
		}

		public void setPan(String pan) {
			this.pan = pan;
		}
	}

	/**
	 * Holds one byte of flags taken from a reply. Both tests widen the byte to int with sign
	 * extension.
	 */
	public static class BitFlags {
		private byte bits;

		public void setBits(byte bits) {
			this.bits = bits;
		}

		/**
		 * True only when every bit of mask is set, so a zero mask always gives true. With bits
		 * 0x25, mask 0x05 gives true and mask 0x06 gives false.
		 */
		public boolean hasAllBits(byte mask) {
			return (bits & mask) == mask;
		}

		/**
		 * Because the byte is sign-extended, indexes above 7 mirror bit 7: with bits (byte) 0x80
		 * the int is 0xFFFFFF80, so isBitSet(8) is true as well as isBitSet(7). Shifts of 32 or
		 * more wrap, so index 32 tests bit 0.
		 */
		public boolean isBitSet(int index) {
			return (bits & (1 << index)) != 0;
		}

	}

	/**
	 * Holds the reply flags for sendFlag; StatusFlags, used by sendStatus, has identical
	 * accessors.
	 */
	public static class ConfigFlags extends BitFlags {
		public boolean isBit0() {
			return isBitSet(0);
		}

		public boolean isBit1() {
			return isBitSet(1);
		}

		public boolean isBit2() {
			return isBitSet(2);
		}

		/**
		 * Returns false only when bits 5, 6 and 7 are all set. With bits 0x20 only one of them is
		 * set, so hasAllBits fails and the result is true, whereas 0xE0 gives false.
		 */
		public boolean isHighBitsClear() {
			return !hasAllBits((byte) 0xe0);
		}
	}

	public static class StatusFlags extends BitFlags {
		public boolean isBit0() {
			return isBitSet(0);
		}

		public boolean isBit1() {
			return isBitSet(1);
		}

		public boolean isBit2() {
			return isBitSet(2);
		}

		public boolean isHighBitsClear() {
			return !hasAllBits((byte) 0xe0);
		}
	}
	
	/**
	 * A non-static inner class, so each task also holds a reference to the CommandBuilder
	 * instance. The constructor fixes the RemoteCommand code, leaving subclasses to supply only
	 * writeParams and readResult.
	 */
	abstract class CommandTask extends RemoteCommand{

		public CommandTask() {
			super(COMMAND_TASK_CODE);
		}
	}
}
