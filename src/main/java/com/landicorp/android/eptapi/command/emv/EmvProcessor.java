/*
 * Drives an EMV transaction on a remote service. Most public calls build an EmvCommand whose
 * writeParams writes the arguments into a Parcel and whose readResult copies reply values back
 * into caller-supplied holders, and they return what execute returns. The calls run in this order:
 * the constructor sends the static caller id, a start call (PackedRecord or ByteSequence)
 * registers the EmvCallback with ControllerClient and records startMode, resume or resumeAid calls
 * must match that mode, and stop ends the run. Events reaching the EmvCallback are decoded by
 * opcode and passed to the EmvListener, and an offline PIN event is answered with a CMD_REPLY
 * command. The callback unregisters itself on a transaction result, and stop unregisters it as
 * well.
 */
package com.landicorp.android.eptapi.command.emv;

import android.content.Context;
import android.os.Parcel;
import android.util.Log;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.card.AbstractCardService;
import com.landicorp.android.eptapi.card.CardDriver;
import com.landicorp.android.eptapi.card.RfCardDriver;
import com.landicorp.android.eptapi.command.RemoteCommand;
import com.landicorp.android.eptapi.emv2.AidConfig;
import com.landicorp.android.eptapi.emv2.CaKeyIndex;
import com.landicorp.android.eptapi.emv2.CaPublicKey;
import com.landicorp.android.eptapi.emv2.CaPublicKey2;
import com.landicorp.android.eptapi.emv2.CardAidInfo;
import com.landicorp.android.eptapi.emv2.CardTransData;
import com.landicorp.android.eptapi.emv2.ContactlessLimits;
import com.landicorp.android.eptapi.emv2.CvmResult;
import com.landicorp.android.eptapi.emv2.EcTransLog;
import com.landicorp.android.eptapi.emv2.KernelAid;
import com.landicorp.android.eptapi.emv2.MessageInfo;
import com.landicorp.android.eptapi.emv2.PackedRecord;
import com.landicorp.android.eptapi.emv2.ParcelPayload;
import com.landicorp.android.eptapi.emv2.ProcessResult;
import com.landicorp.android.eptapi.emv2.TerminalLimits;
import com.landicorp.android.eptapi.emv2.TerminalParams;
import com.landicorp.android.eptapi.emv2.TransRequestInfo;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.BytePackable;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.ParamPair;
import com.landicorp.android.eptapi.utils.StringCodec;

import java.util.List;

public class EmvProcessor {

  public static final int PARAM_TYPE_NONE = 0;
  public static final int PARAM_TYPE_BUF = 1;
  public static final int PARAM_TYPE_AID_LIST = 2;
  public static final int PARAM_TYPE_TERMINAL = 3;
  public static final int PARAM_TYPE_AP_AID_LIST = 4;
  public static final int PARAM_TYPE_ASB_LIST= 5;
  public static final int PARAM_TYPE_AID_PK_LIST = 7;

  public static final int DATA_BALANCE = 0x01;
  public static final int DATA_PBOC_FLAG = 0x03;
  public static final int DATA_LOADED_STATUS = 0x11;
  public static final int DATA_UNLOADED_STATUS= 0x12;
  public static final int DATA_LOADED_AMOUNT = 0x13;
  public static final int DATA_UNLOADED_AMOUNT = 0x14;
  public static final int DATA_BALANCE_LIMIT = 0x21;
  public static final int DATA_SINGLE_LIMIT = 0x22;

  public static final int EC_EN_BALANCE = 0x31;
  public static final int EC_BALANCE_UPPER = 0x32;

  public static final int AUTH_MODE_NONE =  0;
  public static final int AUTH_MODE_OFFLINE =  1;
  public static final int AUTH_MODE_ONLINE=  2;
  public static final int AUTH_MODE_OFFLINE_DYNAMIC =  3;

  public static final int APP_SELECT_NONE =  0;
  public static final int AUTO_SELECT_APP =  1;
  public static final int SELECT_APP =  2;
  public static final int CANDIDATE_LIST_FINAL =  3;
  public static final int CANDIDATE_LIST_NEXT =  4;
  public static final int TRY_AGAIN =  5;
  public static final int LIST_INDEX =  6;
  public static final int REMOVE_CARD =  17;

