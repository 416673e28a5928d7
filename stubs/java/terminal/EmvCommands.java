// Stands in for the terminal service's EMV kernels: kernel v1 with the card-event session (flag
// 0xFF0002, command.CommandBuilder; events 1537) and kernel v2 (flag 0xFF0003,
// command.emv.EmvProcessor; events 0x602). Structs travel as little-endian C layouts
// (analysis/emv.md, cards.md); the card in the reader is the public state of each kernel.
package terminal;

import android.os.Parcel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvCommands {

    private static final Charset GBK = Charset.forName("GBK");

    public static void register(TerminalService service) {
        service.register(0xFF0002, new KernelV1());
        service.register(0xFF0003, new KernelV2());
    }

    /** Kernel v1: [int cmd][params] -> [int result][data]; 0xFF01/0xFF03 start a card-event session. */
    public static class KernelV1 implements TerminalService.Command {
        /** The kernel's tag record: member name and size, in the native order (176 bytes). */
        static final Object[] TAG_RECORD = {"ExpDate", 4, "FlgCID", 1, "CID", 1, "FlgAC", 1, "AC", 8,
                "FlgTVR", 1, "TVR", 5, "FlgTSI", 1, "TSI", 2, "FlgTrack2", 1, "Track2", 19, "FlgATC", 1,
                "ATC", 2, "FlgAIP", 1, "AIP", 2, "FlgAUC", 1, "AUC", 2, "FlgCVMR", 1, "CVMR", 3,
                "FlgIAC_Denial", 1, "IAC_Denial", 5, "FlgIAC_Online", 1, "IAC_Online", 5,
                "FlgIAC_Default", 1, "IAC_Default", 5, "IssSrptRslt", 60, "NumIssSrptRslt", 1,
                "UnpreNumber", 4, "ARC", 2, "FlgSign", 1, "LenIssAppDt", 1, "IssAppDt", 32};
        static final Map<Integer, String> TAGS = new HashMap<>();
        static final String[] TEXTS = {"请插卡或挥卡", "请输入密码", "交易成功", "交易拒绝"};

        static {
            Object[] tags = {0x5F24, "ExpDate", 0x9F27, "CID", 0x9F26, "AC", 0x95, "TVR", 0x9B, "TSI",
                    0x57, "Track2", 0x9F36, "ATC", 0x82, "AIP", 0x9F07, "AUC", 0x9F34, "CVMR",
                    0x9F0E, "IAC_Denial", 0x9F0F, "IAC_Online", 0x9F0D, "IAC_Default", 0x9F37,
                    "UnpreNumber", 0x8A, "ARC", 0x9F10, "IssAppDt"};
            for (int i = 0; i < tags.length; i += 2) {
                TAGS.put((Integer) tags[i], (String) tags[i + 1]);
            }
        }

        /** Tag values of the card in the reader, by record member name. */
        public final Map<String, byte[]> tags = new HashMap<>();
        /** Loads by command: 1 currency, 2 terminal config, 12 capability, 59 CAPK key. */
        public final Map<Integer, byte[]> loads = new HashMap<>();
        public final List<byte[]> aids = new ArrayList<>();
        public final List<byte[]> capks = new ArrayList<>();
        /** The card at the reader; null when there is none. */
        public String cardPan = "6222020000000001";
        public byte[] atr = {0x3B, 0x6E, 0x00, 0x00};
        /** The last card event sent, for the caller to join. */
        public Thread event;
        private int state;
        private boolean waiting;
        private boolean reported;
        private int serial;

        @Override
        public void answer(TerminalService service, Parcel data, Parcel reply) {
            int cmd = data.readInt();
            switch (cmd) {
                case 1: case 2: case 12: case 59:
                    loads.put(cmd, data.createByteArray());
                    break;
                case 18: case 23: case 30: {
                    List<byte[]> list = cmd == 23 ? aids : cmd == 30 ? capks : new ArrayList<>();
                    if (cmd == 23) {
                        aids.clear();
                    }
                    int n = cmd == 30 ? 1 : data.readInt();
                    while (n-- > 0) {
                        list.add(data.createByteArray());
                    }
                    break;
                }
                case 19: case 21: case 58: // init, end, abort
                    state = cmd == 19 ? 1 : cmd == 58 ? 2 : 0;
                    reported = false;
                    break;
                case 25:
                    reply.writeInt(state);
                    return;
                case 26:
                    reply.writeInt(0);
                    writeList(reply, aids);
                    return;
                case 10: case 11: case 40: {
                    int tag = cmd == 10 ? data.readInt() : cmd == 11 ? toInt(data.createByteArray()) : -1;
                    reply.writeInt(0);
                    reply.writeByteArray(tagRecord(tag));
                    return;
                }
                case 36: case 50: case 51: {
                    int code = cmd == 36 ? 0 : data.readInt();
                    if (code < 0 || code >= TEXTS.length) { // no such text: the SDK's error result
                        reply.writeInt(-1);
                        return;
                    }
                    reply.writeInt(0);
                    reply.writeByteArray((cmd == 36 ? "EMV KERNEL V1 4.3" : TEXTS[code]).getBytes(GBK));
                    return;
                }
                case 0xFF01: case 0xFF03:
                    reply.writeInt(0);
                    startSession(service, data, cmd == 0xFF03);
                    return;
                case 0xFF02:
                    reply.writeInt(waiting ? 1 : 0);
                    waiting = false;
                    return;
                default:
            }
            reply.writeInt(0);
        }

        /** The record with the asked tag only (its flag or length set), or every tag of the card for -1. */
        byte[] tagRecord(int tag) {
            byte[] record = new byte[176];
            int offset = 0;
            for (int i = 0; i < TAG_RECORD.length; i += 2) {
                String name = (String) TAG_RECORD[i];
                byte[] value = tags.get(name);
                if (value != null && (tag == -1 || name.equals(TAGS.get(tag)))) {
                    System.arraycopy(value, 0, record, offset, value.length);
                    if (i > 0 && TAG_RECORD[i - 2].equals("Flg" + name)) {
                        record[offset - 1] = 1;
                    } else if (i > 0 && TAG_RECORD[i - 2].equals("Len" + name)) {
                        record[offset - 1] = (byte) value.length;
                    }
                }
                offset += (Integer) TAG_RECORD[i + 1];
            }
            return record;
        }

        /**
         * Reads the request (client tag, then the TransRequest) up to its card category. With a card at the reader the first request
         * reports it (event 1, card start), the next reads it (card info); else the session waits.
         */
        void startSession(TerminalService service, Parcel data, boolean ec) {
            data.createByteArray();
            data.readInt();
            data.readInt();
            data.readInt();
            data.createByteArray();
            for (int k = 0; k < 2; k++) { // apps, then CAPKs
                for (int n = data.readInt(); n > 0; n--) {
                    data.createByteArray();
                }
            }
            if (ec) {
                data.createByteArray();
            } else {
                data.readInt();
            }
            data.readInt();
            for (int k = 0; k < 3; k++) {
                data.createByteArray();
            }
            data.readInt();
            data.readInt();
            data.readInt();
            data.createByteArray();
            String category = new String(data.createByteArray(), GBK);
            waiting = cardPan == null;
            if (waiting) {
                return;
            }
            boolean contact = category.equals("USERCARD");
            if (!reported) {
                reported = true;
                event = service.sendEvent(1537, p -> {
                    p.writeInt(1);
                    p.writeInt(1);
                    p.writeInt(contact ? 0 : 1);
                    p.writeInt(contact ? 1 : 2);
                    p.writeString(category);
                });
                return;
            }
            reported = false;
            byte[] app = new byte[64]; // AppInfo: tAID[16], cLenAID, ...
            if (!aids.isEmpty()) { // AidInfo: aidLen, aidName[16], ...
                System.arraycopy(aids.get(0), 1, app, 0, 16);
                app[16] = aids.get(0)[0];
            }
            int number = ++serial;
            event = service.sendEvent(1537, p -> {
                p.writeInt(2);
                p.writeInt(contact ? 1 : 2);
                p.writeInt((int) (System.currentTimeMillis() / 1000));
                p.writeInt(number);
                p.writeString(cardPan);
                p.writeString(cardPan + "=30122010000000000");
                p.writeString("3012");
                p.writeString("");
                p.writeString("ZHANG/SAN");
                p.writeByteArray(app);
                p.writeByteArray(atr);
                p.writeString(cardPan);
            });
        }
    }

    /** Kernel v2: [int cmd][params] -> [int result][data]; a transaction runs as events 0x602. */
    public static class KernelV2 implements TerminalService.Command {
        /** Struct sizes by the command that loads them: params, contactless and terminal limits, CA key. */
        static final int[] SIZES = {0, 0, 148, 30, 27, 0, 0, 292};

        public final Map<Integer, byte[]> loads = new HashMap<>();
        public final List<byte[]> aids = new ArrayList<>();
        public final List<byte[]> keys = new ArrayList<>();
        /** CaPublicKey2 loads (cmd 8), kept apart: only a CaPublicKey goes out as the verify key. */
        public final List<byte[]> keys2 = new ArrayList<>();
        public final List<byte[]> keyIndexes = new ArrayList<>();
        /** Pass-through values by hex key (cmd 18) or by code (cmd 19, "%X"). */
        public final Map<String, byte[]> values = new HashMap<>();
        public int callerId;
        public String driver;
        /** The card in the reader: its AID, PAN (BCD, 10 bytes as on the wire), balance (BCD). */
        public byte[] cardAid = {(byte) 0xA0, 0, 0, 3, 0x33, 1, 1, 1};
        public byte[] pan = {0x62, 0x22, 0x02, 0, 0, 0, 0, 1};
        public byte[] balance = {0, 0, 0, 1, 0, 0};
        public int pinTries = 3;
        private int step;
        private byte[] amount = new byte[6];
        private byte[] dateTime = new byte[6];
        private byte[] selected = new byte[0];
        private byte[] stored = new byte[0];
        private final Map<String, List<byte[]>> logs = new HashMap<>();
        private final Map<String, List<byte[]>> ecLogs = new HashMap<>();

        @Override
        public void answer(TerminalService service, Parcel data, Parcel reply) {
            int cmd = data.readInt();
            switch (cmd) {
                case 1:
                    callerId = data.readInt();
                    break;
                case 2: case 3: case 4: case 7: {
                    byte[] struct = data.createByteArray();
                    if (struct.length < SIZES[cmd]) {
                        reply.writeInt(0xEE01);
                        return;
                    }
                    if (cmd == 7) {
                        keys.add(struct);
                    } else {
                        loads.put(cmd, struct);
                    }
                    break;
                }
                case 5: { // [int 1 load | 2 store | 3 clear][byte[] AidConfig][int main]
                    int tag = data.readInt();
                    byte[] aid = data.createByteArray();
                    if (tag == 3) {
                        aids.clear();
                    } else if (aid.length < 73) {
                        reply.writeInt(0xEE01);
                        return;
                    } else {
                        aids.add(aid);
                    }
                    break;
                }
                case 8:
                    keys2.add(data.createByteArray());
                    break;
                case 9: { // [int 1 add | 2 remove][byte[9]?]; remove with no index clears
                    int tag = data.readInt();
                    byte[] index = data.dataAvail() > 0 ? data.createByteArray() : null;
                    keyIndexes.removeIf(k -> index == null || Arrays.equals(k, index));
                    if (tag == 1) {
                        keyIndexes.add(index);
                    }
                    break;
                }
                case 10: { // [int mode][int type][byte[]?]: 2 exchanges an APDU, 1/1 writes, 1/2 reads
                    int mode = data.readInt();
                    int type = data.readInt();
                    byte[] in = data.dataAvail() > 0 ? data.createByteArray() : null;
                    reply.writeInt(0);
                    if (mode == 2) {
                        // An APDU exchange here reaches no card: the reply is the command bytes
                        // themselves with status word 90 00 appended, unlike a real reader, which
                        // returns the card's own response data.
                        reply.writeByteArray(concat(in, new byte[] {(byte) 0x90, 0}));
                    } else if (type == 1) {
                        stored = in;
                    } else {
                        reply.writeByteArray(stored);
                    }
                    return;
                }
                case 11: case 24:
                    transaction(service, data, reply);
                    return;
                case 12:
                    reply.writeInt(0);
                    reply.writeByteArray(cardData(0));
                    return;
                case 13:
                    reply.writeInt(0);
                    reply.writeByteArray(balance);
                    return;
                case 14: { // [int mode][int dataType][byte[]]: the balance for DATA_BALANCE, else the data
                    data.readInt();
                    int type = data.readInt();
                    byte[] in = data.createByteArray();
                    reply.writeInt(0);
                    reply.writeByteArray(type == 1 ? balance : in);
                    return;
                }
                case 15: case 16:
                    reply.writeInt(0);
                    writeList(reply, (cmd == 15 ? logs : ecLogs).getOrDefault(hex(data.createByteArray()), new ArrayList<>()));
                    return;
                case 17:
                    reply.writeInt(0);
                    reply.writeByteArray("EMV L2 KERNEL V2.1".getBytes(GBK));
                    return;
                case 18: { // [int code][byte[] key][byte[] value]
                    data.readInt();
                    String key = hex(data.createByteArray());
                    values.put(key, data.createByteArray());
                    break;
                }
                case 19: {
                    String code = String.format("%X", data.readInt());
                    values.put(code, data.createByteArray());
                    break;
                }
                case 20:
                    reply.writeInt(0);
                    reply.writeByteArray(values.getOrDefault(hex(data.createByteArray()), new byte[0]));
                    return;
                case 21:
                    reply.writeInt(0);
                    reply.writeString("EMV L2 " + aids.size() + " AID " + (keys.size() + keys2.size()) + " CAPK");
                    return;
                case 22: // [int type][byte[] name][int flag]
                    data.readInt();
                    driver = new String(data.createByteArray(), GBK);
                    break;
                case 23: { // the app's offline-PIN verdict: [int result][int sw] ends the run, declined over the balance
                    boolean approved = data.readInt() == 0 && data.readInt() == 0x9000
                            && Long.parseLong(hex(amount)) <= Long.parseLong(hex(balance));
                    reply.writeInt(0);
                    finish(service, approved);
                    return;
                }
                default:
            }
            reply.writeInt(0);
        }

        /**
         * Start: [1][type][name][record] -> AID list. Each resume [2][data?] -> the next event:
         * message, card data, CVM, then the offline PIN, which needs the resumed OfflinePinState
         * (34 bytes). End [0xF0] stops.
         */
        void transaction(TerminalService service, Parcel data, Parcel reply) {
            int mode = data.readInt();
            if (mode == 2 && step == 0) { // no run to resume
                reply.writeInt(0xEE01);
                return;
            }
            reply.writeInt(0);
            if (mode == 0xF0) {
                step = 0;
                return;
            }
            if (mode == 1) {
                data.readInt();
                driver = new String(data.createByteArray(), GBK);
                byte[] record = data.dataAvail() > 0 ? data.createByteArray() : new byte[0];
                if (record.length >= 145) { // PackedRecord: 5 ints, then TransactionData
                    amount = Arrays.copyOfRange(record, 20, 26);
                    dateTime = Arrays.copyOfRange(record, 32, 38);
                }
                step = 1;
                service.sendEvent(0x602, p -> {
                    p.writeInt(2);
                    p.writeInt(aids.isEmpty() ? 0 : 1);
                    writeList(p, aids);
                    p.writeByteArray(cardAid);
                });
                return;
            }
            byte[] in = data.dataAvail() > 0 ? data.createByteArray() : new byte[0];
            switch (step++) {
                case 1: // the selected AID read back as a message: MSG_READING_CARD
                    selected = in;
                    service.sendEvent(0x602, p -> {
                        byte[] message = new byte[33];
                        message[0] = 16;
                        message[2] = (byte) in.length;
                        System.arraycopy(in, 0, message, 3, in.length);
                        p.writeInt(7);
                        p.writeByteArray(message);
                    });
                    break;
                case 2:
                    service.sendEvent(0x602, p -> {
                        p.writeInt(6);
                        p.writeByteArray(cardData(0));
                    });
                    break;
                case 3: // CVM: offline PIN (cvm 1) with the tries left
                    service.sendEvent(0x602, p -> {
                        byte[] cvm = new byte[44];
                        cvm[0] = 1;
                        cvm[1] = (byte) pinTries;
                        p.writeInt(5);
                        p.writeByteArray(cvm);
                    });
                    break;
                default: { // OfflinePinState: state, szOffPIN[30], rfu[3]
                    int end = 1;
                    while (in.length == 34 && end < 31 && in[end] != 0) {
                        end++;
                    }
                    byte[] pin = in.length == 34 ? Arrays.copyOfRange(in, 1, end) : new byte[0];
                    service.sendEvent(0x602, p -> {
                        p.writeInt(11);
                        p.writeInt(pinTries);
                        p.writeByteArray(pin);
                        p.writeByteArray(keys.isEmpty() ? new byte[0] : keys.get(0));
                    });
                }
            }
        }

        /** Result [0 approved | 1 declined][CardTransData]; an approved run is paid and logged. */
        void finish(TerminalService service, boolean approved) {
            step = 0;
            byte[] before = balance.clone();
            if (approved) {
                balance = bcd(Long.parseLong(hex(balance)) - Long.parseLong(hex(amount)));
                byte[] log = new byte[321]; // TransRequestInfo
                log[0] = 1;
                System.arraycopy(amount, 0, log, 1, 6);
                log[14] = 1;
                System.arraycopy(dateTime, 0, log, 15, 3);
                log[18] = 1;
                System.arraycopy(dateTime, 3, log, 19, 3);
                logs.computeIfAbsent(hex(selected), k -> new ArrayList<>()).add(log);
                byte[] ec = new byte[110]; // EcTransLog
                ec[0] = (byte) 0x9F;
                ec[1] = 0x79;
                System.arraycopy(before, 0, ec, 2, 6);
                System.arraycopy(balance, 0, ec, 8, 6);
                ec[14] = 1;
                System.arraycopy(dateTime, 0, ec, 15, 3);
                ecLogs.computeIfAbsent(hex(selected), k -> new ArrayList<>()).add(ec);
            }
            byte[] result = cardData(approved ? 0x40 : 0x00);
            service.sendEvent(0x602, p -> {
                p.writeInt(8);
                p.writeInt(approved ? 0 : 1);
                p.writeByteArray(result);
            });
        }

        /** CardTransData (744): acType, cvm, panLen, pan[10] ... balanceFlag@26, balance@27, tlvLen@440. */
        byte[] cardData(int acType) {
            byte[] card = new byte[744];
            card[0] = (byte) acType;
            card[2] = (byte) pan.length;
            System.arraycopy(pan, 0, card, 3, pan.length);
            card[26] = 1;
            System.arraycopy(balance, 0, card, 27, 6);
            byte[] tlv = concat(new byte[] {(byte) 0x9F, 0x02, 6}, amount);
            card[440] = (byte) tlv.length;
            System.arraycopy(tlv, 0, card, 444, tlv.length);
            return card;
        }
    }

    static void writeList(Parcel p, List<byte[]> items) {
        p.writeInt(items.size());
        for (byte[] item : items) {
            p.writeByteArray(item);
        }
    }

    static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    static byte[] bcd(long value) {
        byte[] out = new byte[6];
        for (int i = 5; i >= 0; i--, value /= 100) {
            out[i] = (byte) ((value / 10 % 10) << 4 | value % 10);
        }
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
