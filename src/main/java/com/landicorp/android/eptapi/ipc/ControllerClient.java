/*
 * Singleton client for a system binder service that it looks up by name through ServiceManager,
 * plus an extended service under a second name. connect or connectWithPermissions hands the
 * service the ObserverBinder and the app's package name, then reads a status and a supported flag.
 * After that, transact2 and its wrappers wrap caller parcels in a header and send them with
 * CODE_4. ObserverBinder and RunnableBinder call back through ClientCallback and mark the current
 * thread as inside a service call, so nested requests get a shorter header. Disconnect, a
 * force-quit from the service and the service's death each clear the connected flag and the
 * listeners.
 */
package com.landicorp.android.eptapi.ipc;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.landicorp.android.eptapi.exception.ConnectException;
import com.landicorp.android.eptapi.exception.OperationException;
import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.exception.TimeoutException;
import com.landicorp.android.eptapi.core.AsyncCallback;

public class ControllerClient implements ClientCallback {
    /**
     * Codes this class sends: connect uses CODE_2, disconnect CODE_3, transact2 CODE_4,
     * notifyTaskId CODE_5, connectWithPermissions CODE_7 and runOnService CODE_8; RunnableBinder
     * also answers CODE_2.
     */
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_528 = 528;
    public static final int CODE_529 = 529;
    public static final int CODE_769 = 769;
    public static final int CODE_770 = 770;
    public static final int CODE_771 = 771;
    public static final int CODE_772 = 772;
    public static final int CODE_773 = 773;
    public static final int CODE_774 = 774;
    public static final int CODE_775 = 775;
    public static final int CODE_776 = 776;
    public static final int CODE_777 = 777;
    public static final int CODE_785 = 785;
    public static final int CODE_786 = 786;
    public static final int CODE_787 = 787;
    public static final int CODE_788 = 788;
    public static final int CODE_789 = 789;
    public static final int CODE_790 = 790;
    public static final int CODE_791 = 791;
    public static final int CODE_792 = 792;
    public static final int CODE_793 = 793;
    public static final int CODE_794 = 794;


    public static final int CODE_801 = 801;
    public static final int CODE_802 = 802;
    public static final int CODE_803 = 803;
    public static final int CODE_804 = 804;
    public static final int CODE_805 = 805;
    public static final int CODE_806 = 806;
    public static final int CODE_807 = 807;
    public static final int CODE_808 = 808;
    public static final int CODE_809 = 809;
    public static final int CODE_810 = 810;

    public static final int CODE_817 = 817;
    public static final int CODE_818 = 818;
    public static final int CODE_819 = 819;
    public static final int CODE_820 = 820;
    public static final int CODE_821 = 821;
    public static final int CODE_822 = 822;
    public static final int CODE_823 = 823;
    public static final int CODE_833 = 833;
    public static final int CODE_834 = 834;
    public static final int CODE_836 = 836;
    public static final int CODE_837 = 837;
    public static final int CODE_848 = 848;
    public static final int CODE_849 = 849;
    public static final int CODE_850 = 850;
    public static final int CODE_851 = 851;
    public static final int CODE_852 = 852;
    public static final int CODE_853 = 853;
    public static final int CODE_854 = 854;
    public static final int CODE_855 = 855;
    public static final int CODE_856 = 856;
    public static final int CODE_857 = 857;
    public static final int CODE_858 = 858;
    public static final int CODE_859 = 859;
    public static final int CODE_860 = 860;
    public static final int CODE_861 = 861;
    public static final int CODE_862 = 862;
    public static final int CODE_863 = 863;
    public static final int CODE_864 = 864;
    public static final int CODE_865 = 865;
    public static final int CODE_1025 = 1025;

