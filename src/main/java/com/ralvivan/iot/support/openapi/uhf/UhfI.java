/*
 * Exposes a UHF RFID reader API as one shared object that forwards every instance method to the
 * UhfReaderManager it fetched when it was created, adding no logic beyond that forwarding. It also
 * defines the value types those calls exchange. Enums map between constants and the integer codes
 * they carry, and plain holders carry filter, power, hop-table and vendor-command parameters. The
 * UII type parses a tag's PC and EPC bytes. Tag reads arrive through the OnNewTagInventoried
 * callback as ST_TagInfo objects, from which getUII derives a UII.
 */
package com.ralvivan.iot.support.openapi.uhf;

import com.ralvivan.iot.support.uhf.reader.UhfReaderManager;
import com.ralvivan.iot.support.util.ByteUtils;

import java.util.Arrays;

public class UhfI {
    /**
     * Obtained once in the constructor and never reassigned, so all instance methods talk to the
     * same manager object.
     */
    private UhfReaderManager control;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UhfI mSingleton;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private UhfI() {
        control = UhfReaderManager.getInstance();
    }

    public static UhfI getInstance() {
        if (mSingleton == null) {
            mSingleton = new UhfI();
        }
        return mSingleton;
    }


    //初始化
    public boolean init() {
        // Returns whatever the manager's open reports. isInited reflects the manager's isOpen, not
        // this result.
        return control.open();
    }

    //反初始化
    public void uninit() {
        control.close();
    }

    //设备是否已初始化
    public boolean isInited() {
        return control.isOpen();
    }

    //盘存标签
    public abstract static class OnNewTagInventoried {
        /**
         * Implementations receive each reported tag as an ST_TagInfo. The callback object is
         * handed to the manager unchanged, and the manager invokes it.
         */
        public abstract void onNewUiiReceived(ST_TagInfo uii);
    }

    //开始盘存
    public boolean startInventory(OnNewTagInventoried onNewTagInventoried) {
        // The listener is passed through unchanged. The boolean is the manager's start result, and
        // isInventory reports the running state afterwards.
        return control.startInventory(onNewTagInventoried);
    }

    //停止盘存
    public void stopInventory() {
        control.stopInventory();
    }

    //是否正在盘存
    public boolean isInventory() {
        return control.isInventorying();
    }

    //读标签
    public byte[] readTag(Bank membank, int startWordAddr, int len, byte[] AccessPasswd, ST_TagFilter filter) {
        // Uses the same manager method as readTagByUII, selected by overload: here tags are chosen
        // by an ST_TagFilter, there by an exact UII.
        return control.readTagData(membank, startWordAddr, len, AccessPasswd, filter);
    }

    public byte[] readTagByUII(Bank membank, int startWordAddr, int len, byte[] AccessPasswd, UII uii) {
        return control.readTagData(membank, startWordAddr, len, AccessPasswd, uii);
    }

    //写标签
    public boolean writeTag(Bank membank, int startWordAddr, byte[] AccessPasswd, byte[] wrdata, ST_TagFilter filter) {
        // The manager takes the data before the password, so the arguments are reordered here.
        // Swapping them back would send the password as tag data.
        return control.writeTagData(membank, startWordAddr, wrdata, AccessPasswd, filter);
    }

    public boolean writeTagByUII(Bank membank, int startWordAddr, byte[] AccessPasswd, byte[] wrdata, UII uii) {
        return control.writeTagData(membank, startWordAddr, wrdata, AccessPasswd, uii);
    }

    //写epc
    public boolean writeTagEpc(byte[] AccessPasswd, byte[] wrdata) {
        // Also reorders to data-then-password for the manager.
        return control.writeTagEpc(wrdata, AccessPasswd);
    }

    //锁定标签
    public boolean lockTag(ST_LockObject lockObject, ST_LockType lockType, byte[] AccessPasswd, ST_TagFilter filter) {
        // lockObject selects the area and lockType the state. Each ST_LockType constant only has
        // meaning for the area in its name, and this method passes the pair on without checking
        // it.
        return control.lockTag(lockObject, lockType, AccessPasswd, filter);
    }

