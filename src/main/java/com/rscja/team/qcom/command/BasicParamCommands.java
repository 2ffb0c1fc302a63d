/*
 * Builds two-byte parameter frames under code 161 and checks replies under code 162; each builder
 * sends {sub-code, value}, and its ack test expects the reply to start with that sub-code and then
 * 0x01.
 */
package com.rscja.team.qcom.command;

public class BasicParamCommands extends ReaderCommandBase
{
    public boolean isAck16(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x10 && ack[1] == 0x01;
    }

    public boolean isAck17(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x11 && ack[1] == 0x01;
    }

    public byte[] buildParam16Command(int value)
    {
        // (byte)value keeps only the low 8 bits, so a value of 300 goes out as 0x2C.
        byte[] parameters = {0x10, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam17Command(int value)
    {
        byte[] parameters = {0x11, (byte)value};
        return buildSendData(161, parameters);
    }
}
