/*
 * Tracks which peripheral power functions are in use. Each constant pairs a PowerType with a named
 * LockState flag, and obtain and release move that flag's count between 0 and 1. fromPower maps a
 * peripheral PowerType to its constant, and for Barcode it consults the configured barcode engine
 * model. Before obtain takes a flag, findCollisions reads the constant's row from CollisionTable
 * and reports the other functions that row maps to false whose flags currently have shared
 * holders. Flag reads and changes go through the static locker, so each check and the acquisition
 * that follows it happen as one step.
 */
package com.ralvivan.iot.support.power.control;

import com.ralvivan.iot.core.base.lock.flag.LockState;
import com.ralvivan.iot.core.base.lock.mutex.LockManager;
import com.ralvivan.iot.support.power.FunctionType;
import com.ralvivan.iot.support.power.FunctionType.PowerType;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Log2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

enum FunctionPower {
    Barcode(PowerType.Barcode, "Barcode"),

    /**
     * Shares PowerType.Barcode with Barcode but has its own flag key, so fromPower can pick a
     * separate lock for one engine model.
     */
    BarcodeOf2100(PowerType.Barcode, "Barcode0f2100"),
    FingerPrint(PowerType.FingerPrint, "FingerPrint"),
    Lf(PowerType.Lf, "Lf"),
    Uhf(PowerType.Uhf, "Uhf"),
    FarIr(PowerType.FarIr, "FarIr"),

    HfB(PowerType.HfB, "HfB"),
    InfraredThermometer(PowerType.InfraredThermometer, "InfraredThermometer"),
    LaserRanging(PowerType.LaserRanging, "LaserRanging"),

    ;


    private final PowerType power;
    /**
     * Per-constant flag keyed by the constructor's name argument, so each constant gets a distinct
     * flag; obtain, isLocked and release all check that its count stays 0 or 1.
     */
    private final LockState statement;

    FunctionPower(PowerType power, String name) {
        this.power = power;
        this.statement = LockState.create(LockState.Location.MntData2Media, "FunctionPowerStatementFlag." + name);
    }

    /**
     * 看訪問 {@link #fromPower(PowerType)}
     */
    public PowerType getPower() {
        return power;
    }

    /**
     * 绑定枚举值
     * <p>某些设备上，非完全一一对应，需按机型设定</p>
     *
     * @param power 外设为单位的电源类型
     * @return 功能为单位的电源类型
     */
    public static FunctionPower fromPower(PowerType power) {

        switch (power) {
            case Barcode:
                // Only Barcode depends on configuration: one engine model yields BarcodeOf2100 and
                // any other model yields Barcode.
                switch (FunctionType.getInstance().getConfig().getBarcode().getEngine().getModel()) {
                    case ZebraSE2100:
                        return BarcodeOf2100;
                    default:
                        return Barcode;
                }

            case Lf:
                return Lf;

            case Uhf:
                return Uhf;

            case FarIr:
                return FarIr;

            case FingerPrint:
                return FingerPrint;

            case HfB:
                return HfB;

            case InfraredThermometer:
                return InfraredThermometer;

            case LaserRanging:
                return LaserRanging;

            default:
                // Reached for any PowerType that has no case above.
                throw new IllegalArgumentException();
        }
    }

    public static synchronized Set<FunctionPower> getCollisions(PowerType power) {
        // Static synchronized, so concurrent callers serialize on the enum class before locker is
        // taken.
        return findCollisions(FunctionPower.fromPower(power));
    }

