// Stand-in for the UHF reader SDK that KLW_UH55EH2 uses: the reader module, on the simulated field
// rf.sim.RfField. selectEPC picks the tag that the following reads and writes address (an empty
// selection: the first tag that answers); inventories always see the whole field. A failed read
// gives an empty array.
package com.android.hdhe.uhf.reader;

import com.android.hdhe.uhf.readerInterface.TagModel;

import java.util.ArrayList;
import java.util.List;

import rf.sim.RfField;

public class UhfReader {
    /** Set by a test to make getInstance fail, as when the module does not answer. */
    public static volatile boolean unavailable;

    private static UhfReader instance;

    private volatile boolean open = true;
    private volatile byte[] selected = new byte[0];
    private volatile int outputPower;

    private UhfReader() {
    }

    public static synchronized UhfReader getInstance() {
        if (unavailable) {
            return null;
        }
        if (instance == null) {
            instance = new UhfReader();
        }
        return instance;
    }

    public void close() {
        synchronized (UhfReader.class) {
            open = false;
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The EPCs of the tags in the field; the multi-tag inventory runs within this call. */
    public List<byte[]> inventoryMulti() {
        List<byte[]> epcs = new ArrayList<>();
        for (TagModel tag : inventoryRealTime()) {
            epcs.add(tag.getmEpcBytes());
        }
        return epcs;
    }

    /** Nothing goes on between inventoryMulti calls, so there is nothing left to stop. */
    public void stopInventoryMulti() {
    }

    public List<TagModel> inventoryRealTime() {
        List<TagModel> tags = new ArrayList<>();
        if (open) {
            for (RfField.Tag tag : RfField.tags()) {
                tags.add(new TagModel(tag.epc()));
            }
        }
        return tags;
    }

    public void selectEPC(byte[] epc) {
        selected = epc == null ? new byte[0] : epc.clone();
    }

    public byte[] readFrom6C(int bank, int addr, int count, byte[] password) {
        RfField.Tag tag = target(password);
        byte[] data = tag == null ? null : tag.read(bank, addr, count);
        return data == null ? new byte[0] : data;
    }

    /** Writes count words of data from the start of data. */
    public boolean writeTo6C(byte[] password, int bank, int addr, int count, byte[] data) {
        RfField.Tag tag = target(password);
        if (tag == null || data == null || count <= 0 || data.length < count * 2) {
            return false;
        }
        byte[] words = new byte[count * 2];
        System.arraycopy(data, 0, words, 0, words.length);
        return tag.write(bank, addr, words);
    }

    public boolean setOutputPower(int power) {
        if (!open) {
            return false;
        }
        outputPower = power;
        return true;
    }

    private RfField.Tag target(byte[] password) {
        if (!open) {
            return null;
        }
        RfField.Tag tag = RfField.find(selected);
        return tag != null && tag.opens(password) ? tag : null;
    }
}
