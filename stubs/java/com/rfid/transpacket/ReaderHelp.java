// Stand-in for the back-clip reader SDK (serial UHF reader): ReaderHelp, the reader on its serial
// port. It works on the simulated field rf.sim.RfField: inventories report the field's tags that
// match the parameter set, reads and LED lighting go to the tags' memory, and power, region,
// parameters and config blocks are stored and read back.
package com.rfid.transpacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import rf.sim.RfField;

public class ReaderHelp {
    private static final int OK = 0, FAIL = -1;
    /** the model code this simulated reader reports */
    private static final int READER_TYPE = 0x70;
    /** the reserved-bank TD word of an LED tag */
    private static final int TD_WORD = 127;
    private static final long ROUND_MS = 50;
    /** a serial port is held by one reader at a time */
    private static final Map<String, ReaderHelp> PORTS = new HashMap<>();

    private String port;
    private ReaderParameter parameter = new ReaderParameter();
    private TagCallback callback;
    private volatile Thread inventory;
    private byte power = 30;
    private byte band;
    private final byte[] channels = new byte[2];
    private final Map<Integer, byte[]> config = new HashMap<>();

    public int Connect(String port, int baudRate, int logSwitch) {
        synchronized (PORTS) {
            ReaderHelp holder = PORTS.get(port);
            if (port == null || port.isEmpty() || (holder != null && holder != this)) {
                return FAIL;
            }
            PORTS.put(port, this);
            this.port = port;
            return OK;
        }
    }

    public int DisConnect() {
        StopRead();
        synchronized (PORTS) {
            if (port == null) {
                return FAIL;
            }
            PORTS.remove(port);
            port = null;
            return OK;
        }
    }

    public int GetReaderType() {
        return port == null ? FAIL : READER_TYPE;
    }

    public synchronized ReaderParameter GetInventoryPatameter() {
        return parameter.copy();
    }

    public synchronized int SetInventoryPatameter(ReaderParameter p) {
        if (port == null) {
            return FAIL;
        }
        parameter = p.copy();
        return OK;
    }

    public synchronized int ClearMaskList() {
        if (port == null) {
            return FAIL;
        }
        parameter.MaskLen = 0;
        parameter.MaskData = null;
        return OK;
    }

    public void SetCallBack(TagCallback callback) {
        this.callback = callback;
    }

    public int SetRfPower(byte power) {
        if (port == null) {
            return FAIL;
        }
        this.power = power;
        return OK;
    }

    public int SetRegion(byte band, byte startChannel, byte endChannel) {
        if (port == null) {
            return FAIL;
        }
        this.band = band;
        channels[0] = startChannel;
        channels[1] = endChannel;
        return OK;
    }

    public int SetCfgParameter(byte group, byte id, byte[] value, int length) {
        if (port == null || length < 0 || length > value.length) {
            return FAIL;
        }
        config.put((group & 0xFF) << 8 | (id & 0xFF), Arrays.copyOf(value, length));
        return OK;
    }

    /** Fills power and band with what was set; version, scan time and antenna are not simulated. */
    public int GetReaderInformation(byte[] version, byte[] power, byte[] band, byte[] scanTime, byte[] antenna) {
        if (port == null) {
            return FAIL;
        }
        power[0] = this.power;
        band[0] = this.band;
        return OK;
    }

    /** Reads num words of a bank from the tag with this EPC (empty: the first tag that answers); hex or null. */
    public String ReadData_G2(String epc, byte mem, int wordPtr, byte num, String password) {
        RfField.Tag tag = target(epc);
        byte[] data = tag == null ? null : read(tag, mem, wordPtr, num, RfField.bytes(password));
        return data == null ? null : RfField.hex(data);
    }

    /** Lights the LED of the tag with this EPC (empty: the first tag that answers). */
    public int LedOn_kx2005x(String epc, String password, byte power) {
        RfField.Tag tag = target(epc);
        return tag != null && read(tag, RfField.RESERVED, RfField.LED_WORD, 1, RfField.bytes(password)) != null ? OK : FAIL;
    }

    /** Inventory with the parameter set: each round reports every matching tag to the callback. */
    public int StartRead() {
        ReaderParameter p = GetInventoryPatameter();
        return run(tag -> {
            if (!masked(p, tag)) {
                return null;
            }
            String mem = null;
            if (p.IvtType == 1) {
                byte[] data = read(tag, p.Memory, p.WordPtr, p.Length, new byte[4]);
                if (data == null) {
                    return null;
                }
                mem = RfField.hex(data);
            }
            return report(tag, mem);
        });
    }

    /** LED inventory: lights and reports (with their TD word) the tags the mask selects. */
    public int StartInventoryLed(int mode, MaskEPC mask) {
        ReaderParameter p = GetInventoryPatameter();
        return run(tag -> {
            if (!masked(p, tag) || (mask.EPCA != null && !tag.epcHex().startsWith(mask.EPCA.toUpperCase()))) {
                return null;
            }
            byte[] td = read(tag, RfField.RESERVED, TD_WORD, 1, new byte[4]);
            if (td == null || (mask.EPCB != null && !mask.EPCB.isEmpty() && !RfField.hex(td).equalsIgnoreCase(mask.EPCB))
                    || read(tag, RfField.RESERVED, RfField.LED_WORD, 1, new byte[4]) == null) {
                return null;
            }
            return report(tag, RfField.hex(td));
        });
    }

    /** Ends the inventory; the callback hears StopReadCallBack once its last round is over. */
    public int StopRead() {
        if (port == null) {
            return FAIL;
        }
        inventory = null;
        return OK;
    }

    public int StopInventoryLed() {
        return StopRead();
    }

    private synchronized int run(Function<RfField.Tag, ReadTag> answer) {
        if (port == null) {
            return FAIL;
        }
        // a new inventory takes the place of one still running
        TagCallback cb = callback;
        Thread thread = new Thread(() -> {
            while (inventory == Thread.currentThread()) {
                for (RfField.Tag tag : RfField.tags()) {
                    ReadTag read = answer.apply(tag);
                    if (read != null && cb != null && inventory == Thread.currentThread()) {
                        cb.tagCallback(read);
                    }
                }
                try {
                    Thread.sleep(ROUND_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (cb != null) {
                cb.StopReadCallBack();
            }
        });
        inventory = thread;
        thread.start();
        return OK;
    }

    private RfField.Tag target(String epc) {
        if (port == null) {
            return null;
        }
        if (epc != null && !epc.isEmpty()) {
            return RfField.find(epc);
        }
        List<RfField.Tag> tags = RfField.tags();
        return tags.isEmpty() ? null : tags.get(0);
    }

    private static boolean masked(ReaderParameter p, RfField.Tag tag) {
        int bitPtr = (p.MaskAdr[0] & 0xFF) << 8 | (p.MaskAdr[1] & 0xFF);
        return RfField.matches(tag, p.MaskMem, bitPtr, p.MaskLen & 0xFF, p.MaskData);
    }

    /** The reserved bank answers only to the access password. */
    private static byte[] read(RfField.Tag tag, int bank, int wordPtr, int words, byte[] password) {
        if (bank == RfField.RESERVED && !tag.opens(password)) {
            return null;
        }
        return tag.read(bank, wordPtr, words);
    }

    private static ReadTag report(RfField.Tag tag, String mem) {
        ReadTag read = new ReadTag();
        read.antId = tag.antenna;
        read.rssi = tag.rssi;
        read.epcId = tag.epcHex();
        read.memId = mem;
        return read;
    }
}