    public boolean lockTagByUII(ST_LockObject lockObject, ST_LockType lockType, byte[] AccessPasswd,
                                UII uii) {
        return control.lockTag(lockObject, lockType, AccessPasswd, uii);
    }

    //销毁标签
    public boolean killTag(byte[] KillPwd, ST_TagFilter filter) {
        // Kill follows the same filter-or-UII overload pattern as read, write and lock.
        return control.killTag(KillPwd, filter);
    }

    public boolean killTagByUII(byte[] KillPwd, UII uii) {
        return control.killTag(KillPwd, uii);
    }

    //打开/关闭输出天线检查
    public boolean setAntennaCheck(boolean isCheckAntenna) {
        return control.setCheckAntenna(isCheckAntenna);
    }

    public Boolean getAntennaCheck() {
        return control.isCheckAntenna();
    }

    //设置天线增益
    public static class ST_AntPower {
        public short readPower;
        public short writePower;
    }

    /**
     * ST_AntPower carries separate read and write power as shorts. getMaxPower reports the
     * manager's maximum.
     */
    public boolean setAntennaPower(ST_AntPower power) {
        return control.setAntennaPower(power);
    }

    public ST_AntPower getAntennaPower() {
        return control.getAntennaPower();
    }

    public Integer getMaxPower() {
        return control.getMaxPower();
    }

    //设置和获取盘存Region
    public enum ST_RegionConf {
        /**
         * Declaration order differs from code order (RG_KR is 3 but is declared after RG_EU3 at
         * 8). Convert with value() or valueOf(int), never ordinal(), when exchanging device codes.
         */
        RG_NONE(0), RG_NA(1), RG_EU(2), RG_EU2(7), RG_EU3(8), RG_KR(3), RG_PRC(6), RG_PRC2(10), RG_OPEN(255);
        int p_v;

        ST_RegionConf(int vl) {
            p_v = vl;
        }

        public int value() {
            return p_v;
        }

        /**
         * Overloads the compiler-made valueOf(String) and maps a device code back to its constant.
         * For example, 7 gives RG_EU2, while an unlisted code such as 4 gives null rather than
         * throwing.
         */
        public static ST_RegionConf valueOf(int intVL) {
            switch (intVL) {
                case 0:
                    return RG_NONE;
                case 1:
                    return RG_NA;
                case 2:
                    return RG_EU;
                case 7:
                    return RG_EU2;
                case 8:
                    return RG_EU3;
                case 3:
                    return RG_KR;
                case 6:
                    return RG_PRC;
                case 10:
                    return RG_PRC2;
                case 255:
                    return RG_OPEN;
                default:
                    return null;
            }
        }
    }

    public boolean setRegion(ST_RegionConf regionConf) {
        return control.setRegion(regionConf);
    }

    public ST_RegionConf getRegion() {
        return control.getRegion();
    }

    //设置和获取HopTable
    public static class ST_HoptableData {
        /**
         * Only the first lenhtb entries of htb are meaningful. The array is fixed at 100 slots, so
         * a longer table cannot be held.
         */
        public int lenhtb;                //Count of hop frequency jump table.
        public int[] htb = new int[100];    //Hop frequency jump table.
    }

    public boolean setFrequencyHoptable(ST_HoptableData hoptable) {
        return control.setHopTable(hoptable);
    }

    public ST_HoptableData getFrequencyHoptable() {
        return control.getHopTable();
    }

    //设置和获取S0~S3
    public enum ST_Session {
        /**
         * Codes match the session numbers 0 to 3, and valueOf returns null outside that range.
         */
        S0(0), S1(1), S2(2), S3(3);
        private int value;

