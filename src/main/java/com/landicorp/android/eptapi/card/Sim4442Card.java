/*
 * Drives a SIM 4442 card, picked by name, with the same request and reply scheme as Sim4428Card
 * but its own transaction codes. Each card operation writes the encoded card name and its
 * arguments to a request Parcel, sends it with ControllerClient, and reads the status int, then
 * any payload. Unlike Sim4428Card, writeBlock and writeRegion take no option argument. The finally
 * blocks null-check both Parcels, so a failure in Parcel.obtain does not cause a second exception.
 * readInto and writeRegion check buffer bounds locally before they pass the work to readRegion and
 * writeBlock.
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

public class Sim4442Card
  implements CardDriver
{
  /**
   * The local error code that readInto and writeRegion return when the caller's buffer cannot hold
   * offset plus length bytes.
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
  /**
   * Sent, encoded, as the first field of each request; only a constructor assigns it.
   */
  private String cardName;
  
  public Sim4442Card()
  {
    // The no-argument form targets the card named "USERCARD".
    this("USERCARD");
  }
  
  public Sim4442Card(String cardName)
  {
    this.cardName = cardName;
  }
  
  // Replies start with a status code; the payload follows only when the status is 0.
  public int authenticate(byte[] data, IntCallback callback)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    int status;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeByteArray(data);
      reply = Parcel.obtain();
      // Parcel reads are sequential, so the status int must be consumed before the payload int
      // after it.
      ControllerClient.getInstance().transactReply(787, request, reply);
      status = reply.readInt();
      if (status != 0) {
        // An early return leaves the callback untouched, and the finally block still recycles both
        // Parcels.
        return status;
      }
      callback.setValue(reply.readInt());
    }
    finally
    {
      // request is null only if Parcel.obtain threw, so this check stops a NullPointerException
      // from hiding the original failure.
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      ControllerClient.getInstance().transactReply(790, request, reply);
      // The reply's first int is returned directly, with no status split off from it.
      return reply.readInt();
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      ControllerClient.getInstance().transactReply(786, request, reply);
      // This returns the controller's first reply int unchanged and reads nothing after it.
      return reply.readInt();
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
    }
  }
  
  @Override
  public String getType()
  {
    return "INSERT_SIM4442";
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
      // Uses the same transaction code as Sim4428Card.isCardIn. Only an exact 1 counts as present.
      return reply.readInt() == 1;
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      // No reply Parcel is passed, so this call reports nothing back and the method returns void.
      ControllerClient.getInstance().transactData(772, request);
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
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
      ControllerClient.getInstance().transactReply(789, request, reply);
      // The status comes first in the reply, so it is read before the counter value.
      status = reply.readInt();
      callback.setValue(reply.readInt());
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      // The index follows the name; changing this order would misalign the fields the controller
      // reads.
      request.writeInt(index);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(785, request, reply);
      status = reply.readInt();
      if (status != 0) {
        return status;
      }
      // The array is length-prefixed in the reply and may be null; result keeps it as it is.
      result.setData(reply.createByteArray());
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      ControllerClient.getInstance().transactReply(793, request, reply);
      int status = reply.readInt();
      if (status != 0) {
        return status;
      }
      // A non-zero int sets the flag to true, and 0 sets it to false.
      result.setFlag(reply.readInt() != 0);
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
    }
    // This line is reached only after the status was 0, so returning 0 matches it.
    return 0;
  }
  
  public int readInto(int address, byte[] buffer, int offset, int length)
    throws ParamFormatException
  {
    ByteSequence sequence = new ByteSequence();
    // Example: offset 6 and length 10 need 16 bytes, so an 8-byte buffer gets 139 with no remote
    // call.
    if (buffer.length < offset + length) {
      return BUFFER_TOO_SHORT;
    }
    int status = readRegion(address, length, sequence);
    if (sequence.getData() != null) {
      // Exactly length bytes go to buffer starting at offset. The status is returned either way,
      // so callers check it before they use the buffer.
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
      // Address and length are written in the order the controller reads them.
      request.writeInt(length);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(791, request, reply);
      status = reply.readInt();
      if (status != 0) {
        return status;
      }
      result.setData(reply.createByteArray());
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
    }
    return status;
  }
  
  public int writeBlock(int address, byte[] data)
    throws ParamFormatException
  {
    Parcel reply = null;
    Parcel request = null;
    try
    {
      request = Parcel.obtain();
      request.writeByteArray(StringCodec.encode(this.cardName));
      request.writeInt(address);
      // There is no option field here, unlike the 4428 variant; the request carries only the name,
      // the address and the data.
      request.writeByteArray(data);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(792, request, reply);
      return reply.readInt();
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      // The mask widens the signed byte to 0 to 255, so (byte) 0x80 is sent as 128 rather than
      // -128.
      request.writeInt(value & 0xFF);
      reply = Parcel.obtain();
      ControllerClient.getInstance().transactReply(794, request, reply);
      return reply.readInt();
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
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
      ControllerClient.getInstance().transactReply(788, request, reply);
      // The single reply int is the result; no payload follows it.
      return reply.readInt();
    }
    finally
    {
      if (request != null) {
        request.recycle();
      }
      if (reply != null) {
        reply.recycle();
      }
    }
  }
  
  public int writeRegion(int address, byte[] buffer, int offset, int length)
    throws ParamFormatException
  {
    // With a 20-byte buffer, offset 15 and length 6 need 21 bytes, so this returns 139 before
    // anything is sent.
    if (buffer.length < offset + length) {
      return BUFFER_TOO_SHORT;
    }
    // The slice from ByteUtils.copyOfRange is what writeBlock sends, so only the selected range of
    // the caller's array reaches the card.
    return writeBlock(address, ByteUtils.copyOfRange(buffer, offset, length));
  }
}
