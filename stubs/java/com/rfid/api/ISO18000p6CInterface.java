// Stand-in for the Bluetooth UHF reader SDK that KLW_UR01PAN uses: reads an ISO 18000-6C tag
// report of ADReaderInterface's inventory.
package com.rfid.api;

public class ISO18000p6CInterface {

    /**
     * Fills antenna, RSSI, phase and the EPC (epcLen bytes into epc, at most epcLenMax) from a
     * report; 0 when done, ERR_PARAM for anything but a tag report or a buffer too small.
     */
    public static int ISO18000p6C_ParseTagReport(Object report, long[] ant, long[] rssi, long[] phase,
                                                 long[] epcLen, byte[] epc, long[] epcLenMax) {
        if (!(report instanceof ADReaderInterface.TagReport)) {
            return ADReaderInterface.ERR_PARAM;
        }
        ADReaderInterface.TagReport tag = (ADReaderInterface.TagReport) report;
        if (epc == null || tag.epc.length > Math.min(epc.length, epcLenMax[0])) {
            return ADReaderInterface.ERR_PARAM;
        }
        ant[0] = tag.antenna;
        rssi[0] = tag.rssi;
        phase[0] = 0;
        epcLen[0] = tag.epc.length;
        System.arraycopy(tag.epc, 0, epc, 0, tag.epc.length);
        return ADReaderInterface.OK;
    }
}
