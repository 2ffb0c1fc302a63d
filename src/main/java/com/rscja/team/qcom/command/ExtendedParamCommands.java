/*
 * Builds parameter frames for sub-codes 0x0E through 0x13 (14 to 19) under code 161 and checks the
 * matching replies under code 162. Each buildParamNCommand sends the two-byte payload {sub-code,
 * value}. Each isAckN passes only when the reply payload starts with that same sub-code followed
 * by 0x01. Sub-codes 0x10 and 0x11 use the same bytes and layout as in BasicParamCommands.
 */
package com.rscja.team.qcom.command;

public class ExtendedParamCommands extends ReaderCommandBase
{
    public boolean isAck14(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        // The null test and the length test run before any indexing, so a null or one-byte payload
        // gives false rather than an exception.
        return ack != null && ack.length >= 2 && ack[0] == 0x0E && ack[1] == 0x01;
    }

    public boolean isAck15(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x0F && ack[1] == 0x01;
    }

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

    public boolean isAck18(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x12 && ack[1] == 0x01;
    }

    public boolean isAck19(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x13 && ack[1] == 0x01;
    }

    public byte[] buildParam14Command(int value)
    {
        // 0x0E is 14. The value is cut to its low byte, so 260 is sent as 0x04.
        byte[] parameters = {0x0E, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam15Command(int value)
    {
        byte[] parameters = {0x0F, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam16Command(int value)
    {
        byte[] parameters = {0x10, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam17Command(int value)
    {
        byte[] parameters = {0x11, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam18Command(int value)
    {
        byte[] parameters = {0x12, (byte)value};
        return buildSendData(161, parameters);
    }

    public byte[] buildParam19Command(int value)
    {
        byte[] parameters = {0x13, (byte)value};
        return buildSendData(161, parameters);
    }
}