  public static final int LIST_MERGED = 0x00;
  public static final int LIST_NOT_MERGED = 0x01;
  public static final int LIST_GETTED = 0x02;

  public static final int TA_REFER_TO_CONTACT =  1;
  public static final int TA_NOT_WAVE =  2;
  public static final int TA_WAVE_OVER_LIMIT =  3;
  public static final int TA_TERMINATE =  16;

  public static final int MSG_CALL_BANK =  1;
  public static final int MSG_CALL_BANK_PIN =  2;
  public static final int MSG_CARD_ERROR =  3;
  public static final int MSG_REMOVE_CARD =  4;
  public static final int MSG_TRY_ANOTHER_INTERFACE =  5;
  public static final int MSG_RETURN_CARD =  6;
  public static final int MSG_WAIT_FOR_PIN =  7;
  public static final int MSG_APPROVED =  8;
  public static final int MSG_APPROVE_WITH_SIGN =  9;
  public static final int MSG_EMV_SUCCESS =  10;
  public static final int MSG_AUTHORIZING =  11;
  public static final int MSG_DECLINED =  12;
  public static final int MSG_DECLINED_WITH_SIGN =  13;
  public static final int MSG_INCORRECT_PIN =  14;
  public static final int MSG_INSERT_CARD =  15;
  public static final int MSG_READING_CARD =  16;

  public static final int RET_SUCCESS =  0;
  public static final int ERR_CODE_EE01 =  0xEE01;
  public static final int ERR_CODE_EE02 =  0xEE02;
  public static final int ERR_CODE_EE03 =  0xEE03;
  public static final int ERR_CODE_EE04 =  0xEE04;
  public static final int ERR_CODE_EE06 =  0xEE06;
  public static final int ERR_CODE_EE07 =  0xEE07;
  public static final int ERR_CODE_EE08 =  0xEE08;

  public static final int CODE_A1 =  0xA1;
  public static final int CODE_A2 =  0xA2;
  public static final int CODE_A3 =  0xA3;
  public static final int CODE_DB =  0xDB;
  public static final int CODE_B1 =  0xB1;

  /**
   * MODE_CARD_SERVICE and MODE_RESPONSE_CODE share the value 1, and MODE_DATA_SERVICE and
   * MODE_WRITE_DATA share 2, so a received value cannot tell the deprecated name from its
   * replacement.
   */
  @Deprecated
  public static final int MODE_CARD_SERVICE = 1;
  public static final int MODE_RESPONSE_CODE = 1;
  @Deprecated
  public static final int MODE_DATA_SERVICE = 2;
  public static final int MODE_WRITE_DATA = 2;
  public static final int MODE_READ_DATA = 3;

  // Step of a started transaction
  private static final int EMV_START = 0x01;
  private static final int EMV_RESUME = 0x02;
  private static final int EMV_END = 0xF0;

  // Command ids of the remote EMV service
  private static final int CMD_SET_CALLER_ID = 1;
  private static final int CMD_SET_TERMINAL_PARAMS = 2;
  private static final int CMD_SET_CONTACTLESS_LIMITS = 3;
  private static final int CMD_SET_TERMINAL_LIMITS = 4;
  private static final int CMD_MANAGE_AID = 5;
  private static final int CMD_SEND_BYTES_AND_INTS = 6;
  private static final int CMD_SET_CA_PUBLIC_KEY = 7;
  private static final int CMD_SET_CA_PUBLIC_KEY2 = 8;
  private static final int CMD_CA_KEY_INDEX = 9;
  private static final int CMD_TRANSACT_BUFFER = 10;
  private static final int CMD_START = 11;
  private static final int CMD_GET_CARD_TRANS_DATA = 12;
  private static final int CMD_GET_BALANCE = 13;
  private static final int CMD_TRANSACT_DATA = 14;
  private static final int CMD_READ_LOGS = 15;
  private static final int CMD_READ_EC_LOGS = 16;
  private static final int CMD_GET_VERSION = 17;
  private static final int CMD_SEND_PARAMS = 18;
  private static final int CMD_SEND_BYTES = 19;
  private static final int CMD_QUERY = 20;
  private static final int CMD_GET_TEXT = 21;
  private static final int CMD_REGISTER = 22;
  private static final int CMD_REPLY = 23;
  private static final int CMD_START_AID = 24;

