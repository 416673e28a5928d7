/*
 * Wraps two request and reply transactions to the controller through ControllerClient. Code 1281
 * sends a directory, and code 1282 sends a directory, a command and optional arguments. Strings go
 * out as GBK byte arrays in a fixed order. The reply starts with an int status, and only on 0 is a
 * byte array read and added to the caller's list or builder. Both parcels come from Android's pool
 * and are recycled in finally.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RemoteCalls
{
    public static int queryFile(String dir, List<byte[]> result) throws ParamFormatException
    {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        // -1 is returned if GBK encoding fails before a reply is read; otherwise the reply's
        // status replaces it.
        int errCode = -1;
        try
        {
            input.writeByteArray(dir.getBytes("GBK"));
            ControllerClient.getInstance().transactReply(1281, input, output);

            errCode = output.readInt();
            if(errCode == 0)
            {
	            // A null array from the reply is skipped, so result can stay unchanged even on
	            // status 0.
	            byte[]  buffer = output.createByteArray();
	            if(buffer != null)
	                result.add(buffer);
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
        finally
        {
            input.recycle();
            output.recycle();
        }
        return errCode;
    }  
    
    public static int runCommand(byte[] command, String dir, List<String> args, StringBuilder result) throws ParamFormatException
    {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        // -2 is kept only if encoding fails before the reply's status is read.
        int errCode = -2;
        try
        {
            // The write order of directory, command, then each argument defines the request
            // layout, so reordering it changes the request.
            input.writeByteArray(dir.getBytes("GBK"));
            input.writeByteArray(command);
            if(args != null)
            {
	            for(String arg : args)
	            {
	                input.writeByteArray(arg.getBytes("GBK"));
	            }
            }
            ControllerClient.getInstance().transactReply(1282, input, output);
            errCode = output.readInt();
            if(errCode == 0)
            {
	            byte[] buffer = output.createByteArray();
	            if(buffer != null)
	                result.append(new String(buffer,"GBK"));
            }
        } catch (UnsupportedEncodingException e)
        {
        }
        finally
        {
            input.recycle();
            output.recycle();
        }
        return errCode;
    }
}
