// Stands in for the terminal service's card readers: the contact slot and PSAM slots (card data
// events, reset, APDUs), the contactless reader (CPU cards and Mifare) and the memory cards in the
// contact slot (AT1604, AT1608, AT24Cxx, SIM4442, SIM4428), each backed by its own bytes.
package terminal;

import android.os.Parcel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The card readers' state; answers presence (771 = 0x303) itself, the rest through register. */
public class CardCommands implements TerminalService.Command {

    private static final Charset GBK = Charset.forName("GBK");
    /** The stand-in's own failure statuses. */
    public static final int NO_CARD = 1, OUT_OF_RANGE = 2, NOT_VERIFIED = 3, WRONG_CODE = 4, LOCKED = 5;

    /** Cards in the readers by slot name: the ATR of a contact card, the UID of a contactless one. */
    public final Map<String, byte[]> cards = new HashMap<>();
    /** Status the next APDU answers carry in place of 0, when set. */
    public int apduStatus = 0;
    /** Event threads sent so far; tests join them before idling the main looper. */
    public final List<Thread> events = new ArrayList<>();
    private final Map<String, Integer> waiting = new HashMap<>(); // slot -> listen event type
    private TerminalService service;

    public final Memory at1604 = new Memory(256, null, 0, false);
    public final Memory at1608 = new Memory(256, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 3, true);
    public final Memory at24 = new Memory(256, null, 0, false);
    public final Memory sim4442 = new Memory(256, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 3, true);
    public final Memory sim4428 = new Memory(1024, new byte[] {(byte) 0xFF, (byte) 0xFF}, 8, true);
    /** Mifare: 64 blocks of 16 bytes, key A (type 1) and key B (type 2); the key type authenticated. */
    public final byte[][] m1Blocks = new byte[64][16];
    public final byte[][] m1Keys = {null, {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
            {0, 0, 0, 0, 0, 0}};
    public int m1Auth, m1KeyIndex;

    /** A memory card: bytes with a protection bit each, and a secret code with its try counter. */
    public static class Memory {
        public final byte[] data;
        public final boolean[] locked;
        public byte[] code;
        public int counter, challenge;
        public boolean verified;
        final int tries;
        final boolean writeNeedsCode;

        Memory(int size, byte[] code, int tries, boolean writeNeedsCode) {
            data = new byte[size];
            locked = new boolean[size];
            this.code = code;
            this.tries = counter = tries;
            this.writeNeedsCode = writeNeedsCode;
        }

        byte[] read(int address, int length) {
            return address < 0 || length < 0 || address + length > data.length ? null
                    : Arrays.copyOfRange(data, address, address + length);
        }

        int write(int address, byte[] bytes, boolean lock) {
            if (writeNeedsCode && !verified) {
                return NOT_VERIFIED;
            }
            if (address < 0 || address + bytes.length > data.length) {
                return OUT_OF_RANGE;
            }
            for (int i = 0; i < bytes.length; i++) {
                if (locked[address + i]) {
                    return LOCKED;
                }
            }
            System.arraycopy(bytes, 0, data, address, bytes.length);
            Arrays.fill(locked, address, address + bytes.length, lock);
            return 0;
        }

        /** Compares the presented code; a wrong one costs a try, none left locks the card. */
        int verify(byte[] presented) {
            if (counter > 0 && Arrays.equals(presented, code)) {
                counter = tries;
                verified = true;
                return 0;
            }
            counter = Math.max(0, counter - 1);
            verified = false;
            return counter == 0 ? LOCKED : WRONG_CODE;
        }

        /** The AT1608 challenge: 8 bytes from a running number. */
        byte[] nextChallenge() {
            challenge++;
            byte[] seed = new byte[8];
            for (int i = 0; i < seed.length; i++) {
                seed[i] = (byte) (challenge * 31 + i * 7);
            }
            return seed;
        }

        /** The answer to the last challenge: the code XOR the challenge. */
        byte[] expected() {
            byte[] seed = new byte[8];
            for (int i = 0; i < seed.length; i++) {
                seed[i] = (byte) ((challenge * 31 + i * 7) ^ code[i]);
            }
            return seed;
        }
    }

    private interface Handler {
        void answer(Parcel data, Parcel reply);
    }

    public static void register(TerminalService service) {
        CardCommands c = new CardCommands();
        c.service = service;
        c.cards.put("USERCARD", new byte[] {0x3B, 0x02, 0x14, 0x50});
        c.cards.put("SAM1CARD", new byte[] {0x3B, 0x6D, 0x00, 0x00});
        c.cards.put("RFCARD", new byte[] {0x04, 0x1A, 0x2B, 0x3C});
        service.register(0x303, c);
        // Contact slot and PSAM
        service.register(0x305, (s, d, r) -> c.listen(c.name(d)));
        service.register(0x306, (s, d, r) -> r.writeInt(c.cards.containsKey(c.name(d)) ? 0 : NO_CARD));
        service.register(0x308, (s, d, r) -> {
            byte[] atr = c.cards.get(c.name(d));
            r.writeInt(atr == null ? NO_CARD : 0);
            if (atr != null) {
                r.writeInt(atr.length);
                r.writeByteArray(atr);
            }
        });
        service.register(0x307, (s, d, r) -> c.apduEvent(0x402, d));
        service.register(0x309, c::apdu);
        // Contactless
        service.register(0x203, (s, d, r) -> r.writeInt(c.cards.containsKey(c.name(d)) ? 1 : 0));
        service.register(0x204, (s, d, r) -> { });
        service.register(0x206, (s, d, r) -> c.apduEvent(0x303, d));
        service.register(0x211, c::apdu);
        c.registerMifare();
        c.registerMemoryCards();
    }

    /** Presence, 771 = 0x303: [byte[] name] -> [int 1] with a card in. */
    @Override
    public void answer(TerminalService service, Parcel data, Parcel reply) {
        reply.writeInt(cards.containsKey(name(data)) ? 1 : 0);
    }

    /** Puts a card in a slot (its ATR or UID) and sends the card data event to a waiting listen. */
    public void insert(String slot, byte[] atr) {
        cards.put(slot, atr);
        if (waiting.containsKey(slot)) {
            listen(slot);
        }
    }

    private String name(Parcel data) {
        return new String(data.createByteArray(), GBK);
    }

    /** 0x305 [name][mode][option]: event 1027 [String name][int 0][int len][byte[] ATR] once a card is in. */
    private void listen(String slot) {
        byte[] atr = cards.get(slot);
        if (atr == null) {
            waiting.put(slot, 1027);
            return;
        }
        waiting.remove(slot);
        events.add(service.sendEvent(1027, p -> {
            p.writeString(slot);
            p.writeInt(0);
            p.writeInt(atr.length);
            p.writeByteArray(atr);
        }));
    }

    /** The card's answer to an APDU: the command echoed, then SW 90 00. */
    private byte[] respond(String slot, byte[] command) {
        if (!cards.containsKey(slot) || command == null) {
            return null;
        }
        byte[] out = Arrays.copyOf(command, command.length + 2);
        out[command.length] = (byte) 0x90;
        return out;
    }

    /** Sync APDU 0x309/0x211 [name][command] -> [int status][byte[] response]. */
    private void apdu(TerminalService s, Parcel data, Parcel reply) {
        byte[] out = respond(name(data), data.createByteArray());
        reply.writeInt(out == null ? NO_CARD : apduStatus);
        reply.writeByteArray(out);
    }

    /** Async APDU [name][command] -> event [String name][int status][byte[] response]. */
    private void apduEvent(int type, Parcel data) {
        String slot = name(data);
        byte[] out = respond(slot, data.createByteArray());
        int status = out == null ? NO_CARD : apduStatus;
        events.add(service.sendEvent(type, p -> {
            p.writeString(slot);
            p.writeInt(status);
            p.writeByteArray(out);
        }));
    }

    private void registerMifare() {
        // 0x208 [int][name] -> [int 0][byte[] UID]
        service.register(0x208, (s, d, r) -> {
            d.readInt();
            byte[] uid = cards.get(name(d));
            r.writeInt(uid == null ? NO_CARD : 0);
            r.writeByteArray(uid);
        });
        // 0x209 [int keyType][byte[] key][name]: authenticates with key A (1) or B (2)
        service.register(0x209, (s, d, r) -> {
            int type = d.readInt();
            boolean ok = (type == 1 || type == 2) && Arrays.equals(d.createByteArray(), m1Keys[type]);
            m1Auth = ok ? type : 0;
            r.writeInt(ok ? 0 : WRONG_CODE);
        });
        // 0x207 [int action 1 read, 2 write][int block][int keyType][byte[] data][name]
        service.register(0x207, (s, d, r) -> {
            int action = d.readInt(), block = d.readInt(), type = d.readInt();
            byte[] bytes = d.createByteArray();
            int status = m1Status(block, type);
            if (status == 0 && action == 2) {
                if (bytes == null || bytes.length != 16) {
                    status = OUT_OF_RANGE;
                } else {
                    m1Blocks[block] = bytes.clone();
                }
            }
            r.writeInt(status);
            if (status == 0 && action == 1) {
                r.writeByteArray(m1Blocks[block]);
            }
        });
        // 0x20A [int index][name] sets the key index, 0x20B [int mode][name] answers it; NO_CARD without a card
        service.register(0x20A, (s, d, r) -> {
            int index = d.readInt();
            boolean in = cards.containsKey(name(d));
            if (in) {
                m1KeyIndex = index;
            }
            r.writeInt(in ? 0 : NO_CARD);
        });
        service.register(0x20B, (s, d, r) -> {
            d.readInt();
            r.writeInt(cards.containsKey(name(d)) ? 0 : NO_CARD);
            r.writeInt(m1KeyIndex);
        });
        // 0x20C / 0x20D [int block][int keyType][name]: value block operations
        Handler value = (d, r) -> r.writeInt(m1Status(d.readInt(), d.readInt()));
        service.register(0x20C, (s, d, r) -> value.answer(d, r));
        service.register(0x20D, (s, d, r) -> value.answer(d, r));
    }

    private int m1Status(int block, int keyType) {
        if (block < 0 || block >= m1Blocks.length) {
            return OUT_OF_RANGE;
        }
        return m1Auth != 0 && m1Auth == keyType ? 0 : NOT_VERIFIED;
    }

    /** Memory-card command: [byte[] name] first; a card must be in the slot. */
    private void memory(int code, Handler handler) {
        service.register(code, (s, d, r) -> {
            if (!cards.containsKey(name(d))) {
                r.writeInt(NO_CARD);
                return;
            }
            handler.answer(d, r);
        });
    }

    private static void bytes(Parcel reply, byte[] bytes) {
        reply.writeInt(bytes == null ? OUT_OF_RANGE : 0);
        if (bytes != null) {
            reply.writeByteArray(bytes);
        }
    }

    private static void value(Parcel reply, int status, int value) {
        reply.writeInt(status);
        if (status == 0) {
            reply.writeInt(value);
        }
    }

    private static int at(Memory m, int address) {
        return address >= 0 && address < m.data.length ? m.data[address] & 0xFF : OUT_OF_RANGE;
    }

    private void registerMemoryCards() {
        // 772 = 0x304: stops a waiting listen; power off drops a verified code
        service.register(0x304, (s, d, r) -> {
            waiting.remove(name(d));
            for (Memory m : new Memory[] {at1604, at1608, at24, sim4442, sim4428}) {
                m.verified = false;
            }
        });
        // AT1604: 817 read from address, 818 status, 819/820 [slot][addr][data] write,
        // 821 [slot][addr] value, 822 [addr][len] read, 823 [addr][data] write
        Memory a = at1604;
        memory(817, (d, r) -> { int address = d.readInt(); bytes(r, a.read(address, a.data.length - address)); });
        memory(818, (d, r) -> r.writeInt(0));
        memory(819, (d, r) -> { d.readInt(); int address = d.readInt(); byte[] x = d.createByteArray();
            value(r, a.write(address, x, false), x.length); });
        memory(820, (d, r) -> { d.readInt(); r.writeInt(a.write(d.readInt(), d.createByteArray(), false)); });
        memory(821, (d, r) -> { d.readInt(); int v = at(a, d.readInt()); value(r, v == OUT_OF_RANGE ? v : 0, v); });
        memory(822, (d, r) -> bytes(r, a.read(d.readInt(), d.readInt())));
        memory(823, (d, r) -> r.writeInt(a.write(d.readInt(), d.createByteArray(), false)));

        // AT1608: reads free, writes after the challenge-response (861 challenge, 862 answer)
        Memory b = at1608;
        memory(849, (d, r) -> { int address = d.readInt(); bytes(r, b.read(address, b.data.length - address)); });
        memory(850, (d, r) -> r.writeInt(0));
        memory(851, (d, r) -> { int address = d.readInt(); byte[] x = d.createByteArray();
            value(r, b.write(address, x, false), x.length); });
        memory(852, (d, r) -> r.writeInt(b.write(d.readInt(), d.createByteArray(), false)));
        memory(853, (d, r) -> { int v = at(b, d.readInt()); r.writeInt(v == OUT_OF_RANGE ? v : 0); r.writeInt(v); });
        memory(854, (d, r) -> bytes(r, b.read(d.readInt(), d.readInt())));
        memory(855, (d, r) -> r.writeInt(b.write(d.readInt(), d.createByteArray(), false)));
        memory(856, (d, r) -> value(r, 0, b.verified ? 1 : 0));
        memory(857, (d, r) -> r.writeInt(at(b, d.readInt())));
        memory(858, (d, r) -> { int i = d.readInt(); r.writeInt(i >= 0 && i + 1 < b.data.length
                ? (b.data[i] & 0xFF) << 8 | b.data[i + 1] & 0xFF : OUT_OF_RANGE); });
        memory(859, (d, r) -> value(r, 0, 1));
        memory(860, (d, r) -> r.writeInt(b.data.length));
        memory(861, (d, r) -> bytes(r, b.nextChallenge()));
        memory(862, (d, r) -> {
            int status = Arrays.equals(d.createByteArray(), b.expected()) ? 0 : WRONG_CODE;
            b.verified = status == 0;
            b.counter = status == 0 ? b.tries : Math.max(0, b.counter - 1);
            value(r, status, b.counter);
        });
        memory(863, (d, r) -> { r.writeInt(0); r.writeInt(b.counter); r.writeByteArray(b.data); });
        memory(864, (d, r) -> {
            int address = d.readInt();
            byte[] x = d.createByteArray(), y = d.createByteArray();
            int status = b.write(address, x, false);
            r.writeInt(status != 0 ? status : b.write(address + x.length, y, false));
        });
        memory(865, (d, r) -> r.writeInt(0));

        // AT24Cxx: 833 [addr][card index] byte, 834 size, 836 [addr][len] read, 837 [addr][data] write
        Memory e = at24;
        memory(833, (d, r) -> r.writeInt(at(e, d.readInt())));
        memory(834, (d, r) -> r.writeInt(e.data.length));
        memory(836, (d, r) -> bytes(r, e.read(d.readInt(), d.readInt())));
        memory(837, (d, r) -> r.writeInt(e.write(d.readInt(), d.createByteArray(), false)));

        sim(785, sim4442, false);
        sim(801, sim4428, true);
    }

    /**
     * SIM4442 from 785, SIM4428 from 801, the same layout: +0 [addr] read to the end, +1 status,
     * +2 [code] verify -> counter, +3 [code] new code, +4 counter, +5 counter (bare), +6 [addr][len]
     * read, +7 [addr]([option 1 = protect])[data] write, +8 [addr] protection bit, +9 [addr][value].
     */
    private void sim(int base, Memory m, boolean option) {
        memory(base, (d, r) -> { int address = d.readInt(); bytes(r, m.read(address, m.data.length - address)); });
        memory(base + 1, (d, r) -> r.writeInt(0));
        memory(base + 2, (d, r) -> value(r, m.verify(d.createByteArray()), m.counter));
        memory(base + 3, (d, r) -> {
            byte[] code = d.createByteArray();
            int status = !m.verified ? NOT_VERIFIED : code.length != m.code.length ? OUT_OF_RANGE : 0;
            if (status == 0) {
                m.code = code;
            }
            r.writeInt(status);
        });
        memory(base + 4, (d, r) -> { r.writeInt(0); r.writeInt(m.counter); });
        memory(base + 5, (d, r) -> r.writeInt(m.counter));
        memory(base + 6, (d, r) -> bytes(r, m.read(d.readInt(), d.readInt())));
        memory(base + 7, (d, r) -> {
            int address = d.readInt();
            boolean lock = option && d.readInt() == 1;
            r.writeInt(m.write(address, d.createByteArray(), lock));
        });
        memory(base + 8, (d, r) -> { int i = d.readInt(); boolean in = i >= 0 && i < m.data.length;
            value(r, in ? 0 : OUT_OF_RANGE, in && m.locked[i] ? 1 : 0); });
        memory(base + 9, (d, r) -> r.writeInt(m.write(d.readInt(), new byte[] {(byte) d.readInt()}, false)));
    }
}
