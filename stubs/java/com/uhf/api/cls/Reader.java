// Stand-in for the com.uhf.api.cls reader SDK (serial UHF module): the Reader class with the
// members KLW_UH55XL1, the com.handheld.uhfr stand-in and UhfReaderManager call, on rf.sim.RfField.
package com.uhf.api.cls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import rf.sim.RfField;

/**
 * One simulated module. Parameters set are stored and read back (one never set reads back as
 * MT_CMD_FAILED_ERR), except the power table, which starts at the module's maximum on every
 * antenna. Inventory reads the field on the chosen antennas through the tag filter and adds the
 * embedded data read from each tag's memory; tag commands act on the first tag of the field on
 * the antenna that passes the filter. Addresses are in words, filter addresses and lengths in
 * bits, embedded data lengths in bytes, power in hundredths of a dBm.
 */
public class Reader {
    static final int MAX_ANTS = 16;
    /**
     * A fixed maximum in this stub; the SDK asks the attached module for its maximum power, so the
     * value there depends on the module.
     */
    static final int MAX_POWER = 3300;
    /** the NXP EAS bit of each tag, kept with the tag */
    private static final Map<RfField.Tag, Boolean> EAS = Collections.synchronizedMap(new WeakHashMap<>());

    public enum READER_ERR {
        MT_OK_ERR, MT_CMD_FAILED_ERR, MT_INVALID_PARA_ERR, MT_NOT_OPEN_ERR
    }

    public enum Mtr_Param {
        MTR_PARAM_RF_ANTPOWER, MTR_PARAM_RF_MAXPOWER, MTR_PARAM_FREQUENCY_REGION, MTR_PARAM_FREQUENCY_HOPTABLE,
        MTR_PARAM_POTL_GEN2_SESSION, MTR_PARAM_POTL_GEN2_Q, MTR_PARAM_POTL_GEN2_WRITEMODE, MTR_PARAM_POTL_GEN2_BLF,
        MTR_PARAM_POTL_GEN2_MAXEPCLEN, MTR_PARAM_POTL_GEN2_TARGET, MTR_PARAM_POTL_GEN2_TAGENCODING,
        MTR_PARAM_POTL_GEN2_TARI, MTR_PARAM_TAG_SEARCH_MODE, MTR_PARAM_TAG_INVPOTL, MTR_PARAM_TAG_FILTER,
        MTR_PARAM_TAG_EMBEDEDDATA, MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI,
        MTR_PARAM_READER_IS_CHK_ANT, MTR_PARAM_CUSTOM
    }

    public enum Region_Conf {
        RG_NONE(0), RG_NA(1), RG_EU(2), RG_KR(3), RG_PRC(6), RG_EU2(7), RG_EU3(8), RG_PRC2(10), RG_OPEN(255);
        private final int v;

        Region_Conf(int v) {
            this.v = v;
        }

        public int value() {
            return v;
        }

        public static Region_Conf valueOf(int v) {
            for (Region_Conf r : values()) {
                if (r.v == v) {
                    return r;
                }
            }
            return null;
        }
    }

    public enum SL_TagProtocol {
        SL_TAG_PROTOCOL_NONE(0), SL_TAG_PROTOCOL_ISO180006B(3), SL_TAG_PROTOCOL_GEN2(5),
        SL_TAG_PROTOCOL_ISO180006B_UCODE(6), SL_TAG_PROTOCOL_IPX64(7), SL_TAG_PROTOCOL_IPX256(8);
        private final int v;

        SL_TagProtocol(int v) {
            this.v = v;
        }

        public int value() {
            return v;
        }

        public static SL_TagProtocol valueOf(int v) {
            for (SL_TagProtocol p : values()) {
                if (p.v == v) {
                    return p;
                }
            }
            return null;
        }
    }

    public enum CustomCmdType {
        NXP_ChangeEAS(2), NXP_EASAlarm(3);
        private final int v;

        CustomCmdType(int v) {
            this.v = v;
        }

        public int value() {
            return v;
        }

        public static CustomCmdType valueOf(int v) {
            for (CustomCmdType t : values()) {
                if (t.v == v) {
                    return t;
                }
            }
            return null;
        }
    }

