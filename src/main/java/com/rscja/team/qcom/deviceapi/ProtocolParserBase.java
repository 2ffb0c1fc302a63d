package com.rscja.team.qcom.deviceapi;

import android.util.Log;

import java.util.Arrays;

/**
 * Reader command frames: 0x02, data length (two bytes, high byte first), command byte, data, one
 * check byte (XOR over length..data), 0x03. A reply answers command c with command c + 1.
 */
public abstract class ProtocolParserBase
{
    private static final byte HEAD = 0x02;
    private static final byte TAIL = 0x03;

    public byte[] buildSendData(int cmd, byte[] data)
    {
        // Null data is sent as an empty frame of 6 bytes.
        int len = data == null ? 0 : data.length;
        byte[] frame = new byte[len + 6];
        frame[0] = HEAD;
        // Only the low 16 bits of the length are written, so data must be at most 65535 bytes.
        frame[1] = (byte)(len >> 8 & 0xFF);
        frame[2] = (byte)(len & 0xFF);
        // Only the low byte of cmd is sent.
        frame[3] = (byte)cmd;
        if (len > 0)
        {
            System.arraycopy(data, 0, frame, 4, len);
        }
        // Example: cmd 0x10 with data {0x01} gives 02 00 01 10 01 10 03; the check byte is
        // 00^01^10^01 = 0x10.
        frame[len + 4] = checkByte(frame, len + 4);
        frame[len + 5] = TAIL;
        return frame;
    }

    /**
     * @return the data of a whole frame with command cmd and a good check byte, else null
     */
    public byte[] parseReceiveData(int cmd, byte[] frame)
    {
        if (frame == null || frame.length < 6 || frame[0] != HEAD)
        {
            return null;
        }
        int len = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
        // The length is checked before frame[len + 5] is read, so a short frame cannot index past
        // its end.
        if (frame.length != len + 6 || frame[len + 5] != TAIL)
        {
            Log.e("ProtocolParserBase", "frame not whole, len=" + frame.length);
            return null;
        }
        // cmd is compared unsigned, so only 0..255 can match. Callers pass the reply command, c +
        // 1.
        if ((frame[3] & 0xFF) != cmd)
        {
            return null;
        }
        if (frame[len + 4] != checkByte(frame, len + 4))
        {
            Log.e("ProtocolParserBase", "bad check byte, cmd=" + cmd);
            return null;
        }
        // Zero-length data gives an empty array, not null.
        return Arrays.copyOfRange(frame, 4, len + 4);
    }

    /**
     * @return as parseReceiveData, when the data also starts with the sub command
     */
    public byte[] parseSubCommandReceiveData(int cmd, int subCmd, byte[] frame)
    {
        byte[] data = parseReceiveData(cmd, frame);
        if (data == null || data.length == 0 || (data[0] & 0xFF) != subCmd)
        {
            return null;
        }
        // The returned data still starts with the sub command byte.
        return data;
    }

    private static byte checkByte(byte[] frame, int end)
    {
        byte check = 0;
        // Starts at 1 to leave the head byte out.
        for (int i = 1; i < end; i++)
        {
            check ^= frame[i];
        }
        return check;
    }

    public abstract boolean parseBeepData(byte[] parameters);

    public abstract byte[] getBeepSendData(boolean beep);
}
