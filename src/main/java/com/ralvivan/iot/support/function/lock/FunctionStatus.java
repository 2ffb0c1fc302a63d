/*
 * Gives each hardware function listed here, including ID card, SAM card and security unit, a named
 * LockState flag in region Data2, and grants it only when no conflicting function's flag is
 * enabled. of turns a FunctionType into a constant, choosing the barcode constant by engine model,
 * and findConflicts reads that constant's ConflictTable row. obtain runs that check and then
 * either acquires the flag or returns the types to release first. All flag access happens under
 * the shared "functionLocker" LockManager, and counts outside 0 to 1 fail the precondition checks
 * in obtain, isLocked and release.
 */
package com.ralvivan.iot.support.function.lock;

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
 * Each constant's flag is named "FunctionPowerStatementFlag." plus its flagName. Barcode and
 * BarcodeOf2100 share a FunctionType but not a flag.
 */
enum FunctionStatus {
    Barcode(FunctionType.Barcode, "Barcode"),
    BarcodeOf2100(FunctionType.Barcode, "Barcode0f2100"),
    FingerPrint(FunctionType.FingerPrint, "FingerPrint"),
    Lf(FunctionType.Lf, "Lf"),
    Uhf(FunctionType.Uhf, "Uhf"),
    FarIr(FunctionType.FarIr, "FarIr"),
    LaserIrMeter(FunctionType.LaserIrMeter, "LaserIrMeter"),
    HfB(FunctionType.HfB, "HfB"),
    InfraredThermometer(FunctionType.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(FunctionType.LaserRanging, "LaserRanging"),

    Idcard(FunctionType.Idcard, "Idcard"),
    SamCard(FunctionType.SamCard, "SamCard"),
    SecurityUnit(FunctionType.SecurityUnit, "SecurityUnit");

    public FunctionType getFunction() {
        return function;
    }

    /**
     * Can throw IllegalArgumentException from of. Because the method is static synchronized,
     * concurrent calls also wait on the enum class monitor before taking LOCKER.
     */
    public static synchronized Set<FunctionStatus> conflictsOf(FunctionType functionType) {
        return findConflicts(of(functionType));
    }

    public static FunctionStatus of(FunctionType functionType) {
        switch (functionType) {

            case Barcode:
                // The engine model picks the constant: ZebraSE2100 gives BarcodeOf2100, and every
                // other model falls through to Barcode.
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
            case LaserIrMeter:
                return LaserIrMeter;
            case HfB:
                return HfB;
            case InfraredThermometer:
                return InfraredThermometer;
            case Idcard:
                return Idcard;
            case SamCard:
                return SamCard;
            case SecurityUnit:
                return SecurityUnit;
            case LaserRanging:
                return LaserRanging;
            default:
                break;
        }
        // Reached only by a FunctionType with no case above, since every listed case returns.
        throw new IllegalArgumentException();
    }

    /**
     * A constant whose flag is already counted gets an empty set at once, which matches obtain
     * acquiring nothing in that state. Any other constant needs a non-null ConflictTable row,
     * because putAll rejects null.
     */
    public static Set<FunctionStatus> findConflicts(FunctionStatus functionStatus) {
        if (functionStatus.isLocked())
            return Collections.unmodifiableSet(new HashSet<FunctionStatus>());
        HashSet<FunctionStatus> collisions = new HashSet<>();
        try {
            LOCKER.lock();
            Map<FunctionStatus, Boolean> conflictFeaturesInCondition = new HashMap<>();
            conflictFeaturesInCondition.putAll(ConflictTable.table().get(functionStatus));
            // a function collides when it is mapped to false and currently enabled
            for (FunctionStatus otherStatus : conflictFeaturesInCondition.keySet()) {
                // Example: with the row {Uhf=false, Lf=true, Idcard=null} and all three enabled,
                // only Uhf is added. The null check keeps Idcard's value from being unboxed.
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
     * Set by the static block after all constants exist, so it is still null inside the
     * constructor.
     */
    private static final LockManager LOCKER;

    static {
        LOCKER = LockManager.get("functionLocker");
    }

    private final FunctionType function;

    private final LockState flag;

    FunctionStatus(FunctionType function, String flagName) {
        this.function = function;
        this.flag = LockState.create(LockState.Region.Data2, "FunctionPowerStatementFlag." + flagName);

    }

    /**
     * Holds LOCKER across the count check, the conflict check and the acquire, so no other method
     * of this enum can change a flag between them. Example: if Uhf is enabled and conflicts, the
     * call returns {FunctionType.Uhf} and leaves this flag untouched. A call made after Uhf is
     * released can then acquire it, if nothing else conflicts.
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
            final Set<FunctionStatus> collisions = findConflicts(this);
            if (0 < collisions.size()) {
                StringBuilder sb = new StringBuilder();
                for (FunctionStatus collisionFunction : collisions)
                    sb.append(" " + collisionFunction.name());
                if (Log2.isLoggable())
                    Log2.print(TAG, "obtain:" + function.name() + " failed with collision :" + sb.toString());
                HashSet<FunctionType> needReleaseFunctions = new HashSet<>();
                for (FunctionStatus collision : collisions)
                    needReleaseFunctions.add(collision.function);
                return Collections.unmodifiableSet(needReleaseFunctions);
            }
            if (Log2.isLoggable())
                Log2.trace(TAG, "obtain:", function.name(), " is not locked here");
            flag.handle().acquire();
            if (Log2.isLoggable())
                Log2.print(TAG, "obtain:" + function.name() + " relock success");
            return new HashSet<>();
        } finally {
            LOCKER.unlock();
        }
    }

    /**
     * Reads useCount, whereas isEnabled reads holdCount and isLocked reads count, so each answers
     * from a different counter.
     */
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
     * A count of 0 means there is nothing to give back, so the release is skipped and the call
     * returns normally.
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