    public class TAGINFO {
        public byte AntennaID;
        public int Frequency;
        public short Epclen;
        public int ReadCnt;
        public byte[] Res = new byte[2];
        public byte[] PC = new byte[2];
        public byte[] EpcId = new byte[0];
        public byte[] CRC = new byte[2];
        public SL_TagProtocol protocol;
        public int RSSI;
        public int TimeStamp;
        public short EmbededDatalen;
        public byte[] EmbededData = new byte[0];
        public int Phase;
    }

    public class AntPower {
        public int antid;
        public short readPower;
        public short writePower;
    }

    public class AntPowerConf {
        public int antcnt;
        public AntPower[] Powers = new AntPower[MAX_ANTS];

        public AntPowerConf() {
            for (int i = 0; i < Powers.length; i++) {
                Powers[i] = new AntPower();
            }
        }
    }

    public class CustomParam_ST {
        public String ParamName;
        public byte[] ParamVal;
    }

    public class Inv_Potl {
        public SL_TagProtocol potl;
        public int weight;
    }

    public class Inv_Potls_ST {
        public int potlcnt;
        public Inv_Potl[] potls;
    }

    public class HoptableData_ST {
        public int lenhtb;
        public int[] htb;
    }

    public class TagFilter_ST {
        public int bank;
        public byte[] fdata;
        public int flen;
        public int isInvert;
        public int startaddr;
    }

    public class EmbededData_ST {
        public int bank;
        public int startaddr;
        public int bytecnt;
        public byte[] accesspwd;
    }

    public class NXPChangeEASPara {
        public byte[] AccessPwd;
        public int isSet;
        public short TimeOut;
    }

    public class NXPEASAlarmPara {
        public byte DR;
        public byte MC;
        public byte TrExt;
        public short TimeOut;
    }

    public class NXPEASAlarmResult {
        public byte[] EASdata = new byte[8];
    }

    private boolean open;
    private int antCount;
    private long openedAt;
    private final Map<Mtr_Param, Object> params = new HashMap<>();
    private final Map<String, byte[]> custom = new HashMap<>();
    private final short[][] powers = new short[MAX_ANTS][];
    private boolean reading;
    private int[] readingAnts;
    private int readingFlags;
    private final List<TAGINFO> asyncTags = new ArrayList<>();
    private final List<TAGINFO> syncTags = new ArrayList<>();

    public Reader() {
    }