  // Driver type sent along with the driver name
  private static final int DRIVER_CONTACT = 0;
  private static final int DRIVER_RF = 1;
  private static final int DEFAULT_CALLER_ID = 1;

  /**
   * Static, so one value is shared by every EmvProcessor in the process. sendCallerId is called
   * only from the constructors, so each new instance sends whatever value is current at that
   * moment.
   */
  private static int callerId = DEFAULT_CALLER_ID;
  private AbstractCardService<?> cardService;
  private Context context;
  private EmvListener listener;
  private EmvCallback callback;
  /**
   * -1 until a start call sets it to CMD_START or CMD_START_AID. resume, resumeAid, register and
   * stop read it, and stop leaves it unchanged.
   */
  private int startMode = -1;
  /**
   * Sends the caller id at once, so it reaches the service before any start call on this instance.
   * The callback built here calls enableDirect, while the handle overload passes the handle to
   * AsyncCallback instead.
   */
  public EmvProcessor(Context context, AbstractCardService<?> cardService, EmvListener listener) {
    this.cardService = cardService;
    this.context = context;
    this.listener = listener;
    callback = new EmvCallback();
    sendCallerId();
  }

  public EmvProcessor(Context context, AbstractCardService<?> cardService, EmvListener listener,
      CardHandle handle) {
    this.cardService = cardService;
    this.context = context;
    this.listener = listener;
    callback = new EmvCallback(handle);
    sendCallerId();
  }

  /**
   * Always writes the step first. Driver type and name follow only for the start step
   * (EMV_START, 1); resume (2) and end (0xF0) calls therefore carry no driver info. A service that
   * is neither driver class sends type -1 and an encoded empty name. Data is appended only when
   * non-null, so a null payload leaves the step (and driver info) as the whole message.
   */
  private int transact(int cmdId, final int step, final byte[] data) {
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(step);
        if(step == EMV_START) {
          int type = -1;
          String driverName = "";
          if (cardService instanceof CardDriver) {
            type = DRIVER_CONTACT;
            driverName = ((CardDriver) cardService).getName();
          } else if (cardService instanceof RfCardDriver) {
            type = DRIVER_RF;
            driverName = ((RfCardDriver) cardService).getName();
          }
          parcel.writeInt(type);
          parcel.writeByteArray(StringCodec.encode(driverName));
        }
        if (data != null) {
          parcel.writeByteArray(data);
        }
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(cmdId);
  }

  /**
   * Only stores the value, and nothing is sent here. Existing processors keep the id they sent,
   * and only processors constructed afterwards pick up the new one.
   */
  public static void setCallerId(int callerId) {
    EmvProcessor.callerId = callerId;
  }

