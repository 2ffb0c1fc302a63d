// Stand-in for the com.seuic.uhf reader SDK: the reader service, working on the simulated field rf.sim.RfField.
package com.seuic.uhf;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rf.sim.RfField;

/**
 * One service per process, shared by its clients: open and close are counted, the reader closes
 * when the last client closes it. Tag memory is addressed in bytes (pointer and count). Parameter
 * blocks: 31 is the EPC mask (bank, start byte, byte count, a spare byte, then the mask; in the EPC
 * bank the start counts from the EPC's first byte), 30 the embedded data read with each tag (bank,
 * start byte, byte count, access password); null clears a block. Other blocks and parameters are
 * only stored.
 */
public class UHFService {
    private static final int BLOCK_EMBEDDED = 30, BLOCK_MASK = 31;
    private static final long ROUND_MS = 50;
    private static UHFService instance;

    private int clients;
    private int power;
    private String region;
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Map<Integer, byte[]> controls = new HashMap<>();
    private final List<IReadTagsListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Thread inventory;

    public static synchronized UHFService getInstance(Context context) {
        if (instance == null) {
            instance = new UHFService();
        }
        return instance;
    }

    /** Fails when no reader module answers. */
    public synchronized boolean open() {
        if (!RfField.readerAttached) {
            return false;
        }
        clients++;
        return true;
    }

    public void close() {
        synchronized (this) {
            if (clients == 0 || --clients > 0) {
                return;
            }
        }
        inventoryStop();
    }

    private synchronized boolean isOpen() {
        return clients > 0;
    }

    /** Stores the input bytes as the state of the control code and reads that state back into out. */
    public synchronized boolean IOControl(int code, byte[] in, int inLen, byte[] out, int outLen, int timeoutMs) {
        if (!isOpen()) {
            return false;
        }
        controls.put(code, Arrays.copyOf(in, inLen));
        byte[] state = controls.get(code);
        System.arraycopy(state, 0, out, 0, Math.min(Math.min(outLen, out.length), state.length));
        return true;
    }

    public synchronized boolean setParameters(int id, int value) {
        if (!isOpen()) {
            return false;
        }
        parameters.put(id, value);
        return true;
    }

    public synchronized boolean setParamBytes(int id, byte[] block) {
        if (!isOpen()) {
            return false;
        }
        if (block == null) {
            blocks.remove(id);
        } else {
            blocks.put(id, block.clone());
        }
        return true;
    }

    public synchronized boolean setRegion(String region) {
        if (!isOpen()) {
            return false;
        }
        this.region = region;
        return true;
    }

    public synchronized boolean setPower(int power) {
        if (!isOpen()) {
            return false;
        }
        this.power = power;
        return true;
    }

    public synchronized int getPower() {
        return isOpen() ? power : -1;
    }

    public void registerReadTags(IReadTagsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterReadTags(IReadTagsListener listener) {
        listeners.remove(listener);
    }

    /** Inventories the field in rounds on a thread of its own, each round to every listener. */
    public synchronized boolean inventoryStart() {
        if (!isOpen()) {
            return false;
        }
        if (inventory == null) {
            Thread thread = new Thread(this::inventoryRounds, "uhf-inventory");
            thread.setDaemon(true);
            inventory = thread;
            thread.start();
        }
        return true;
    }

    private void inventoryRounds() {
        while (inventory == Thread.currentThread()) {
            List<EPC> round = inventoryRound();
            if (!round.isEmpty()) {
                for (IReadTagsListener listener : listeners) {
                    listener.onReadTags(round);
                }
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the inventory; no round is delivered after it returns (unless called from a round). */
    public void inventoryStop() {
        Thread thread;
        synchronized (this) {
            thread = inventory;
            inventory = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One inventory round; the first tag goes into out. */
    public boolean inventoryOnce(EPC out, int timeoutMs) {
        List<EPC> round = inventoryRound();
        if (round.isEmpty()) {
            return false;
        }
        EPC first = round.get(0);
        out.id = first.id;
        out.embeded = first.embeded;
        out.rssi = first.rssi;
        out.count = first.count;
        return true;
    }

    private List<EPC> inventoryRound() {
        byte[] mask, embedded;
        synchronized (this) {
            if (!isOpen()) {
                return new ArrayList<>();
            }
            mask = blocks.get(BLOCK_MASK);
            embedded = blocks.get(BLOCK_EMBEDDED);
        }
        List<EPC> round = new ArrayList<>();
        for (RfField.Tag tag : RfField.tags()) {
            if (mask != null) {
                int bank = mask[0], start = (mask[1] & 0xFF) + (bank == RfField.EPC ? 4 : 0), len = mask[2] & 0xFF;
                byte[] bits = Arrays.copyOfRange(mask, 4, 4 + len);
                if (!RfField.matches(tag, bank, start * 8, len * 8, bits)) {
                    continue;
                }
            }
            EPC epc = new EPC();
            epc.id = tag.epcHex();
            epc.rssi = tag.rssi;
            epc.count = 1;
            if (embedded != null && tag.opens(Arrays.copyOfRange(embedded, 3, 7))) {
                byte[] data = read(tag, embedded[0], embedded[1] & 0xFF, embedded[2] & 0xFF);
                epc.embeded = data == null ? "" : RfField.hex(data);
            }
            round.add(epc);
        }
        return round;
    }

    public boolean readTagData(byte[] epc, byte[] password, int bank, int ptr, int cnt, byte[] out) {
        RfField.Tag tag = access(epc, password);
        byte[] data = tag == null ? null : read(tag, bank, ptr, cnt);
        if (data == null) {
            return false;
        }
        System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
        return true;
    }

    /** Writes whole words: pointer and count must be even. */
    public boolean writeTagData(byte[] epc, byte[] password, int bank, int ptr, int cnt, byte[] data) {
        RfField.Tag tag = access(epc, password);
        if (tag == null || ptr % 2 != 0 || cnt % 2 != 0 || data == null || cnt > data.length) {
            return false;
        }
        return tag.write(bank, ptr / 2, Arrays.copyOf(data, cnt));
    }

    /** Kills the tag when the password is its kill password. */
    public boolean killTag(byte[] password, byte[] epc) {
        return isOpen() && RfField.kill(RfField.find(epc), password);
    }

    /** Sets the tag's lock bits to the lock action. */
    public boolean lockTag(byte[] password, byte[] epc, int lockAction) {
        RfField.Tag tag = access(epc, password);
        if (tag == null) {
            return false;
        }
        tag.lockBits = lockAction;
        return true;
    }

    private RfField.Tag access(byte[] epc, byte[] password) {
        if (!isOpen()) {
            return null;
        }
        RfField.Tag tag = RfField.find(epc);
        return tag != null && tag.opens(password) ? tag : null;
    }

    private static byte[] read(RfField.Tag tag, int bank, int ptr, int cnt) {
        if (bank < 0 || bank > 3 || cnt <= 0) {
            return null;
        }
        int word = ptr / 2, words = (ptr % 2 + cnt + 1) / 2;
        byte[] data = tag.read(bank, word, words);
        if (data == null) {
            return null;
        }
        return Arrays.copyOfRange(data, ptr % 2, ptr % 2 + cnt);
    }
}