    /** Opens the module on the given port with the given number of antennas. */
    public synchronized READER_ERR InitReader_Notype(String port, int antennas) {
        // This stub only checks that the port name is non-empty and never opens it, whereas the
        // SDK opens the named serial port and fails when it cannot.
        if (port == null || port.isEmpty() || antennas < 1 || antennas > MAX_ANTS) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        if (!RfField.readerAttached) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        open = true;
        antCount = antennas;
        openedAt = System.currentTimeMillis();
        params.clear();
        custom.clear();
        for (int i = 0; i < antennas; i++) {
            powers[i] = new short[]{MAX_POWER, MAX_POWER};
        }
        reading = false;
        asyncTags.clear();
        syncTags.clear();
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR CloseReader() {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        open = false;
        reading = false;
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR ParamSet(Mtr_Param key, Object val) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        try {
            switch (key) {
                case MTR_PARAM_RF_ANTPOWER:
                    return setPowers((AntPowerConf) val);
                case MTR_PARAM_RF_MAXPOWER:
                    return READER_ERR.MT_INVALID_PARA_ERR;
                case MTR_PARAM_CUSTOM:
                    CustomParam_ST cp = (CustomParam_ST) val;
                    if (cp.ParamName == null || cp.ParamVal == null) {
                        return READER_ERR.MT_INVALID_PARA_ERR;
                    }
                    custom.put(cp.ParamName, cp.ParamVal.clone());
                    return READER_ERR.MT_OK_ERR;
                case MTR_PARAM_FREQUENCY_REGION:
                    params.put(key, Objects.requireNonNull((Region_Conf) val));
                    break;
                case MTR_PARAM_FREQUENCY_HOPTABLE:
                    HoptableData_ST hop = (HoptableData_ST) val;
                    if (hop.lenhtb < 1 || hop.lenhtb > hop.htb.length) {
                        return READER_ERR.MT_INVALID_PARA_ERR;
                    }
                    HoptableData_ST hopCopy = new HoptableData_ST();
                    hopCopy.lenhtb = hop.lenhtb;
                    hopCopy.htb = hop.htb.clone();
                    params.put(key, hopCopy);
                    break;
                case MTR_PARAM_TAG_INVPOTL:
                    Inv_Potls_ST potls = (Inv_Potls_ST) val;
                    if (potls.potlcnt < 1 || potls.potlcnt > potls.potls.length) {
                        return READER_ERR.MT_INVALID_PARA_ERR;
                    }
                    Inv_Potls_ST potlsCopy = new Inv_Potls_ST();
                    potlsCopy.potlcnt = potls.potlcnt;
                    potlsCopy.potls = Arrays.copyOf(potls.potls, potls.potlcnt);
                    for (Inv_Potl p : potlsCopy.potls) {
                        if (p == null || p.potl == null) {
                            return READER_ERR.MT_INVALID_PARA_ERR;
                        }
                    }
                    params.put(key, potlsCopy);
                    break;
                case MTR_PARAM_TAG_FILTER:
                    if (val == null) {
                        params.remove(key);
                    } else {
                        TagFilter_ST f = (TagFilter_ST) val;
                        if (f.bank < 0 || f.bank > 3 || f.flen < 0 || (f.flen > 0 && f.fdata == null)) {
                            return READER_ERR.MT_INVALID_PARA_ERR;
                        }
                        params.put(key, f);
                    }
                    break;
                case MTR_PARAM_TAG_EMBEDEDDATA:
                    if (val == null) {
                        params.remove(key);
                    } else {
                        EmbededData_ST e = (EmbededData_ST) val;
                        if (e.bank < 0 || e.bank > 3 || e.bytecnt < 1 || e.startaddr < 0) {
                            return READER_ERR.MT_INVALID_PARA_ERR;
                        }
                        params.put(key, e);
                    }
                    break;
                default:
                    int v = ((int[]) val)[0];
                    boolean ok = key == Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION ? v >= 0 && v <= 3
                            : key == Mtr_Param.MTR_PARAM_POTL_GEN2_Q ? v >= -1 && v <= 15 : v >= 0;
                    if (!ok) {
                        return READER_ERR.MT_INVALID_PARA_ERR;
                    }
                    params.put(key, v);
            }
            return READER_ERR.MT_OK_ERR;
        } catch (ClassCastException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
    }

    public synchronized READER_ERR ParamGet(Mtr_Param key, Object val) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        try {
            if (key == Mtr_Param.MTR_PARAM_RF_ANTPOWER) {
                AntPowerConf conf = (AntPowerConf) val;
                conf.antcnt = antCount;
                for (int i = 0; i < antCount; i++) {
                    AntPower p = new AntPower();
                    p.antid = i + 1;
                    p.readPower = powers[i][0];
                    p.writePower = powers[i][1];
                    conf.Powers[i] = p;
                }
                return READER_ERR.MT_OK_ERR;
            } else if (key == Mtr_Param.MTR_PARAM_RF_MAXPOWER) {
                ((int[]) val)[0] = MAX_POWER;
                return READER_ERR.MT_OK_ERR;
            } else if (key == Mtr_Param.MTR_PARAM_CUSTOM) {
                CustomParam_ST cp = (CustomParam_ST) val;
                byte[] stored = custom.get(cp.ParamName);
                if (stored == null) {
                    return READER_ERR.MT_CMD_FAILED_ERR;
                }
                cp.ParamVal = stored.clone();
                return READER_ERR.MT_OK_ERR;
            }
            Object v = params.get(key);
            if (v == null) {
                return READER_ERR.MT_CMD_FAILED_ERR;
            }
            if (v instanceof Integer) {
                // the module reports a Q of -1 (automatic) as 0xff
                ((int[]) val)[0] = (Integer) v & (key == Mtr_Param.MTR_PARAM_POTL_GEN2_Q ? 0xff : -1);
            } else if (v instanceof Region_Conf) {
                ((Region_Conf[]) val)[0] = (Region_Conf) v;
            } else if (v instanceof HoptableData_ST) {
                ((HoptableData_ST) val).lenhtb = ((HoptableData_ST) v).lenhtb;
                ((HoptableData_ST) val).htb = ((HoptableData_ST) v).htb.clone();
            } else if (v instanceof Inv_Potls_ST) {
                ((Inv_Potls_ST) val).potlcnt = ((Inv_Potls_ST) v).potlcnt;
                ((Inv_Potls_ST) val).potls = ((Inv_Potls_ST) v).potls.clone();
            } else if (v instanceof TagFilter_ST) {
                TagFilter_ST from = (TagFilter_ST) v, to = (TagFilter_ST) val;
                to.bank = from.bank;
                to.fdata = from.fdata;
                to.flen = from.flen;
                to.isInvert = from.isInvert;
                to.startaddr = from.startaddr;
            } else if (v instanceof EmbededData_ST) {
                EmbededData_ST from = (EmbededData_ST) v, to = (EmbededData_ST) val;
                to.bank = from.bank;
                to.startaddr = from.startaddr;
                to.bytecnt = from.bytecnt;
                to.accesspwd = from.accesspwd;
            }
            return READER_ERR.MT_OK_ERR;
        } catch (ClassCastException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
    }

    private READER_ERR setPowers(AntPowerConf conf) {
        if (conf.antcnt < 1 || conf.antcnt > antCount) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        for (int i = 0; i < conf.antcnt; i++) {
            AntPower p = conf.Powers[i];
            if (p == null || p.antid < 1 || p.antid > antCount || p.readPower < 0 || p.readPower > MAX_POWER
                    || p.writePower < 0 || p.writePower > MAX_POWER) {
                return READER_ERR.MT_INVALID_PARA_ERR;
            }
        }
        for (int i = 0; i < conf.antcnt; i++) {
            AntPower p = conf.Powers[i];
            powers[p.antid - 1] = new short[]{p.readPower, p.writePower};
        }
        return READER_ERR.MT_OK_ERR;
    }

    /**
     * Starts reading in the background. The option's high byte says what each tag report holds
     * besides PC and EPC: bit 0 read count, 1 RSSI, 2 antenna, 3 frequency, 4 time, 6 protocol,
     * 7 embedded data.
     */
    public synchronized READER_ERR AsyncStartReading(int[] ants, int antcnt, int option) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        if (!validAnts(ants, antcnt)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        reading = true;
        readingAnts = Arrays.copyOf(ants, antcnt);
        readingFlags = (option >> 8) & 0xff;
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR AsyncStopReading() {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        reading = false;
        asyncTags.clear();
        return READER_ERR.MT_OK_ERR;
    }

    /** While reading, each call reads the field once more into the buffer and counts the buffer. */
    public synchronized READER_ERR AsyncGetTagCount(int[] tagcnt) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        // In this stub tags are read only when this is called, one pass over the field per call;
        // the SDK's module keeps reading on its own between calls once AsyncStartReading has
        // started it.
        if (reading) {
            inventory(readingAnts, readingFlags, asyncTags);
        }
        tagcnt[0] = asyncTags.size();
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR AsyncGetNextTag(TAGINFO info) {
        return next(asyncTags, info);
    }

    /** One inventory round with every report field; the tags are fetched with GetNextTag. */
    public synchronized READER_ERR TagInventory_Raw(int[] ants, int antcnt, short timeout, int[] tagcnt) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        if (!validAnts(ants, antcnt)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        syncTags.clear();
        // The timeout is ignored in this stub, which makes one pass over the field and returns at
        // once; the SDK gives the module that time to search.
        inventory(Arrays.copyOf(ants, antcnt), 0xff, syncTags);
        tagcnt[0] = syncTags.size();
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR GetNextTag(TAGINFO info) {
        return next(syncTags, info);
    }

    public synchronized READER_ERR GetTagData(int ant, char bank, int address, int blkcnt, byte[] data,
                                              byte[] accesspasswd, short timeout) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        RfField.Tag tag = target(ant);
        if (tag == null || bank > 3 || (bank == RfField.RESERVED && locked(tag, bank) && !tag.opens(accesspasswd))) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        byte[] mem = tag.read(bank, address, blkcnt);
        if (mem == null || data == null || data.length < mem.length) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        System.arraycopy(mem, 0, data, 0, mem.length);
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR WriteTagData(int ant, char bank, int address, byte[] data, int datalen,
                                                byte[] accesspasswd, short timeout) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        if (data == null || datalen < 0 || datalen > data.length || bank > 3) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        RfField.Tag tag = target(ant);
        if (tag == null || (locked(tag, bank) && !tag.opens(accesspasswd))
                || !tag.write(bank, address, Arrays.copyOf(data, datalen))) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        return READER_ERR.MT_OK_ERR;
    }

    /** Writes the PC word and the EPC after it (the data holds both), from word 1 of the EPC bank. */
    public synchronized READER_ERR WriteTagEpcEx(int ant, byte[] Epc, int epclen, byte[] accesspwd, short timeout) {
        return WriteTagData(ant, (char) RfField.EPC, 1, Epc, epclen, accesspwd, timeout);
    }

    /**
     * Each lock object (kill password 0x1, access password 0x2, banks 1 to 3 0x4, 0x8, 0x10) owns two
     * bits of the lock types (0x300, 0xC0, 0x30, 0x0C, 0x03): the upper one locks, the lower one
     * makes it permanent. The tag must be opened by the access password.
     */
    public synchronized READER_ERR LockTag(int ant, byte lockobjects, short locktypes, byte[] accesspasswd,
                                           short timeout) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        RfField.Tag tag = target(ant);
        if (tag == null || !tag.opens(accesspasswd)) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        int bits = tag.lockBits;
        for (int i = 0; i < 5; i++) {
            if ((lockobjects & (1 << i)) != 0) {
                int mask = 3 << (8 - 2 * i);
                if ((bits & mask & (mask >> 1)) != 0 && (bits & mask) != (locktypes & mask)) {
                    return READER_ERR.MT_CMD_FAILED_ERR;
                }
                bits = (bits & ~mask) | (locktypes & mask);
            }
        }
        tag.lockBits = bits;
        return READER_ERR.MT_OK_ERR;
    }

    public synchronized READER_ERR KillTag(int ant, byte[] killpasswd, short timeout) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        RfField.Tag tag = target(ant);
        return RfField.kill(tag, killpasswd) ? READER_ERR.MT_OK_ERR : READER_ERR.MT_CMD_FAILED_ERR;
    }

    /**
     * NXP_ChangeEAS sets or clears the EAS bit of the tag (opened by the access password);
     * NXP_EASAlarm answers when such a tag has its bit set, with the first 8 bytes of its TID.
     */
    public synchronized READER_ERR CustomCmd(int ant, CustomCmdType cmdtype, Object CustomPara, Object CustomRet) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        if (cmdtype == null || CustomPara == null) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        RfField.Tag tag = target(ant);
        if (cmdtype == CustomCmdType.NXP_ChangeEAS) {
            NXPChangeEASPara para = (NXPChangeEASPara) CustomPara;
            if (tag == null || !tag.opens(para.AccessPwd)) {
                return READER_ERR.MT_CMD_FAILED_ERR;
            }
            EAS.put(tag, para.isSet != 0);
            return READER_ERR.MT_OK_ERR;
        }
        if (!(CustomRet instanceof NXPEASAlarmResult)) {
            return READER_ERR.MT_INVALID_PARA_ERR;
        }
        if (tag == null || !Boolean.TRUE.equals(EAS.get(tag))) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        byte[] tid = tag.tid();
        ((NXPEASAlarmResult) CustomRet).EASdata = Arrays.copyOf(tid, 8);
        return READER_ERR.MT_OK_ERR;
    }