  private int sendCallerId() {
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(callerId);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_CALLER_ID);
  }

  /**
   * The callback is registered before the start step goes out, so events raised while start runs
   * can reach the listener. A null record throws NullPointerException at record.pack(), after the
   * listener has already been added.
   */
  public int start(PackedRecord record) {
    ControllerClient.getInstance().addListener(callback);
    startMode = CMD_START;

    return transact(CMD_START, EMV_START, record.pack());
  }

  /**
   * Same sequence as start(PackedRecord) but on CMD_START_AID. This makes resumeAid, not resume,
   * the accepted follow-up, and buffer.getData() becomes the payload.
   */
  public int start(ByteSequence buffer) {
    ControllerClient.getInstance().addListener(callback);
    startMode = CMD_START_AID;
    return transact(CMD_START_AID, EMV_START, buffer.getData());
  }

  /**
   * Removes the callback first, then sends the end step with no payload on the command the
   * transaction started with. With no prior start it falls back to CMD_START. Example: after
   * start(ByteSequence), this sends CMD_START_AID (24) with step 0xF0.
   */
  public int stop() {
    ControllerClient.getInstance().removeListener(callback);
    return transact(startMode == -1 ? CMD_START : startMode, EMV_END,
        null);
  }

  /**
   * Replaces cardService, so a later start sends this driver's type and name. Unlike transact, an
   * unrecognised service throws IllegalArgumentException while the parameters are written instead
   * of sending type -1. cardService is assigned before that check, so it keeps the rejected
   * service.
   */
  public int register(final AbstractCardService<?> service) {
    this.cardService = service;
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        String driverName = null;
        int type = -1;
        if (service instanceof CardDriver) {
          driverName = ((CardDriver) service).getName();
          type = DRIVER_CONTACT;
        } else if (service instanceof RfCardDriver) {
          driverName = ((RfCardDriver) service).getName();
          type = DRIVER_RF;
        } else {
          throw new IllegalArgumentException("driver cannot regcognized!");
        }
        parcel.writeInt(type);
        parcel.writeByteArray(StringCodec.encode(driverName));

        // Flag is 0 only after start(PackedRecord). It is 1 after start(ByteSequence) and also when
        // nothing was started yet (startMode -1).
        if(startMode != CMD_START) {
          parcel.writeInt(1);
        }else{
          parcel.writeInt(0);
        }
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_REGISTER);
  }

  /**
   * A null wrapper becomes a null payload, so only the resume step is sent.
   * resumeAid(ByteSequence) below treats null the same way.
   */
  public int resume(PackedBytes bytes){
    return resume(bytes == null? null : bytes.toBytes());
  }

  public int resumeAid(ByteSequence bufData){
    return resumeAid(bufData == null? null : bufData.getData());
  }

  /**
   * Throws IllegalAccessError unless the last start was start(PackedRecord), and this includes the
   * case where nothing was started. With null data only step 2 is written; otherwise data follows
   * the step.
   */
  public int resume(final byte[] data) {
    if(startMode != CMD_START){
      throw new IllegalAccessError("doesn't match the start mode!");
    }
    if(data == null){
      return transact(CMD_START, EMV_RESUME, null);
    }
    return transact(CMD_START, EMV_RESUME, data);
  }

  public int resumeAid(final byte[] data) {
    // Only valid after start(ByteSequence). It throws the same way as resume otherwise.
    if(startMode != CMD_START_AID){
      throw new IllegalAccessError("doesn't match the start mode!");
    }
    if(data == null){
      return transact(CMD_START_AID, EMV_RESUME, null);
    }
    return transact(CMD_START_AID, EMV_RESUME, data);
  }

  /**
   * Called by the offline PIN handler to send the ProcessResult the listener filled back as
   * CMD_REPLY. The return code of execute is discarded.
   */
  void reply(final ProcessResult result) {
    new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        result.writeToParcel(parcel);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_REPLY);
  }

  /**
   * Each of the three setters packs its object and sends it as one byte array. A null argument
   * throws NullPointerException when the parameters are written.
   */
  public int setTerminalParams(final TerminalParams params) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(params.pack());
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_TERMINAL_PARAMS);
  }

  public int setContactlessLimits(final ContactlessLimits param) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(param.pack());
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_CONTACTLESS_LIMITS);
  }

  public int setTerminalLimits(final TerminalLimits params) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(params.pack());
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_TERMINAL_LIMITS);
  }

  /**
   * Shared by load, store and clear on CMD_MANAGE_AID: load passes tag 1, store 2 and clear 3. The
   * three fields always go in the order tag, array, flag. Android's writeByteArray writes a length
   * of -1 for a null array, so clear still sends all three fields.
   */
  private int transactWithFlag(final int tag, final byte[] data, final int type) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(tag);
        parcel.writeByteArray(data);
        parcel.writeInt(type);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_MANAGE_AID);
  }

  /**
   * isMainAid is sent as 1 or 0 in the flag slot, while store and clear always send 0 there.
   */
  public int load(byte[] buffer, boolean isMainAid) {
    return transactWithFlag(1, buffer, isMainAid? 1 : 0);
  }

  public int store(byte[] buffer) {
    return transactWithFlag(2, buffer, 0);
  }

  public int clear() {
    return transactWithFlag(3, null, 0);
  }


  /**
   * bytes goes first, then a byte array built from ints. Each int is narrowed by the cast to its
   * low 8 bits, so 300 (0x12C) is sent as 0x2C and 255 as 0xFF.
   */
  public int sendBytesAndInts(final byte[] bytes, final int[] ints) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(bytes);
        byte[] array = new byte[ints.length];
        for (int i = 0; i < array.length; ++i) {
          array[i] = (byte) ints[i];
        }
        parcel.writeByteArray(array);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SEND_BYTES_AND_INTS);
  }

  public int setCaPublicKey(final CaPublicKey param) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(param.pack());
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_CA_PUBLIC_KEY);
  }

  /**
   * Writes the packed key as a byte array and then lets payload append its own fields to the same
   * parcel, so the key bytes always come first.
   */
  public int setCaPublicKey2(final CaPublicKey2 param, final ParcelPayload payload) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(param.pack());
        payload.writeToParcel(parcel);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SET_CA_PUBLIC_KEY2);
  }

  /**
   * addCaKeyIndex passes tag 1, while removeCaKeyIndex and clearCaKeyIndex pass 2. A null index
   * writes the tag alone, with no array after it.
   */
  private int transactKeyIndex(final int tag, final CaKeyIndex caKeyIndex) {

    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(tag);
        if (caKeyIndex != null) {
          parcel.writeByteArray(caKeyIndex.pack());
        }
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_CA_KEY_INDEX);
  }

  public int addCaKeyIndex(CaKeyIndex caKeyIndex) {
    return transactKeyIndex(1, caKeyIndex);
  }

  public int removeCaKeyIndex(CaKeyIndex caKeyIndex) {
    return transactKeyIndex(2, caKeyIndex);
  }

  /**
   * Sends the same tag as removeCaKeyIndex but with a null index, so the message is the tag alone.
   */
  public int clearCaKeyIndex() {
    return transactKeyIndex(2, null);
  }

  /**
   * mode is 1 for readBuffer and writeBytes and 2 for the two exchange calls. type is 1 when the
   * caller supplied a raw byte array and 2 when it supplied a ByteSequence. The reply replaces
   * buffer's data only if bytes remain in the reply parcel, so an empty reply leaves the buffer as
   * it was.
   */
  private int transactBuffer(final int mode, final int type, final ByteSequence buffer) {
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(mode);
        parcel.writeInt(type);
        if (buffer != null) {
          parcel.writeByteArray(buffer.getData());
        }
      }

      @Override
      public void readResult(Parcel parcel) {
        if (parcel.dataAvail() > 0) {
          buffer.setData(parcel.createByteArray());
        }
      }
    }.execute(CMD_TRANSACT_BUFFER);
  }

  public int exchangeBuffer(ByteSequence buffer) {
    return transactBuffer(2, 2, buffer);
  }

  /**
   * The reply can only land in this local ByteSequence, so callers of exchangeBytes and writeBytes
   * never see bytes the service returns. writeBytes works the same way.
   */
  public int exchangeBytes(byte[] bytes) {
    ByteSequence bs = new ByteSequence();
    bs.setData(bytes);
    return transactBuffer(2, 1, bs);
  }

  public int readBuffer(ByteSequence buffer) {
    return transactBuffer(1, 2, buffer);
  }

  public int writeBytes(byte[] bytes) {
    ByteSequence bs = new ByteSequence();
    bs.setData(bytes);
    return transactBuffer(1, 1, bs);
  }

  /**
   * The check runs before anything is sent. No parameters are written, and the whole reply array
   * replaces balance's data.
   */
  public int getBalance(final ByteSequence balance) {
    if (balance == null) {
      throw new IllegalArgumentException("balance buffer cannot be null!");
    }
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
      }

      @Override
      public void readResult(Parcel parcel) {
        balance.setData(parcel.createByteArray());
      }
    }.execute(CMD_GET_BALANCE);
  }

  /**
   * data is both input and output: its bytes go out after mode and dataType, and then the reply
   * array overwrites them. A null ByteSequence, or one holding a null array, throws before any
   * command is built.
   */
  public int transactData(final int mode, final int dataType, final ByteSequence data) {
    if (data == null || data.getData() == null) {
      throw new IllegalArgumentException("data buffer cannot be null!");
    }
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(mode);
        parcel.writeInt(dataType);
        parcel.writeByteArray(data.getData());
      }

      @Override
      public void readResult(Parcel parcel) {
        data.setData(parcel.createByteArray());
      }
    }.execute(CMD_TRANSACT_DATA);
  }

  /**
   * Only the AID is sent. readInto receives the reply parcel, TransRequestInfo as the element
   * class and the caller's list. readEcLogs follows the same pattern with EcTransLog.
   */
  public int readLogs(final byte[] aid, final List<TransRequestInfo> logs) {
    if (aid == null || logs == null) {
      throw new IllegalArgumentException("aid or log list cannot be null!");
    }
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(aid);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void readResult(Parcel parcel) {
        readInto(parcel, TransRequestInfo.class, logs);
      }

    }.execute(CMD_READ_LOGS);
  }

  public int readEcLogs(final byte[] aid, final List<EcTransLog> logs) {
    if (aid == null || logs == null) {
      throw new IllegalArgumentException("aid or log list cannot be null!");
    }
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(aid);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void readResult(Parcel parcel) {
        readInto(parcel, EcTransLog.class, logs);
      }

    }.execute(CMD_READ_EC_LOGS);
  }

  /**
   * versionBuf is emptied before the decoded reply is appended, so earlier contents are replaced,
   * not extended.
   */
  public int getVersion(final StringBuilder versionBuf) {
    if (versionBuf == null) {
      throw new IllegalArgumentException("version buffer cannot be null!");
    }
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {

      }

      @Override
      public void readResult(Parcel parcel) {
        byte[] bytes = parcel.createByteArray();
        versionBuf.setLength(0);
        versionBuf.append(StringCodec.decode(bytes));
      }
    }.execute(CMD_GET_VERSION);
  }

  /**
   * Returns the text collected from the reply, and the return code of execute is discarded. The
   * result is an empty string if nothing was appended.
   */
  public String getText() {
    final StringBuilder buffer = new StringBuilder();

    new EmvCommand() {

      @Override
      public void readResult(Parcel parcel) {
        buffer.append(parcel.readString());
      }

      @Override
      public void writeParams(Parcel parcel) {
      }
    }.execute(CMD_GET_TEXT);
    return buffer.toString();
  }

  /**
   * Sends no parameters on CMD_GET_CARD_TRANS_DATA. The reply bytes are unpacked into data, so
   * data is filled in rather than sent.
   */
  public int setCardTransData(final CardTransData data) {
    if(data == null){
      throw new IllegalArgumentException("data cannot be null!");
    }
    return new EmvCommand() {

      @Override
      public void readResult(Parcel parcel) {
        data.unpack(parcel.createByteArray());
      }

      @Override
      public void writeParams(Parcel parcel) {
      }
    }.execute(CMD_GET_CARD_TRANS_DATA);
  }

  /**
   * All four senders pass the key through ByteUtils.fromHex and differ only in the value. The
   * sendParams overloads use the bytes as given, sendHex(int, String, String) encodes the value
   * with StringCodec, and sendHexPair passes the value through ByteUtils.fromHex too.
   */
  public int sendParams(int code, ParamPair param){
    return sendBytes(code, ByteUtils.fromHex(param.getKey()), param.getValue());
  }

  public int sendParams(int code, String key, byte[] value){
    return sendBytes(code, ByteUtils.fromHex(key), value);
  }

  public int sendHex(int code, String key, String value){
    return sendBytes(code, ByteUtils.fromHex(key), StringCodec.encode(value));
  }

  public int sendHexPair(int code, String key, String value){
    return sendBytes(code, ByteUtils.fromHex(key), ByteUtils.fromHex(value));
  }

  /**
   * A null key or value throws IllegalArgumentException before any command is built. Otherwise
   * code, key and value go out in that order on CMD_SEND_PARAMS.
   */
  private int sendBytes(final int code, final byte[] key, final byte[] value){
    if(key == null || value == null){
      throw new IllegalArgumentException("parameters cannot be null!");
    }
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(code);
        parcel.writeByteArray(key);
        parcel.writeByteArray(value);
      }

      @Override
      public void readResult(Parcel parcel) {

      }
    }.execute(CMD_SEND_PARAMS);
  }

  /**
   * The key goes out through ByteUtils.fromHex, and the reply array replaces result's data.
   */
  public int queryHex(final String key, final ByteSequence result){
    if(key == null){
      throw new IllegalArgumentException("parameters cannot be null!");
    }
    return new EmvCommand() {

      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeByteArray(ByteUtils.fromHex(key));
      }

      @Override
      public void readResult(Parcel parcel) {
        result.setData(parcel.createByteArray());
      }
    }.execute(CMD_QUERY);
  }

  public int sendObject(int code, ByteSequence data){
    return transactBytes(code, data.getData());
  }

  public int sendHex(int code, String hex){
    return transactBytes(code, ByteUtils.fromHex(hex));
  }

  /**
   * Shared by sendObject and sendHex(int, String). It writes code then the bytes on
   * CMD_SEND_BYTES, and null bytes throw IllegalArgumentException before anything is sent.
   */
  private int transactBytes(final int code, final byte[] bytes){
    if(bytes == null){
      throw new IllegalArgumentException("parameters cannot be null!");
    }
    return new EmvCommand() {
      @Override
      public void writeParams(Parcel parcel) {
        parcel.writeInt(code);
        parcel.writeByteArray(bytes);
      }

      @Override
      public void readResult(Parcel parcel) {
      }
    }.execute(CMD_SEND_BYTES);
  }

  /**
   * Inner class, so its handlers reach the owning processor's listener and reply method.
   * ControllerClient holds it between a start call and either stop or a transaction result.
   */
  private class EmvCallback extends AsyncCallback {

    private static final int EV_NOTIFY = 1;
    private static final int EV_AID_LIST = 2;
    private static final int EV_KERNEL_AID = 3;
    private static final int EV_CARD_AID_INFO = 4;
    private static final int EV_CVM_RESULT = 5;
    private static final int EV_CARD_TRANS_DATA = 6;
    private static final int EV_MESSAGE = 7;
    private static final int EV_TRANS_RESULT = 8;
    private static final int EV_DATA = 9;
    private static final int EV_RAW_DATA = 10;
    private static final int EV_VERIFY_OFFLINE_PIN = 11;


    public EmvCallback() {
      enableDirect();
    }

    public EmvCallback(CardHandle handle) {
      super(handle);
    }

    /**
     * The opcode comes first. Unlisted opcodes are ignored and the rest of the parcel
     * stays unread.
     */
    @Override
    protected void onParcel(Parcel parcel) {
      int opcode = parcel.readInt();
      Log.d("EPT", "-------------------emv proc listen ---------------" + opcode);
      switch (opcode) {
        case EV_NOTIFY:
          handleNotify(parcel);
          break;
        case EV_AID_LIST:
          handleAidList(parcel);
          break;
        case EV_KERNEL_AID:
          handleKernelAid(parcel);
          break;
        case EV_CARD_AID_INFO:
          handleAidInfo(parcel);
          break;
        case EV_CVM_RESULT:
          handleCvmResult(parcel);
          break;
        case EV_CARD_TRANS_DATA:
          handleCardTransData(parcel);
          break;
        case EV_MESSAGE:
          // A message event is decoded inline, and the listener receives null when the service
          // sent an empty record.
          listener.onMessage(readPackable(parcel, new MessageInfo()));
          break;
        case EV_TRANS_RESULT:
          handleTransResult(parcel);
          break;
        case EV_DATA:
          handleData(parcel);
          break;
        case EV_RAW_DATA:
          handleRawData(parcel);
          break;

        case EV_VERIFY_OFFLINE_PIN:{
          Log.d("EPT", "-------------------EV_VERIFY_OFFLINE_PIN ---------------" + opcode);
          handleVerifyOfflinePin(parcel);
          break;
        }
      }


    }

    /**
     * Unregisters before calling the listener, so no later event reaches this callback even if
     * stop is never called. The result int must be read before the packed card data, because both
     * come from the same parcel in sequence.
     */
    private void handleTransResult(Parcel params) {
      ControllerClient.getInstance().removeListener(this);
      listener.onTransResult(params.readInt(),
          readPackable(params, new CardTransData()));
    }

    private void handleCardTransData(Parcel parcel) {
      listener.onCardTransData(readPackable(parcel, new CardTransData()));
    }

    private void handleCvmResult(Parcel params) {
      listener.onCvmResult(readPackable(params, new CvmResult()));
    }

    private void handleAidInfo(Parcel params) {
      listener.onCardAidInfo(readPackable(params, new CardAidInfo()));
    }

    private void handleKernelAid(Parcel params) {
      listener.onKernelAid(readPackable(params, new KernelAid()));
    }

    /**
     * Fields are read in a fixed order: the flag as an int, then the AidConfig list, then the card
     * AID bytes. loaded is true for any non-zero flag, so 2 counts as true just as 1 does.
     */
    private void handleAidList(Parcel params) {
     listener.onAidList(params.readInt() != 0, EmvCommand.readList(params, AidConfig.class),
         params.createByteArray());
    }

    private void handleNotify(Parcel parcel) {
      listener.onNotify(parcel.readInt());
    }

    private void handleData(Parcel parcel) {
      listener.onData(parcel.readInt(), parcel.createByteArray());
    }

    private void handleRawData(Parcel parcel) {
      listener.onRawData(parcel.readInt(), parcel.createByteArray());
    }

    /**
     * Reads the remaining tries, the PIN block and the packed key in that order, and gives them to
     * the listener together with a fresh ProcessResult. That result is then sent back through
     * reply. The listener call is synchronous, so the service receives whatever the listener left
     * in response when it returned.
     */
    private void handleVerifyOfflinePin(Parcel parcel) {
      Log.d("EPT", "-------------------onVerifyOfflinePin startx ---------------" +listener);

      ProcessResult response = new ProcessResult();
      int leftTimes = parcel.readInt();
      byte[] pinBlock = parcel.createByteArray();
      CaPublicKey publicKey = readPackable(parcel, new CaPublicKey());
      Log.d("EPT", "-------------------onVerifyOfflinePin end1 ---------------" +listener);


      listener.onVerifyOfflinePin(leftTimes, pinBlock.length == 0 ? null : pinBlock, publicKey,
          response);
      Log.d("EPT", "-------------------onVerifyOfflinePin endx ---------------" +listener);

      reply(response);
      Log.d("EPT", "-------------------onVerifyOfflinePin end2 ---------------");
    }

    @Override
    public void onEvent() {
      EmvProcessor.this.onEvent();

    }

    // Returns null when the service sent an empty record
    private <T extends BytePackable> T readPackable(Parcel parcel, T param) {
      byte[] bytes = parcel.createByteArray();
      if(bytes.length == 0){
        return null;
      }
      param.unpack(bytes);
      return param;
    }

    @Override
    public int getType() {
      return 0x602;
    }

  }

  /**
   * Base of every command in this class. Subclasses supply writeParams and readResult, and the
   * constructor always hands RemoteCommand the same fixed argument.
   */
  abstract class EmvCommand extends RemoteCommand {

    public EmvCommand() {
      super(0xFF0003);
    }
  }

  /**
   * EmvCallback's handlers call these methods. The record-typed arguments of onTransResult,
   * onCvmResult, onMessage, onKernelAid and onCardAidInfo, and of onCardTransData, are null when
   * the service sent an empty record.
   */
  public static interface EmvListener {

    public void onNotify(int type);

    public void onTransResult(int result, CardTransData param);

    public void onData(int type, byte[] data);

    /**
     * plainPin and publicKey are null when the service sent them empty. Fill response before
     * returning.
     */
    public void onVerifyOfflinePin(int leftTimes, byte[] plainPin, CaPublicKey publicKey, ProcessResult response);

    public void onCvmResult(CvmResult result);

    public void onMessage(MessageInfo message);

    public void onKernelAid(KernelAid info);

    public void onCardAidInfo(CardAidInfo info);

    public void onCardTransData(CardTransData params);

    public void onAidList(boolean loaded, List<AidConfig> aidList, byte[] cardAidList);

    public void onRawData(int type, byte[] data);
  }

  /**
   * Empty by default, and reached through EmvCallback.onEvent. Subclasses override it to act when
   * the callback's onEvent runs.
   */
  protected void onEvent() {
  }

  /**
   * Lets resume accept any object able to produce its own payload bytes. toBytes is called once
   * for each resume call.
   */
  public interface PackedBytes {
    byte[] toBytes();
  }
}
