// Stands in for the terminal's system service, the Binder "masterCtlService" that the SDK's
// ipc.ControllerClient talks to (see analysis/sdk-transport.md): connect, commands by flag, events.
package terminal;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TerminalService extends Binder implements IInterface {

    /** Answers one command flag: reads the payload after [pkg][flag] and writes the reply, if any. */
    public interface Command {
        void answer(TerminalService service, Parcel data, Parcel reply);
    }

    private final Map<Integer, Command> commands = new HashMap<>();
    private final List<DeathRecipient> recipients = new ArrayList<>();
    /** Set on the thread that is calling back into the client, whose calls then carry no package. */
    private final ThreadLocal<Boolean> callingBack = new ThreadLocal<>();
    private IBinder observer;
    private int connectStatus;
    private int supported;
    /** Set by kill: every later call on this binder throws DeadObjectException. */
    private boolean dead;

    public TerminalService() {
        reset();
    }

    /** Back to a fresh terminal. Each device's handler file registers itself here, one line each. */
    public void reset() {
        commands.clear();
        connectStatus = 0;
        supported = 0;
        dead = false;
        CoreCommands.register(this);
        DeviceCommands.register(this);
        CardCommands.register(this);
        EmvCommands.register(this);
        PrinterCommands.register(this);
    }

    public void register(int flag, Command command) {
        commands.put(flag, command);
    }

    public Command command(int flag) {
        return commands.get(flag);
    }

    /** The reply to connect: status 1/2/3 are errors; supported 1 allows runOnService. */
    public void setConnectReply(int status, int supported) {
        this.connectStatus = status;
        this.supported = supported;
    }

    /** Calls the client's observer, one-way from another thread, with [listenerType][payload]. */
    public Thread sendEvent(int listenerType, Consumer<Parcel> payload) {
        final IBinder target = observer;
        Thread thread = new Thread(() -> {
            Parcel data = Parcel.obtain();
            data.writeInt(listenerType);
            payload.accept(data);
            callBack(target, 1, data);
            data.recycle();
        });
        thread.start();
        return thread;
    }

    /** The service process dies: every client that linked to it hears binderDied. */
    public void kill() {
        dead = true;
        for (DeathRecipient r : new ArrayList<>(recipients)) {
            r.binderDied();
        }
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private void callBack(IBinder target, int code, Parcel data) {
        callingBack.set(true);
        try {
            target.transact(code, data, null, FLAG_ONEWAY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            callingBack.remove();
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
        switch (code) {
            case 2: // connect [observer][pkg]
            case 7: // connectWithPermissions [observer][pkg][n][n strings]
                observer = data.readStrongBinder();
                reply.writeInt(connectStatus);
                reply.writeInt(supported);
                return true;
            case 3: // disconnect [pkg]
            case 5: // notifyTaskId [pkg][int]
                return true;
            case 8: // runOnService [pkg][binder]: run it by sending code 2 to the binder
                data.readString();
                Parcel empty = Parcel.obtain();
                callBack(data.readStrongBinder(), 2, empty);
                empty.recycle();
                return true;
            case 4: { // command [pkg][flag][payload], only [flag][payload] inside a callback
                if (supported != 1 || callingBack.get() == null) {
                    data.readString();
                }
                int flag = data.readInt();
                Command command = commands.get(flag);
                if (command == null) {
                    throw new IllegalStateException("no stand-in answer for flag 0x" + Integer.toHexString(flag));
                }
                Parcel out = reply != null ? reply : Parcel.obtain(); // one-way sends have no reply
                command.answer(this, data, out);
                if (out != reply) {
                    out.recycle();
                }
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
