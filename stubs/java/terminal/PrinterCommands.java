// Stands in for the terminal service's thermal printer (device.Printer2): it takes the print
// buffer (flag 257), keeps it as readable lines, and reports the printer status as an event;
// flag 258 reads the status.
package terminal;

import android.os.DeadObjectException;
import android.os.Parcel;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PrinterCommands {

    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] ALIGN = {"left", "center", "right"};

    /** 257: the print buffer [int density][int cmd, args]... -> event [int 0x0201][int status]. */
    public static class Printer implements TerminalService.Command {
        /** What the printer answers: 0 ready, 0xF7 busy, 0xF0 paper out, other 0xE0-0xFC faults. */
        public int status;
        /** Each job received, as lines. */
        public final List<List<String>> jobs = Collections.synchronizedList(new ArrayList<>());
        /** The thread that sent the last status event. */
        public volatile Thread event;
        /** Set when the service dies during the print call: the caller's transact throws DeadObjectException. */
        public boolean dies;

        @Override
        public void answer(TerminalService service, Parcel data, Parcel reply) {
            if (dies) {
                PrinterCommands.<RuntimeException>raise(new DeadObjectException());
            }
            jobs.add(decode(data));
            int result = status;
            event = service.sendEvent(0x0201, p -> p.writeInt(result));
        }

        /** The last job's lines, or an empty list. */
        public List<String> lastJob() {
            return jobs.isEmpty() ? new ArrayList<>() : jobs.get(jobs.size() - 1);
        }
    }

    /** Throws a checked exception (a RemoteException) out of a Command, as a binder call can. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    public static void register(TerminalService service) {
        Printer printer = new Printer();
        service.register(257, printer);
        service.register(258, (s, data, reply) -> reply.writeInt(printer.status));
    }

    /** The printer of a service, to read what it received and set its status. */
    public static Printer of(TerminalService service) {
        return (Printer) service.command(257);
    }

    static List<String> decode(Parcel data) {
        List<String> lines = new ArrayList<>();
        lines.add("density " + data.readInt());
        while (data.dataAvail() > 0) {
            int cmd = data.readInt();
            switch (cmd) {
                case 1:
                    lines.add("style " + style(data.createByteArray()));
                    break;
                case 2:
                    lines.add("text " + text(data));
                    break;
                case 3:
                    lines.add("encoded " + text(data));
                    break;
                case 4:
                    lines.add("sized " + data.readInt() + " " + text(data));
                    break;
                case 5:
                    lines.add("styled " + style(data.createByteArray()) + " " + text(data));
                    break;
                case 6:
                    lines.add("at style=" + data.readInt() + " type=" + data.readInt()
                            + " x=" + data.readInt() + " y=" + data.readInt() + " " + text(data));
                    break;
                case 7:
                    lines.add(bitmap(data.readInt(), data.readInt(), data.readInt(), data.createByteArray()));
                    break;
                case 8:
                    lines.add((data.readByte() == 0 ? "feed " : "feed back ") + (data.readByte() == 0 ? -1 : 1) * data.readInt());
                    break;
                case 9:
                    lines.add("cut " + data.readByte());
                    break;
                case 16:
                    lines.add("gray " + data.readInt());
                    break;
                case 17:
                    lines.add("invert " + data.readByte());
                    break;
                case 18:
                    lines.add("spacing " + data.readInt());
                    break;
                case 19: {
                    String text = text(data);
                    lines.add("align " + ALIGN[data.readInt()] + " " + text);
                    break;
                }
                case 20: {
                    String align = ALIGN[data.readInt()];
                    String text = text(data);
                    lines.add("align " + align + " x=" + data.readInt() + " y=" + data.readInt() + " " + text);
                    break;
                }
                case 21:
                    lines.add("dots " + data.readByte());
                    break;
                case 22:
                    lines.add("bold " + data.readByte());
                    break;
                case 23:
                    lines.add("flow " + data.readInt());
                    break;
                case 24:
                    lines.add("speed " + data.readByte());
                    break;
                default:
                    throw new IllegalStateException("unknown printer command " + cmd);
            }
        }
        return lines;
    }

    private static String text(Parcel data) {
        return new String(data.createByteArray(), GBK).replace("\n", "\\n");
    }

    /** {asciiFont, asciiScale, chineseFont, chineseScale, spacingX, spacingY, zoom} */
    private static String style(byte[] s) {
        return "ascii=" + s[0] + "x" + s[1] + " chinese=" + s[2] + "x" + s[3]
                + " spacing=" + s[4] + "," + s[5] + " zoom=" + s[6];
    }

    /** "image x=.. WxH", or "qrcode x=.. WxH <content>" when the dots read as a QR code. */
    private static String bitmap(int x, int width, int height, byte[] raw) {
        String size = " x=" + x + " " + width + "x" + height;
        LuminanceSource dots = new LuminanceSource(width, height) {
            @Override
            public byte[] getRow(int y, byte[] row) {
                row = row != null && row.length >= width ? row : new byte[width];
                for (int i = 0; i < width; i++) {
                    row[i] = (raw[(y * width + i) / 8] & (0x80 >> (i % 8))) != 0 ? 0 : (byte) 255;
                }
                return row;
            }

            @Override
            public byte[] getMatrix() {
                byte[] all = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    System.arraycopy(getRow(y, null), 0, all, y * width, width);
                }
                return all;
            }
        };
        try {
            String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(dots)),
                    Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            return "qrcode" + size + " " + content;
        } catch (ReaderException e) {
            return "image" + size;
        }
    }
}
