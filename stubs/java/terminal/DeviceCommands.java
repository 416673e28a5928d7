// Stands in for the terminal service's ID-card reader "SAMV" (device.SamDevice, 0x701-0x70d and pairing 0x20f)
// and its secure device (device.SecureDevice, 0x601-0x603), see analysis/devices.md.
package terminal;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceCommands {

    /** An ID card as the reader reads it. */
    public static class IdCard {
        public final byte[] uid;
        final byte[] text;
        public final byte[] photo;
        public final byte[] fingerprint;

        /** Text fields in the card's widths: name 15, gender 1, nation 2, birth 8, address 35, id 18, authority 15, start 8, end 8. */
        public IdCard(byte[] uid, String[] fields, byte[] photo, byte[] fingerprint) {
            int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8};
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < widths.length; i++) {
                sb.append(String.format("%-" + widths[i] + "s", fields[i]));
            }
            while (sb.length() < 128) {
                sb.append(' ');
            }
            this.uid = uid;
            this.text = sb.toString().getBytes(StandardCharsets.UTF_16LE);
            this.photo = photo;
            this.fingerprint = fingerprint;
        }

        /** [2-byte BE text length][2-byte BE photo length][text][photo], then [2-byte length][fingerprint] if any. */
        byte[] raw() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(text.length >> 8);
            out.write(text.length);
            out.write(photo.length >> 8);
            out.write(photo.length);
            out.writeBytes(text);
            out.writeBytes(photo);
            if (fingerprint != null) {
                out.write(fingerprint.length >> 8);
                out.write(fingerprint.length);
                out.writeBytes(fingerprint);
            }
            return out.toByteArray();
        }
    }

    /** The ID-card reader: a card on it or not; a listen waits until one is placed or a reset. Status 1 = no card. */
    public static class Sam implements TerminalService.Command {
        public IdCard card;
        public int level = 1;
        public boolean listening;
        /** The paired device types: typeA -> typeB. */
        public final Map<Integer, Integer> paired = new HashMap<>();
        /** The last event sent, for callers to join. */
        public Thread event;
        private TerminalService service;

        /** The card is placed on the reader (null: taken off); a waiting listen hears it. */
        public Thread place(IdCard placed) {
            card = placed;
            if (listening && card != null) {
                listening = false;
                event = service.sendEvent(0x701, p -> {
                    p.writeString("SAMV");
                    p.writeInt(0);
                    p.writeByteArray(placed.uid);
                });
            }
            return event;
        }

        /** 0x701 listen [name]: the event comes when a card is (or is already) on the reader. */
        @Override
        public void answer(TerminalService sv, Parcel data, Parcel reply) {
            listening = true;
            place(card);
        }

        void register(TerminalService s) {
            service = s;
            s.register(0x701, this);
            s.register(0x70b, (sv, data, reply) -> listening = false);
            s.register(0x70c, (sv, data, reply) -> { // reset: a pending listen ends with an error event
                if (listening) {
                    listening = false;
                    event = service.sendEvent(0x701, p -> {
                        p.writeString("SAMV");
                        p.writeInt(1);
                    });
                }
            });
            s.register(0x702, (sv, data, reply) -> bytes(reply, card == null ? null : card.raw()));
            s.register(0x70d, (sv, data, reply) -> {
                data.createByteArray();
                bytes(reply, bitmap(data.createByteArray()));
            });
            s.register(0x705, (sv, data, reply) -> reply.writeInt(card != null ? 0 : 1));
            s.register(0x706, (sv, data, reply) -> reply.writeInt(level));
            s.register(0x707, (sv, data, reply) -> reply.writeInt(listening ? 1 : 0));
            s.register(0x708, (sv, data, reply) -> bytes(reply, card == null ? null : card.text));
            s.register(0x709, (sv, data, reply) -> bytes(reply, card == null ? null : card.photo));
            s.register(0x70a, (sv, data, reply) -> bytes(reply, card == null ? null : card.fingerprint));
            s.register(0x20f, (sv, data, reply) -> {
                Integer b = paired.get(data.readInt());
                reply.writeInt(b != null && b == data.readInt() ? 0 : 1);
            });
        }

        private static void bytes(Parcel reply, byte[] value) {
            reply.writeInt(value == null ? 1 : 0);
            if (value != null) {
                reply.writeByteArray(value);
            }
        }

        /** The photo converted for display: a 24-bit BMP, one grey pixel per byte in one row. */
        static byte[] bitmap(byte[] photo) {
            int row = (photo.length * 3 + 3) / 4 * 4;
            ByteBuffer bmp = ByteBuffer.allocate(54 + row).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(54 + row).putInt(0).putInt(54);
            bmp.putInt(40).putInt(photo.length).putInt(1).putShort((short) 1).putShort((short) 24).putInt(0)
                    .putInt(row).putInt(0).putInt(0).putInt(0).putInt(0);
            for (byte b : photo) {
                bmp.put(b).put(b).put(b);
            }
            return bmp.array();
        }
    }

    /** The secure device: setMode reports what it reads (event 0x501 [code][bytes]); transmit keeps what it gets. */
    public static class Secure implements TerminalService.Command {
        public int mode;
        /** What the device reads, and the code it reports (0 = read). */
        public byte[] input = "OK".getBytes(StandardCharsets.UTF_8);
        public int code;
        public final List<byte[]> received = new ArrayList<>();
        public Thread event;

        /** 0x601 setMode [int]: the device reports what it reads. */
        @Override
        public void answer(TerminalService sv, Parcel data, Parcel reply) {
            mode = data.readInt();
            int c = code;
            byte[] read = input;
            event = sv.sendEvent(0x501, p -> {
                p.writeInt(c);
                if (c == 0) {
                    p.writeByteArray(read);
                }
            });
        }

        void register(TerminalService s) {
            s.register(0x601, this);
            s.register(0x602, (sv, data, reply) -> {
                mode = 0;
                reply.writeInt(0);
            });
            s.register(0x603, (sv, data, reply) -> {
                byte[] sent = data.createByteArray();
                if (sent != null) {
                    received.add(sent);
                }
                reply.writeInt(sent == null || sent.length == 0 ? 1 : 0);
            });
        }
    }

    /** Fresh devices; tests reach them as (Sam) service.command(0x701) and (Secure) service.command(0x601). */
    public static void register(TerminalService service) {
        new Sam().register(service);
        new Secure().register(service);
    }
}
