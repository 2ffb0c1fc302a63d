// Stand-in for the UHF reader SDK that KLW_UH55EH2 uses: one tag of a real-time inventory.
package com.android.hdhe.uhf.readerInterface;

public class TagModel {
    private final byte[] mEpcBytes;

    public TagModel(byte[] epc) {
        mEpcBytes = epc;
    }

    public byte[] getmEpcBytes() {
        return mEpcBytes;
    }
}
