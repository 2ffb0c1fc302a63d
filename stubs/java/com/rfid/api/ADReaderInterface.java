// Stand-in for the Bluetooth UHF reader SDK that KLW_UR01PAN uses: the connection to the reader,
// on the simulated field rf.sim.RfField. An inventory round collects one report per tag in the
// field; its air time is cut short by RDR_SetCommuImmeTimeout (then the result is -21). Config
// blocks are read and written in the reader's working copy; RDR_SaveConfigBlock keeps a block
// over a close and the next open.
package com.rfid.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rf.sim.RfField;

public class ADReaderInterface {
    /** Set by a test to make RDR_Open fail, as when the reader is out of Bluetooth range. */
    public static volatile boolean unavailable;

    static final int OK = 0, ERR_NOT_OPEN = -1, ERR_PARAM = -2, ERR_INTERRUPTED = -21;
    private static final int BLOCK_SIZE = 14;
    private static final long ROUND_MS = 10;
    /** the blocks the reader keeps when switched off */
    private static final Map<Integer, byte[]> savedBlocks = new HashMap<>();

    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Object air = new Object();
    private boolean open;
    private boolean cut;
    private List<TagReport> reports = new ArrayList<>();
    private int next;

    /** One tag of an inventory round, as RDR_GetTagDataReport hands it out. */
    static final class TagReport {
        final int antenna;
        final int rssi;
        final byte[] epc;

        TagReport(RfField.Tag tag) {
            antenna = tag.antenna;
            rssi = tag.rssi;
            epc = tag.epc();
        }
    }

    public synchronized int RDR_Open(String connectParam) {
        if (unavailable || connectParam == null || !connectParam.contains("CommType=BLUETOOTH")) {
            return ERR_NOT_OPEN;
        }
        blocks.clear();
        synchronized (savedBlocks) {
            for (Map.Entry<Integer, byte[]> e : savedBlocks.entrySet()) {
                blocks.put(e.getKey(), e.getValue().clone());
            }
        }
        open = true;
        return OK;
    }

    public synchronized boolean isReaderOpen() {
        return open;
    }

    public synchronized int RDR_Close() {
        open = false;
        RDR_SetCommuImmeTimeout();
        return OK;
    }

    /** Ends the exchange going on now (an inventory round) at once. */
    public void RDR_SetCommuImmeTimeout() {
        synchronized (air) {
            cut = true;
            air.notifyAll();
        }
    }

    public synchronized int RDR_ReadCfgBlock(byte block, byte[] content) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        byte[] stored = blocks.computeIfAbsent((int) block, b -> new byte[BLOCK_SIZE]);
        if (content == null || content.length < stored.length) {
            return ERR_PARAM;
        }
        System.arraycopy(stored, 0, content, 0, stored.length);
        return OK;
    }

    /** Writes the bytes of content whose bit is set in mask (bit i for byte i). */
    public synchronized int RDR_WriteConfigBlock(byte block, byte[] content, int length, int mask) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        byte[] stored = blocks.computeIfAbsent((int) block, b -> new byte[BLOCK_SIZE]);
        if (content == null || length > content.length || length > stored.length) {
            return ERR_PARAM;
        }
        for (int i = 0; i < length && i < 32; i++) {
            if ((mask >> i & 1) != 0) {
                stored[i] = content[i];
            }
        }
        return OK;
    }

    public synchronized int RDR_SaveConfigBlock(byte block) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        byte[] stored = blocks.computeIfAbsent((int) block, b -> new byte[BLOCK_SIZE]);
        synchronized (savedBlocks) {
            savedBlocks.put((int) block, stored.clone());
        }
        return OK;
    }

    /** An empty list of inventory rules: the round looks for every ISO 18000-6C tag. */
    public static Object RDR_CreateInvenParamSpecList() {
        return new ArrayList<Object>();
    }

    /**
     * One inventory round over the antennas given (none: every antenna); its reports replace the
     * last round's.
     */
    public int RDR_TagInventory(byte aiType, byte[] antennas, int antennaCount, Object paramSpecList) {
        List<TagReport> found = new ArrayList<>();
        synchronized (this) {
            if (!open) {
                return ERR_NOT_OPEN;
            }
            for (RfField.Tag tag : RfField.tags()) {
                if (onAntenna(tag.antenna, antennas, antennaCount)) {
                    found.add(new TagReport(tag));
                }
            }
        }
        boolean interrupted;
        synchronized (air) {
            cut = false;
            try {
                air.wait(ROUND_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cut = true;
            }
            interrupted = cut;
        }
        synchronized (this) {
            reports = found;
            next = 0;
        }
        return interrupted ? ERR_INTERRUPTED : OK;
    }

    /** 1: the first report of the last round, 2: the next one; null past the last. */
    public synchronized Object RDR_GetTagDataReport(byte mode) {
        if (mode == 1) {
            next = 0;
        } else if (mode != 2) {
            return null;
        }
        return next < reports.size() ? reports.get(next++) : null;
    }

    private static boolean onAntenna(int antenna, byte[] antennas, int count) {
        if (antennas == null || count <= 0) {
            return true;
        }
        for (int i = 0; i < count && i < antennas.length; i++) {
            if (antennas[i] == antenna) {
                return true;
            }
        }
        return false;
    }
}
