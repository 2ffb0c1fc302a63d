// Stand-in for the handheld UHF reader SDK's manager, as KLW_UH55EH3 calls it: a one-antenna
// module driven through the com.uhf.api.cls Reader stand-in, on rf.sim.RfField.
package com.handheld.uhfr;

import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Power is in dBm, filter and embedded-data addresses in words, embedded-data lengths in bytes.
 */
public class UHFRManager {
    private static final String PORT = "/dev/ttyS1";
    private static final int[] ANTS = {1};
    /** what a real-time tag report holds: read count, RSSI, antenna and embedded data */
    private static final int REPORT = 0x87 << 8;
    private static UHFRManager instance;
    private final Reader reader;

    private UHFRManager(Reader reader) {
        this.reader = reader;
    }

    /** The open module, or null when none answers. */
    public static synchronized UHFRManager getInstance() {
        if (instance == null) {
            Reader reader = new Reader();
            if (reader.InitReader_Notype(PORT, 1) == Reader.READER_ERR.MT_OK_ERR) {
                instance = new UHFRManager(reader);
            }
        }
        return instance;
    }

    public boolean close() {
        synchronized (UHFRManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        return reader.CloseReader() == Reader.READER_ERR.MT_OK_ERR;
    }

    public Reader.READER_ERR setPower(int readPower, int writePower) {
        Reader.AntPowerConf conf = reader.new AntPowerConf();
        conf.antcnt = 1;
        conf.Powers[0].antid = 1;
        conf.Powers[0].readPower = (short) (readPower * 100);
        conf.Powers[0].writePower = (short) (writePower * 100);
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, conf);
    }

    /** {read, write} in dBm, or null. */
    public int[] getPower() {
        Reader.AntPowerConf conf = reader.new AntPowerConf();
        if (reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, conf) != Reader.READER_ERR.MT_OK_ERR) {
            return null;
        }
        return new int[]{conf.Powers[0].readPower / 100, conf.Powers[0].writePower / 100};
    }

    /** Only tags whose bank holds fdata from the word address on (or, not matching, do not) answer. */
    public boolean setInventoryFilter(byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        Reader.TagFilter_ST filter = reader.new TagFilter_ST();
        filter.bank = fbank;
        filter.fdata = fdata;
        filter.flen = fdata.length * 8;
        filter.startaddr = fstartaddr * 16;
        filter.isInvert = matching ? 0 : 1;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, filter) == Reader.READER_ERR.MT_OK_ERR;
    }

    public boolean setCancleInventoryFilter() {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, null) == Reader.READER_ERR.MT_OK_ERR;
    }

    /** Each inventoried tag also reports bytecnt bytes of the bank from the word address on. */
    public boolean setEMBEDEDATA(int bank, int startaddr, int bytecnt, byte[] accesspwd) {
        Reader.EmbededData_ST data = reader.new EmbededData_ST();
        data.bank = bank;
        data.startaddr = startaddr;
        data.bytecnt = bytecnt;
        data.accesspwd = accesspwd;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, data) == Reader.READER_ERR.MT_OK_ERR;
    }

    public boolean cancelEMBEDEDATA() {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, null) == Reader.READER_ERR.MT_OK_ERR;
    }

    public Reader.READER_ERR setFrequencyPoints(int[] frequencies) {
        Reader.HoptableData_ST table = reader.new HoptableData_ST();
        table.lenhtb = frequencies.length;
        table.htb = frequencies;
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, table);
    }

    public boolean asyncStartReading() {
        return reader.AsyncStartReading(ANTS, 1, REPORT) == Reader.READER_ERR.MT_OK_ERR;
    }

    public boolean asyncStopReading() {
        return reader.AsyncStopReading() == Reader.READER_ERR.MT_OK_ERR;
    }

    /** The timed inventory runs only inside tagInventoryByTimer, so there is nothing left running. */
    public boolean stopTagInventory() {
        return true;
    }

    /** The tags read since the last call while reading in the background. */
    public List<Reader.TAGINFO> tagInventoryRealTime() {
        int[] count = new int[1];
        if (reader.AsyncGetTagCount(count) != Reader.READER_ERR.MT_OK_ERR) {
            return null;
        }
        return drain(count[0], true);
    }

    public List<Reader.TAGINFO> tagInventoryByTimer(short readtime) {
        int[] count = new int[1];
        if (reader.TagInventory_Raw(ANTS, 1, readtime, count) != Reader.READER_ERR.MT_OK_ERR) {
            return null;
        }
        return drain(count[0], false);
    }

    private List<Reader.TAGINFO> drain(int count, boolean async) {
        List<Reader.TAGINFO> tags = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Reader.TAGINFO info = reader.new TAGINFO();
            if ((async ? reader.AsyncGetNextTag(info) : reader.GetNextTag(info)) != Reader.READER_ERR.MT_OK_ERR) {
                break;
            }
            tags.add(info);
        }
        return tags;
    }

    /** Writes datalen bytes from the word address on, to the tag the inventory filter selects. */
    public Reader.READER_ERR writeTagData(char bank, int startaddr, byte[] data, int datalen, byte[] accesspwd, short timeout) {
        return reader.WriteTagData(1, bank, startaddr, data, datalen, accesspwd, timeout);
    }

    /** Sets the inventory filter (kept afterwards) and reads len words of the tag it selects; null on failure. */
    public byte[] getTagDataByFilter(int mbank, int startaddr, int len, byte[] password, short timeout,
                                     byte[] fdata, int fbank, int fstartaddr, boolean matching) {
        if (!setInventoryFilter(fdata, fbank, fstartaddr, matching)) {
            return null;
        }
        byte[] data = new byte[len * 2];
        return getTagData(mbank, startaddr, len, data, password, timeout) == Reader.READER_ERR.MT_OK_ERR ? data : null;
    }

    public Reader.READER_ERR getTagData(int mbank, int startaddr, int len, byte[] rdata, byte[] password, short timeout) {
        return reader.GetTagData(1, (char) mbank, startaddr, len, rdata, password, timeout);
    }

    public boolean setQvaule(int qvalue) {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q, new int[]{qvalue}) == Reader.READER_ERR.MT_OK_ERR;
    }

    public int getQvalue() {
        return getInt(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_Q);
    }

    public boolean setGen2session(int session) {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, new int[]{session}) == Reader.READER_ERR.MT_OK_ERR;
    }

    public int getGen2session() {
        return getInt(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION);
    }

    public Reader.READER_ERR setRegion(Reader.Region_Conf region) {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, region);
    }

    public Reader.Region_Conf getRegion() {
        Reader.Region_Conf[] region = new Reader.Region_Conf[1];
        return reader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, region) == Reader.READER_ERR.MT_OK_ERR ? region[0] : null;
    }

    private int getInt(Reader.Mtr_Param key) {
        int[] value = {-1};
        return reader.ParamGet(key, value) == Reader.READER_ERR.MT_OK_ERR ? value[0] : -1;
    }
}