    public static Set<FunctionPower> findCollisions(FunctionPower functionPower) {


        // A function whose own flag count is nonzero gets an empty set without the collision table
        // being consulted.
        if (functionPower.isLocked()) {
            return Collections.unmodifiableSet(new HashSet<FunctionPower>());
        }

        HashSet<FunctionPower> collisions = new HashSet<>();

        try {
            locker.lock();


            // 获取好各自默认冲突表的备份
            final java.util.Map<FunctionPower, Boolean> collisionRowCopy = new java.util.HashMap<>();
            // Copied into a local map so the loop below iterates a snapshot rather than the
            // table's own row.
            collisionRowCopy.putAll(CollisionTable.getTable().get(functionPower));


            for (FunctionPower cf : collisionRowCopy.keySet()) {

                // An entry counts only when it is mapped to false and the other function's flag
                // has a nonzero shared count; e.g. a row {Uhf=false, Lf=true} with Uhf shared
                // yields {Uhf}.
                if (collisionRowCopy.get(cf) == null) {
                    continue;
                }


                if (collisionRowCopy.get(cf)) {
                    continue;
                }

                if (!cf.isShared()) {
                    continue;
                }

                collisions.add(cf);
            }
        } finally {
            locker.unlock();
        }

        return Collections.unmodifiableSet(collisions);
    }

    /**
     * 尝试获取该电源使用权，与其他电源冲突时，返回当前所有冲突
     */
    public Set<PowerType> obtain() {
        try {
            locker.lock();

            // 0 means the flag is free and 1 means it is already taken.
            int count = statement.getCount();

            Checks.checkState(count == 0 || count == 1, "count of " + power + " should in [0,1],but " + count);


            // The caller gets an empty set here and also on success, so only a non-empty result
            // means the request was refused.
            if (count > 0) { // 已被占用
                if (Log2.isEnabled()) Log2.warn(TAG, "obtain:", power.name(), " is locked here");
                return new HashSet<PowerType>();
            }


            // Runs while locker is held, so the collision check and the acquisition below cannot
            // interleave with another obtain or release through locker.
            Set<FunctionPower> collisions = findCollisions(this);
            if (collisions.size() > 0) { // 与其他电源冲突，无法通过
                StringBuilder out = new StringBuilder();
                for (FunctionPower collision : collisions) {
                    out.append(" " + collision.name());
                }

                if (Log2.isEnabled())
                    Log2.warn(TAG, "obtain:" + power.name() + " failed with collision :" + out.toString());
                HashSet<PowerType> result = new HashSet<PowerType>();
                for (FunctionPower collision : collisions) {
                    // Converted back to PowerType, so two colliding constants with the same
                    // PowerType collapse into one entry.
                    result.add(collision.power);
                }
                return Collections.unmodifiableSet(result);
            }

            if (Log2.isEnabled()) Log2.info(TAG, "obtain:", power.name(), " is not locked here");

            // Takes the flag's lock; release undoes this by unlocking when the count is above
            // zero.
            statement.getLock().lock();

            if (Log2.isEnabled()) Log2.warn(TAG, "obtain:" + power.name() + " relock success");

            return new HashSet<PowerType>();
        } finally {
            locker.unlock();
        }
    }

    public synchronized boolean isHeld() {
        try {
            locker.lock();
            // Uses the lock's held count, whereas isLocked uses the flag's getCount.
            return statement.getLock().getHeldCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    public boolean isShared() {
        try {
            locker.lock();
            // findCollisions relies on this shared count to decide whether another function blocks
            // an obtain.
            return statement.getLock().getSharedCount() != 0;
        } finally {
            locker.unlock();
        }
    }

    /**
     * @return 是否被锁
     */
    public boolean isLocked() {
        try {
            locker.lock();
            int count = statement.getCount();

            Checks.checkState(count == 0 || count == 1, "count of " + power + " should in [0,1],but " + count);//for statement correct check



            if (count != 0) {
                return true;
            }
        } finally {
            locker.unlock();
        }

        return false;
    }

    /**
     * 尝试归还该电源使用权，未被占用时不作为
     */
    public synchronized void release() {
        try {
            locker.lock();
            int count = statement.getCount();

            Checks.checkState(count == 0 || count == 1, "count of " + power + " should in [0,1],but " + count);//for statement correct check


            if (count > 0) {
                // With count 0 the unlock is skipped, so a second release after the first does
                // nothing.
                statement.getLock().unlock();
            }

        } finally {
            locker.unlock();
        }
    }

    private static final String TAG = "FunctionStatement";
    /**
     * A single static lock guards flag state for every constant; findCollisions and isShared take
     * it again while obtain already holds it on the same thread.
     */
    private static final LockManager locker = LockManager.create("functionLocker");
}
