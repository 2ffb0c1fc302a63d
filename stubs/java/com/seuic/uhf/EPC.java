// Stand-in for the com.seuic.uhf reader SDK: one tag as an inventory reports it, read off rf.sim.RfField.
package com.seuic.uhf;

public class EPC {
    public int rssi;
    /** times the tag answered in the round that reported it */
    public int count;
    String id = "";
    String embeded = "";

    /** The EPC, hex. */
    public String getId() {
        return id;
    }

    /** The embedded data read with the tag (block 30), hex; empty when none was asked or read. */
    public String getEmbeded() {
        return embeded;
    }
}
