// Stand-in for the handheld reader SDK's serial-port helpers: hex text of bytes, as KLW_UH55EH3
// calls it.
package cn.pda.serialport;

public class Tools {

    /** Upper-case hex of the first size bytes, no separators. */
    public static String Bytes2HexString(byte[] b, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < size && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
