/*
 * Keeps one LockState flag in region Data2 for each hardware function and decides from a conflict
 * table whether that function may take it. A caller maps a FunctionType to a constant with of,
 * which picks the barcode constant by engine model. The caller then calls obtain, which either
 * acquires the flag or returns the function types whose enabled flags conflict and must be
 * released first. release gives the flag back. Every flag read and write runs under the shared
 * "functionLocker" LockManager, and obtain, isLocked and release all require a flag's count to be
 * 0 or 1.
 */
package com.ralvivan.iot.support.function.basiclock;

import com.ralvivan.iot.core.base.sync.flag.LockState;
import com.ralvivan.iot.core.base.sync.lock.LockManager;
import com.ralvivan.iot.support.function.FunctionManager;
import com.ralvivan.iot.support.function.FunctionManager.FunctionType;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Barcode and BarcodeOf2100 both report FunctionType.Barcode but own separate flags, so which flag
 * a barcode caller uses depends on the model read in of.
 */
enum BasicFunctionStatus {
    Barcode(FunctionType.Barcode, "Barcode"),
    BarcodeOf2100(FunctionType.Barcode, "Barcode0f2100"),
    FingerPrint(FunctionType.FingerPrint, "FingerPrint"),
    Lf(FunctionType.Lf, "Lf"),
    Uhf(FunctionType.Uhf, "Uhf"),
    FarIr(FunctionType.FarIr, "FarIr"),
    HfB(FunctionType.HfB, "HfB"),
    InfraredThermometer(FunctionType.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(FunctionType.LaserRanging, "LaserRanging");

    public FunctionType getFunction() {
        return function;
    }

    public static synchronized Set<BasicFunctionStatus> conflictsOf(FunctionType functionType) {
        return findConflicts(of(functionType));
    }

    /**
     * Types without a constant here (LaserIrMeter, Idcard, SamCard, SecurityUnit) throw
     * IllegalArgumentException.
     */
    public static BasicFunctionStatus of(FunctionType functionType) {
        switch (functionType) {

            case Barcode:
                // Only ZebraSE2100 has a case here; any other model falls out of this inner switch
                // to the plain Barcode constant.
                switch (FunctionManager.getInstance().getDevice().getBarcode().getEngine().getModel()) {
                    case ZebraSE2100:
                        return BarcodeOf2100;
                }
                return Barcode;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf;
            case FarIr:
                return FarIr;
            case HfB:
                return HfB;
            case InfraredThermometer:
                return InfraredThermometer;
            case LaserRanging:
                return LaserRanging;
            default:
                break;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns an empty set at once when this constant's flag is already held. Otherwise its row is
     * copied under LOCKER, and because putAll rejects null, every constant passed here must have a
     * row in ConflictTable.
     */
    public static Set<BasicFunctionStatus> findConflicts(BasicFunctionStatus functionStatus) {
        if (functionStatus.isLocked())
            return Collections.unmodifiableSet(new HashSet<BasicFunctionStatus>());
        HashSet<BasicFunctionStatus> collisions = new HashSet<>();
        try {
            LOCKER.lock();
            Map<BasicFunctionStatus, Boolean> conflictFeaturesInCondition = new HashMap<>();
            conflictFeaturesInCondition.putAll(ConflictTable.table().get(functionStatus));
            // a function collides when it is mapped to false and currently enabled
            for (BasicFunctionStatus otherStatus : conflictFeaturesInCondition.keySet()) {
                // Null is tested first so that a missing value is skipped instead of throwing when
                // unboxed. Example: a row mapping Barcode to false and Lf to true, with both
                // enabled, yields only Barcode.
                if (null != conflictFeaturesInCondition.get(otherStatus) && !conflictFeaturesInCondition.get(otherStatus) && otherStatus.isEnabled())
                    collisions.add(otherStatus);
            }
        } finally {
            LOCKER.unlock();
        }
        return Collections.unmodifiableSet(collisions);
    }

    private static final String TAG = "FunctionStatement";
    /**
     * Assigned in the static block, which runs only after every constant has been constructed, so
     * the constructor must not touch it.
     */
    private static final LockManager LOCKER;

    static {
        LOCKER = LockManager.get("functionLocker");
    }

    private final FunctionType function;

    private final LockState flag;

    BasicFunctionStatus(FunctionType function, String flagName) {
        this.function = function;
        this.flag = LockState.create(LockState.Region.Data2, "FunctionPowerStatementFlag." + flagName);

    }

    /**
     * An empty result means the flag is now held, either from before (count 1) or by this call. A
     * non-empty result lists the conflicting FunctionTypes, and nothing is acquired. If Barcode
     * and BarcodeOf2100 both collide, FunctionType.Barcode appears once in the result.
     */
    public Set<FunctionType> obtain() {
        try {
            LOCKER.lock();
            int count = flag.count();
            Preconditions.checkState((count == 0 || count == 1), "count of " + function + " should in [0,1],but " + count);
            if (count > 0) {
                if (Log2.isLoggable())
                    Log2.print(TAG, "obtain:", function.name(), " is locked here");
                return new HashSet<>();
            }
            final Set<BasicFunctionStatus> collisions = findConflicts(this);
            if (0 < collisions.size()) {
                StringBuilder sb = new StringBuilder();
                for (BasicFunctionStatus collisionFunction : collisions)
                    sb.append(" " + collisionFunction.name());
                if (Log2.isLoggable())
                    Log2.print(TAG, "obtain:" + function.name() + " failed with collision :" + sb.toString());
                HashSet<FunctionType> needReleaseFunctions = new HashSet<>();
                for (BasicFunctionStatus collision : collisions)
                    needReleaseFunctions.add(collision.function);
                return Collections.unmodifiableSet(needReleaseFunctions);
            }
            if (Log2.isLoggable())
                Log2.trace(TAG, "obtain:", function.name(), " is not locked here");
            // Acquired while LOCKER is still held from the conflict check, so no other method of
            // this enum can enable a conflicting flag in between.
            flag.handle().acquire();
            if (Log2.isLoggable())
                Log2.print(TAG, "obtain:" + function.name() + " relock success");
            return new HashSet<>();
        } finally {
            LOCKER.unlock();
        }
    }

    public synchronized boolean isBusy() {
        try {
            LOCKER.lock();
            if (flag.handle().useCount() == 0)
                return false;
            return true;
        } finally {
            LOCKER.unlock();
        }
    }

    public boolean isEnabled() {
        try {
            LOCKER.lock();
            return flag.handle().holdCount() != 0;
        } finally {
            LOCKER.unlock();
        }
    }

    public boolean isLocked() {
        try {
            LOCKER.lock();
            int count = flag.count();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);
            return count != 0;
        } finally {
            LOCKER.unlock();
        }
    }

    /**
     * With count 0 nothing is released, so a second call has no further effect.
     */
    public synchronized void release() {
        try {
            LOCKER.lock();
            int count = flag.count();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);
            if (count > 0) {
                flag.handle().release();
            }
        } finally {
            LOCKER.unlock();
        }
    }
}
