/*
 * Wraps one serial-connected UHF reader behind a process-wide singleton. open powers the module
 * through the SLR1200 helper, initialises the Reader on its serial port and applies a default
 * antenna power; close stops any inventory, closes the reader and powers the module down. Between
 * those calls, most tag operations (read, write, lock, kill, NXP EAS commands) set a reader-wide
 * tag filter, run one command with operationTimeout, then clear the filter again. Parameter
 * getters and setters translate UhfI types to Reader structs through ParamSet/ParamGet, and the
 * getters return null when the reader reports an error. Inventory runs on a background thread that
 * polls either synchronous raw inventory or, once setReturnData has enabled async mode, the
 * reader's async buffer, handing each tag to a listener; the volatile inventorying flag is the
 * stop signal shared between threads.
 */
package com.ralvivan.iot.support.uhf.reader;

import android.os.SystemClock;

import com.ralvivan.iot.customapi.slr1200.SLR1200;
import com.ralvivan.iot.support.utils.Preconditions;
import com.ralvivan.iot.support.openapi.uhf.UhfI;
import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One shared instance owns the Reader, so its tag filter and parameters are global state for every
 * caller; filtered commands set the filter just before the command and clear it just after.
 */
public class UhfReaderManager {
    /**
     * Supplies the power switch and the serial port path; open and close toggle power around the
     * Reader's lifetime.
     */
    private final SLR1200 slr1200 = SLR1200.getInstance();
    private static UhfReaderManager instance;
    /**
     * Assigned only in open, and reset to null when initialisation fails; nearly every method
     * checks it as the "opened" precondition.
     */
    private Reader reader;
    /**
     * Passed, cast to short, as the timeout of each synchronous inventory round in
     * InventoryThread.
     */
    private int inventoryTimeout = 50;
    /**
     * Per-command timeout for tag operations; it is cast to short, so it must stay within short
     * range.
     */
    private int operationTimeout = 1000;
    /**
     * Volatile because the caller's thread sets and clears it while InventoryThread reads it on
     * every loop and clears it on a fatal async error.
     */
    private volatile boolean inventorying;
    /**
     * Set only by setReturnData and cleared by clearReturnData and close; it chooses the async
     * path in startInventory, stopInventory and InventoryThread.
     */
    private boolean asyncMode;
    /**
     * Makes open and close idempotent; isOpen reports it.
     */
    private boolean initialized;
    /**
     * Packed value built by setReturnData and handed to AsyncStartReading; 0 after
     * clearReturnData.
     */
    private int returnDataFlags = 0;

    /**
     * Lazily creates the instance; synchronized so concurrent first calls cannot build two
     * managers.
     */
    public static synchronized UhfReaderManager getInstance() {
        if (instance == null) {
            instance = new UhfReaderManager();
        }
        return instance;
    }


    /**
     * Returns true at once if already open. Power must come first because the Reader is
     * initialised over the powered module's serial port. On failure it powers off and drops the
     * Reader, so a later open retries from scratch.
     */
    public boolean open() {
        if(initialized){
            return true;
        }
        if (!slr1200.powerOn()) {
            return false;
        }
        reader = new Reader();
        if (reader.InitReader_Notype(slr1200.serialportPath(), 1) == Reader.READER_ERR.MT_OK_ERR) {
            initialized = true;
            // Applies 3300 for both read and write power right after init; setAntennaPower's
            // result is ignored, so open still returns true if this setting is rejected.
            UhfI.ST_AntPower antPower = new UhfI.ST_AntPower();
            antPower.readPower = 3300;
            antPower.writePower = 3300;
            setAntennaPower(antPower);
            return true;
        } else {
            initialized = false;
            reader = null;
            slr1200.powerOff();
            return false;
        }
    }


