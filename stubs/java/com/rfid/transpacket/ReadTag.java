// Stand-in for the back-clip reader SDK (serial UHF reader): one tag of an inventory.
package com.rfid.transpacket;

public class ReadTag {
    public int antId;
    public int rssi;
    /** EPC, hex */
    public String epcId;
    /** the memory the inventory read besides the EPC (hex), or null */
    public String memId;
}
