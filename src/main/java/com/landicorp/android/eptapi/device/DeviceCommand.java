/*
 * Sends device command group 0x0401 and hands the outcome to a DeviceCallback. execute passes an
 * empty parcel and the current listener to ControllerClient.transact2. The result comes back later
 * as a parcel that DeviceCallback turns into one int: zero goes to onCancel and any other value
 * goes to onResult. The listener must be set with setListener before execute for that callback to
 * be the one passed.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.core.CommandCode;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.CardHandle;

public class DeviceCommand {

    public static final int CMD_ONE = 0x01;
    
    public static final int CMD_137 = 0x89;
    
    public static final int CMD_141 = 0x8D;

    public static final int RESULT_OK = 0;

    private String deviceName;

    private DeviceCallback listener;

    public DeviceCommand(String deviceName) {
        super();
        this.deviceName = deviceName;
    }
    
    public void setListener(DeviceCallback listener) {
        this.listener = listener;
    }

    /**
     * Sends group 0x0401 with an empty data parcel and returns without waiting, since the outcome
     * is delivered to the listener. The parcel is recycled in finally, so it is released even when
     * transact2 throws ParamFormatException.
     */
    public void execute() throws ParamFormatException {
    	Parcel data = Parcel.obtain();
    	try {
            ControllerClient.getInstance().transact2(CommandCode.CMD_GROUP_0401, null, data, listener);
        } finally {
            data.recycle();
        }
    }

    public abstract static class DeviceCallback extends AsyncCallback {

        public static final int ACTION_ONE = 0x01;

        public static final int ACTION_TWO = 0x02;

        public static final int ACTION_THREE = 0x03;

        public DeviceCallback() {
            super();
        }

        public DeviceCallback(CardHandle dispatcher) {
			super(dispatcher);
		}

		/**
		 * Reads only the first int of the reply. For example, 0 calls onCancel and 5 calls
		 * onResult(5). The method is final, so subclasses cannot change how the code is read.
		 */
		@Override
        protected final void onParcel(Parcel p) {
            int event = p.readInt();
            if (event == 0) {
                onCancel();
            } else {
                onResult(event);
            }
        }

        /**
         * The type is fixed at 0 and is final, so every DeviceCallback reports the same value.
         */
        @Override
        public final int getType() {
            return 0;
        }

        /**
         * Called with a non-zero result code.
         * 
         * @param result
         *            holds the result.
         */
        public abstract void onResult(int result);

        /**
         * Called when the result code is zero.
         */
        public abstract void onCancel();
    }

}