    /**
     * Does nothing unless open. A running inventory is stopped before CloseReader so the polling
     * thread gets the cleared flag first.
     */
    public void close() {
        if(!initialized){
            return;
        }
        if (isInventorying()) {
            stopInventory();
        }
        reader.CloseReader();
        slr1200.powerOff();
        initialized = false;
        // Async mode is cleared, so setReturnData must be called again after reopening for async
        // inventory.
        clearAsyncMode();
    }

    private void clearAsyncMode() {
        asyncMode = false;
    }

    public boolean isOpen() {
        return initialized;
    }


    /**
     * Returns false without a Reader. In async mode, reading is started on antenna 1 with
     * returnDataFlags, and a failure there returns false before any thread starts. On success the
     * flag is raised before the thread starts, so its loop runs at least once.
     */
    public boolean startInventory(final UhfI.OnNewTagInventoried listener) {

        if (reader == null) {
            return false;
        }

        if (asyncMode) {
            if (reader.AsyncStartReading(new int[]{1}, 1, returnDataFlags) != Reader.READER_ERR.MT_OK_ERR) {
                return false;
            }
        }
        inventorying = true;
        new InventoryThread(listener).start();

        return true;
    }

    public boolean isInventorying() {
        return inventorying;
    }

    /**
     * Clears the flag and blocks the caller for 100 ms so InventoryThread can notice it; the
     * thread is not joined. In async mode the reader's async reading is stopped first.
     */
    public void stopInventory() {
        if(reader==null) {
            return;
        }
        if (asyncMode) {
            reader.AsyncStopReading();
        }
        inventorying = false;
        SystemClock.sleep(100);
    }

    /**
     * A null password becomes a 4-byte zero array. The buffer is sized in 16-bit words, e.g.
     * readCntWords 6 gives 12 bytes. A null filter clears any filter, so the read is unfiltered.
     * The filter is cleared after the command whatever its result, and null is returned on any
     * reader error.
     */
    public byte[] readTagData(UhfI.Bank bank, int startAddr, int readCntWords, byte[] AccesPasswd, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(bank != null, "bank is null");
        AccesPasswd = AccesPasswd == null ? new byte[4] : AccesPasswd;
        setTagFilter(filter);
        byte[] readData = new byte[readCntWords * 2];
        Reader.READER_ERR readerError = reader.GetTagData(1, (char) bank.value(), startAddr, readCntWords, readData, AccesPasswd, (short) operationTimeout);
        setTagFilter(null);
        return readerError == Reader.READER_ERR.MT_OK_ERR ? readData : null;
    }


    /**
     * Restricts the read to the tag whose EPC matches uii, via toTagFilter.
     */
    public byte[] readTagData(UhfI.Bank bank, int startAddr, int readCntWords, byte[] AccesPasswd, UhfI.UII uii) {
        Preconditions.checkArgument(uii != null, "uii is null");
        return readTagData(bank, startAddr, readCntWords, AccesPasswd, toTagFilter(uii));
    }

