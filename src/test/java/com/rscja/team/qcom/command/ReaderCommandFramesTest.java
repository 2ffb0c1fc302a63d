/*
 * Checks ReaderCommandBase's frame building and parsing by encoding frames and decoding them
 * again. A frame is 0x02, a two-byte length, the command byte, the data, an XOR check byte, and
 * 0x03. reply() reuses buildSendData to make well-formed replies, so each parser is tested on a
 * frame whose framing is known to be good. The last test corrupts one part at a time to show that
 * parseReceiveData then returns null. Sub-command replies carry the sub-command byte first in the
 * data, and most parsers then read a success byte after it.
 */
package com.rscja.team.qcom.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.WifiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReaderCommandFramesTest {
    private final ReaderCommandBase cmd = new ReaderCommandBase();

    /**
     * Narrows each int to a byte, so values 0x80 to 0xFF keep their bit pattern as negative signed
     * bytes.
     */
    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * Wraps data as a complete frame for the given command; the length and check byte are computed
     * by the code under test.
     */
    private byte[] reply(int command, int... data) {
        return cmd.buildSendData(command, b(data));
    }

    @Test
    public void statusQueryIsFramedAndItsReplyParsed() {
        // 0x02, length 2, command 0xA1, data 14 00, XOR of 00 02 A1 14 00 = B7, 0x03
        assertArrayEquals(b(0x02, 0x00, 0x02, 0xA1, 0x14, 0x00, 0xB7, 0x03), cmd.buildStatusQueryCommand());
        // the reply answers 0xA1 with 0xA2: 14 01 2C -> 300
        assertEquals(300, cmd.parseWordResult20(b(0x02, 0x00, 0x03, 0xA2, 0x14, 0x01, 0x2C, 0x98, 0x03)));
    }

    @Test
    public void antennaWorkTimePowerAndBeep() {
        // A frame with no data: length 0 0, command 42, and a check of 42, since the XOR of 00 00
        // 2A is 2A.
        assertArrayEquals(b(0x02, 0, 0, 42, 42, 0x03), cmd.getAntSendData());
        // The get-antenna reply uses command 43. Its data is returned as it stands, leading 1
        // included, while data holding only the byte 1 gives null.
        assertArrayEquals(b(1, 0x0F), cmd.parseGetAntData(reply(43, 1, 0x0F)));
        assertNull(cmd.parseGetAntData(reply(43, 1)));
        // Bytes 4 to 6 of the frame are its data: the antenna number taken from the char, then the
        // two mask bytes.
        assertArrayEquals(b(1, 0x00, 0x0F), Arrays.copyOfRange(cmd.setAntSendData((char) 1, b(0x00, 0x0F)), 4, 7));
        assertTrue(cmd.parseSetAntData(reply(41, 1)));
        assertFalse(cmd.parseSetAntData(reply(41, 0)));

        assertArrayEquals(b(2, 0), Arrays.copyOfRange(cmd.getAntWorkTimeSendData((byte) 2), 4, 6));
        // Work-time replies use command 77. The data is a success byte, a byte 2, then 0x03 0xE8,
        // which is read big-endian as 1000. A success byte of 0 gives -1 instead.
        assertEquals(1000, cmd.parseGetAntWorkTimeReceiveData(reply(77, 1, 2, 0x03, 0xE8)));
        assertEquals(-1, cmd.parseGetAntWorkTimeReceiveData(reply(77, 0, 2, 0x03, 0xE8)));
        assertTrue(cmd.parseSetAntWorkTimeReceiveData(reply(75, 1)));

        // 30 dBm is sent as 3000 (0x0BB8), twice, for port mask 1
        byte[] power = cmd.buildPowerCommand(1, 30);
        // power[3] is the command byte, 16, and the data starts with a 2 before the port mask.
        assertEquals(16, power[3]);
        assertArrayEquals(b(2, 1, 0x0B, 0xB8, 0x0B, 0xB8), Arrays.copyOfRange(power, 4, 10));

        assertTrue(cmd.parseBeepData(reply(162, 1)));
        assertFalse(cmd.parseBeepData(reply(162, 0)));
        // Beep status is read from a reply whose first data byte is 0x08; the same reply with 0x09
        // gives -1.
        assertEquals(1, cmd.parseGetReaderBeepStatusData(reply(162, 0x08, 1)));
        assertEquals(-1, cmd.parseGetReaderBeepStatusData(reply(162, 0x09, 1)));

        // the value after the success byte, not the success byte itself
        assertEquals(7, cmd.parseIntResult40(reply(162, 0x28, 0x01, 7)));
        // A success byte of 0 gives 0xFF instead of the value 7.
        assertEquals(0xFF, cmd.parseIntResult40(reply(162, 0x28, 0x00, 7)));

        BasicParamCommands basic = new BasicParamCommands();
        // buildParam16Command puts sub-command 0x10 before its value. isAck16 accepts a 162 reply
        // with 0x10 and success byte 1, while isAck19 rejects a reply whose sub-command byte is
        // 0x12.
        assertArrayEquals(b(0x10, 5), Arrays.copyOfRange(basic.buildParam16Command(5), 4, 6));
        assertTrue(basic.isAck16(reply(162, 0x10, 1)));
        assertFalse(new ExtendedParamCommands().isAck19(reply(162, 0x12, 1)));
    }

    @Test
    public void ipAndWifiSettings() {
        ReaderIPEntity ip = new ReaderIPEntity();
        ip.setIp("127.0.0.200");
        ip.setGateway("127.0.0.1");
        ip.setSubnetMask("255.0.0.0");
        ip.setDns2("127.0.0.53");
        ip.setPort(8160);
        byte[] frame = cmd.buildIpConfigCommand(ip);
        // The data of the 161 frame is sub-command 0x18 (24), then four bytes each for ip,
        // gateway, mask, dns1 (unset, so zeros) and dns2. Last comes port 8160 as four big-endian
        // bytes, 00 00 1F E0.
        assertArrayEquals(b(0x18, 127, 0, 0, 200, 127, 0, 0, 1, 255, 0, 0, 0, 0, 0, 0, 0, 127, 0, 0, 53, 0, 0, 0x1F, 0xE0),
                cmd.parseReceiveData(161, frame));
        assertTrue(cmd.isAck24(reply(162, 0x18, 1)));
        assertFalse(cmd.isAck24(reply(162, 0x18, 0)));

        // The read-back data is 0x36, 0x01 and then JSON text. ipv4, gateway, subnetMask, ssid and
        // networkType fill the entity, and the entry with an empty key does not make parsing fail.
        String json = "{\"ssid\":\"lab\",\"rssi\":\"-40\",\"ipv4\":\"127.0.0.9\",\"\":\"-\","
                + "\"subnetMask\":\"255.0.0.0\",\"gateway\":\"127.0.0.1\",\"networkType\":2}";
        byte[] head = {0x36, 0x01};
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(head, 2 + body.length);
        System.arraycopy(body, 0, data, 2, body.length);
        ReaderIPEntity read = cmd.parseIpConfigResult(cmd.buildSendData(162, data));
        assertEquals("127.0.0.9", read.getIp());
        assertEquals("127.0.0.1", read.getGateway());
        assertEquals("255.0.0.0", read.getSubnetMask());
        assertEquals("lab", read.getSsid());
        assertEquals(2, read.getNetworkType());
        // a reply without the fields is logged and gives null
        assertNull(cmd.parseIpConfigResult(reply(162, 0x36, 0x01, '{', '}')));

        WifiConfig wifi = new WifiConfig();
        wifi.setSsid("ab");
        wifi.setPassword("xyz");
        wifi.setSecurityType(3);
        wifi.setProxy(0);
        // WiFi data is 0x19, the SSID length and its bytes, the password length and its bytes,
        // security type 3, proxy 0 at index 9, and the static-IP flag 0 at index 10.
        assertArrayEquals(b(0x19, 2, 'a', 'b', 3, 'x', 'y', 'z', 3, 0, 0), cmd.parseReceiveData(161, cmd.buildWifiConfigCommand(wifi)));
        wifi.setStaticIp(true);
        wifi.setStaticIpConfig(ip);
        byte[] sent = cmd.parseReceiveData(161, cmd.buildWifiConfigCommand(wifi));
        // static: the flag, then ip, gateway, mask, dns1 (none), dns2 and a port of 0
        assertArrayEquals(b(1, 127, 0, 0, 200, 127, 0, 0, 1, 255, 0, 0, 0, 0, 0, 0, 0, 127, 0, 0, 53, 0, 0, 0, 0),
                Arrays.copyOfRange(sent, 10, sent.length));
        assertTrue(cmd.isWifiSetAck25(reply(162, 0x19, 1)));
        // One extra byte after the success byte makes the WiFi ack false.
        assertFalse(cmd.isWifiSetAck25(reply(162, 0x19, 1, 0)));
    }

    @Test
    public void framesThatAreNotWholeForAnotherCommandOrBadlyCheckedGiveNull() {
        // good is a whole 162 frame with data 0x19 1; each variant below changes exactly one thing
        // in it.
        byte[] good = reply(162, 0x19, 1);
        assertArrayEquals(b(0x19, 1), cmd.parseReceiveData(162, good));
        assertNull(cmd.parseReceiveData(162, null));
        // Each of these gives null: a frame one byte short, one byte long, or checked against
        // command 161.
        assertNull(cmd.parseReceiveData(162, Arrays.copyOf(good, good.length - 1)));
        assertNull(cmd.parseReceiveData(162, Arrays.copyOf(good, good.length + 1)));
        assertNull(cmd.parseReceiveData(161, good));

        byte[] badCheck = good.clone();
        badCheck[good.length - 2] ^= 0x01;
        // Flipping one bit of the check byte breaks the XOR, and a head byte of 0x03 or a tail
        // byte of 0x02 breaks the framing; each gives null.
        assertNull(cmd.parseReceiveData(162, badCheck));
        byte[] badHead = good.clone();
        badHead[0] = 0x03;
        assertNull(cmd.parseReceiveData(162, badHead));
        byte[] badTail = good.clone();
        badTail[good.length - 1] = 0x02;
        assertNull(cmd.parseReceiveData(162, badTail));

        // another sub command, or none at all
        assertNull(cmd.parseSubCommandReceiveData(162, 24, good));
        assertNull(cmd.parseSubCommandReceiveData(162, 25, reply(162)));
        // The WiFi ack check gives false for a frame that fails parsing.
        assertFalse(cmd.isWifiSetAck25(badCheck));
    }
}
