// Stand-in for the back-clip reader SDK (serial UHF reader): the inventory parameter block.
package com.rfid.transpacket;

public class ReaderParameter {
    public int Session;
    /** 0: EPC only; 1: each tag also gives Length words of bank Memory from WordPtr */
    public int IvtType;
    public int Memory;
    public int WordPtr;
    public int Length;
    /** EPC mask: bank, bit address (two bytes, big-endian), length in bits and the mask bits */
    public byte MaskMem;
    public byte[] MaskAdr = new byte[2];
    public byte MaskLen;
    public byte[] MaskData;

    ReaderParameter copy() {
        ReaderParameter p = new ReaderParameter();
        p.Session = Session;
        p.IvtType = IvtType;
        p.Memory = Memory;
        p.WordPtr = WordPtr;
        p.Length = Length;
        p.MaskMem = MaskMem;
        p.MaskAdr = MaskAdr.clone();
        p.MaskLen = MaskLen;
        p.MaskData = MaskData == null ? null : MaskData.clone();
        return p;
    }
}