        ST_Session(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_Session valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return S0;
                case 1:
                    return S1;
                case 2:
                    return S2;
                case 3:
                    return S3;
                default:
                    return null;
            }
        }
    }

    public boolean setSession(ST_Session session) {
        return control.setSession(session);
    }

    public ST_Session getSession() {
        return control.getSession();
    }

    //设置和获取Q值
    public boolean setQ(int Q) {
        // Q is passed as a bare int with no range check here; any validation is the manager's.
        return control.setQ(Q);
    }

    /**
     * This and the other boxed getters return the manager's value unchanged.
     */
    public Integer getQ() {
        return control.getQ();
    }

    //设置和获取写标签模式
    public enum ST_WriteMode {
        /**
         * CHAR is 0 and BLOCK is 1; these are the codes getValue and valueOf exchange.
         */
        CHAR(0), BLOCK(1);

        int value;

        ST_WriteMode(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_WriteMode valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return CHAR;
                case 1:
                    return BLOCK;
                default:
                    return null;
            }
        }
    }

    public boolean setWriteMode(ST_WriteMode writeMode) {
        return control.setWriteMode(writeMode);
    }

    public ST_WriteMode getWriteMode() {
        return control.getWriteMode();
    }

    //设置和获取BLF
    public enum ST_BLF {
        /**
         * Unlike most enums here, each code equals the number in its name. So valueOf(250) gives
         * BLF_250 and valueOf(300) gives null.
         */
        BLF_40(40), BLF_250(250), BLF_400(400), BLF_640(640);
        int value;

        ST_BLF(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_BLF valueOf(int intVal) {
            switch (intVal) {
                case 40:
                    return BLF_40;
                case 250:
                    return BLF_250;
                case 400:
                    return BLF_400;
                case 640:
                    return BLF_640;
                default:
                    return null;
            }
        }
    }

    public boolean setBLF(ST_BLF blf) {
        return control.setBlf(blf);
    }

    public ST_BLF getBLF() {
        return control.getBlf();
    }

    //设置和获取标签EPC最大长度
    public enum ST_MaxLength {
        /**
         * Codes equal the numbers in the names. Only 96 and 496 map back; anything else gives
         * null.
         */
        LEN_96(96), LEN_496(496);
        int value;

        ST_MaxLength(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_MaxLength valueOf(int intValue) {
            switch (intValue) {
                case 96:
                    return LEN_96;
                case 496:
                    return LEN_496;
                default:
                    return null;
            }
        }
    }

    public boolean setMaxLength(ST_MaxLength maxLength) {
        return control.setMaxLength(maxLength);
    }

    public ST_MaxLength getMaxLength() {
        return control.getMaxLength();
    }

    //设置和获取目标标志
    public enum ST_Target {
        /**
         * Codes 0 to 3 follow declaration order, and valueOf returns null for any other value.
         */
        A(0), B(1), AB(2), BA(3);
        int value;

        ST_Target(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_Target valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return A;
                case 1:
                    return B;
                case 2:
                    return AB;
                case 3:
                    return BA;
                default:
                    return null;
            }
        }
    }

    public boolean setTarget(ST_Target target) {
        return control.setTarget(target);
    }

    public ST_Target getTarget() {
        return control.getTarget();
    }

    //设置/读取标签编码格式
    public enum ST_Code {
        /**
         * Codes 0 to 3 follow declaration order. setCode and getCode forward to the manager's
         * setTagEncoding and getTagEncoding.
         */
        FM0(0), M2(1), M4(2), M8(3);
        int value;

        ST_Code(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_Code valueOf(int intVal) {
            switch (intVal) {
                case 0:
                    return FM0;
                case 1:
                    return M2;
                case 2:
                    return M4;
                case 3:
                    return M8;
                default:
                    return null;
            }
        }
    }

    public boolean setCode(ST_Code code) {
        return control.setTagEncoding(code);
    }

    public ST_Code getCode() {
        return control.getTagEncoding();
    }

    //设置/读取标签TARI
    public enum ST_Tari {
        /**
         * Codes are indices 0 to 2 rather than numbers taken from the names, so value 1 means
         * TARI_12d5.
         */
        TARI_25(0), TARI_12d5(1), TARI_6d25(2);
        int value;

        ST_Tari(int vl) {
            value = vl;
        }

        public int getValue() {
            return value;
        }

        public static ST_Tari valueOf(int intVal) {
            switch (intVal) {
                case 0:
                    return TARI_25;
                case 1:
                    return TARI_12d5;
                case 2:
                    return TARI_6d25;
                default:
                    return null;
            }
        }
    }

    public boolean setTari(ST_Tari tari) {
        return control.setTari(tari);
    }

    public ST_Tari getTari() {
        return control.getTari();
    }

    //设置/读取标签过滤
    public static class ST_TagFilter {
        /**
         * Preallocated at 255 bytes. flen gives the filtering length, and bank with startaddr give
         * where on the tag the comparison starts.
         */
        public byte[] fdata = new byte[255];  //Filtering Data.
        public int flen;            //Filtering Length.
        public int isInvert;       //Whether to invert the filtering results.
        public int startaddr;        //The start address of the filtering data.
        public Bank bank;
    }

    public boolean setTagFilter(ST_TagFilter filter) {
        return control.setTagFilter(filter);
    }

    public ST_TagFilter getTagFilter() {
        return control.getTagFilter();
    }

    //设置/读取EMB数据设置
    public static class ST_EmbededData {
        /**
         * Unlike ST_TagFilter's data array, accesspwd is not preallocated and stays null until the
         * caller sets it.
         */
        public byte[] accesspwd;    //Access Password
        public int bytecnt;        //Length
        public int startaddr;    //Start address
        public Bank bank;
    }

    public boolean setEmbededData(ST_EmbededData embededData) {
        return control.setEmbededData(embededData);
    }

    public ST_EmbededData getEmbededData() {
        return control.getEmbededData();
    }

    //读取标签中嵌套数据去重选项
    public boolean setEmbededDataUnique(boolean isUnique) {
        // Forwarded to the manager's unique-by-embedded-data flag; getEmbededDataUniqueState reads
        // it back.
        return control.setUniqueByEmbededData(isUnique);
    }

    public Boolean getEmbededDataUniqueState() {
        return control.isUniqueByEmbededData();
    }

    //设置/取消记录最高的RSSI
    public boolean setRecordHighestRssi(boolean isSave) {
        return control.setRecordHighestRssi(isSave);
    }

    public Boolean getRecordHighestRssi() {
        return control.isRecordHighestRssi();
    }

    //设置异步快速模式
    public static class ST_ReturnDataFilter {
        /**
         * Each flag selects one field of returned data. The whole object is handed to the manager,
         * together with a pause ratio, when fast mode is enabled.
         */
        public boolean isData;
        public boolean isTime;
        public boolean isRfu;
        public boolean isRssi;
        public boolean isFrequency;
        public boolean isProtocol;
        public boolean isAntenna;
        public boolean isReadCount;
    }

    /**
     * 异步模式下的暂停时间比例
     */
    public enum ST_PauseTimePer {
        /**
         * Codes are indices, not percentages, with each step worth 5 percent. So PER_35 carries 7
         * (35 / 5), and valueOf(10) gives PER_50.
         */
        PER_0(0), PER_5(1), PER_10(2), PER_15(3), PER_20(4), PER_25(5), PER_30(6), PER_35(7), PER_40(8), PER_45(9), PER_50(10);

        int value;

        public int getValue() {
            return value;
        }

        ST_PauseTimePer(int Per) {
            value = Per;
        }

        /**
         * Inverse of getValue for 0 to 10; any other input gives null.
         */
        public static ST_PauseTimePer valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return PER_0;
                case 1:
                    return PER_5;
                case 2:
                    return PER_10;
                case 3:
                    return PER_15;
                case 4:
                    return PER_20;
                case 5:
                    return PER_25;
                case 6:
                    return PER_30;
                case 7:
                    return PER_35;
                case 8:
                    return PER_40;
                case 9:
                    return PER_45;
                case 10:
                    return PER_50;
                default:
                    return null;
            }
        }
    }

    /**
     * Fast mode is switched on by setting the return-data selection and the pause ratio in one
     * call. disableFastMode clears that selection, and isFastMode reports the manager's
     * asynchronous-mode flag.
     */
    public void enableFastMode(ST_ReturnDataFilter returnDataFilter, ST_PauseTimePer pauseN) {
        control.setReturnData(returnDataFilter, pauseN);
    }

    public void disableFastMode() {
        control.clearReturnData();
    }

    public boolean isFastMode() {
        return control.isAsyncMode();
    }

    //设置NXP的EAS状态 参数设置
    public static class ST_NXPChangeEASPara {
        /**
         * Preallocated to four bytes; callers fill it in place or replace it.
         */
        public byte[] AccessPwd = new byte[4];
        public short TimeOut;
        public int isSet;
    }

    /**
     * Sends the NXP EAS change with the tag filter; cpara supplies the password, timeout and isSet
     * flag.
     */
    public boolean setCustomCmdChangeEAS(ST_NXPChangeEASPara cpara, ST_TagFilter filter) {
        return control.changeNxpEas(cpara, filter);
    }

    //NXP‘s EAS Alarm.
    public static class ST_NXPEASAlarmPara {
        public byte MC;
        public byte DR;
        public byte TrExt;
        public short TimeOut;
    }

    public static class ST_NXPEASAlarmResult {
        /**
         * Eight-byte buffer holding the alarm response returned by setCustomCmdEASAlarm.
         */
        public byte[] EASdata = new byte[8];
    }

    /**
     * Unlike the other setters, this returns a result object produced by the manager rather than a
     * boolean.
     */
    public ST_NXPEASAlarmResult setCustomCmdEASAlarm(ST_NXPEASAlarmPara para, ST_TagFilter filter) {
        return control.nxpEasAlarm(para, filter);
    }

    //Custom cmd type.
    public enum ST_CustomCmdType {
        NXP_SetReadProtect(0x0),
        NXP_ResetReadProtect(0x01),
        NXP_ChangeEAS(0x02),
        NXP_EASAlarm(0x3),
        NXP_Calibrate(0x4),
        ALIEN_Higgs2_PartialLoadImage(0x5),
        ALIEN_Higgs2_FullLoadImage(0x6),
        ALIEN_Higgs3_FastLoadImage(0x7),
        ALIEN_Higgs3_LoadImage(0x8),
        ALIEN_Higgs3_BlockReadLock(0x9),
        ALIEN_Higgs3_BlockPermaLock(0xa),
        IMPINJ_M4_Qt(0xb);

        private int value;

        ST_CustomCmdType(int value) {
            this.value = value;
        }

        /**
         * Codes run 0 to 11 without gaps in declaration order, so this is the exact inverse of
         * value().
         */
        public static ST_CustomCmdType valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return NXP_SetReadProtect;
                case 1:
                    return NXP_ResetReadProtect;
                case 2:
                    return NXP_ChangeEAS;
                case 3:
                    return NXP_EASAlarm;
                case 4:
                    return NXP_Calibrate;
                case 5:
                    return ALIEN_Higgs2_PartialLoadImage;
                case 6:
                    return ALIEN_Higgs2_FullLoadImage;
                case 7:
                    return ALIEN_Higgs3_FastLoadImage;
                case 8:
                    return ALIEN_Higgs3_LoadImage;
                case 9:
                    return ALIEN_Higgs3_BlockReadLock;
                case 10:
                    return ALIEN_Higgs3_BlockPermaLock;
                case 11:
                    return IMPINJ_M4_Qt;
                default:
                    return null;
            }
        }

        public int value() {
            return value;
        }
    }

    //标签存储区
    public enum Bank {

        /**
         * 私有区
         */
        Reserved(0x0),

        /**
         * EPC区
         */
        UII(0x1),

        /**
         * TID
         */
        TID(2),

        /**
         * 用户区
         */
        User(3);

        /**
         * Bank code carried by each constant: 0 Reserved, 1 UII, 2 TID, 3 User. valueOf maps these
         * back and returns null for anything else.
         */
        private int mBankId;

        Bank(int bankId) {
            mBankId = bankId;
        }

        public int value() {
            return mBankId;
        }

        public static Bank valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return Reserved;
                case 1:
                    return UII;
                case 2:
                    return TID;
                case 3:
                    return User;
                default:
                    return null;
            }
        }
    }

    /**
     * Each area is a distinct single bit, from 0x1 up to 0x10, so the values never overlap. This
     * enum has no valueOf(int).
     */
    public enum ST_LockObject {
        LOCK_OBJECT_KILL_PASSWORD(0x1),
        LOCK_OBJECT_ACCESS_PASSWD(0x2),
        LOCK_OBJECT_BANK1(0x4),
        LOCK_OBJECT_BANK2(0x8),
        LOCK_OBJECT_BANK3(0x10);

        int p_v;//标签锁定区域

        ST_LockObject(int v) {
            p_v = v;
        }

        public int value() {
            return p_v;
        }
    }

    /**
     * Each area owns two bits, from bits 9 and 8 for the kill password down to bits 1 and 0 for
     * bank 3. LOCK sets the upper bit of the pair and PERM_LOCK sets both; for example, 0x0300 =
     * 0x0200 | 0x0100.
     */
    public enum ST_LockType {
        /**
         * All five UNLOCK constants share the value 0x0000, so value() alone cannot tell which
         * area an unlock refers to. The pairing with ST_LockObject supplies that.
         */
        KILL_PASSWORD_UNLOCK(0x0000),
        KILL_PASSWORD_LOCK(0x0200),
        KILL_PASSWORD_PERM_LOCK(0x0300),

        ACCESS_PASSWD_UNLOCK(0x0000),
        ACCESS_PASSWD_LOCK(0x0080),
        ACCESS_PASSWD_PERM_LOCK(0x00C0),

        BANK1_UNLOCK(0x0000),
        BANK1_LOCK(0x0020),
        BANK1_PERM_LOCK(0x0030),

        BANK2_UNLOCK(0x0000),
        BANK2_LOCK(0x0008),
        BANK2_PERM_LOCK(0x000C),

        BANK3_UNLOCK(0x0000),
        BANK3_LOCK(0x0002),
        BANK3_PERM_LOCK(0x0003);


        int p_v;//标签锁定状态

        ST_LockType(int v) {
            p_v = v;
        }

        public int value() {
            return p_v;
        }
    }

    /**
     * Codes are not contiguous, since 1, 2 and 4 are absent. valueOf returns null for those and
     * for any other unlisted code.
     */
    public enum ST_TagProtocol    //Tag protocol
    {
        SL_TAG_PROTOCOL_NONE(0x00),
        SL_TAG_PROTOCOL_ISO180006B(0x03),
        SL_TAG_PROTOCOL_GEN2(0x05),
        SL_TAG_PROTOCOL_ISO180006B_UCODE(0x06),
        SL_TAG_PROTOCOL_IPX64(0x07),
        SL_TAG_PROTOCOL_IPX256(0x08);

        int p_v;

        ST_TagProtocol(int value) {
            this.p_v = value;
        }

        public int value() {
            return p_v;
        }

        public static ST_TagProtocol valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return SL_TAG_PROTOCOL_NONE;
                case 3:
                    return SL_TAG_PROTOCOL_ISO180006B;
                case 5:
                    return SL_TAG_PROTOCOL_GEN2;
                case 6:
                    return SL_TAG_PROTOCOL_ISO180006B_UCODE;
                case 7:
                    return SL_TAG_PROTOCOL_IPX64;
                case 8:
                    return SL_TAG_PROTOCOL_IPX256;
                default:
                    return null;
            }
        }
    }

    //盘存标签信息
    public static class ST_TagInfo implements Cloneable {
        /**
         * Public fields with fixed-size arrays for the raw tag data. Epclen and EmbededDatalen
         * give how much of the EPC and embedded arrays is in use.
         */
        public byte AntennaID;                //天线ID
        public int Frequency;                //标签被读到时的频率
        public short Epclen;                    //epc区数据长度
        public int ReadCnt;                //标签被读到的次数
        public byte[] Res = new byte[2];                //预留
        public byte[] PC = new byte[2];                //PC数据
        /**
         * 62 bytes is the largest EPC the PC length field can describe, because its five bits give
         * at most 31 words.
         */
        public byte[] EpcId = new byte[62];    //EPC数据
        public byte[] CRC = new byte[2];                //CRC数据
        public ST_TagProtocol protocol;        //标签协议
        public int RSSI;                    //标签rssi信号强度
        public int TimeStamp;                //标签读到时的时间戳
        public short EmbededDatalen;            //嵌套数据长度
        public byte[] EmbededData = new byte[128];    //嵌套数据
        public int Phase;

        /**
         * Object.clone makes a shallow copy, so the clone shares the Res, PC, EpcId, CRC and
         * EmbededData arrays with the original. A change to an array in one is seen by the other.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Not reached, because the class implements Cloneable, which is what Object.clone
                // checks.
                return null;
            }
        }

        public UII getUII() {
            // getNewInstanceByBytes reads the PC from the first two bytes of the concatenated
            // array. It then takes only as many bytes as that PC's length field gives, and throws
            // IllegalArgumentException if the array is shorter.
            return UII.getNewInstanceByBytes(UhfReaderManager.concat(PC, EpcId), 0);
        }
    }

    /**
     * Parts are set only by the two factory methods. The byte getters on UII, PC and EPC return
     * copies.
     */
    public static final class UII {
        private PC mPC;
        private EPC mEPC;
        /**
         * Computed on the first hashCode call and reused, so it stays correct only while mPC and
         * mEPC are left unchanged.
         */
        private Integer hashCodeCache;

        public static UII getNewInstanceByBytes(final byte[] uiiBytes, final int start) throws IllegalArgumentException {
            UII mUII = null;

            if (uiiBytes == null)
                throw new IllegalArgumentException("uii bytes cant be null,please input a valid value");
            // Requires room for the two PC bytes: start + 1 must be a valid index.
            if (start < 0 || start + 1 >= uiiBytes.length)
                throw new IllegalArgumentException("start index is invalid");

            mUII = new UII();


            mUII.mPC = new PC(uiiBytes, start);

            // Example: a PC first byte of 0x30 gives (0x30 >> 3) & 0x1f = 6 words, so 12 EPC bytes
            // plus 2 PC bytes. With start 0 the array must hold at least 14 bytes.
            if (mUII.mPC.getLengthOfAllByBytes() + start > uiiBytes.length)
                throw new IllegalArgumentException("uii or start is invalid");

            // The EPC starts right after the PC, and its third argument is the length taken from
            // the PC.
            mUII.mEPC = new EPC(uiiBytes, start + mUII.mPC.getBytesLength(), mUII.mPC.getLengthOfEpcByBytes());

            return mUII;
        }

        /**
         * Builds a UII from bare EPC bytes by synthesising a PC from their count. The EPC
         * constructor treats end as a length, so start + end must fit within the array or it
         * throws.
         */
        private static UII _getNewDefaultInstanceByEpc(final byte[] epcBytes, final int start, final int end) throws IllegalArgumentException {
            UII mUII = null;

            if (epcBytes == null)
                throw new IllegalArgumentException("the epc connt be null,please input a valid epc");
            if (epcBytes.length <= start)
                throw new IllegalArgumentException("the epc byte's length is no more than start index,please ensure yout epc or start index is correct ");
            if (epcBytes.length < end)
                throw new IllegalArgumentException("the epc byte's length is no more than end index,please ensure yout epc or end index is correct ");

            mUII = new UII();

            mUII.mEPC = new EPC(epcBytes, start, end);
            // The PC constructor rejects an odd byte count, so the EPC taken must be a whole
            // number of 16-bit words.
            mUII.mPC = new PC(mUII.mEPC.getBytesLength());

            return mUII;
        }

        public static class EPC {
            byte[] mBytes;
            private Integer hashCodeCache;

            /**
             * The third parameter is used as a byte count, not an end index. It copies
             * epcBytes[start .. start+length-1], and start+length must not exceed the array length.
             */
            private EPC(final byte[] epcBytes, final int start, final int length) throws IllegalArgumentException {
                if (epcBytes == null || start < 0 || length < 0 || start + length > epcBytes.length) {
                    throw new IllegalArgumentException();
                }
                mBytes = new byte[length];
                for (int n = 0; n < mBytes.length; n++) {
                    mBytes[n] = epcBytes[start + n];
                }

            }

            /**
             * Returns a copy so callers cannot change the bytes behind the cached hash.
             */
            public byte[] getBytes() {
                return mBytes.clone();
            }


            public int getBytesLength() {
                return mBytes.length;
            }

            @Override
            public int hashCode() {
                // Computed once and reused, so it stays correct only while mBytes is left
                // unchanged.
                if (hashCodeCache == null) {
                    hashCodeCache = Arrays.hashCode(mBytes);
                }
                return hashCodeCache;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null) return false;
                else if (obj instanceof EPC) {
                    // Differing hashes reject quickly; when the hashes match, the array comparison
                    // decides equality.
                    return hashCode() == obj.hashCode() && Arrays.equals(mBytes, ((EPC) obj).mBytes);
                }
                return false;
            }
        }

        /**
         * PC相关
         */
        public static class PC {
            byte[] mbytes = new byte[2];
            private Integer hashCodeCache;

            /**
             * Encodes the EPC length in words into the upper five bits of the first byte and
             * leaves the second byte 0. For 12 bytes, 12 / 2 = 6 and 6 << 3 = 0x30.
             */
            private PC(final int epcByteLength) throws IllegalArgumentException {
                if (epcByteLength % 2 != 0 || epcByteLength < 0) throw new IllegalArgumentException();
                mbytes[1] = 0;
                mbytes[0] = (byte) (epcByteLength / 2);
                // The shift happens in int and is narrowed back to byte, so word counts above 31
                // lose their high bits. For example, 32 words gives 256, which is stored as 0.
                mbytes[0] <<= 3;
            }

            /**
             * Copies the two PC bytes as they are from the UII array.
             */
            private PC(final byte[] uiiBytes, final int start) throws IllegalArgumentException {
                if (uiiBytes == null || start < 0 || start + 1 >= uiiBytes.length) {
                    throw new IllegalArgumentException();
                } else {
                    mbytes[0] = uiiBytes[start];
                    mbytes[1] = uiiBytes[start + 1];
                }
            }

            int getLengthOfEpcByBytes() {
                // The byte is sign-extended before the shift, so the mask keeps only its top five
                // bits. For example, 0xF8 gives 31 words (62 bytes), and 0x80 gives 16 words (32
                // bytes).
                return (0x1f & ((mbytes[0] >> 3))) * 2;
            }

            int getLengthOfAllByBytes() {
                // Adds the two PC bytes to the EPC length; getNewInstanceByBytes uses the total to
                // check the array is long enough.
                return getLengthOfEpcByBytes() + mbytes.length;
            }


            public int getBytesLength() {
                return mbytes.length;
            }

            public byte[] getBytes() {
                return mbytes.clone();
            }

            @Override
            public int hashCode() {
                if (hashCodeCache == null) {
                    hashCodeCache = Arrays.hashCode(mbytes);
                }
                return hashCodeCache;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == null) return false;
                else if (obj instanceof PC) {
                    return hashCode() == obj.hashCode() && Arrays.equals(mbytes, ((PC) obj).mbytes);
                }
                return false;
            }
        }

        private UII() throws IllegalArgumentException {
        }

        public byte[] getBytes() {
            // PC bytes come first, then EPC bytes, each taken from a copy.
            return ByteUtils.builder().append(mPC.getBytes()).append(mEPC.getBytes()).build();
        }

        public int getUiiLength() {
            // Derived from the PC's length field rather than counted, so for a UII built from
            // bytes it matches the bytes that were copied.
            return mPC.getLengthOfAllByBytes();
        }

        private int getEpcLength() {
            return mPC.getLengthOfEpcByBytes();
        }

        public EPC getEpc() {
            return mEPC;
        }


        public PC getPc() {
            return mPC;
        }

        @Override
        public int hashCode() {
            if (hashCodeCache == null) {
                // Sum of the part hashes, cached after the first call.
                hashCodeCache = mEPC.hashCode() + mPC.hashCode();
            }
            return hashCodeCache;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            else if (obj instanceof UII) {

                // Unequal hashes cannot belong to equal UIIs, so they return false before the
                // part-by-part comparison.
                if (this.hashCode() == obj.hashCode()) {
                    UII o = (UII) obj;
                    if (this.mPC.equals(o.mPC) && this.mEPC.equals(o.mEPC))
                        return true;
                    else return false;

                }
                return false;

            }
            return false;
        }
    }
}
