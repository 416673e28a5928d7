// Stands in for the terminal service's core commands: the keyboard owner (utils.KeyboardHelper),
// files and shell commands (utils.RemoteCalls) and device commands (device.DeviceCommand).
package terminal;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoreCommands {

    private static final Charset GBK = Charset.forName("GBK");

    /** 0xFF0001: [int 1] takes the keyboard for the app, no payload gives it back. No reply. */
    public static class Keyboard implements TerminalService.Command {
        public boolean held;

        @Override
        public void answer(TerminalService service, Parcel data, Parcel reply) {
            held = data.dataAvail() >= 4 && data.readInt() == 1;
        }
    }

    /** 0x401: replies [int event] with the event the device reports; 0 means cancelled. */
    public static class Device implements TerminalService.Command {
        public int event = 1;

        @Override
        public void answer(TerminalService service, Parcel data, Parcel reply) {
            reply.writeInt(event);
        }
    }

    public static void register(TerminalService service) {
        service.register(0xFF0001, new Keyboard());
        service.register(0x401, new Device());
        service.register(1281, CoreCommands::queryFile);
        service.register(1282, CoreCommands::runCommand);
    }

    /** [byte[] dir GBK] -> [int 0][byte[] names, one a line, GBK], or [int 1] when no directory. */
    static void queryFile(TerminalService service, Parcel data, Parcel reply) {
        String[] names = new File(new String(data.createByteArray(), GBK)).list();
        if (names == null) {
            reply.writeInt(1);
            return;
        }
        Arrays.sort(names);
        reply.writeInt(0);
        reply.writeByteArray(String.join("\n", names).getBytes(GBK));
    }

    /** [byte[] dir][byte[] command][byte[] arg]... -> [int 0][byte[] output GBK], [int 1] on failure. */
    static void runCommand(TerminalService service, Parcel data, Parcel reply) {
        String dir = new String(data.createByteArray(), GBK);
        List<String> command = new ArrayList<>();
        while (data.dataAvail() > 0) {
            command.add(new String(data.createByteArray(), GBK));
        }
        try {
            Process process = new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            reply.writeInt(0);
            reply.writeByteArray(out.toString(Charset.forName(System.getProperty("native.encoding"))).getBytes(GBK));
        } catch (IOException e) {
            reply.writeInt(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply.writeInt(1);
        }
    }
}