    /** Upper-case hex of the bytes. */
    public static String bytes_Hexstr(byte[] data) {
        return data == null ? "" : RfField.hex(data);
    }

    private boolean validAnts(int[] ants, int antcnt) {
        if (ants == null || antcnt < 1 || antcnt > ants.length) {
            return false;
        }
        for (int i = 0; i < antcnt; i++) {
            if (ants[i] < 1 || ants[i] > antCount) {
                return false;
            }
        }
        return true;
    }

    private boolean selected(RfField.Tag tag) {
        TagFilter_ST f = (TagFilter_ST) params.get(Mtr_Param.MTR_PARAM_TAG_FILTER);
        return f == null || RfField.matches(tag, f.bank, f.startaddr, f.flen, f.fdata) == (f.isInvert == 0);
    }

    private RfField.Tag target(int ant) {
        for (RfField.Tag tag : RfField.tags()) {
            if (tag.antenna == ant && selected(tag)) {
                return tag;
            }
        }
        return null;
    }

    private static boolean locked(RfField.Tag tag, int bank) {
        int lockBit = bank == RfField.RESERVED ? 0x280 : bank == RfField.EPC ? 0x20 : bank == RfField.TID ? 0x08 : 0x02;
        return (tag.lockBits & lockBit) != 0;
    }

