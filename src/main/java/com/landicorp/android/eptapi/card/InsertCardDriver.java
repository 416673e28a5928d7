/*
 * Drives a card slot over the controller using three command codes supplied per instance, plus
 * fixed codes for presence and stop. Each request begins with the name's bytes. Transmit and
 * listen also send mode and option, which default to VALUE_FIVE and VALUE_FOUR until the setters
 * change them. listen registers one InsertCardListener in ListenerRegistry, keeps its handle and
 * adds it to the controller. That listener fires once for a reply naming this driver and then
 * clears itself through clearListener; stopListening does the same clearing and then tells the
 * controller to stop.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.ipc.ListenerRegistry;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.IntCallback;

public class InsertCardDriver implements CardDriver {
    /**
     * VALUE_FOUR and VALUE_FIVE supply the defaults for option and mode; this class reads none of
     * the other values.
     */
    public static final int VALUE_ONE = 0x01;
    public static final int VALUE_TWO = 0x02;
    public static final int VALUE_THREE = 0x03;


    public static final int VALUE_FOUR = 0x02;

    public static final int VALUE_FIVE = 0x01;
    public static final int VALUE_SIX = 0x02;
    public static final int VALUE_SEVEN = 0x03;
    public static final int VALUE_EIGHT = 0x04;
    public static final int VALUE_NINE = 0x05;
    public static final int VALUE_TEN = 0x06;
    public static final int VALUE_ELEVEN = 0x07;

    public static final int VALUE_TWELVE = 0x01;



    /**
     * Holds the handle returned by ListenerRegistry.register. It starts at 0 and keeps its last
     * value after clearListener; listen checks whether the registry still holds an entry under it.
     */
    private int listenerHandle = 0;
    private int startCommand = 0;
    private int transmitCommand = 0;
    private int statusCommand = 0;
    private int option = 0;
    private int mode = 0;
    private String name = null;

    public InsertCardDriver(String name, int startCommand, int transmitCommand, int statusCommand) {
        this.startCommand = startCommand;
        this.statusCommand = statusCommand;
        this.transmitCommand = transmitCommand;
        this.option = VALUE_FOUR;
        this.mode = VALUE_FIVE;
        this.name = name;
    }

    /**
     * There is no range check; the value goes unchanged into the next transmit or listen request.
     */
    public void setOption(int option) {
        this.option = option;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 向卡槽发送传输命令。
     * @param data 成功时用于返回读取到的数据。
     * @param callback 成功时用于返回整型结果。
     * @return 状态码，0表示成功。
     */

    public int transmit(final ByteSequence data, IntCallback callback)
            throws ParamFormatException {
        // The request holds name bytes, mode and option. The reply holds a status int, then on
        // status 0 an int for callback and a byte array for data.
        Parcel inParcel = Parcel.obtain();
        Parcel outParcel = Parcel.obtain();
        int result;
        try {
            // String.getBytes() with no argument uses the platform default charset, unlike the
            // StringCodec encoding used by the RF drivers.
            inParcel.writeByteArray(name.getBytes());
            inParcel.writeInt(mode);
            inParcel.writeInt(option);

            ControllerClient.getInstance().transactReply(transmitCommand,inParcel, outParcel);

            result = outParcel.readInt();
            // On a nonzero status, callback and data are left untouched and the status is returned
            // as it is. Both are dereferenced only on status 0, so they must be non-null only
            // then.
            if (0 == result) {
                callback.setValue(outParcel.readInt());
                data.setData(outParcel.createByteArray());
            }

        } finally {
            inParcel.recycle();
            outParcel.recycle();
        }
        return result;
    }

    /**
     * 监听卡是否在位等状态。
     * @param listener 监听者。若对象为null时，忽略本次调用。
     */
    public synchronized void listen(InsertCardListener listener) throws ParamFormatException {
        if (listener == null) {
            return;
        }

        // A second listen call while a listener is still registered returns without error and
        // sends no request, even when a different listener is passed.
        if(ListenerRegistry.get(listenerHandle) != null)
            return;

        // Locking the listener guards its listening flag, which onStart and onParcel also clear
        // under the same monitor.
        synchronized (listener) {
            // A listener may be reused on this driver, or on another driver once its flag is
            // cleared; only a listener still listening for a different driver is rejected.
            if (listener.isListening() && listener.getDriver() != this) {
                throw new IllegalArgumentException( "one listener cannot be used to listen two drivers!");
            }
            listener.setDriver(this);
            listener.setListening(true);
        }

        // Registration and addListener both happen before the start request is sent, so a reply
        // that arrives during the transaction finds the listener already in place.
        listenerHandle = ListenerRegistry.register(listener);

        Parcel inParcel = Parcel.obtain();
        inParcel.writeByteArray(name.getBytes());
        inParcel.writeInt(mode);
        inParcel.writeInt(option);

        ControllerClient.getInstance().addListener(listener);

        // Only inParcel is recycled, because transactWithListener takes no reply parcel.
        try {
            ControllerClient.getInstance().transactWithListener(startCommand,inParcel, listener);
        } finally {
            inParcel.recycle();
        }
    }

    public int queryStatus() throws ParamFormatException {
        Parcel inParcel = Parcel.obtain();
        inParcel.writeByteArray(name.getBytes());

        Parcel outParcel = Parcel.obtain();
        try {
            ControllerClient.getInstance().transactReply(statusCommand,inParcel, outParcel);
            // Returns the raw status int; UserCardDriver.isPresent treats 0 as present.
            return outParcel.readInt();
        } finally {
            inParcel.recycle();
            outParcel.recycle();
        }
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {
        // Only exactly 1 counts as in. Command 0x303 is fixed here and is not one of the
        // constructor's codes.
        final int IN = 1;

        Parcel inParcel = Parcel.obtain();
        Parcel outParcel = Parcel.obtain();
        try {
            inParcel.writeByteArray(name.getBytes());
            ControllerClient.getInstance().transactReply(0x303,inParcel, outParcel);
            return outParcel.readInt() == IN;
        } finally {
            inParcel.recycle();
            outParcel.recycle();
        }
    }

    @Override
    public void stopListening() throws ParamFormatException {
        // The local listener is cleared first, so it is already removed even if the stop request
        // then throws.
        clearListener();

        Parcel inParcel = Parcel.obtain();
        inParcel.writeByteArray(name.getBytes());
        try {
            ControllerClient.getInstance().transactData(0x304,inParcel);
        } finally {
            inParcel.recycle();
        }
    }

    protected synchronized void clearListener(){
        // Returns early when nothing is registered under the handle, so a second call, or a call
        // before any listen, does nothing further.
        AsyncCallback formerListener = ListenerRegistry.unregister(listenerHandle);
        if(formerListener == null)
            return;

        ControllerClient.getInstance().removeListener(formerListener);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType(){
        return "INSERT_CARD";
    }

    abstract static class InsertCardListener extends AsyncCallback {
        /**
         * Set by InsertCardDriver.listen and cleared in onStart or when a matching reply arrives,
         * always under this listener's own monitor.
         */
        private boolean listening = false;

        public void setListening(boolean listening) {
            this.listening = listening;
        }

        public boolean isListening() {
            return this.listening;
        }

        /**
         * Package-visible and assigned in listen. It is not reset after a reply, so the listener
         * keeps a reference to its last driver.
         */
        InsertCardDriver driver = null;

        public InsertCardDriver getDriver() {
            return driver;
        }

        public InsertCardListener() {
        }

        public InsertCardListener(CardHandle cardHandle) {
            super(cardHandle);
        }

        @Override
        protected final void onParcel(Parcel data) {
            // The local copy keeps the driver from changing between the null check and its use if
            // setDriver runs concurrently.
            InsertCardDriver driver = this.driver;
            if(driver == null)
                return;

            // A reply carries the slot name first. A reply naming another driver is ignored and
            // leaves this listener active.
            String name = data.readString();
            if(name.equals(driver.name)){
                synchronized(this){
                    // Order matters: the flag is cleared and the driver's registration removed
                    // before onReceive runs. By then this listener is neither listening nor
                    // registered with the driver.
                    setListening(false);
                }
                driver.clearListener();
                onReceive(data);
            }
        }

        protected abstract void onReceive(Parcel data);

        protected final void setDriver(InsertCardDriver driver) {
            this.driver = driver;
        }

        @Override
        public void onStart() {
            // Clears the listening flag under the same monitor that listen and onParcel use.
            synchronized (this) {
                setListening(false);
            }
        }
    }
}
