/*
 * Plays a single beep sample through one SoundPool owned by the enum singleton, at full volume, at
 * a given volume, or at a volume picked from a tag's signal strength. initSound must run first,
 * and playback is skipped until the load callback sets initComplete. initRRSIVolume then builds
 * the strength-to-volume table that getVolumeByRSSI reads for the RSSI methods. speakSyncByRSSI
 * plays on a new thread per call, a shared lock makes overlapping calls play in turn, and
 * stopSpeakSync clears the flag those threads check first.
 */
package com.calvovan.readerapi.base;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.calvovan.commonscanner.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public enum BeepUtil {
    INS;

    SoundPool soundPool;
    private Context context;

    boolean initComplete = false;
    /**
     * Holds key 1 only, mapped to the loaded sample id.
     */
    Map<Integer,Integer> soundMap = new HashMap<>();
    private boolean isPlaying = false;
    /**
     * Only this latest stream is stopped by stop, not earlier overlapping ones.
     */
    private int streamId;

    /**
     * Filled by initRRSIVolume and never cleared; Collections.max in getVolumeByRSSI throws while
     * it is empty.
     */
    private List<RRSIVolumeModel> list = new ArrayList<>();

    private Lock lock = new ReentrantLock();

    private boolean isSyncPlay = true;

    public void initSound(Context context) {
        this.context = context;
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(10);
        AudioAttributes.Builder audioAttr = new AudioAttributes.Builder();
        audioAttr.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(audioAttr.build());
        soundPool = builder.build();
        initBeep();
    }

    //Used to solve the problem of precision loss in computer calculation
    public static float add(float a,float b) {
        // Converting through the decimal string keeps repeated 0.01 steps on exact hundredths
        // instead of drifting float sums.
        BigDecimal d1 = new BigDecimal("" + a);
        BigDecimal d2 = new BigDecimal("" + b);
        return d1.add(d2).floatValue();
    }

    /**
     * Steps by 0.01 from start while below start plus range, and clamps anything above 1.00, the
     * top SoundPool volume, to 1.00.
     */
    public List<Float> DecimalRangeTraversal(float start,float range) {
        List<Float>volumes = new ArrayList<>();
        for (float i = start; i < start + range; i = add(i, 0.01F)) {
            if(i>1.00){
                volumes.add(1.00F);
            }else {
                volumes.add(i);
            }
        }
        return volumes;
    }

    /**
     * Splits the volume scale evenly across each integer strength between the bounds, with a slice
     * width of 1/|max-min| rounded to two decimals; the max argument always gets the quietest
     * slice. For min 30 and max 80 the width is 0.02, so 80 starts at 0.01, 79 near 0.03, and 30
     * near 1.01, which is clamped to 1.00.
     */
    public void initRRSIVolume(int min,int max) {
        int strengthRange = min < max ? max - min : min - max;
        // Equal bounds make p infinite, and the BigDecimal constructor then throws
        // NumberFormatException; a range above 200 rounds the width to 0.00, which leaves every
        // volume list empty.
        float p = 10F / (strengthRange * 10);
        float avePvalue = new BigDecimal(p).setScale(2, RoundingMode.HALF_UP).floatValue();


        float start = 0.01F;
        // Both branches walk from the max argument to the min argument, adding |max-min|+1
        // entries.
        if(min < max) {
            for (int i = max; i >= min; i--) {
                 List<Float> floats = DecimalRangeTraversal(start, avePvalue);
                 start += avePvalue;
                 RRSIVolumeModel model = new RRSIVolumeModel(i, floats);
                 list.add(model);
             }
        } else {
            for (int i = max; i <= min; i++) {
                 List<Float> floats = DecimalRangeTraversal(start, avePvalue);
                 start += avePvalue;
                 RRSIVolumeModel model = new RRSIVolumeModel(i, floats);
                 list.add(model);
            }
        }
    }

    private void initBeep() {
        // initComplete is set on the first load callback, whatever its status value.
        soundMap.put(1, soundPool.load(context, R.raw.calvovan_tag_inventoried, 1));

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                initComplete = true;
            }
        });
    }

    public void speak() {
        if(initComplete) {
            Integer soundId = soundMap.get(1);
            isPlaying = true;
            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    public void speakByVolume(float value) {
        if(initComplete) {
            Integer soundId = soundMap.get(1);
            isPlaying = true;
            streamId = soundPool.play(soundId, value, value, 1, 0, 1);
        }
    }

    /**
     * Plays all listed volumes at once; the table lookup happens before the initComplete check, so
     * the table must exist even when nothing plays.
     */
    private void speakByRRSI(int rrsi) {
        List<Float> byRSSIStrength = getVolumeByRSSI(Math.abs(rrsi));
        Log.e("tag", "volumeByRSSI>>>>" + byRSSIStrength.toString());
        if(initComplete) {
            Integer soundId = soundMap.get(1);
            isPlaying = true;
            byRSSIStrength.stream().forEach(p -> {
                streamId = soundPool.play(soundId, p, p, 1, 0, 1);
            });
        }
    }

    public void speakSyncByRSSI(int rrsi) {
        speakSyncByRSSI(rrsi,10);
    }

    public void speakSyncByRSSI(int rrsi,long interval) {
        int abs = Math.abs(rrsi);
        isSyncPlay = true;
        Log.e("tag", rrsi + "-- enter");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean locked = false;
                try {
                    // The flag is read before locking, so stopSpeakSync cannot halt a thread
                    // already waiting on the lock or already playing.
                    if(isSyncPlay) {
                        lock.lock();
                        locked = true;
                        List<Float> byRSSIStrength = BeepUtil.INS.getVolumeByRSSI(abs);
                        Log.e("tag", rrsi + "--" + byRSSIStrength.toString());
                        // getVolumeByRSSI returns at most one volume, so this normally plays one
                        // beep and then sleeps one interval while still holding the lock.
                        for (int i = 0; i < byRSSIStrength.size(); i++) {
                            BeepUtil.INS.speakByVolume(byRSSIStrength.get(i));
                            try {
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.e("tag", "-------");
                    }
                } catch(Exception e) {
                    Log.e("tag", e.getMessage() + "-------");
                } finally {
                    // Guards unlock, which throws IllegalMonitorStateException if this thread
                    // never took the lock.
                    if (locked) {
                        lock.unlock();
                    }
                }
            }
        }).start();
    }

    public void stopSpeakSync() {
        isSyncPlay = false;
        Log.e("tag", "-- stopSpeakSync");
    }

    /**
     * Clamps rssi to the table's range, takes the first entry with that strength and returns at
     * most its first volume; with the 30 to 80 table, 95 gives [0.01] and 10 gives [1.0].
     */
    public List<Float> getVolumeByRSSI(int rssi) {
        Comparator<RRSIVolumeModel> comparator = Comparator.comparingInt(RRSIVolumeModel::getRrsi) ;
        RRSIVolumeModel max = Collections.max(list, comparator);
        RRSIVolumeModel min = Collections.min(list, comparator);
        if(rssi > max.getRrsi()) {
            rssi = max.rrsi;
        }
        if(rssi < min.getRrsi()) {
            rssi = min.rrsi;
        }
        final int finRssi = rssi;
        RRSIVolumeModel rrsiVolumeModel = list.stream().filter(p -> {
            return p.getRrsi() == finRssi;
        }).findFirst().orElse(null);

        List<Float> volume = rrsiVolumeModel.getVolume();
        if(volume!=null && volume.size()>1) {
            return rrsiVolumeModel.getVolume().stream().limit(1L).collect(Collectors.toList());
        }else {
            return rrsiVolumeModel.getVolume();
        }
    }

    public void stop() {
        // Does nothing until a play method has run.
        if(isPlaying) {
            isPlaying = false;
            soundPool.setLoop(streamId,0);
            soundPool.stop(streamId);
        }
    }

    public void destroy() {
        if(soundPool!=null) {
            soundPool.release();
        }
    }

    /**
     * One table row, pairing a strength magnitude with its volume list.
     */
    public class RRSIVolumeModel {
        private int rrsi;
        private List<Float> volume;

        public RRSIVolumeModel() {

        }

        public RRSIVolumeModel(int rrsi, List<Float> volume) {
            this.rrsi = rrsi;
            this.volume = volume;
        }

        public int getRrsi() {
            return rrsi;
        }

        public void setRrsi(int rrsi) {
            this.rrsi = rrsi;
        }

        public List<Float> getVolume() {
            return volume;
        }

        public void setVolume(List<Float> volume) {
            this.volume = volume;
        }
    }

}
