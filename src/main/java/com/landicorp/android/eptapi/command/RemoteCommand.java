package com.landicorp.android.eptapi.command;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.BytePackable;
import com.landicorp.android.eptapi.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for RPC
 * 
 * Use the pattern like this to run a command: <code><pre>
 * public static final int MY_CMD_ID = 65536;
 *
 * public static class myCommand extends RemoteCommand {
 *     private int param0;
 *     private int param1;
 *
 *     public myCommand() {
 *         super(MY_CMD_ID);
 *     }
 *
 *     public void setParam0(int value){ param0 = value; }
 *
 *     public void setParam1(int value){ param1 = value; }
 * 
 *     public void writeParams(Parcel parcel){
 *         parcel.writeInt(param0);
 *         parcel.writeInt(param1);
 *     }
 *
 *     {@literal@}Override
 *     public void readResult(Parcel parcel) {
 *     }
 * }
 * 
 * myCommand myCmd = new myCommand();
 * myCmd.setParam0(10);
 * myCmd.setParam1(20);
 * myCmd.execute(0);
 * </pre></code>
 */
public abstract class RemoteCommand {
    /**
     * Sent as the transaction code on every execute; fixed once the command is constructed.
     */
    private int commandId;

    /**
     * Construct a command with code specified
     * 
     * @param code code of the command
     */
    public RemoteCommand(final int code) {
        commandId = code;
    }

    /**
     * 执行远程命令
     * 
     * @param tag 写在参数之前的标记
     * @return 返回的结果码，无返回数据时为0，出错时为-1
     */
    public int execute(int tag) {
        // Both parcels come from the pool and go back in the finally block, so neither may be kept
        // after execute returns, not even by readResult.
        Parcel params = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The tag always goes first and writeParams appends after it, so the receiver reads
            // the tag and then the parameters.
            params.writeInt(tag);
            writeParams(params);

            ControllerClient.getInstance().transactReply(commandId, params,
                    reply);

            // A non-empty reply starts with the result code and readResult gets the rest; an empty
            // reply still reaches readResult and yields 0.
            if (reply.dataAvail() != 0) {
                final int errCode = reply.readInt();
                readResult(reply);
                return errCode;
            } else {
                readResult(reply);
                return 0;
            }
        } catch (ParamFormatException e) {
            // A ParamFormatException is passed to onError, and execute then returns -1.
            e.printStackTrace();
            onError(e);
        } finally {
            // Runs on every path, including the two returns above.
            params.recycle();
            reply.recycle();
        }
        return -1;
    }

    /**
     * Read a count followed by that many packed items
     * 
     * @param parcel source parcel
     * @param klass class of the items
     * @return the items read
     */
    public static <T extends BytePackable> List<T> readList(
            final Parcel parcel, final Class<T> klass) {
        List<T> list = new ArrayList<T>();
        readInto(parcel, klass, list);
        return list;
    }

    /**
     * Read a count followed by that many packed items into the list
     * 
     * @param parcel source parcel
     * @param klass class of the items
     * @param list list that receives the items
     */
    public static void readInto(final Parcel parcel,
            final Class<? extends BytePackable> klass, List list) {
        // The format is an int count, then one byte array per item; a count of zero or below
        // leaves the list unchanged.
        int size = parcel.readInt();
        while (size-- > 0) {
            BytePackable item = null;
            try {
                // klass needs an accessible no-argument constructor.
                item = klass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            readItem(parcel, item);
            list.add(item);
        }
    }

    /**
     * Write the size of the list followed by each packed item
     * 
     * @param parcel target parcel
     * @param list items to write
     */
    public void writeList(final Parcel parcel, final List list) {
        // Mirrors readInto, count first and then one byte array per item, so readList can read it
        // back; every element must be a BytePackable or the cast fails.
        parcel.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            BytePackable item = (BytePackable) list.get(i);
            writeItem(parcel, item);
        }
    }

    /**
     * Write the size of the list followed by each string as bytes
     * 
     * @param parcel target parcel
     * @param items strings to write
     */
    public void writeStrings(final Parcel parcel, final List<String> items) {
        parcel.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            // Each string is treated as hex text and written as the byte array ByteUtils.fromHex
            // returns for it.
            byte[] item = ByteUtils.fromHex(items.get(i));
            parcel.writeByteArray(item);
        }
    }

    /**
     * Called by base class to write params to parcel before execution
     * 
     * @param parcel target parcel
     */
    public abstract void writeParams(final Parcel parcel);

    /**
     * Write the packed bytes of an item
     * 
     * @param parcel target parcel
     * @param item item to write
     */
    public void writeItem(final Parcel parcel, final BytePackable item) {
        parcel.writeByteArray(item.pack());
    }

    /**
     * Unpack an item from the next byte array of the parcel
     * 
     * @param parcel source parcel
     * @param item item to fill
     */
    public static void readItem(Parcel parcel, BytePackable item) {
        // Consumes exactly one byte array from the parcel.
        item.unpack(parcel.createByteArray());
    }

    /**
     * Called by base class to read result from parcel after execution
     * 
     * @param parcel source parcel
     */
    public abstract void readResult(final Parcel parcel);

    /**
     * Callback method on error
     */
    public void onError(final ParamFormatException e) {
    }
}
