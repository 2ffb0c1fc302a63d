package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayDeque;
import java.util.Deque;

import rf.sim.RfField;

/**
 * Stand-in for the UART UHF reader SDK that KLW_UH55EC2 drives: one
 * module on the simulated field rf.sim.RfField. init succeeds while a reader is present on the
 * field; every other call fails (false, null, -1) until then. startInventoryTag takes one round of
 * the field's tags that pass the filter into a buffer that readTagFromBuffer empties; the report
 * mode decides whether each report carries the TID or reserved and user words. Reads and writes
 * act on the first tag in the field (that passes the given filter). Power, session and frequency mode are stored and read
 * back, and kept across free and init as a module keeps them.
 */
public class RFIDWithUHFUART {
    private static RFIDWithUHFUART instance;

    private boolean open;
    private boolean inventory;
    private final Deque<UHFTAGInfo> buffer = new ArrayDeque<>();
    private int filterBank;
    private int filterPtr;
    private int filterLen;
    private byte[] filterData;
    private boolean withTid;
    private int reservedPtr, reservedLen, userPtr, userLen;
    private int power = 30;
    private int session;
    private int frequencyMode;

    public static synchronized RFIDWithUHFUART getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUART();
        }
        return instance;
    }

    public synchronized boolean init() {
        open = RfField.readerAttached;
        return open;
    }

    public synchronized boolean free() {
        stopInventory();
        open = false;
        return true;
    }

    public synchronized boolean startInventoryTag() {
        if (!open) {
            return false;
        }
        buffer.clear();
        for (RfField.Tag tag : RfField.tags()) {
            if (RfField.matches(tag, filterBank, filterPtr, filterLen, filterData)) {
                String tid = withTid ? RfField.hex(tag.tid()) : null;
                String reserved = reservedLen > 0 ? read(tag, "00000000", RfField.RESERVED, reservedPtr, reservedLen) : null;
                String user = userLen > 0 ? read(tag, "00000000", RfField.USER, userPtr, userLen) : null;
                buffer.add(new UHFTAGInfo(tag.epcHex(), tid, reserved, user, String.valueOf(tag.rssi),
                        String.valueOf(tag.antenna), 1));
            }
        }
        inventory = true;
        return true;
    }

    public synchronized boolean stopInventory() {
        inventory = false;
        buffer.clear();
        return open;
    }

    /** The next tag of the running inventory; null when the buffer is empty. */
    public synchronized UHFTAGInfo readTagFromBuffer() {
        return inventory ? buffer.poll() : null;
    }

    /** bank and bitPtr address the bank's bits (bit 32 of the EPC bank is the EPC's first); bitLen 0 turns the filter off */
    public synchronized boolean setFilter(int bank, int bitPtr, int bitLen, String hex) {
        if (!open) {
            return false;
        }
        filterBank = bank;
        filterPtr = bitPtr;
        filterLen = bitLen;
        filterData = RfField.bytes(hex);
        return true;
    }

    public synchronized boolean setEPCMode() {
        withTid = false;
        reservedLen = userLen = 0;
        return open;
    }

    public synchronized boolean setEPCAndTIDMode() {
        withTid = open;
        reservedLen = userLen = 0;
        return open;
    }

    /** EPC with the reserved and user words named (a length of 0 names none): reports carry them, not the TID */
    public synchronized boolean setEPCAndUserReservedModeEx(int bank, int reservedPtr, int reservedLen, int userPtr, int userLen) {
        withTid = false;
        this.reservedPtr = reservedPtr;
        this.reservedLen = reservedLen;
        this.userPtr = userPtr;
        this.userLen = userLen;
        return open;
    }

    public synchronized boolean writeData(String password, int bank, int ptr, int cnt, String hex) {
        RfField.Tag tag = first(0, 0, 0, null);
        byte[] data = RfField.bytes(hex);
        return tag != null && data.length == cnt * 2 && tag.opens(RfField.bytes(password)) && tag.write(bank, ptr, data);
    }

    public synchronized String readData(String password, int bank, int ptr, int cnt) {
        return read(first(0, 0, 0, null), password, bank, ptr, cnt);
    }

    public synchronized String readData(String password, int filterBank, int filterPtr, int filterCnt, String filterHex,
                                        int bank, int ptr, int cnt) {
        return read(first(filterBank, filterPtr, filterCnt, RfField.bytes(filterHex)), password, bank, ptr, cnt);
    }

    public synchronized int getPower() {
        return open ? power : -1;
    }

    public synchronized boolean setPower(int power) {
        if (!open || power <= 0 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public synchronized Gen2Entity getGen2() {
        if (!open) {
            return null;
        }
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQuerySession(session);
        return gen2;
    }

    public synchronized boolean setGen2(Gen2Entity gen2) {
        if (!open || gen2 == null || gen2.getQuerySession() < 0 || gen2.getQuerySession() > 3) {
            return false;
        }
        session = gen2.getQuerySession();
        return true;
    }

    public synchronized boolean setFrequencyMode(int mode) {
        if (!open) {
            return false;
        }
        frequencyMode = mode;
        return true;
    }

    public synchronized int getFrequencyMode() {
        return open ? frequencyMode : -1;
    }

    private RfField.Tag first(int bank, int bitPtr, int bitLen, byte[] mask) {
        if (!open) {
            return null;
        }
        for (RfField.Tag tag : RfField.tags()) {
            if (RfField.matches(tag, bank, bitPtr, bitLen, mask)) {
                return tag;
            }
        }
        return null;
    }

    private static String read(RfField.Tag tag, String password, int bank, int ptr, int cnt) {
        if (tag == null || !tag.opens(RfField.bytes(password))) {
            return null;
        }
        byte[] data = tag.read(bank, ptr, cnt);
        return data == null ? null : RfField.hex(data);
    }
}
