package com.calvovan.qrcode;

/**
 * The KLW_UH55EY1 scanner works as the KLW_UH55EH3 one does: ScanUtil and the "com.rfid.SCAN"
 * broadcast.
 */
public class KLW_UH55EY1_QR extends KLW_UH55EH3_QR {
}
