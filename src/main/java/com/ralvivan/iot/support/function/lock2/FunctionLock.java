/*
 * Tracks whether each device function holds its power flag, and refuses to take the flag while a
 * conflicting function holds its own. Each constant owns one named LockState flag, and every
 * constant shares one LockManager that guards all flag checks and changes. A caller maps a Kind to
 * a constant with forFunction, calls obtain, and later calls unlock. obtain returns an empty set
 * when the flag is held afterwards. Otherwise it returns the kinds that block it. findConflicts
 * reads the ConflictRegistry graph and keeps only neighbours that are marked as conflicting and
 * are currently owned.
 */
package com.ralvivan.iot.support.function.lock2;

import com.ralvivan.iot.core.base.sync.state.LockState;
import com.ralvivan.iot.core.base.sync.lock.LockManager;
import com.ralvivan.iot.support.function.FunctionType;
import com.ralvivan.iot.support.function.FunctionType.Kind;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum FunctionLock {
    Barcode(Kind.Barcode,"Barcode"),
    BarcodeOf2100(Kind.Barcode,"Barcode0f2100"),
    FingerPrint(Kind.FingerPrint,"FingerPrint"),
    Lf(Kind.Lf,"Lf"),
    Uhf(Kind.Uhf,"Uhf"),
    FarIr(Kind.FarIr,"FarIr"),
    LaserIrMeter(Kind.LaserIrMeter,"LaserIrMeter"),
    HfB(Kind.HfB,"HfB"),
    InfraredThermometer(Kind.InfraredThermometer,"InfraredThermometer"),
    LaserRanging(Kind.LaserRanging,"LaserRanging"),
    Idcard(Kind.Idcard,"Idcard"),
    SamCard(Kind.SamCard,"SamCard"),
    ;
    private static final String TAG = "FunctionStatement";
    final private Kind function;
    /**
     * The power flag's count must stay 0 or 1; obtain, isLocked and unlock check this with
     * checkArgument and fail on any other count.
     */
    final private LockState powerFlag;
    /**
     * A single LockManager shared by every constant, so each check and flag change in these
     * methods runs under the same lock.
     */
    private static final LockManager lock = LockManager.get("functionLocker");

    FunctionLock(Kind function, String flagName) {
        this.function = function;
        powerFlag = LockState.of(LockState.Type.Data2, "FunctionPowerStatementFlag." + flagName);
    }

    public Kind getFunction() {
        return function;
    }


    /**
     * Kinds without a constant here, Printer and Rs485, throw IllegalArgumentException.
     */
    static public FunctionLock forFunction(Kind function) {
        // Barcode is the only kind whose constant depends on the running device. One vendor kind
        // maps to BarcodeOf2100, and every other vendor maps to Barcode.
        switch (function) {
            case Barcode:
                switch (FunctionType.current().device().model().vendor().kind()){
                    case ZebraSE2100:
                        return BarcodeOf2100;
                }
                return Barcode;
            case FarIr:
                return FarIr;
            case LaserIrMeter:
                return LaserIrMeter;
            case HfB:
                return HfB;
            case InfraredThermometer:
                return InfraredThermometer;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf;
            case LaserRanging:
                return LaserRanging;
            case Idcard:
                return Idcard;
            case SamCard:
            	return SamCard;
        }
        throw new IllegalArgumentException();
    }


    /**
     * This is synchronized on the enum class, but findConflicts is public and unsynchronized, so
     * callers that call it directly skip the class monitor.
     */
    static public synchronized Set<FunctionLock> conflictsOf(Kind function) {
        return findConflicts(forFunction(function));
    }

    /**
     * 强调一下findConflicts的最外层的调用（就是stack顶层状态的）  一定要考虑function的power的状态。
     * 注意：如果判断本function的已经在占用power，则无论如何都会返回不冲突的结果
     */
    static public Set<FunctionLock> findConflicts(FunctionLock requestedFunction) {
        // This check runs before the shared lock is taken. A function that already holds its flag
        // reports no conflicts at all.
        if (requestedFunction.isLocked()) return Collections.unmodifiableSet(new HashSet<FunctionLock>());
        final HashSet<FunctionLock> conflicts = new HashSet<>();
        try {
            lock.lock();
            final Map<FunctionLock, Boolean> conflictsGraph = new HashMap<>();
            conflictsGraph.putAll(ConflictRegistry.conflicts().get(requestedFunction));
            for (final FunctionLock function : conflictsGraph.keySet()) {
                // Only neighbours mapped to false count; true or null values are skipped. Example:
                // a graph {Uhf=false, Lf=true, FarIr=false} where only Uhf is owned yields {Uhf}.
                if (conflictsGraph.get(function) != null && !conflictsGraph.get(function)) {//正在冲突，进行第一步联通性检查
                    if (function.isOwned()) {//已被占用，进行第二步联通性检查
                        conflicts.add(function);
                    } else {
                        //本function并未使用,无须干预,继续遍历其他的function
                    }
                } else {
                    //不在同一条runner查,无须干预,继续遍历其他的function
                }
            }
        } finally {
            lock.unlock();
        }
        return Collections.unmodifiableSet(conflicts);
    }

    /**
     * An empty result is ambiguous: the flag was either already held before the call or acquired
     * by this call. A non-empty result lists the kinds of the owned conflicting functions.
     */
    public Set<Kind> obtain() {
        try {
            lock.lock();
            final int count = powerFlag.count();
            Preconditions.checkArgument(count == 0 || count == 1, "count of " + this.function + " should in [0,1],but " + count);
            if (count > 0) {
                if(Log2.isLoggable())Log2.error(TAG, "obtain:",this.function.name()," is locked here");
                return new HashSet<>();
            }
            // The conflict search and the acquire below both run while the shared lock is held, so
            // no other caller of these methods changes flags between them.
            final Set<FunctionLock> conflicts = findConflicts(this);
            if (conflicts.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (FunctionLock p : conflicts) {
                    sb.append(" " + p.name());
                }
                if(Log2.isLoggable())Log2.error(TAG, "obtain:" + this.function.name() + " failed with collision :" + sb.toString());
                final HashSet<Kind> blockingKinds = new HashSet<>();
                for (final FunctionLock p : conflicts) {
                    blockingKinds.add(p.function);
                }
                return Collections.unmodifiableSet(blockingKinds);
            } else {
                if(Log2.isLoggable())Log2.warn(TAG, "obtain:",this.function.name()," is not locked here");
                // The flag is acquired only when no owned conflicting function was found.
                powerFlag.owner().acquire();
                if(Log2.isLoggable())Log2.error(TAG, "obtain:" + this.function.name() + " relock success");
                return new HashSet<>();
            }
        } finally {
            lock.unlock();
        }
    }

    public synchronized boolean isEnabled() {
        try {
            lock.lock();
            // This counts enabled holders through enabledCount, which is a different counter from
            // the ownedCount that isOwned and findConflicts use.
            return powerFlag.owner().enabledCount() != 0;
        } finally {
            lock.unlock();
        }
    }

    public boolean isOwned() {
        try {
            lock.lock();
            return powerFlag.owner().ownedCount() != 0 ;
        } finally {
            lock.unlock();
        }
    }

    public boolean isLocked() {
        try {
            lock.lock();
            final int count = powerFlag.count();
            Preconditions.checkArgument(count == 0 || count == 1, "count of " + this.function + " should in [0,1],but " + count);
            return count != 0;
        } finally {
            lock.unlock();
        }
    }

    public synchronized void unlock() {
        try {
            lock.lock();
            final int count = powerFlag.count();
            Preconditions.checkArgument(count == 0 || count == 1, "count of " + this.function + " should in [0,1],but " + count);
            // The release happens only when the count is 1, so calling unlock on a function that
            // was never obtained changes nothing.
            if (count > 0) {
                powerFlag.owner().release();
            }
        } finally {
            lock.unlock();
        }
    }

}
