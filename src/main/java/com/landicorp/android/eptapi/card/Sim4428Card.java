/*
 * Drives a SIM 4428 card, picked by name, through remote calls made with ControllerClient. Each
 * card operation builds a request Parcel whose first field is the card name encoded by
 * StringCodec, appends its arguments in a fixed order, and sends it under its own transaction
 * code. Where there is a reply Parcel, the code reads an int status first and then any payload,
 * and recycles the Parcels in a finally block. The only state is the name, so calls need no set
 * order on this object. readInto and writeRegion check the caller's buffer bounds first, then pass
 * the work to readRegion and writeBlock.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.BooleanHolder;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.IntCallback;
import com.landicorp.android.eptapi.utils.StringCodec;

public class Sim4428Card
  implements CardDriver
{
  /**
   * Returned by readInto and writeRegion without any remote call when offset plus length runs past
   * the end of the caller's buffer.
   */
  public static final int BUFFER_TOO_SHORT = 139;
  public static final int CMD_138 = 138;
  public static final int CMD_143 = 143;
  public static final int CMD_194 = 194;
  public static final int CMD_227 = 227;
  public static final int CMD_231 = 231;
  public static final int CMD_251 = 251;
  public static final int CMD_68 = 68;
  public static final int MODE_ONE = 1;
  public static final int MODE_ZERO = 0;
  public static final int MODE_ZERO_ALT = 0;
  public static final int STATUS_OK = 0;
  public static final int STATUS_ONE = 1;
  public static final int VALUE_ONE = 1;
  public static final int VALUE_ZERO = 0;
  /**
   * Encoded and sent as the first field of each request; a constructor sets it and no shown method
   * changes it.
   */
  private String cardName;
  
  public Sim4428Card()
  {
    // With no name given, the driver addresses the card called "USERCARD".
    this("USERCARD");
  }
  
  public Sim4428Card(String cardName)
  {
    this.cardName = cardName;
  }
  
  // Replies start with a status code; the payload follows only when the status is 0.
  public int authenticate(byte[] data, IntCallback callback)
    throws ParamFormatException
  {
    // Both start null so the finally block, which can run before reply is obtained, recycles reply
    // only once it exists.
    Parcel reply = null;
    Parcel request = null;
    int status;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeByteArray(data);
      reply = Parcel.obtain();
      // Parcel reads are sequential, so the status must be read before the payload int that
      // follows it.
      ControllerClient.getInstance().transactReply(803, request, reply);
      status = reply.readInt();
      if (status != 0) {
        // This early return still runs the finally block, so both Parcels are recycled and the
        // callback is never called.
        return status;
      }
      callback.setValue(reply.readInt());
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
    return status;
  }
  
  public int getCount()
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(806, request, reply);
      // The first reply int is returned as it is; no separate status is read off before it.
      return reply.readInt();
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  @Override
  public String getName()
  {
    return this.cardName;
  }
  
  public int getStatus()
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(802, request, reply);
      // Like getCount, this returns the reply's first int directly and reads nothing after it.
      return reply.readInt();
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  @Override
  public String getType()
  {
    return "INSERT_SIM4428";
  }
  
  @Override
  public boolean isCardIn()
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(771, request, reply);
      // Only an exact 1 means a card is present; 0 or any other value gives false.
      return reply.readInt() == 1;
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  @Override
  public void stopListening()
    throws ParamFormatException
  {
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      // transactData sends the request without a reply Parcel, so nothing is read back and no
      // status can reach the caller.
      ControllerClient.getInstance().transactData(772, request);
    }
    finally
    {
      request.recycle();
    }
  }
  
  // The counter value is reported regardless of the returned status.
  public int readCounter(IntCallback callback)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    int status;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(805, request, reply);
      // The status is consumed first because the counter value sits after it in the reply.
      status = reply.readInt();
      callback.setValue(reply.readInt());
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
    return status;
  }
  
  public int readData(int index, ByteSequence result)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    int status;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      // The index goes after the name; the controller reads the fields in this order.
      request.writeInt(index);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(801, request, reply);
      status = reply.readInt();
      if (status != 0) {
        return status;
      }
      // createByteArray reads a length-prefixed array, which can be null if the controller wrote a
      // null array; result keeps whatever comes back.
      result.setData(reply.createByteArray());
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
    return status;
  }
  
  public int readFlag(int address, BooleanHolder result)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeInt(address);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(809, request, reply);
      int status = reply.readInt();
      if (status != 0) {
        return status;
      }
      // Any non-zero int becomes true, so 1 and 255 both set the flag.
      result.setFlag(reply.readInt() != 0);
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
    // Reaching this line means the status was 0, so the literal 0 equals the status.
    return 0;
  }
  
  public int readInto(int address, byte[] buffer, int offset, int length)
    throws ParamFormatException
  {
    ByteSequence sequence = new ByteSequence();
    // Example: a 16-byte buffer with offset 10 and length 8 needs 18 bytes, so this returns 139
    // and the card is never read.
    if (buffer.length < offset + length) {
      return BUFFER_TOO_SHORT;
    }
    int status = readRegion(address, length, sequence);
    // The copy moves exactly length bytes to buffer[offset]. The status is returned either way, so
    // callers check it before they trust the buffer.
    if (sequence.getData() != null) {
      System.arraycopy(sequence.getData(), 0, buffer, offset, length);
    }
    return status;
  }
  
  public int readRegion(int address, int length, ByteSequence result)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    int status;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeInt(address);
      // Address, then length; this order has to match how the controller reads the request.
      request.writeInt(length);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(807, request, reply);
      status = reply.readInt();
      if (status != 0) {
        return status;
      }
      result.setData(reply.createByteArray());
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
    return status;
  }
  
  public int writeBlock(int address, int option, byte[] data)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeInt(address);
      // option is passed through unchanged; this class does not check or interpret it.
      request.writeInt(option);
      request.writeByteArray(data);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(808, request, reply);
      return reply.readInt();
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  public int writeByte(int address, byte value)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeInt(address);
      // Masking sends the byte as 0 to 255, so (byte) -1 goes out as 255, not -1.
      request.writeInt(value & 0xFF);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(810, request, reply);
      return reply.readInt();
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  public int writeData(byte[] data)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeByteArray(data);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(804, request, reply);
      // The reply's single int is the result, read with no payload after it.
      return reply.readInt();
    }
    finally
    {
      request.recycle();
      if (reply != null) reply.recycle();
    }
  }
  
  public int writeRegion(int address, int option, byte[] buffer, int offset, int length)
    throws ParamFormatException
  {
    // Same bounds rule as readInto: offset 4 with length 12 on a 15-byte buffer needs 16 bytes and
    // returns 139.
    if (buffer.length < offset + length) {
      return BUFFER_TOO_SHORT;
    }
    // ByteUtils.copyOfRange builds the slice from offset and length, so writeBlock sends only that
    // part of the caller's array.
    return writeBlock(address, option, ByteUtils.copyOfRange(buffer, offset, length));
  }
}