    /** Reads the field once on the antennas into the list; a tag already there counts once more. */
    private void inventory(int[] ants, int flags, List<TAGINFO> into) {
        Inv_Potls_ST potls = (Inv_Potls_ST) params.get(Mtr_Param.MTR_PARAM_TAG_INVPOTL);
        if (potls != null && Arrays.stream(potls.potls).noneMatch(p -> p.potl == SL_TagProtocol.SL_TAG_PROTOCOL_GEN2)) {
            return;
        }
        EmbededData_ST emb = (EmbededData_ST) params.get(Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA);
        HoptableData_ST hop = (HoptableData_ST) params.get(Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE);
        boolean uniqueByData = Integer.valueOf(1).equals(params.get(Mtr_Param.MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA));
        boolean highestRssi = Integer.valueOf(1).equals(params.get(Mtr_Param.MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI));
        for (RfField.Tag tag : RfField.tags()) {
            if (Arrays.stream(ants).noneMatch(a -> a == tag.antenna) || !selected(tag)) {
                continue;
            }
            TAGINFO info = new TAGINFO();
            info.EpcId = tag.epc();
            info.Epclen = (short) info.EpcId.length;
            info.PC = tag.pc();
            info.CRC = tag.read(RfField.EPC, 0, 1);
            info.ReadCnt = (flags & 1) != 0 ? 1 : 0;
            info.RSSI = (flags & 2) != 0 ? tag.rssi : 0;
            info.AntennaID = (flags & 4) != 0 ? (byte) tag.antenna : 0;
            // This stub always reports the first hop-table entry, or 0 when no table was set; a
            // hopping module reports the channel the tag answered on, so the value varies between
            // reads.
            info.Frequency = (flags & 8) != 0 && hop != null ? hop.htb[0] : 0;
            info.TimeStamp = (flags & 16) != 0 ? (int) (System.currentTimeMillis() - openedAt) : 0;
            info.protocol = (flags & 64) != 0 ? SL_TagProtocol.SL_TAG_PROTOCOL_GEN2 : null;
            if ((flags & 128) != 0 && emb != null
                    && !(emb.bank == RfField.RESERVED && locked(tag, emb.bank) && !tag.opens(emb.accesspwd))) {
                byte[] mem = tag.read(emb.bank, emb.startaddr, (emb.bytecnt + 1) / 2);
                if (mem != null) {
                    info.EmbededData = Arrays.copyOf(mem, emb.bytecnt);
                    info.EmbededDatalen = (short) emb.bytecnt;
                }
            }
            TAGINFO same = null;
            for (TAGINFO t : into) {
                if (Arrays.equals(t.EpcId, info.EpcId) && (!uniqueByData || Arrays.equals(t.EmbededData, info.EmbededData))) {
                    same = t;
                }
            }
            if (same == null) {
                into.add(info);
            } else {
                same.ReadCnt += info.ReadCnt;
                same.RSSI = highestRssi ? Math.max(same.RSSI, info.RSSI) : info.RSSI;
            }
        }
    }

    private READER_ERR next(List<TAGINFO> from, TAGINFO info) {
        if (!open) {
            return READER_ERR.MT_NOT_OPEN_ERR;
        }
        if (from.isEmpty() || info == null) {
            return READER_ERR.MT_CMD_FAILED_ERR;
        }
        TAGINFO t = from.remove(0);
        info.AntennaID = t.AntennaID;
        info.Frequency = t.Frequency;
        info.Epclen = t.Epclen;
        info.ReadCnt = t.ReadCnt;
        info.PC = t.PC;
        info.EpcId = t.EpcId;
        info.CRC = t.CRC;
        info.protocol = t.protocol;
        info.RSSI = t.RSSI;
        info.TimeStamp = t.TimeStamp;
        info.EmbededDatalen = t.EmbededDatalen;
        info.EmbededData = t.EmbededData;
        return READER_ERR.MT_OK_ERR;
    }
}
