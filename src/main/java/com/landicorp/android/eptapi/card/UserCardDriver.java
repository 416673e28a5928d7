/*
 * Drives an inserted user card through two paths. One is the AbstractCardService base, given two
 * fixed ints and the name; the other is an inner InsertCardDriver. Listening, transmit, presence,
 * option and mode all delegate to the inner driver. register instead tags the listener with this
 * driver's name and hands it to the base. stopListening clears both paths: the base's registration
 * first, then the inner listener and the controller stop command.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.CardHandle;
import com.landicorp.android.eptapi.utils.IntCallback;

public class UserCardDriver extends AbstractCardService<UserCardDriver.UserCardListener> implements CardDriver {
    /**
     * The same values as InsertCardDriver's constants; this class reads none of them.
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

    private String name = null;
    private InsertCardDriver driver = null;


    public UserCardDriver(String name) {
        super(0x307,0x309,name);
        this.name = name;
        // By argument order, 0x305 becomes startCommand, 0x308 transmitCommand and 0x306
        // statusCommand of the inner driver.
        driver = new InsertCardDriver(name, 0x305,0x308,0x306);
    }

    public UserCardDriver() {
        // The default name "USERCARD" is used by both the base and the inner driver.
        this("USERCARD");
    }

    public void setOption(int option) {
        driver.setOption(option);
    }

    public void setMode(int mode) {
        driver.setMode(mode);
    }
    public void listen( UserCardDataListener callback)throws ParamFormatException{
        driver.listen(callback);
    }
    public int transmit(final ByteSequence data, IntCallback cb) throws ParamFormatException {
       return  driver.transmit(data,cb);
    }

    public boolean isPresent()throws ParamFormatException{
       // A status of 0 from the inner driver's status command means present, and any other value
       // gives false. isCardIn, by contrast, uses command 0x303 and counts only 1 as in.
       return driver.queryStatus() == 0;
    }


    /**
     * 为监听者设置卡名后，按指定前缀注册。
     *
     * @param pattern 注册用的前缀。
     * @param listener 注册的监听者。
     */
    @Override
    public void register(byte[] pattern, UserCardListener listener) throws ParamFormatException {
        // The listener is changed before registration: setExpectedTag receives this driver's name,
        // then the base registers the listener under pattern.
        listener.setExpectedTag(name);
        super.register(pattern,listener);
    }

    @Override
    public boolean isCardIn() throws ParamFormatException {
        return driver.isCardIn();
    }

    /**
     * 停止监听卡是否在位等状态。
     */
    @Override
    public void stopListening() throws ParamFormatException {
        // Base unregistration comes before the inner driver's stop, in the same order as
        // CpuCardDriver.stopCardListening.
        unregister();
        driver.stopListening();
    }

    protected void clearListener(){
        driver.clearListener();
    }


    @Override
    public String getName() {
        // Returns the inner driver's name, the same string passed to this constructor.
        return driver.getName();
    }

    @Override
    public String getType(){
        return "INSERT_CPU";
    }

    public abstract static class UserCardListener extends AbstractCardService.ResponseHandler {
        public static final int CMD_226 = 226;
        public static final int CMD_227 = 227;
        public static final int CMD_251 = 251;
        public static final int CMD_230 = 230;
        public static final int CMD_231 = 231;
        public static final int CMD_143 = 143;
        public static final int CMD_194 = 194;
        public static final int CMD_138 = 138;


        @Override
        public final int getType() {
            return 0x402;
        }

        @Override
        public abstract void onData(byte[] data);

        @Override
        public boolean isSuccess(int statusCode) {
            // Statuses 0 and 231 count as success; 226, 227, 230 and every other value count as
            // failure. For example, 231 gives true and 232 gives false.
            switch (statusCode) {
                case 231:
                case 0: {
                    return true;
                }
                case 226:
                    return false;
                case 227:
                    return false;
                case 230:
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public abstract void onError(int statusCode);
    }

    public abstract static class UserCardDataListener extends InsertCardDriver.InsertCardListener {
        public static final int CMD_227 = 227;
        public static final int CMD_162 = 162;
        public static final int CMD_178 = 178;
        public static final int CMD_251 = 251;
        public static final int CMD_143 = 143;
        public static final int CMD_194 = 194;
        public static final int CMD_138 = 138;

        public UserCardDataListener() {
            super();
        }

        public UserCardDataListener(CardHandle cardHandle) {
            super(cardHandle);
        }

        @Override
        protected final void onReceive(Parcel data) {
            // After the slot name, the reply holds a status int. On status 0 a length int and a
            // byte array go to onResult; otherwise only the status goes to onFailure. The length
            // is passed as read and is not checked against the array's size.
            int statusCode = data.readInt();
            if (statusCode == 0) {
                onResult(data.readInt(), data.createByteArray());
            }
            else {
                onFailure(statusCode);
            }
        }

        public abstract void onResult(int len, byte buf[]);

        public abstract void onFailure(int statusCode);

        @Override
        public final int getType() {
            // The fixed type 1027 differs from UserCardListener's 0x402 (1026).
            return 1027;
        }
    }
}
