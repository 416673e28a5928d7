package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.core.CommandCode;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.StringCodec;

import java.io.UnsupportedEncodingException;

/**
 * Singleton. One shared EventCallback forwards each result to whichever DeviceListener is set when
 * the result arrives.
 */
public class SecureDevice {

	private class EventCallback extends AsyncCallback {

		@Override
		protected final void onParcel(Parcel p) {
			// Removes itself on the first result, so setMode must be called again to receive the
			// next one.
			ControllerClient.getInstance().removeListener(this);
			int code = p.readInt();
			if (code == 0) {
				byte[] content = p.createByteArray();
				// Text goes out only when a charset is detected and supported. Otherwise the bytes
				// reach only listeners that also implement ByteListener.
				String charset = StringCodec.detectCharset(content);
				if (charset == null)
					onBytes(content);
				else
					try {
						onText(new String(content, charset));
					} catch (UnsupportedEncodingException e) {
						onBytes(content);
					}
			} else {
				onCode(code);
			}
		}

		/**
		 * forwards a text result to the listener
		 */
		public void onText(String result) {
			if (listener != null)
				listener.onText(result);
		}

		/**
		 * forwards a byte result to a listener that accepts bytes
		 */
		public void onBytes(byte[] data) {
			if (listener != null) {
				if (listener instanceof ByteListener)
					((ByteListener) (listener)).onBytes(data);
			}
		}

		/**
		 * forwards a non-zero result code to the listener
		 */
		public void onCode(int code) {
			if (listener != null)
				listener.onCode(code);
		}

		@Override
		public void onEvent() {
			if (listener != null)
				listener.onSignal();
		}

		@Override
		public final int getType() {
			// Same value as CommandCode.CMD_GROUP_0501.
			return 0x501;
		}

	}

	private static SecureDevice INSTANCE = new SecureDevice();

	public static SecureDevice getInstance() {
		return INSTANCE;
	}

	private DeviceListener listener;

	private EventCallback callback = new EventCallback();

	private static final int CMD_TRANSMIT = 0x603;

	/** sets the mode and registers the event callback */
	public void setMode(int mode) {
		Parcel data = Parcel.obtain();
		data.writeInt(mode);
		try {
			// Added before the request so that the result has a registered receiver.
			ControllerClient.getInstance().addListener(callback);
			ControllerClient.getInstance().transact2(
					CommandCode.CMD_GROUP_0601, data, null, callback);
		} catch (ParamFormatException e) {
			// The request failed: the result never comes, so the listener is told as reset does.
			ControllerClient.getInstance().removeListener(callback);
			callback.onEvent();
		} finally {
			data.recycle();
		}
	}

	/** reset device */
	public void reset() {
		Parcel reply = Parcel.obtain();
		try {
			ControllerClient.getInstance().transactReply(
					CommandCode.CMD_GROUP_0602, null, reply);
		} catch (ParamFormatException e) {
			// Calls onEvent directly, so onSignal runs on the calling thread, not through a
			// Handler.
			callback.onEvent();
			return;
		} finally {
			reply.recycle();
		}
	}

	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	public void clearListener() {
		setListener(null);
	}

	/** send cmd to secure device, returns the status code */
	public int transmit(byte[] send) {
		Parcel data = Parcel.obtain();
		data.writeByteArray(send);
		Parcel reply = Parcel.obtain();

		try {
			ControllerClient.getInstance().transactReply(
					CMD_TRANSMIT, data, reply);
			return reply.readInt();
		} catch (ParamFormatException e) {
			callback.onEvent();
			// Signals the listener on the calling thread, then returns -1.
			return -1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public interface ByteListener {

		/**
		 * receives a byte result
		 */
		public void onBytes(byte[] data);
	}

	public interface DeviceListener {

		public static final int CODE_3 = 0x03;

		public static final int CODE_143 = 0x8f;

		/**
		 * device event
		 */
		public void onSignal();

		/**
		 * result code listener
		 * 
		 * @param event
		 *            result code
		 */
		public void onCode(int event);

		/**
		 * secure text listener
		 * 
		 * @param result
		 *            string format result
		 */
		public void onText(String result);
	}
}