    public static final int CODE_1281 = 1281;
    public static final int CODE_1282 = 1282;
    public static final int CODE_1537 = 1537;
    public static final int CODE_1538 = 1538;
    public static final int CODE_1539 = 1539;
    public static final int CODE_1793 = 1793;
    public static final int CODE_1794 = 1794;
    public static final int CODE_1795 = 1795;
    public static final int CODE_1796 = 1796;
    public static final int CODE_1797 = 1797;
    public static final int CODE_1798 = 1798;
    public static final int CODE_1799 = 1799;
    public static final int CODE_1800 = 1800;
    public static final int CODE_1801 = 1801;
    public static final int CODE_1802 = 1802;
    public static final int CODE_1803 = 1803;
    public static final int CODE_1804 = 1804;
    public static final int CODE_1805 = 1805;
    public static final int CODE_16711681 = 16711681;
    public static final int CODE_16711682 = 16711682;
    public static final int CODE_16711683 = 16711683;
    public static final int CODE_NEG_2147483647 = -2147483647;
    public static final int CODE_NEG_1073741822 = -1073741822;
    public static final int CODE_NEG_1073741821 = -1073741821;
    private static final int BASE_0 = 0;
    private static final int BASE_256 = 256;
    private static final int BASE_512 = 512;
    private static final int BASE_768 = 768;
    private static final int BASE_784 = 784;
    private static final int BASE_800 = 800;
    private static final int BASE_816 = 816;
    private static final int BASE_832 = 832;
    private static final int BASE_1280 = 1280;
    private static final int BASE_1536 = 1536;
    private static final int BASE_1792 = 1792;
    private static final int BASE_1024 = 1024;
    private static final int BASE_16711680 = 16711680;
    private static final int BASE_NEG_2147483648 = -2147483648;
    private static final int BASE_1073741824 = 1073741824;
    public static final int CODE_1 = 1;
    public static final int CODE_2_SECOND = 2;
    public static final int CODE_257 = 257;
    public static final int CODE_258 = 258;
    public static final int CODE_513 = 513;
    public static final int CODE_514 = 514;
    public static final int CODE_515 = 515;
    public static final int CODE_516 = 516;
    public static final int CODE_517 = 517;
    public static final int CODE_518 = 518;
    public static final int CODE_519 = 519;
    public static final int CODE_520 = 520;
    public static final int CODE_521 = 521;
    public static final int CODE_522 = 522;
    public static final int CODE_523 = 523;
    public static final int CODE_524 = 524;
    public static final int CODE_525 = 525;
    public static final int CODE_526 = 526;
    public static final int CODE_527 = 527;
    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach a client.
     */
    private static ControllerClient INSTANCE = new ControllerClient();
    /**
     * Set from the second reply int of a successful connect. While it is false, runOnService
     * refuses to run and transact2 always writes the full header.
     */
    private boolean supported;

    public static ControllerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Read and written under the instance lock. It becomes true only after a successful connect
     * and is cleared by disconnect, onForceQuit and binder death.
     */
    private boolean connected = false;
    /**
     * Cached master service binder with the death recipient linked; getBinder fills it lazily and
     * resetBinder drops it.
     */
    private IBinder masterBinder = null;
    private ObserverBinder observerBinder = null;
    /**
     * Taken from the application context on the first connect and kept afterwards, since nothing
     * sets it back to null.
     */
    private String packageName = null;
    /**
     * Per-thread pid of the process calling into ObserverBinder or RunnableBinder; it holds a
     * value only while one of their callbacks runs on this thread.
     */
    private ThreadLocal<Integer> callingPid = new ThreadLocal<Integer>();

    /**
     * Registering this client as the observer's ClientCallback is what routes force-quit and
     * calling-pid notices back here.
     */
    private ControllerClient() {
        observerBinder = new ObserverBinder();
        observerBinder.setCallback(this);
    }

    /**
     * Any lookup failure, whether a null result or a thrown exception, comes out as
     * ParamFormatException. Unlike getBinder, this does no caching and links no death recipient.
     */
    private IBinder getMasterBinder() throws ParamFormatException {
        try {

            IBinder masterControllerService = ServiceManager.getService("masterCtlService");
            if (masterControllerService == null) {
                throw new ParamFormatException();
            }
            return masterControllerService;
        } catch (Exception e) {
            throw new ParamFormatException();
        }
    }

