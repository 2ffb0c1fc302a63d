/*
 * Tracks, for each hardware function kind, whether this process holds it and which other ready
 * functions conflict with it. Each constant keeps a LockState counter, and all constants share one
 * LockManager. obtain checks the local count and asks collectCollisions for conflicting functions
 * that are ready according to CollisionTable. It raises the counter only when there are none, and
 * relinquish lowers it again. Each counter read or update runs between locker.lock and
 * locker.unlock. The local count must stay 0 or 1, and the state check fails otherwise.
 */
package com.ralvivan.iot.support.function2;

import com.ralvivan.iot.core.ipc.lock.flag.LockState;
import com.ralvivan.iot.core.ipc.lock.locker.LockManager;
import com.ralvivan.iot.support.device.FunctionType;
import com.ralvivan.iot.support.util.Log2;
import com.ralvivan.iot.support.util.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

enum Function {
    Barcode(FunctionType.Kind.Barcode, "Barcode"),
    FingerPrint(FunctionType.Kind.FingerPrint, "FingerPrint"),
    Lf(FunctionType.Kind.Lf, "Lf"),
    Uhf(FunctionType.Kind.Uhf, "Uhf"),
    FarIr(FunctionType.Kind.FarIr, "FarIr"),
    HfB(FunctionType.Kind.HfB, "HfB"),
    InfraredThermometer(FunctionType.Kind.InfraredThermometer, "InfraredThermometer"),
    SamCard(FunctionType.Kind.SamCard, "SamCard"),
    Idcard(FunctionType.Kind.Idcard, "Idcard"),;
    private static final String LOG_TAG = "FunctionStatement";
    private final FunctionType.Kind function;
    /**
     * Counter stored in Data2 under FunctionPowerStatementFlag plus the name. isLocked reads its
     * local count, isPowered its system count and isReady its ready count.
     */
    private final LockState powerFlag;
    /**
     * One static lock shared by all constants. The collision check and the increment in obtain
     * both run while it is held.
     */
    private static final LockManager locker = LockManager.create("functionLocker");

    Function(final FunctionType.Kind function, String functionName) {
        this.function = function;
        this.powerFlag = LockState.create(LockState.Storage.Data2, "FunctionPowerStatementFlag." + functionName);
    }

    public FunctionType.Kind getFunction() {
        return function;
    }

    /**
     * Maps each listed kind to its constant. Any other kind reaches the default and throws
     * IllegalArgumentException.
     */
    public static Function forFunction(final FunctionType.Kind function) {
        switch (function) {
            case Barcode: {
                return Barcode;
            }
            case FingerPrint: {
                return FingerPrint;
            }
            case Lf: {
                return Lf;
            }
            case Uhf: {
                return Uhf;
            }
            case FarIr: {
                return FarIr;
            }
            case HfB: {
                return HfB;
            }
            case InfraredThermometer: {
                return InfraredThermometer;
            }
            case SamCard: {
                return SamCard;
            }
            case Idcard: {
                return Idcard;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * 识别冲突
     *
     * @param func 功能
     * @return 可为空集
     */
    public static synchronized Set<Function> findCollisions(final FunctionType.Kind func) {
        return collectCollisions(forFunction(func));
    }

    /**
     * 识别冲突，本功能已上锁时返回空集
     *
     * @param func 功能
     * @return 可为空集
     */
    public static Set<Function> collectCollisions(Function func) {
        // A function this process already holds reports no collisions, which matches obtain's
        // handling of an already held function.
        if (func.isLocked()) {
            return Collections.unmodifiableSet(new HashSet<Function>());
        } else {
            Set<Function> collisions = new HashSet<Function>();
            try {
                locker.lock();
                HashMap<Function, Boolean> Table_Of_ThisFunction = new HashMap<Function, Boolean>();
                // Copies this function's row of the collision table, a map from other functions to
                // a Boolean flag.
                Table_Of_ThisFunction.putAll(CollisionTable.get().get(func));

                for (Function f : Table_Of_ThisFunction.keySet()) {
                    if (Table_Of_ThisFunction.get(f) != null) {
                        // Only entries marked false whose function has a non-zero ready count are
                        // collisions; true and null entries are skipped. For example, the row
                        // {Barcode=false, Lf=true} with Barcode ready yields {Barcode}.
                        if (Table_Of_ThisFunction.get(f) == false) {
                            if (f.isReady()) {
                                collisions.add(f);
                            }
                        }
                    }
                }
            } finally {
                locker.unlock();
            }

            return Collections.unmodifiableSet(collisions);
        }
    }

    /**
     * 获取本功能
     *
     * @return 冲突的功能；获取成功或本处已获取时为空集
     */
    public Set<FunctionType.Kind> obtain() {
        try {
            locker.lock();
            // The local count is this process's hold, 0 when free and 1 when held. Any other value
            // fails the state check.
            int count = powerFlag.getLocalCount();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);

            // Already held here, so this is logged and answered with an empty set, the same result
            // as a successful obtain. The counter is not raised a second time.
            if (count > 0) {
                if (Log2.isEnabled()) {
                    Log2.warn(LOG_TAG, "obtain:", function.name(), " is locked here");
                }
                return new HashSet<FunctionType.Kind>();
            } else {

                Set<Function> collisions = null;
                collisions = collectCollisions(this);
                // Any ready colliding function blocks the obtain. The counter is left unchanged,
                // and the caller receives the colliding kinds, for example {Kind.Barcode}.
                if (collisions.size() > 0) {
                    StringBuilder tmp = new StringBuilder();
                    for (Function f : collisions) {
                        tmp.append(" " + f.name());
                    }

                    if (Log2.isEnabled()) {
                        Log2.warn(LOG_TAG, "obtain:" + function.name() + " failed with collision :" + tmp.toString());
                    }

                    HashSet<FunctionType.Kind> functions = new HashSet<FunctionType.Kind>();
                    for (Function f : collisions) {
                        functions.add(f.function);
                    }
                    return Collections.unmodifiableSet(functions);
                } else {
                    if (Log2.isEnabled()) {
                        Log2.info(LOG_TAG, "obtain:", function.name(), " is not locked here");
                    }
                    // No collisions, so the local count goes from 0 to 1. From then on isLocked
                    // returns true and collectCollisions returns an empty set for this function.
                    powerFlag.uninterruptible().increment();

                    if (Log2.isEnabled()) {
                        Log2.warn(LOG_TAG, "obtain:" + function.name() + " relock success");
                    }
                    return new HashSet<FunctionType.Kind>();
                }
            }
        } finally {
            locker.unlock();
        }
    }

    public synchronized boolean isPowered() {
        try {
            locker.lock();
            // Powered means a non-zero system count, which is a different count from the local
            // hold that isLocked checks.
            return powerFlag.uninterruptible().getSystemCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    public boolean isReady() {
        try {
            locker.lock();
            // collectCollisions counts a conflicting function only while this ready count is
            // non-zero.
            return powerFlag.uninterruptible().getReadyCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    public boolean isLocked() {
        try {
            locker.lock();
            int count = powerFlag.getLocalCount();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);
            return count == 0 ? false : true;
        } finally {
            locker.unlock();
        }
    }

    public synchronized void relinquish() {
        try {
            locker.lock();
            int count = powerFlag.getLocalCount();
            Preconditions.checkState(count == 0 || count == 1, "count of " + function + " should in [0,1],but " + count);
            // Decrements only a held count, so relinquishing an unheld function, or relinquishing
            // twice in a row, changes nothing.
            if (count > 0) {
                powerFlag.uninterruptible().decrement();
            }
        } finally {
            locker.unlock();
        }
    }
}