    /**
     * data.length is passed as the byte count, and startAddrWd is a word address in the chosen
     * bank. Null password handling and filter set/clear match readTagData; returns true only on
     * MT_OK_ERR.
     */
    public boolean writeTagData(UhfI.Bank bank, int startAddrWd, byte[] data, byte[] AccesPasswd, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(bank != null, "bank is null");
        Preconditions.checkArgument(data != null, "data is null");
        AccesPasswd = AccesPasswd == null ? new byte[4] : AccesPasswd;
        setTagFilter(filter);
        Reader.READER_ERR readerError = reader.WriteTagData(1, (char) bank.value(), startAddrWd, data, data.length, AccesPasswd, (short) operationTimeout);
        setTagFilter(null);
        return readerError == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Same as the filter overload, with the filter built from uii's EPC.
     */
    public boolean writeTagData(UhfI.Bank bank, int startAddrWd, byte[] data, byte[] AccesPasswd, UhfI.UII uii) {
        Preconditions.checkArgument(uii != null, "uii is null");
        return writeTagData(bank, startAddrWd, data, AccesPasswd, toTagFilter(uii));
    }

    /**
     * Sets no filter of its own, so it acts under whatever filter the reader currently holds; the
     * other operations leave it cleared. A null password becomes a 4-byte zero array.
     */
    public boolean writeTagEpc(byte[] dataWithPc, byte[] AccesPasswd) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(dataWithPc != null, "data is null");
        AccesPasswd = AccesPasswd == null ? new byte[4] : AccesPasswd;
        Reader.READER_ERR error = reader.WriteTagEpcEx(1, dataWithPc, dataWithPc.length, AccesPasswd, (short) operationTimeout);
        return error == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Unlike read and write, a null access password is rejected rather than defaulted. The lock
     * object value is cast to byte and the lock type value to short for the Reader call.
     */
    public boolean lockTag(UhfI.ST_LockObject lockObject, UhfI.ST_LockType lockType, byte[] accesspwd, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(lockObject != null, "lockObject is null");
        Preconditions.checkArgument(lockType != null, "lockType is null");
        Preconditions.checkArgument(accesspwd != null, "accessPassword is null");
        setTagFilter(filter);
        Reader.READER_ERR readerError = reader.LockTag(1, (byte) lockObject.value(), (short) lockType.value(), accesspwd, (short) operationTimeout);
        setTagFilter(null);
        return readerError == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Locks only the tag whose EPC matches uii.
     */
    public boolean lockTag(UhfI.ST_LockObject lockObject, UhfI.ST_LockType lockType, byte[] accesspwd, UhfI.UII uii) {
        Preconditions.checkArgument(uii != null, "uii is null");
        return lockTag(lockObject, lockType, accesspwd, toTagFilter(uii));
    }


    /**
     * Needs a non-null kill password; the filter is set for the command and cleared afterwards,
     * and the result is true only on MT_OK_ERR.
     */
    public boolean killTag(byte[] killPasswd, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(killPasswd != null, "killPassword is null");
        setTagFilter(filter);
        Reader.READER_ERR readerError = reader.KillTag(1, killPasswd, (short) operationTimeout);
        setTagFilter(null);
        return readerError == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Kills only the tag whose EPC matches uii.
     */
    public boolean killTag(byte[] killPasswd, UhfI.UII uii) {
        Preconditions.checkArgument(uii != null, "uii is null");
        return killTag(killPasswd, toTagFilter(uii));
    }


    /**
     * Builds one Inv_Potl per argument, each with weight 30, in the given order; duplicates are
     * passed through as they are. For example, two protocols give potlcnt 2 and a two-slot array.
     */
    public boolean setProtocols(UhfI.ST_TagProtocol... protocols) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(protocols != null && protocols.length > 0, "protocol is empty");
        Reader.Inv_Potls_ST st = reader.new Inv_Potls_ST();
        st.potlcnt = protocols.length;
        st.potls = new Reader.Inv_Potl[st.potlcnt];
        for (int i = 0; i < st.potlcnt; i++) {
            Reader.Inv_Potl invPotl = reader.new Inv_Potl();
            invPotl.weight = 30;
            invPotl.potl = Reader.SL_TagProtocol.valueOf(protocols[i].value());
            st.potls[i] = invPotl;
        }
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, st) == Reader.READER_ERR.MT_OK_ERR;
    }


    /**
     * Maps each protocol the reader reports back to UhfI. It returns an empty array when the
     * reader gives no list, and null when ParamGet fails.
     */
    public UhfI.ST_TagProtocol[] getProtocols() {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.Inv_Potls_ST invPotlsSt = reader.new Inv_Potls_ST();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_INVPOTL, invPotlsSt) == Reader.READER_ERR.MT_OK_ERR) {
            Reader.Inv_Potl[] invPotls = invPotlsSt.potls;
            List<UhfI.ST_TagProtocol> stTagProtocols = new ArrayList<>();
            if (invPotls != null) {
                for (Reader.Inv_Potl invPotl : invPotls) {
                    stTagProtocols.add(UhfI.ST_TagProtocol.valueOf(invPotl.potl.value()));
                }
            }
            return stTagProtocols.toArray(new UhfI.ST_TagProtocol[stTagProtocols.size()]);
        }
        return null;
    }


    /**
     * The flag is sent as a one-element int array, 1 for true and 0 for false.
     */
    public boolean setCheckAntenna(boolean yes) {
        Preconditions.checkArgument(reader != null, "init first");
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_READER_IS_CHK_ANT, new int[]{yes ? 1 : 0}) == Reader.READER_ERR.MT_OK_ERR;
    }


    /**
     * Seeded with -1 so a value the reader does not fill in reads as false. Returns null on error,
     * otherwise true only when the reported value is 1.
     */
    public Boolean isCheckAntenna() {
        Preconditions.checkArgument(reader != null, "init first");
        int res[] = new int[]{-1};
        Reader.READER_ERR error = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_IS_CHK_ANT, res);
        return error == Reader.READER_ERR.MT_OK_ERR ? (res[0] == 1) : null;
    }

    /**
     * Configures only antenna id 1 in slot 0 of the Powers array of AntPowerConf, with antcnt set
     * to 1.
     */
    public boolean setAntennaPower(UhfI.ST_AntPower stAntPower) {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.AntPowerConf stAntPowerConf = reader.new AntPowerConf();
        stAntPowerConf.antcnt = 1;
        Reader.AntPower antPower = reader.new AntPower();
        antPower.antid = 1;
        antPower.readPower = stAntPower.readPower;
        antPower.writePower = stAntPower.writePower;
        stAntPowerConf.Powers[0] = antPower;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, stAntPowerConf) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns a value only when the read succeeds and reports exactly one antenna; any other
     * count, or an error, gives null.
     */
    public UhfI.ST_AntPower getAntennaPower() {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.AntPowerConf stAntPowerConf = reader.new AntPowerConf();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, stAntPowerConf) == Reader.READER_ERR.MT_OK_ERR && stAntPowerConf.antcnt == 1) {
            UhfI.ST_AntPower antPower = new UhfI.ST_AntPower();
            antPower.readPower = stAntPowerConf.Powers[0].readPower;
            antPower.writePower = stAntPowerConf.Powers[0].writePower;
            return antPower;
        }
        return null;
    }

    /**
     * Returns null on error instead of a sentinel power value.
     */
    public Integer getMaxPower() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] power = new int[1];
        Reader.READER_ERR readerError = reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_MAXPOWER, power);
        return readerError == Reader.READER_ERR.MT_OK_ERR ? power[0] : null;
    }


    /**
     * The UhfI region is mapped to the Reader's region by its numeric value.
     */
    public boolean setRegion(UhfI.ST_RegionConf stRegionConf) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(stRegionConf != null, "region is null");

        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, Reader.Region_Conf.valueOf(stRegionConf.value())) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * A region value with no UhfI equivalent becomes RG_NONE, so null means only that ParamGet
     * failed.
     */
    public UhfI.ST_RegionConf getRegion() {
        Preconditions.checkArgument(reader != null, "init first");

        Reader.Region_Conf[] region_conf = new Reader.Region_Conf[1];
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, region_conf) == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_RegionConf stRegionConf = UhfI.ST_RegionConf.valueOf(region_conf[0].value());
            return stRegionConf == null ? UhfI.ST_RegionConf.RG_NONE : stRegionConf;
        }
        return null;
    }


    /**
     * Copies the hop table array reference and its length into the Reader struct.
     */
    public boolean setHopTable(UhfI.ST_HoptableData data) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(data != null, "hoptableData is null");
        Reader.HoptableData_ST st = reader.new HoptableData_ST();
        st.lenhtb = data.lenhtb;
        st.htb = data.htb;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, st) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error; otherwise the table and length as the reader reports them.
     */
    public UhfI.ST_HoptableData getHopTable() {
        Preconditions.checkArgument(reader != null, "init first");

        Reader.HoptableData_ST st = reader.new HoptableData_ST();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, st) == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_HoptableData stHoptableData = new UhfI.ST_HoptableData();
            stHoptableData.htb = st.htb;
            stHoptableData.lenhtb = st.lenhtb;
            return stHoptableData;
        }
        return null;
    }

    /**
     * The session's numeric value is sent as a one-element int parameter; the Gen2 setters below
     * follow the same pattern.
     */
    public boolean setSession(UhfI.ST_Session session) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(session != null, "session is null");
        int[] res = new int[]{session.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * The -1 seed is replaced by the reader on success; the result is the enum found by valueOf on
     * the reported value, or null on error.
     */
    public UhfI.ST_Session getSession() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_Session.valueOf(res[0]) : null;
    }

    /**
     * q is limited to -1..15 before anything is sent to the reader.
     */
    public boolean setQ(int q) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(q >= -1 && q <= 15, "q is [-1,15]");
        int[] res = new int[]{q};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * The reader reports -1 as 0xff, so a stored -1 reads back as 255 and is mapped to -1 here;
     * after setQ(-1), getQ returns -1.
     */
    public Integer getQ() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = {-1};
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, res) == Reader.READER_ERR.MT_OK_ERR) {
            // the reader reports -1 as 0xff
            if (res[0] == 0xff) {
                res[0] = -1;
            }
            return res[0];
        }
        return null;
    }

    /**
     * Sends the write mode's numeric value as a one-element int parameter.
     */
    public boolean setWriteMode(UhfI.ST_WriteMode writeMode) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(writeMode != null, "mode is null");
        int[] res = {writeMode.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_WRITEMODE, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_WriteMode getWriteMode() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_WRITEMODE, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_WriteMode.valueOf(res[0]) : null;
    }

    /**
     * Sends the BLF setting's numeric value.
     */
    public boolean setBlf(UhfI.ST_BLF blf) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(blf != null, "blf is null");
        int[] res = new int[]{blf.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_BLF, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_BLF getBlf() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_BLF, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_BLF.valueOf(res[0]) : null;
    }

    /**
     * Sends the maximum EPC length setting's numeric value.
     */
    public boolean setMaxLength(UhfI.ST_MaxLength maxLength) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(maxLength != null, "maxLength is null");
        int[] res = {maxLength.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_MAXEPCLEN, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_MaxLength getMaxLength() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_MAXEPCLEN, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_MaxLength.valueOf(res[0]) : null;
    }

    /**
     * Sends the target's numeric value.
     */
    public boolean setTarget(UhfI.ST_Target target) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(target != null, "target is null");
        int[] res = new int[]{target.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARGET, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_Target getTarget() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARGET, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_Target.valueOf(res[0]) : null;
    }

    /**
     * Sends the encoding's numeric value.
     */
    public boolean setTagEncoding(UhfI.ST_Code code) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(code != null, "code is null");
        int[] res = {code.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TAGENCODING, res) == Reader.READER_ERR.MT_OK_ERR;
    }


    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_Code getTagEncoding() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TAGENCODING, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_Code.valueOf(res[0]) : null;
    }

    /**
     * Sends the Tari setting's numeric value.
     */
    public boolean setTari(UhfI.ST_Tari tari) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(tari != null, "tari is null");
        int[] res = {tari.getValue()};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARI, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise the enum for the reported value.
     */
    public UhfI.ST_Tari getTari() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = new int[]{-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_TARI, res) == Reader.READER_ERR.MT_OK_ERR ? UhfI.ST_Tari.valueOf(res[0]) : null;
    }

    /**
     * A null argument sends a null struct, which the other commands use to clear the filter. A
     * non-null filter must have its bank set, because bank.value() is read unconditionally.
     */
    public boolean setTagFilter(UhfI.ST_TagFilter st_tagFilter) {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.TagFilter_ST st = null;
        if (st_tagFilter != null) {
            st = reader.new TagFilter_ST();
            st.bank = st_tagFilter.bank.value();
            st.fdata = st_tagFilter.fdata;
            st.flen = st_tagFilter.flen;
            st.isInvert = st_tagFilter.isInvert;
            st.startaddr = st_tagFilter.startaddr;
        }

        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, st) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Reads the reader's current filter and maps its bank number back through UhfI.Bank.valueOf;
     * null on error.
     */
    public UhfI.ST_TagFilter getTagFilter() {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.TagFilter_ST st = reader.new TagFilter_ST();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, st) == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_TagFilter stTagFilter = new UhfI.ST_TagFilter();
            stTagFilter.bank = UhfI.Bank.valueOf(st.bank);
            stTagFilter.fdata = st.fdata;
            stTagFilter.flen = st.flen;
            stTagFilter.isInvert = st.isInvert;
            stTagFilter.startaddr = st.startaddr;
            return stTagFilter;
        }
        return null;
    }


    /**
     * bank is optional; when it is null the struct keeps its own default bank. The other fields
     * are copied as they are.
     */
    public boolean setEmbededData(UhfI.ST_EmbededData embededData) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(embededData != null, "embededData is null");
        Reader.EmbededData_ST embededDataSt = reader.new EmbededData_ST();
        embededDataSt.accesspwd = embededData.accesspwd;
        if (embededData.bank != null) {
            embededDataSt.bank = embededData.bank.value();
        }
        embededDataSt.bytecnt = embededData.bytecnt;
        embededDataSt.startaddr = embededData.startaddr;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, embededDataSt) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Mirrors setEmbededData in reverse; returns null on error.
     */
    public UhfI.ST_EmbededData getEmbededData() {
        Preconditions.checkArgument(reader != null, "init first");
        Reader.EmbededData_ST embededDataSt = reader.new EmbededData_ST();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, embededDataSt) == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_EmbededData embededData = new UhfI.ST_EmbededData();
            embededData.accesspwd = embededDataSt.accesspwd;
            embededData.bank = UhfI.Bank.valueOf(embededDataSt.bank);
            embededData.bytecnt = embededDataSt.bytecnt;
            embededData.startaddr = embededDataSt.startaddr;
            return embededData;
        }
        return null;
    }

    /**
     * The flag is sent as 1 or 0.
     */
    public boolean setUniqueByEmbededData(boolean yes) {
        Preconditions.checkArgument(reader != null, "init first");
        int[] result = {yes ? 1 : 0};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, result) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise true only when the reported value is 1.
     */
    public Boolean isUniqueByEmbededData() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] result = {-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_UNIQUEBYEMDDATA, result) == Reader.READER_ERR.MT_OK_ERR ? (result[0] == 1) : null;
    }

    /**
     * The flag is sent as 1 or 0.
     */
    public boolean setRecordHighestRssi(boolean yes) {
        Preconditions.checkArgument(reader != null, "init first");
        int[] res = {yes ? 1 : 0};
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI, res) == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * Returns null on error, otherwise true only when the reported value is 1.
     */
    public Boolean isRecordHighestRssi() {
        Preconditions.checkArgument(reader != null, "init first");
        int[] result = {-1};
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_TAGDATA_RECORDHIGHESTRSSI, result) == Reader.READER_ERR.MT_OK_ERR ? (result[0] == 1) : null;
    }

    /**
     * Sets bits 0 to 7 in order for read count, RSSI, antenna, frequency, time, RFU, protocol and
     * data. Example: RSSI and antenna give 0b110 = 6, shifted to 1536; with a pause value of 3 the
     * result is 1539. The pause value must fit in 8 bits or it spills into the flags. This always
     * enables async mode, even when both arguments are null, and it takes effect at the next
     * startInventory.
     */
    public void setReturnData(UhfI.ST_ReturnDataFilter filter, UhfI.ST_PauseTimePer stPauseTimePer) {
        int value = 0;
        if (filter != null) {
            if (filter.isReadCount) {
                value |= 1;
            }
            if (filter.isRssi) {
                value |= 1 << 1;
            }
            if (filter.isAntenna) {
                value |= 1 << 2;
            }
            if (filter.isFrequency) {
                value |= 1 << 3;
            }
            if (filter.isTime) {
                value |= 1 << 4;
            }
            if (filter.isRfu) {
                value |= 1 << 5;
            }
            if (filter.isProtocol) {
                value |= 1 << 6;
            }
            if (filter.isData) {
                value |= 1 << 7;
            }
        }
        int timePer = 0;
        if (stPauseTimePer != null) {
            timePer = stPauseTimePer.getValue();
        }
        // data flags in the high byte, pause time in the low byte
        returnDataFlags = (value << 8) | timePer;
        asyncMode = true;
    }

    /**
     * Returns to synchronous inventory and zeroes the flags; a running async inventory is not
     * stopped here.
     */
    public void clearReturnData() {
        returnDataFlags = 0;
        asyncMode = false;

    }

    public boolean isAsyncMode() {
        return asyncMode;
    }

    /**
     * Passes null as the result object because only the success code matters. The filter is set
     * around the command and cleared afterwards.
     */
    public boolean changeNxpEas(UhfI.ST_NXPChangeEASPara para, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(para != null, "para is null");
        Reader.NXPChangeEASPara easPara = reader.new NXPChangeEASPara();
        easPara.AccessPwd = para.AccessPwd;
        easPara.isSet = para.isSet;
        easPara.TimeOut = para.TimeOut;
        setTagFilter(filter);
        Reader.READER_ERR err = reader.CustomCmd(1, Reader.CustomCmdType.valueOf(UhfI.ST_CustomCmdType.NXP_ChangeEAS.value()), easPara, null);
        setTagFilter(null);
        return err == Reader.READER_ERR.MT_OK_ERR;
    }

    /**
     * The reader fills easAlarmResult. Only its EASdata is copied out on success; on error the
     * method returns null.
     */
    public UhfI.ST_NXPEASAlarmResult nxpEasAlarm(UhfI.ST_NXPEASAlarmPara para, UhfI.ST_TagFilter filter) {
        Preconditions.checkArgument(reader != null, "init first");
        Preconditions.checkArgument(para != null, "para is null");
        Reader.NXPEASAlarmPara easAlarmPara = reader.new NXPEASAlarmPara();
        easAlarmPara.DR = para.DR;
        easAlarmPara.MC = para.MC;
        easAlarmPara.TimeOut = para.TimeOut;
        easAlarmPara.TrExt = para.TrExt;
        setTagFilter(filter);
        Reader.NXPEASAlarmResult easAlarmResult = reader.new NXPEASAlarmResult();
        Reader.READER_ERR err = reader.CustomCmd(1, Reader.CustomCmdType.valueOf(UhfI.ST_CustomCmdType.NXP_EASAlarm.value()), easAlarmPara, easAlarmResult);
        setTagFilter(null);
        if (err == Reader.READER_ERR.MT_OK_ERR) {
            UhfI.ST_NXPEASAlarmResult stEasAlarmResult = new UhfI.ST_NXPEASAlarmResult();
            stEasAlarmResult.EASdata = easAlarmResult.EASdata;
            return stEasAlarmResult;
        }
        return null;

    }


    /**
     * Copies first, then appends each remaining array in order, e.g. {1,2}, {3}, {4,5} gives
     * {1,2,3,4,5}. Any null array throws NullPointerException.
     */
    public static byte[] concat(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Matches on the UII bank from start address 32, with flen in bits: a 12-byte EPC gives 96.
     * isInvert 0 selects tags that match.
     */
    private UhfI.ST_TagFilter toTagFilter(UhfI.UII uii) {
        UhfI.ST_TagFilter tagFilter = new UhfI.ST_TagFilter();
        tagFilter.bank = UhfI.Bank.UII;
        tagFilter.startaddr = 32;
        tagFilter.fdata = uii.getEpc().getBytes();
        tagFilter.flen = uii.getEpc().getBytesLength() * 8;
        tagFilter.isInvert = 0;
        return tagFilter;
    }

    /**
     * Polls the shared reader until the inventorying flag drops and forwards each tag to one
     * listener.
     */
    private class InventoryThread extends Thread {
        private UhfI.OnNewTagInventoried listener;

        public InventoryThread(UhfI.OnNewTagInventoried listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Runs until inventorying is cleared by stopInventory, close, or a fatal async error
            // below.
            while (inventorying) {
                // A fresh one-slot count array for each round, filled by the reader call below.
                int[] tagCnt = new int[1];
                Reader.READER_ERR error;
                // Async mode only asks how many tags are buffered. Sync mode runs one raw
                // inventory round on antenna 1, limited by inventoryTimeout.
                if (asyncMode) {
                    error = reader.AsyncGetTagCount(tagCnt);

                } else {
                    error = reader.TagInventory_Raw(new int[]{1}, 1, (short) inventoryTimeout, tagCnt);
                }
                if (error == Reader.READER_ERR.MT_OK_ERR) {
                    if (tagCnt[0] > 0) {
                        // Fetches exactly the reported count and rechecks the flag before each
                        // tag, so a stop takes effect mid-batch; the first fetch error drops the
                        // rest of the batch.
                        for (int i = 0; i < tagCnt[0]; i++) {
                            if (reader == null || inventorying == false) {
                                break;
                            }
                            Reader.TAGINFO taginfo = reader.new TAGINFO();
                            error = asyncMode ? reader.AsyncGetNextTag(taginfo) : reader.GetNextTag(taginfo);
                            if (error == Reader.READER_ERR.MT_OK_ERR) {
                                // Copies the Reader tag into the UhfI type; protocol is mapped
                                // only when the reader supplied one.
                                UhfI.ST_TagInfo tagInfo = new UhfI.ST_TagInfo();
                                tagInfo.AntennaID = taginfo.AntennaID;
                                tagInfo.CRC = taginfo.CRC;
                                tagInfo.EmbededData = taginfo.EmbededData;
                                tagInfo.EpcId = taginfo.EpcId;
                                tagInfo.EmbededDatalen = taginfo.EmbededDatalen;
                                tagInfo.Epclen = taginfo.Epclen;
                                tagInfo.Frequency = taginfo.Frequency;
                                tagInfo.PC = taginfo.PC;
                                tagInfo.Phase = taginfo.Phase;
                                if (taginfo.protocol != null) {
                                    tagInfo.protocol = UhfI.ST_TagProtocol.valueOf(taginfo.protocol.value());
                                }

                                tagInfo.ReadCnt = taginfo.ReadCnt;
                                tagInfo.Res = taginfo.Res;
                                tagInfo.RSSI = taginfo.RSSI;
                                tagInfo.TimeStamp = taginfo.TimeStamp;
                                // Runs on the inventory thread, so a slow listener delays the next
                                // fetch and poll.
                                listener.onNewUiiReceived(tagInfo);
                            } else {
                                break;
                            }
                        }
                    }
                    // Pauses 50 ms between async polls; sync mode is paced by the inventory
                    // round's own timeout.
                    if (asyncMode) {
                        SystemClock.sleep(50);
                    }
                } else {
                    // In async mode, any error other than MT_CMD_FAILED_ERR ends the loop; in sync
                    // mode failed rounds are simply retried.
                    if (asyncMode && error != Reader.READER_ERR.MT_OK_ERR && error != Reader.READER_ERR.MT_CMD_FAILED_ERR) {
                        inventorying = false;
                    }
                }
            }
        }
    }
}
