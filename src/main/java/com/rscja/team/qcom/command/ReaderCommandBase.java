/*
 * Encodes commands for a reader as byte frames and decodes its replies, leaving the framing to
 * buildSendData, parseReceiveData and parseSubCommandReceiveData inherited from
 * ProtocolParserBase. Most commands go out under code 161 with a payload whose first byte is a
 * sub-code. Most replies are unwrapped under code 162, where the first payload byte echoes that
 * sub-code and the second must be 0x01 for the check to pass. Antenna and power commands use their
 * own codes (16, 40 to 43, 74 to 77). Builders and parsers pair up by sub-code; for example,
 * buildIpConfigCommand writes 0x18 and isAck24 looks for 0x18. The class declares no fields, so
 * its methods can be called in any order.
 */
package com.rscja.team.qcom.command;

import android.util.Log;

import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.team.qcom.deviceapi.ProtocolParserBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderCommandBase extends ProtocolParserBase
{
    /**
     * This check is stricter than most: the payload must be exactly two bytes, 0x19 (25) then
     * 0x01, so any trailing byte makes it false. buildWifiConfigCommand sends the same sub-code
     * 0x19.
     */
    public boolean isWifiSetAck25(byte[] parameters)
    {
        byte[] ack = parseSubCommandReceiveData(162, 25, parameters);
        return ack != null && ack.length == 2 && ack[0] == 0x19 && ack[1] == 0x01;
    }

    /**
     * Returns the bytes after the two-byte header {0x22, 0x01}. A reply of exactly those two bytes
     * gives an empty array, not null. A wrong header or a null payload gives null.
     */
    public byte[] parseRawData34(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        if (ack != null && ack.length >= 2 && ack[0] == 0x22 && ack[1] == 0x01)
        {
            return Arrays.copyOfRange(ack, 2, ack.length);
        }
        return null;
    }

    /**
     * Sends sub-code 0x14 (20) with a zero argument; parseWordResult20 checks replies for the same
     * leading 0x14.
     */
    public byte[] buildStatusQueryCommand()
    {
        byte[] parameters = {0x14, 0x00};
        return buildSendData(161, parameters);
    }

    /**
     * Decodes everything after the {0x24, 0x01} header with the platform default charset, which is
     * UTF-8 on Android. A reply with only the header yields an empty string.
     */
    public String parseStringData36(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        if (ack != null && ack.length >= 2 && ack[0] == 0x24 && ack[1] == 0x01)
        {
            byte[] rawData = Arrays.copyOfRange(ack, 2, ack.length);
            return new String(rawData);
        }
        return null;
    }

    public boolean isAck41(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x29 && ack[1] == 0x01;
    }

    public byte[] getAntSendData()
    {
        return buildSendData(42, new byte[0]);
    }

    public boolean isAck56(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x38 && ack[1] == 0x01;
    }

    /**
     * Once the header {0x28, 0x01} matches, returns the third payload byte as 0 to 255, so {0x28,
     * 0x01, 0x05} gives 5. On any mismatch it returns 0xFF, which means a real reply byte of 0xFF
     * looks the same as a failed parse.
     */
    public int parseIntResult40(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        if (ack != null && ack.length >= 3 && ack[0] == 0x28 && ack[1] == 0x01)
            return ack[2] & 0xFF;
        return 0xFF;
    }

    /**
     * Checks only the sub-code byte 0x16 (22), with no status byte, and returns exactly the five
     * bytes after it as a string. Bytes past the sixth are ignored, and a payload shorter than six
     * bytes gives null.
     */
    public String parseCode22String(byte[] parameters)
    {
        byte[] ack = parseSubCommandReceiveData(162, 22, parameters);
        if (ack != null && ack.length >= 6 && ack[0] == 0x16)
        {
            return new String(ack, 1, 5);
        }
        return null;
    }

    public boolean isAck55(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x37 && ack[1] == 0x01;
    }

    /**
     * Only the first payload byte is tested; any value other than 1, and any empty or null
     * payload, gives false.
     */
    @Override
    public boolean parseBeepData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length > 0 && ack[0] == 1;
    }

    /**
     * Returns the whole code-43 payload unchanged when it has at least two bytes, without checking
     * its content. A one-byte or null payload gives null.
     */
    public byte[] parseGetAntData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(43, parameters);
        if (ack != null && ack.length > 1)
        {
            return ack;
        }
        return null;
    }

    /**
     * The first byte must be 1. Byte 1 is skipped, and bytes 2 and 3 form an unsigned big-endian
     * 16-bit value, so {1, x, 0x01, 0xF4} gives 500. Any other reply gives -1, which the 0 to
     * 65535 range can never produce.
     */
    public int parseGetAntWorkTimeReceiveData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(77, parameters);
        int value = -1;
        if (ack != null && ack.length >= 4 && ack[0] == 1)
        {
            // The & 0xFF masks stop sign extension; without them, 0xF4 would widen to -12 and
            // corrupt the OR.
            value = ((ack[2] & 0xFF) << 8) | (ack[3] & 0xFF);
        }
        return value;
    }

    /**
     * Requires at least two bytes with 0x08 first, then returns the second byte unsigned (0 to
     * 255). -1 marks a reply that could not be used.
     */
    public int parseGetReaderBeepStatusData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        int value = -1;
        if (ack != null && ack.length > 1 && ack[0] == 0x08)
        {
            value = ack[1] & 0xFF;
        }
        return value;
    }

    /**
     * A code-41 reply counts as success only when its first byte is 1.
     */
    public boolean parseSetAntData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(41, parameters);
        if (ack != null && ack.length > 0 && ack[0] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the same rule as parseSetAntData, applied to the code-75 reply.
     */
    public boolean parseSetAntWorkTimeReceiveData(byte[] parameters)
    {
        byte[] ack = parseReceiveData(75, parameters);
        if (ack != null && ack.length > 0 && ack[0] == 1)
        {
            return true;
        }
        return false;
    }

    public boolean isAck35(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x23 && ack[1] == 0x01;
    }

    /**
     * Looks for sub-code 0x17 (23), which buildWriteCommand23 sends, and demands at least four
     * payload bytes even though only the first two are inspected.
     */
    public boolean isAck23(byte[] parameters)
    {
        byte[] ack = parseSubCommandReceiveData(162, 23, parameters);
        return ack != null && ack.length >= 4 && ack[0] == 0x17 && ack[1] == 0x01;
    }

    /**
     * The reply must be exactly {0x20, 0x01}; a longer payload fails even when its first two bytes
     * match.
     */
    public boolean isAck32(byte[] parameters)
    {
        byte[] ack = parseSubCommandReceiveData(162, 32, parameters);
        return ack != null && ack.length == 2 && ack[0] == 0x20 && ack[1] == 0x01;
    }

    /**
     * 0x27 (39) is the sub-code buildSelectCommand sends.
     */
    public boolean isAck39(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x27 && ack[1] == 0x01;
    }

    /**
     * Only the first two bytes are compared, so a reply starting {0x0D, 0x01} passes whatever
     * follows.
     */
    public boolean isAck13(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x0D && ack[1] == 0x01;
    }

    public boolean isAck13Variant(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x0D && ack[1] == 0x01;
    }

    public boolean isAck50(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x32 && ack[1] == 0x01;
    }

    /**
     * 0x15 (21) is the sub-code buildTimedCommand21 writes first.
     */
    public boolean isAck21(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x15 && ack[1] == 0x01;
    }

    /**
     * 0x21 (33) is the sub-code buildTimedCommand33 writes first.
     */
    public boolean isAck33(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        return ack != null && ack.length >= 2 && ack[0] == 0x21 && ack[1] == 0x01;
    }

    /**
     * Strips the {0x36, 0x01} header, parses the rest as JSON text and copies its fields into a
     * new ReaderIPEntity. JSONObject.get throws JSONException for a missing key or malformed text;
     * that exception is logged and the method returns null. The String and Integer casts sit
     * outside that catch, so a value of another JSON type throws ClassCastException to the caller.
     */
    public ReaderIPEntity parseIpConfigResult(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        if (ack != null && ack.length >= 2 && ack[0] == 0x36 && ack[1] == 0x01)
        {
            byte[] data = Arrays.copyOfRange(ack, 2, ack.length);
            String msg = new String(data);
            try
            {
                JSONObject jsonObject = new JSONObject(msg);
                String ssid = (String)jsonObject.get("ssid");
                String strRssi = (String)jsonObject.get("rssi");
                String ip = (String)jsonObject.get("ipv4");
                String ipv61 = (String)jsonObject.get("");
                String ipv62 = (String)jsonObject.get("");
                String ipv63 = (String)jsonObject.get("");
                String subnetMask = (String)jsonObject.get("subnetMask");
                String gateway = (String)jsonObject.get("gateway");
                String dns1 = (String)jsonObject.get("");
                String dns2 = (String)jsonObject.get("");
                String ipv6Dns1 = (String)jsonObject.get("");
                String ipv6Dns2 = (String)jsonObject.get("");
                // Casting to Integer and unboxing requires the JSON value to be a whole number
                // that org.json parsed as an Integer. A decimal, or a number too large for an int,
                // arrives as another type and fails the cast.
                int networkType = (Integer)jsonObject.get("networkType");

                ReaderIPEntity ipEntity = new ReaderIPEntity();

                ipEntity.setGateway(gateway);
                ipEntity.setIp(ip);
                ipEntity.setDns1(dns1);
                ipEntity.setDns2(dns2);
                ipEntity.setIpv6Ip1(ipv61);
                ipEntity.setIpv6Ip2(ipv62);
                ipEntity.setIpv6Ip3(ipv63);
                ipEntity.setIpv6Dns1(ipv6Dns1);
                ipEntity.setIpv6Dns2(ipv6Dns2);
                ipEntity.setNetworkType(networkType);
                ipEntity.setSsid(ssid);
                ipEntity.setSubnetMask(subnetMask);

                return ipEntity;
            }
            catch (JSONException e)
            {
                Log.e("", "parseUHFCurrentIpConfigResultData ex=" + e.toString());
            }
        }
        return null;
    }

    public byte[] buildStopCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildStartCommand()
    {

        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildResetCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] getReaderBeepStatusSendData()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }
    public byte[] buildInventoryCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildCancelCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildGetInfoCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildSleepCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }



    /**
     * Sends sub-code 0x27 followed by the first two bytes of data. data needs at least two bytes
     * or an ArrayIndexOutOfBoundsException is thrown; any extra bytes are dropped.
     */
    public byte[] buildSelectCommand(byte[] data) {
        byte[] parameters = {0x27, data[0], data[1]};
        return buildSendData(161, parameters);
    }

    /**
     * Sends sub-code 0x30 (48) plus data[0] to data[5], a seven-byte payload. Fewer than six bytes
     * throws ArrayIndexOutOfBoundsException, and more are ignored.
     */
    public byte[] buildFilterCommand(byte[] data) {
        byte[] parameters = {0x30, data[0], data[1], data[2], data[3], data[4], data[5]};
        return buildSendData(161, parameters);
    }

    /**
     * The code-76 payload is the antenna byte followed by a fixed 0x00.
     */
    public byte[] getAntWorkTimeSendData(byte antenna)
    {
        byte[] parameters = {antenna, 0x00};
        return buildSendData(76, parameters);
    }



    @Override
    public byte[] getBeepSendData(boolean beep)
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }


    public byte[] buildWakeCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    /**
     * The code-40 payload is the antenna char cut to its low 8 bits, then data[0] and data[1]. The
     * char '1' goes out as 0x31, not 0x01.
     */
    public byte[] setAntSendData(char antenna, byte[] data)
    {
        byte[] parameters = {(byte)antenna, data[0], data[1]};
        return buildSendData(40, parameters);
    }


    /**
     * Checks only the 0x14 sub-code, with no status byte, then joins bytes 1 and 2 big-endian, so
     * {0x14, 0x01, 0x2C} gives 300. The result is 0 to 65535, or -1 for a null, short or
     * mismatched payload.
     */
    public int parseWordResult20(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        int data = -1;
        if (ack != null && ack.length >= 3 && ack[0] == 0x14)
        {
            // Shift binds tighter than &, and & tighter than |, so this reads as ((ack[1] & 0xFF)
            // << 8) | (ack[2] & 0xFF).
            data = (ack[1] & 0xFF) << 8 | ack[2] & 0xFF;
        }
        return data;
    }

    /**
     * The reply must be exactly {0x18, 0x01} under sub-command 24, the sub-code
     * buildIpConfigCommand sends.
     */
    public boolean isAck24(byte[] parameters)
    {
        byte[] ack = parseSubCommandReceiveData(162, 24, parameters);
        return ack != null && ack.length == 2 && ack[0] == 0x18 && ack[1] == 0x01;
    }

    /**
     * Decodes the bytes after the {0x25, 0x01} header with the default charset. A header-only
     * reply gives an empty string; a mismatch gives null.
     */
    public String parseStringResult37(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        String str = null;
        if (ack != null && ack.length >= 2 && ack[0] == 0x25 && ack[1] == 0x01)
        {
            byte[] data = Arrays.copyOfRange(ack, 2, ack.length);
            str = new String(data);
        }
        return str;
    }
    /**
     * Uses the same rule as parseStringResult37, but for sub-code 0x26 (38).
     */
    public String parseStringResult38(byte[] parameters)
    {
        byte[] ack = parseReceiveData(162, parameters);
        String str = null;
        if (ack != null && ack.length >= 2 && ack[0] == 0x26 && ack[1] == 0x01)
        {
            byte[] data = Arrays.copyOfRange(ack, 2, ack.length);
            str = new String(data);
        }
        return str;
    }

    public byte[] setAntWorkTimeSendData(byte antenna, int timeout)
    {
        byte[] parameters = {};
        return buildSendData(74, parameters);
    }



    public byte[] buildReadCommand(int type)
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildInitCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildResumeCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildCloseCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    /**
     * Sends sub-code 0x17 followed by data[0] to data[5]. data needs six bytes or the array access
     * throws. isAck23 checks the reply.
     */
    public byte[] buildWriteCommand23(byte[] data)
    {
        byte[] parameters = {0x17, data[0], data[1], data[2], data[3], data[4], data[5]};
        return buildSendData(161, parameters);
    }

    public byte[] buildClearCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildReadyCommand()
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    /**
     * The payload is 9 + data.length bytes: sub-code 0x15, the timestamp as eight big-endian
     * bytes, then data copied unchanged. A timestamp of 0x0102 leaves bytes 1 to 6 zero and sets
     * byte 7 to 0x01 and byte 8 to 0x02. An empty data array gives a 9-byte payload; a null one
     * throws NullPointerException.
     */
    public byte[] buildTimedCommand21(long timestamp, byte[] data)
    {
        byte[] parameters = new byte[data.length + 9];
        parameters[0] = 0x15;
        // Each shift followed by & 0xFF isolates one byte, most significant first. The shift is
        // arithmetic, so a negative timestamp still yields its full two's-complement pattern.
        parameters[1] = (byte)(timestamp >> 56 & 0xFF);
        parameters[2] = (byte)(timestamp >> 48 & 0xFF);
        parameters[3] = (byte)(timestamp >> 40 & 0xFF);
        parameters[4] = (byte)(timestamp >> 32 & 0xFF);
        parameters[5] = (byte)(timestamp >> 24 & 0xFF);
        parameters[6] = (byte)(timestamp >> 16 & 0xFF);
        parameters[7] = (byte)(timestamp >> 8 & 0xFF);
        parameters[8] = (byte)(timestamp & 0xFF);
        // The loop starts i at 1 so that data[0] lands at index 9, right after the timestamp.
        for (int i = 1; i <= data.length; i++)
        {
            parameters[i + 8] = data[i - 1];
        }
        return buildSendData(161, parameters);
    }

    public byte[] buildPauseCommand() {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    public byte[] buildEmptyCommand(int emptyByte)  //返回空包
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    /**
     * Uses the same layout as buildTimedCommand21, but with sub-code 0x21, the byte isAck33 looks
     * for.
     */
    public byte[] buildTimedCommand33(long timestamp, byte[] data)
    {
        byte[] parameters = new byte[data.length + 9];
        parameters[0] = 0x21;
        parameters[1] = (byte)(timestamp >> 56 & 0xFF);
        parameters[2] = (byte)(timestamp >> 48 & 0xFF);
        parameters[3] = (byte)(timestamp >> 40 & 0xFF);
        parameters[4] = (byte)(timestamp >> 32 & 0xFF);
        parameters[5] = (byte)(timestamp >> 24 & 0xFF);
        parameters[6] = (byte)(timestamp >> 16 & 0xFF);
        parameters[7] = (byte)(timestamp >> 8 & 0xFF);
        parameters[8] = (byte)(timestamp & 0xFF);
        for (int i = 1; i <= data.length; i++)
        {
            parameters[i + 8] = data[i - 1];
        }
        return buildSendData(161, parameters);
    }

    /**
     * Builds a fixed 25-byte payload: [0] sub-code 0x18, [1-4] IP, [5-8] gateway, [9-12] subnet
     * mask, [13-16] DNS1, [17-20] DNS2, [21-24] port. Optional addresses that are null or empty
     * keep the array's default zeros, so every later field stays at its fixed offset.
     */
    public byte[] buildIpConfigCommand(ReaderIPEntity ipEntity)
    {
        byte[] parameters = new byte[25];
        parameters[0] = 0x18;

        String[] ipParts = ipEntity.getIp().split("\\.");
        parameters[1] = (byte) Integer.parseInt(ipParts[0]);
        parameters[2] = (byte) Integer.parseInt(ipParts[1]);
        parameters[3] = (byte) Integer.parseInt(ipParts[2]);
        parameters[4] = (byte) Integer.parseInt(ipParts[3]);

        if (ipEntity.getGateway() != null && !ipEntity.getGateway().isEmpty())
        {
            String[] gatewayParts = ipEntity.getGateway().split("\\.");
            parameters[5] = (byte) Integer.parseInt(gatewayParts[0]);
            parameters[6] = (byte) Integer.parseInt(gatewayParts[1]);
            parameters[7] = (byte) Integer.parseInt(gatewayParts[2]);
            parameters[8] = (byte) Integer.parseInt(gatewayParts[3]);
        }

        if (ipEntity.getSubnetMask() != null && !ipEntity.getSubnetMask().isEmpty())
        {
            String[] maskParts = ipEntity.getSubnetMask().split("\\.");
            parameters[9] = (byte) Integer.parseInt(maskParts[0]);
            parameters[10] = (byte) Integer.parseInt(maskParts[1]);
            parameters[11] = (byte) Integer.parseInt(maskParts[2]);
            parameters[12] = (byte) Integer.parseInt(maskParts[3]);
        }

        if (ipEntity.getDns1() != null && !ipEntity.getDns1().isEmpty())
        {
            String[] dns1Parts = ipEntity.getDns1().split("\\.");
            parameters[13] = (byte) Integer.parseInt(dns1Parts[0]);
            parameters[14] = (byte) Integer.parseInt(dns1Parts[1]);
            parameters[15] = (byte) Integer.parseInt(dns1Parts[2]);
            parameters[16] = (byte) Integer.parseInt(dns1Parts[3]);
        }
        if (ipEntity.getDns2() != null && !ipEntity.getDns2().isEmpty())
        {
            String[] dns2Parts = ipEntity.getDns2().split("\\.");
            parameters[17] = (byte) Integer.parseInt(dns2Parts[0]);
            parameters[18] = (byte) Integer.parseInt(dns2Parts[1]);
            parameters[19] = (byte) Integer.parseInt(dns2Parts[2]);
            parameters[20] = (byte) Integer.parseInt(dns2Parts[3]);
        }
        // The port is written big-endian across four bytes, so 8080 (0x1F90) becomes 00 00 1F 90.
        parameters[21] = (byte)(ipEntity.getPort() >> 24 & 0xFF);
        parameters[22] = (byte)(ipEntity.getPort() >> 16 & 0xFF);
        parameters[23] = (byte)(ipEntity.getPort() >> 8 & 0xFF);
        parameters[24] = (byte)(ipEntity.getPort() & 0xFF);

        return buildSendData(161, parameters);
    }

    public ReaderIPEntity parseIpEntityStub(byte[] parameters)
    {
        return null;
    }

    /**
     * Builds a variable-length payload in a list: 0x19, the SSID length and bytes, the password
     * length and bytes, security type, proxy and the static-IP flag. For a static IP it adds
     * twenty more bytes: four addresses and a port. An SSID "ab" and password "1234" with a
     * dynamic IP give 12 bytes: 0x19, 2, 'a', 'b', 4, '1', '2', '3', '4', security, proxy, 0.
     */
    public byte[] buildWifiConfigCommand(WifiConfig wifiConfig)
    {
        List<Byte> params = new ArrayList<>();

        params.add((byte) 0x19); //命令码

        //wifi参数 ssid及长度
        String ssid = wifiConfig.getSsid();
        // The length and each char are cast to byte, so only the low 8 bits survive. A name longer
        // than 255 chars wraps its length byte, and a char above 255 loses its high bits. Each
        // char is sent as one byte, not in an encoding such as UTF-8. A null SSID throws
        // NullPointerException.
        params.add((byte) ssid.length());
        char[] ssidChars = ssid.toCharArray();
        for (int i = 0; i < ssidChars.length; i++)
        {
            params.add((byte)ssidChars[i]);
        }
        //wifi参数 密码及长度
        String password = wifiConfig.getPassword();
        params.add((byte)password.length());
        char[] pwdChars = password.toCharArray();
        for (int i = 0; i < pwdChars.length; i++)
        {
            params.add((byte)pwdChars[i]);
        }
        //wifi的加密类型
        params.add((byte) wifiConfig.getSecurityType());
        params.add((byte) wifiConfig.getProxy());
        //wifi的ip类型, 0表示动态, 1表示静态
        params.add((byte)(wifiConfig.isStaticIp() ? 1 : 0));

        if (wifiConfig.isStaticIp()) //wifi静态
        {
            ReaderIPEntity staticIpConfig = wifiConfig.getStaticIpConfig();

            String[] ipParts = staticIpConfig.getIp().split("\\.");
            params.add((byte) Integer.parseInt(ipParts[0]));
            params.add((byte) Integer.parseInt(ipParts[1]));
            params.add((byte) Integer.parseInt(ipParts[2]));
            params.add((byte) Integer.parseInt(ipParts[3]));

            // Unlike the fixed array in buildIpConfigCommand, the list has no preset slots, so
            // each missing optional address is padded with four explicit zeros to keep the later
            // fields at fixed offsets.
            if (staticIpConfig.getGateway() != null && !staticIpConfig.getGateway().isEmpty())
            {
                String[] gatewayParts = staticIpConfig.getGateway().split("\\.");
                params.add((byte) Integer.parseInt(gatewayParts[0]));
                params.add((byte) Integer.parseInt(gatewayParts[1]));
                params.add((byte) Integer.parseInt(gatewayParts[2]));
                params.add((byte) Integer.parseInt(gatewayParts[3]));
            }
            else
            {
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
            }

            if (staticIpConfig.getSubnetMask() != null && !staticIpConfig.getSubnetMask().isEmpty())
            {
                String[] maskParts = staticIpConfig.getSubnetMask().split("\\.");
                params.add((byte) Integer.parseInt(maskParts[0]));
                params.add((byte) Integer.parseInt(maskParts[1]));
                params.add((byte) Integer.parseInt(maskParts[2]));
                params.add((byte) Integer.parseInt(maskParts[3]));
            }
            else
            {
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
            }

            if (staticIpConfig.getDns1() != null && !staticIpConfig.getDns1().isEmpty())
            {
                String[] dns1Parts = staticIpConfig.getDns1().split("\\.");
                params.add((byte) Integer.parseInt(dns1Parts[0]));
                params.add((byte) Integer.parseInt(dns1Parts[1]));
                params.add((byte) Integer.parseInt(dns1Parts[2]));
                params.add((byte) Integer.parseInt(dns1Parts[3]));
            }
            else
            {
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
            }

            if (staticIpConfig.getDns2() != null && !staticIpConfig.getDns2().isEmpty())
            {
                String[] dns2Parts = staticIpConfig.getDns2().split("\\.");
                params.add((byte) Integer.parseInt(dns2Parts[0]));
                params.add((byte) Integer.parseInt(dns2Parts[1]));
                params.add((byte) Integer.parseInt(dns2Parts[2]));
                params.add((byte) Integer.parseInt(dns2Parts[3]));
            }
            else
            {
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
                params.add((byte) 0);
            }

            // This sets the port on the caller's own ReaderIPEntity before encoding it, so the
            // passed object is changed by this call.
            staticIpConfig.setPort(0);

            params.add((byte) (staticIpConfig.getPort() >> 24 & 0xFF));
            params.add((byte) (staticIpConfig.getPort() >> 16 & 0xFF));
            params.add((byte) (staticIpConfig.getPort() >> 8 & 0xFF));
            params.add((byte) (staticIpConfig.getPort() & 0xFF));
        }

        // 将 List 转换为 byte 数组
        byte[] parameters = new byte[params.size()];
        // Each Byte is unboxed one at a time because a List<Byte> cannot be turned into a byte[]
        // directly.
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = params.get(i);
        }
        return buildSendData(161, parameters);
    }

    public WifiConfig parseWifiConfigStub(byte[] parameters)
    {
        return null;
    }

    public byte[] buildBoolCommand(boolean check)
    {
        byte[] parameters = {};
        return buildSendData(161, parameters);
    }

    /**
     * 设置RF功率
     * @param portMask   端口掩码
     * @param power   功率
     * @return 发送字节
     */
    public byte[] buildPowerCommand(int portMask, int power)
    {
        // Power is scaled by 100 and split into high and low bytes, so 30 becomes 3000 = 0x0BB8
        // and is sent as 0x0B 0xB8. Values above 655 exceed 16 bits, and only the low 16 bits are
        // kept.
        int rfPower = power * 100; //对功率进行换算
        byte high = (byte)((rfPower >> 8) & 0xFF); // 高八位
        byte low = (byte)(rfPower & 0xFF); // 低八位
        // The code-16 payload is a leading 2, the port mask cut to one byte, then the high/low
        // power pair written twice.
        byte[] parameters = {2,(byte) portMask, high,low,high,low};
        return buildSendData(16, parameters);
    }

}
