// Stand-in for the back-clip reader SDK (serial UHF reader): the selection of an LED inventory.
package com.rfid.transpacket;

public class MaskEPC {
    /** EPC the tags start with (hex; empty: every tag) */
    public String EPCA;
    /** TD word the tags hold (hex; empty: any) */
    public String EPCB;
}
