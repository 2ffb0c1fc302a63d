// Stand-in for the back-clip reader SDK (serial UHF reader): receives inventory results.
package com.rfid.transpacket;

public interface TagCallback {
    void tagCallback(ReadTag tag);

    /** the inventory (plain or LED) has ended */
    void StopReadCallBack();
}