    /**
     * Looked up anew on every call and never linked to the death recipient, so losing it doesn't
     * reset any client state.
     */
    private IBinder getExtendBinder() throws ParamFormatException {
        try {

            IBinder extendMasterService = ServiceManager.getService("masterCtlService_extend");
            if (extendMasterService == null) {
                throw new ParamFormatException();
            }
            return extendMasterService;
        } catch (Exception e) {
            throw new ParamFormatException();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Returns false without any IPC when already connected or when context is null. Otherwise it
     * sends the observer binder and then the package name with CODE_2, and reads a status int.
     * Statuses 1, 2 and 3 become OperationException, ConnectException and TimeoutException; any
     * other value is followed by a flag where 1 means supported. For example, a reply of 0,1 sets
     * supported and connected and returns true, while a reply of 2 throws ConnectException and
     * leaves connected false. This path calls getMasterBinder directly, so the cached binder and
     * the death link are left untouched.
     */
    public synchronized boolean connect(Context context)
        throws TimeoutException, OperationException, ConnectException, ParamFormatException {
        if (!connected && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (packageName == null) {
                packageName = applicationContext.getPackageName();
            }
            Parcel data = Parcel.obtain();
            data.writeStrongBinder(observerBinder);
            data.writeString(packageName);
            Parcel reply = Parcel.obtain();
            try {
                IBinder binder = getMasterBinder();
                binder.transact(CODE_2, data, reply, 0);
                switch (reply.readInt()) {
                    case 1:
                        throw new OperationException();
                    case 2:
                        throw new ConnectException();
                    case 3:
                        throw new TimeoutException();
                    default:
                        supported = reply.readInt() == 1;
                        break;
                }
            } catch (RemoteException e) {
                // A failed transaction surfaces as ParamFormatException, the same exception a
                // failed service lookup gives.
                throw new ParamFormatException();
            } finally {
                data.recycle();
                reply.recycle();
            }

            // Reached only when no exception was thrown, so connected never becomes true after an
            // error status.
            connected = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local teardown comes first: clearAll gives listeners onStart, the registry is emptied and
     * connected is cleared, and only then is the service told with CODE_3. A failed lookup or
     * transaction therefore returns false but still leaves the client disconnected.
     */
    public synchronized boolean disconnect() {
        if (!connected) {
            return false;
        } else {
            observerBinder.clearAll();
            ListenerRegistry.clear();
            connected = false;
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = Parcel.obtain();
            try {
                IBinder binder = getMasterBinder();
                binder.transact(CODE_3, data, reply, 0);
            } catch (RemoteException e) {
                return false;
            } catch (ParamFormatException e) {
                return false;
            } finally {
                data.recycle();
                reply.recycle();
            }
            return true;
        }
    }

    /**
     * Same protocol as connect but with CODE_7. After the package name it writes the permission
     * count and then each string, so the service can read exactly that many; permissions must be
     * non-null. Statuses 1 to 3 map to the same exceptions as in connect.
     */
    public synchronized boolean connectWithPermissions(Context context, String[] permissions)
        throws TimeoutException, OperationException, ConnectException, ParamFormatException {
        if (!connected && context != null) {
            Context applicationContext = context.getApplicationContext();
            if (packageName == null) {
                packageName = applicationContext.getPackageName();
            }
            Parcel data = Parcel.obtain();
            data.writeStrongBinder(observerBinder);
            data.writeString(packageName);

            data.writeInt(permissions.length);
            for (int i = 0; i < permissions.length; ++i) {
                data.writeString(permissions[i]);
            }


            Parcel reply = Parcel.obtain();
            try {
                IBinder binder = getMasterBinder();
                binder.transact(CODE_7, data, reply, 0);
                switch (reply.readInt()) {
                    case 1:
                        throw new OperationException();
                    case 2:
                        throw new ConnectException();
                    case 3:
                        throw new TimeoutException();
                    default:
                        supported = reply.readInt() == 1;
                        break;
                }
            } catch (RemoteException e) {
                throw new ParamFormatException();
            } finally {

                data.recycle();
                reply.recycle();
            }

            connected = true;
            return true;
        } else {
            return false;
        }

    }

    /**
     * The observer files each listener under its getType(), which is also where incoming callbacks
     * look it up.
     */
    public void addListener(AsyncCallback listener) {
        observerBinder.addListener(listener);
    }

    public void removeListener(AsyncCallback listener) {
        observerBinder.removeListener(listener);
    }

    /**
     * Drops every listener of this type, calling onStart on each one.
     */
    public void clearListeners(int type) {
        observerBinder.removeListeners(type);
    }

    /**
     * Builds one request from a header plus the caller's data and sends it synchronously with
     * CODE_4. The listener bit and the top two bits are stripped only when the top bit is set. For
     * example, 0xC0000005 goes to the extended service as flag 5 with the observer binder,
     * 0x80000005 as flag 5 without it, and 0x40000005 goes to the master service unchanged with no
     * binder. A SecurityException becomes ParamFormatException("no permission!"); a
     * RemoteException becomes ParamFormatException after the cached master binder is dropped.
     */
    public void transact2(int flag, Parcel data, Parcel reply, AsyncCallback callback)
        throws ParamFormatException {
        IBinder binder = null;
        // The highest bit selects the extended service; the next bit asks to send the observer binder along.
        boolean extend = (0x80000000 & flag) != 0;
        boolean hasListener = false;
        if (extend) {
            hasListener = (0x40000000 & flag) != 0;
            flag &= 0x3fffffff;
        }
        // A thread inside an observer or runnable callback counts as in a transaction only if the
        // service reported support at connect.
        boolean inTrans = this.supported && this.isInTransaction();

        Parcel request = Parcel.obtain();
        try {
            // getBinder reuses the cached binder, but it may throw RemoteException while linking
            // the death recipient, and the catch below treats that like a failed call.
            binder = extend ? this.getExtendBinder() : this.getBinder();
            // Outside a callback the header is the package name, the flag and, when requested, the
            // observer binder. Inside a callback it is the flag alone, and the observer binder is
            // not sent even if the listener bit was set.
            if (!inTrans) {
                request.writeString(packageName);
                request.writeInt(flag);
                if (hasListener) {
                    request.writeStrongBinder(observerBinder);
                }
            } else {
                request.writeInt(flag);
            }

            if (data != null) {
                // The whole of the caller's parcel is appended, and data and reply stay owned
                // by the caller.
                request.appendFrom(data, 0, data.dataSize());
            }

            binder.transact(CODE_4, request, reply, 0);
            // Dispatch happens only when the caller supplied both a callback and a reply parcel.
            if (callback != null && reply != null) {
                // The callback receives a copy rewound to 0, so the position of reply is left
                // alone for the caller.
                Parcel copy = Parcel.obtain();
                copy.appendFrom(reply, 0, reply.dataSize());
                copy.setDataPosition(0);
                callback.dispatchParcel(copy);
            }
        } catch (SecurityException e) {
            throw new ParamFormatException("no permission!");
        } catch (RemoteException e) {
            Log.e("ERROR", "master controller service down !");
            // Only the master binder is cached, so only it is reset; the extended binder is looked
            // up fresh on the next call anyway.
            if (!extend) {
                this.resetBinder();
            }

            throw new ParamFormatException();
        } finally {
            if (request != null) {
                request.recycle();
            }

        }

    }

    /**
     * Sends the package name and task id with CODE_5 through the cached binder. A RemoteException
     * drops the cache, so the next call looks the service up again.
     */
    public void notifyTaskId(int taskid) throws ParamFormatException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            IBinder binder = getBinder();
            data.writeString(packageName);
            data.writeInt(taskid);
            binder.transact(CODE_5, data, reply, 0);
        } catch (SecurityException e) {
            throw new ParamFormatException("no permission !");
        } catch (RemoteException e) {
            Log.e("ERROR", "master controller service down !");
            resetBinder();
            throw new ParamFormatException();
        } finally {
            data.recycle();
            reply.recycle();
        }

    }

    public void notifyActivityTask(Activity activity) throws ParamFormatException {
        // Forwards the activity's task id; activity must be non-null.
        notifyTaskId(activity.getTaskId());

    }

    /**
     * Hands a runnable to the service, which calls it back through a binder.
     *
     * @param runnable the code to run when the service calls back
     * @throws com.landicorp.android.eptapi.exception.ParamFormatException
     */
    public void runOnService(Runnable runnable) throws ParamFormatException {
        // Checked before any IPC. Since supported starts false, this also fails before the first
        // successful connect.
        if (!supported) {
            throw new ParamFormatException("unsupport");
        }

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            // Passing this client as the callback means that, while the runnable runs on a binder
            // thread, isInTransaction is true on that thread and transact2 sends the short header.
            RunnableBinder binder = new RunnableBinder(this, runnable);
            IBinder service = getBinder();
            data.writeString(packageName);
            data.writeStrongBinder(binder);
            // The service receives the package name and then the binder; RunnableBinder runs the
            // runnable when that binder is called with CODE_2.
            service.transact(CODE_8, data, reply, 0);
        } catch (SecurityException e) {
            throw new ParamFormatException("no permission !");
        } catch (RemoteException e) {
            Log.e("ERROR", "master controller service down !");
            resetBinder();
            throw new ParamFormatException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The next getBinder call does a fresh lookup and links the death recipient again.
     */
    synchronized void resetBinder() {
        masterBinder = null;
    }

    /**
     * Looks up the service and links the death recipient only on first use or after resetBinder;
     * the method is synchronized so concurrent callers share one binder.
     */
    synchronized IBinder getBinder() throws ParamFormatException, RemoteException {
        if (masterBinder == null) {
            masterBinder = getMasterBinder();
            masterBinder.linkToDeath(deathRecipient, 0);
        }
        return masterBinder;
    }

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        // Runs on a binder thread and takes the client lock only to drop the dead binder, and
        // listeners get dispatchEvent() here rather than the onStart() used by disconnect.
        @Override
        public void binderDied() {
            synchronized (ControllerClient.this) {
                // Only connected and the binder cache change; packageName and supported keep their
                // values for the next connect.
                ControllerClient.this.connected = false;
                resetBinder();
            }
            observerBinder.destroyAll();
            ListenerRegistry.clear();


        }
    };

    /**
     * With no data, only the header reaches the service. The wrappers below differ only in which
     * of data, reply and callback they pass as null.
     */
    public void send(int transId) throws ParamFormatException {
        transact2(transId, null, null, null);
    }

    public void sendWithListener(int transId, AsyncCallback listener) throws ParamFormatException {
        transact2(transId, null, null, listener);
    }

    /**
     * The only one of these wrappers that passes a reply, so only its caller can read results back
     * from the service.
     */
    public void transactReply(int transId, Parcel data, Parcel reply) throws ParamFormatException {
        this.transact2(transId, data, reply, null);
    }

    public void transactData(int transId, Parcel data) throws ParamFormatException {
        this.transact2(transId, data, null, null);
    }

    public void transactWithListener(int transId, Parcel data, AsyncCallback listener) throws ParamFormatException {
        this.transact2(transId, data, null, listener);
    }

    /**
     * ObserverBinder calls this when the service sends code 256. It clears the listeners and the
     * connected flag as disconnect does, but sends nothing to the service and keeps the cached
     * binder.
     */
    @Override
    public synchronized void onForceQuit() {
        observerBinder.clearAll();
        ListenerRegistry.clear();
        this.connected = false;
        Log.d("", "=============CLIENT FORCE QUIT============");
    }

    /**
     * True only on a thread that is currently inside an ObserverBinder or RunnableBinder callback,
     * because those set the pid before their work and clear it in a finally block.
     */
    public boolean isInTransaction() {
        return this.callingPid.get() != null;
    }

    @Override
    public void setCallingPid(int pid) {
        this.callingPid.set(pid);
    }

    @Override
    public void clearCallingPid() {
        // Uses remove() rather than setting a value, so get() returns null and isInTransaction
        // reads false on this thread.
        this.callingPid.remove();
    }

    /**
     * Returns false unconditionally, whatever the connect state or supported flag.
     */
    public boolean isEnabled() {
        return false;
    }
}
