/*
 * Tracks whether each of the four hardware functions is taken, using one LockState flag per
 * constant kept in Data2 storage, whose count must stay 0 or 1. obtain checks this constant's
 * flag, then asks findConflicts for functions that FunctionRelations.table() marks incompatible
 * and that are currently held. It acquires the flag only when nothing blocks it, and release gives
 * it back. Every flag read and change runs under the single static locker, so checks and
 * acquisition across all constants are serialized.
 */
package com.ralvivan.iot.support.function;

import com.ralvivan.iot.common.sync.shared.flag.LockState;
import com.ralvivan.iot.common.sync.shared.lock.LockManager;
import com.ralvivan.iot.support.hardware.Functions.Function;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 各功能模块的占用状态，占用计数保存在共享标志中，取值只能为0或1。
 */
enum FunctionStatement {
    /**
     * Each constant pairs a hardware Function with the key suffix of its flag; Uhf_Inner wraps
     * Function.Uhf, so for that constant the key differs from the Function name.
     */
    Barcode(Function.Barcode, "Barcode"),
    FingerPrint(Function.FingerPrint, "FingerPrint"),
    Lf(Function.Lf, "Lf"),
    Uhf_Inner(Function.Uhf, "Uhf_Inner");
    private static final String TAG = "FunctionStatement";

    private final Function function;
    /**
     * obtain acquires through this flag's holder and release releases it; every reader checks that
     * count() is 0 or 1.
     */
    private final LockState flag;//在Data2中保存 引用计数

    public Function getFunction() {
        return this.function;
    }

    /**
     * Resolves a Function to its constant, with Uhf mapping to Uhf_Inner; any other Function value
     * throws IllegalArgumentException.
     */
    public static FunctionStatement of(Function function) {
        switch (function) {
            case Barcode:
                return Barcode;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Uhf:
                return Uhf_Inner;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Resolves the constant through of(), so an unmapped Function throws before any table lookup.
     */
    public synchronized static Set<FunctionStatement> getCollisions(Function function) {
        return FunctionStatement.findConflicts(of(function));
    }

    /**
     * The flag key is the fixed prefix plus the suffix, for example FingerPrint gives
     * "FunctionPowerStatementFlag.FingerPrint", so each constant counts separately.
     */
    FunctionStatement(Function function, String keyToFlagStatement) {
        this.function = function;
        this.flag = LockState.of(LockState.Storage.Data2, "FunctionPowerStatementFlag." + keyToFlagStatement);
    }

    /**
     * @return 碰撞点
     */
    public static Set<FunctionStatement> findConflicts(FunctionStatement power) {
        // A function that is already locked reports no conflicts; this check runs before locker is
        // taken here.
        if (power.isLocked())
            return Collections.unmodifiableSet(new HashSet<FunctionStatement>());
        final Set<FunctionStatement> collisions = new HashSet<>();

        try {
            locker.lock();
            final Map<FunctionStatement, Boolean> map = new HashMap<>();
            // The relation row for power maps other functions to Boolean: false marks incompatible
            // and null is skipped. For example, with row {Lf=false, Barcode=true} and both held,
            // only Lf is reported.
            map.putAll(FunctionRelations.table().get(power));
            for (FunctionStatement s : map.keySet()) {
                // Null entries are skipped before the Boolean is unboxed by the negation below.
                if (map.get(s) == null) {
                    continue;
                } else if (!map.get(s) && s.isHeld()) {
                    collisions.add(s);
                }
            }
        } finally {
            locker.unlock();
        }
        return Collections.unmodifiableSet(collisions);
    }

    public Set<Function> obtain() {
        try {
            locker.lock();

            // The count is read under locker, and checkState throws if it is outside 0..1.
            int count = flag.count();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);

            // 已被引用
            if (count > 0) {
                if (Log2.isEnabled()) {
                    Log2.error(TAG, "obtain:", function.name(), " is locked here");
                }
                return new HashSet<Function>();
            }

            // 查询碰撞
            final Set<FunctionStatement> collisions = FunctionStatement.findConflicts(this);

            if (collisions.size() > 0) {

                StringBuilder sb = new StringBuilder();
                for (FunctionStatement collision : collisions) {
                    sb.append(" " + collision.name());
                }
                if (Log2.isEnabled()) {
                    Log2.error(TAG, "obtain:" + function.name() + " failed with collision :" + sb.toString());
                }

                // Conflicts are turned back into Function values for the caller; a non-empty
                // result means the flag was not touched.
                Set<Function> blockingFunctions = new HashSet<>();
                for (FunctionStatement collision : collisions) {
                    blockingFunctions.add(collision.function);
                }
                return Collections.unmodifiableSet(blockingFunctions);
            }

            if (Log2.isEnabled())
                Log2.info(TAG, "obtain:", function.name(), " is not locked here");

            // Only reached when the count is 0 and no incompatible function is held; in this enum
            // no other method acquires the flag.
            flag.holder().acquire();
            if (Log2.isEnabled())
                Log2.error(TAG, "obtain:" + function.name() + " relock success");
            return new HashSet<Function>();
        } finally {
            locker.unlock();
        }
    }

    /**
     * Also synchronized on the constant itself, on top of locker; it reports a nonzero sharedCount
     * of the flag holder.
     */
    synchronized public boolean isShared() {
        try {
            locker.lock();
            return flag.holder().sharedCount() != 0;

        } finally {
            locker.unlock();
        }
    }

    /**
     * findConflicts calls this on each incompatible function to decide whether it blocks.
     */
    public boolean isHeld() {
        try {
            locker.lock();
            return flag.holder().heldCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    /**
     * Applies the same 0..1 check as obtain and reports true when the count is 1.
     */
    public boolean isLocked() {
        try {
            locker.lock();
            int count = flag.count();
            Preconditions.checkState(
                    count == 0 || count == 1,
                    "count of " + function + " should in [0,1],but " + count);
            return count != 0;
        } finally {
            locker.unlock();
        }
    }

    /**
     * Releases only when the count is above 0, so releasing a free function does nothing; a count
     * outside 0..1 throws instead.
     */
    synchronized public void release() {
        try {
            locker.lock();

            int count = flag.count();
            Preconditions.checkState(
                    count == 0 || count == 1,
                    "count of " + function + " should in [0,1],but " + count);
            if (count > 0)
                flag.holder().release();

        } finally {
            locker.unlock();
        }
    }

    /**
     * A single manager shared by all constants; the constructor does not use it, so it being
     * initialized after the constants does not matter.
     */
    private final static LockManager locker = LockManager.create("functionLocker");
}
