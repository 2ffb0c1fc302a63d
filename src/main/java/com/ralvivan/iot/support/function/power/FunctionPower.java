/*
 * Controls power pins for device functions and keeps functions that share pins from running at
 * once. Each constant maps eleven Pins to ON, OFF or NONE and owns a flag from LockManager.create,
 * and one shared lock serializes every method. The expected order is forFunction, then obtain,
 * which takes the flag only if no conflicting function owns its own. Next comes enablePowers to
 * drive the pins, then disablePowers and release. enablePowers and disablePowers throw unless the
 * flag is held. Conflicts come from the ConflictRegistry graph, where a false edge to an owned
 * function blocks the request.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.core.base.sync.lock.LockManager;
import com.ralvivan.iot.support.function.FunctionType;
import com.ralvivan.iot.support.function.FunctionType.Kind;
import com.ralvivan.iot.support.function.PowerPins.Group;
import com.ralvivan.iot.support.function.PowerPins.Group.State;
import com.ralvivan.iot.support.util.Log2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 这个类里面的方法一定要严格把关线程安全性
 */
enum FunctionPower {
    /**
     * The constructor columns after Kind are scan_en, dc_in_en, uhf_en, lf_en, rfid_5v_en,
     * reserved_io_3v3_en, reserved_print_io, reserved_rfid_io1, reserved_rfid_io2, uart_a, uart_b,
     * then the flag name. So Barcode powers scan_en and drives both UART pins off.
     */
    Barcode(Kind.Barcode, State.ON, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.OFF, State.OFF, "Barcode"),
    /**
     * In all-NONE rows, like this one and those for Rs485 and InfraredThermometer, enablePowers
     * and disablePowers touch no pin, yet obtain still takes and checks the flag.
     */
    BarcodeOfSe4710(Kind.Barcode, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, "BarcodeOfZebraSe4710"),
    BarcodeOfHoneywellN6603(Kind.Barcode, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, "BarcodeOfHoneywellN6603"),
    FingerPrint(Kind.FingerPrint, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.ON, State.OFF, "FingerPrint"),
    Printer(Kind.Printer, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.ON, State.OFF, "Printer"),
    /**
     * UhfOuter and UhfInner differ only in uhf_en and uart_a. The outer variant turns uhf_en on
     * and uart_a off, and the inner variant leaves uhf_en alone and turns uart_a on.
     */
    UhfOuter(Kind.Uhf, State.NONE, State.NONE, State.ON, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.OFF, State.ON, "UhfOuter"),
    UhfInner(Kind.Uhf, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.ON, State.ON, "UhfInner"),
    Lf(Kind.Lf, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.ON, State.ON, "Lf"),
    FarIr(Kind.FarIr, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.ON, State.ON, "FarIr"),
    Rs485(Kind.Rs485, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, "Rs485"),
    InfraredThermometer(Kind.InfraredThermometer, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, State.NONE, "InfraredThermometer"),
    ;
    private static final String TAG = "FunctionStatement";

    final Kind function;
    /**
     * This unmodifiable map holds one entry for each of the eleven Pins. NONE means enable and
     * disable leave that pin as it is.
     */
    private final Map<Pin, Group.State> powerStates;
    /**
     * Shared by every constant. It is obtained with get, while each constant's own flag comes from
     * create under names that start with the same text.
     */
    static final LockManager lock = LockManager.get("FunctionPowerStatementFlag");
    /**
     * The per-constant flag read by isLocked and isOwned, set by obtain and cleared by release.
     */
    private final LockManager flag;

    FunctionPower(Kind function, State scan_en, State dc_in_en, State uhf_en, State lf_en, State rfid_5v_en, State reserved_io_3v3_en, State reserved_print_io, State reserved_rfid_io1, State reserved_rfid_io2, State uart_a, State uart_b, String flagName) {
        this.function = function;
        Map<Pin, Group.State> states = new HashMap<>();
        states.put(Pin.xt_scan_en, scan_en);
        states.put(Pin.xt_dc_in_en, dc_in_en);
        states.put(Pin.xt_uhf_en, uhf_en);
        states.put(Pin.xt_lf_en, lf_en);
        states.put(Pin.xt_rfid_5v_en, rfid_5v_en);
        states.put(Pin.xt_reserved_io_3v3_en, reserved_io_3v3_en);
        states.put(Pin.xt_reserved_print_io, reserved_print_io);
        states.put(Pin.xt_reserved_rfid_io1, reserved_rfid_io1);
        states.put(Pin.xt_reserved_rfid_io2, reserved_rfid_io2);
        states.put(Pin.xt_uart_a, uart_a);
        states.put(Pin.xt_uart_b, uart_b);
        this.powerStates = Collections.unmodifiableMap(states);
        flag = LockManager.create("FunctionPowerStatementFlag." + flagName);
    }


    /**
     * Synchronized on the enum class; findConflicts is public and unsynchronized, so direct
     * callers skip the class monitor.
     */
    static public synchronized Set<FunctionPower> conflictsOf(Kind function) {
        return findConflicts(forFunction(function));
    }

    /**
     * 强调一下findConflicts的最外层的调用（就是stack顶层状态的）  一定要考虑function的power的状态。
     * 注意：如果判断本function的已经在占用power，则无论如何都会返回不冲突的结果
     */
    static public Set<FunctionPower> findConflicts(FunctionPower requestedFunction) {
        // This runs before the shared lock is taken. A function whose flag is already locked
        // reports no conflicts.
        if (requestedFunction.isLocked()) return Collections.unmodifiableSet(new HashSet<FunctionPower>());
        final HashSet<FunctionPower> conflicts = new HashSet<>();
        try {
            lock.lock();
            final Map<FunctionPower, Boolean> conflictsGraph = new HashMap<>();
            conflictsGraph.putAll(ConflictRegistry.conflicts().get(requestedFunction));
            for (final FunctionPower function : conflictsGraph.keySet()) {
                // Only false edges count. Example: {UhfOuter=false, Lf=true} with UhfOuter owned
                // gives {UhfOuter}, and Lf is skipped whether or not it is owned.
                if (conflictsGraph.get(function) != null && !conflictsGraph.get(function)) {//正在冲突，进行第一步联通性检查
                    if (function.isOwned()) {//已被占用，进行第二步联通性检查
                        if (Log2.isLoggable())
                            Log2.info(TAG, "发现一个冲突功能：" + function.function);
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
     * Only the listed kinds resolve; the others throw IllegalArgumentException.
     * BarcodeOfHoneywellN6603 is never returned from here.
     */
    public static FunctionPower forFunction(Kind function) {
        switch (function) {
            case Barcode:
                // For Barcode, one vendor kind selects BarcodeOfSe4710, and every other vendor
                // falls back to Barcode.
                switch (FunctionType.current().device().model().vendor().kind()) {
                    case ZebraSE4710:
                        return BarcodeOfSe4710;
                }
                return Barcode;
            case FarIr:
                return FarIr;
            case FingerPrint:
                return FingerPrint;
            case Lf:
                return Lf;
            case Printer:
                return Printer;
            case Rs485:
                return Rs485;
            case InfraredThermometer:
                return InfraredThermometer;
            case Uhf:
                final FunctionType.Build.Setting.Mode uhfMode = FunctionType.current().reader().settings().uhf().config().mode();
                // The mode DefaultAsBuildOut selects UhfOuter, and any other mode selects
                // UhfInner. So the Uhf constant depends on the current reader settings at call
                // time.
                return uhfMode == FunctionType.Build.Setting.Mode.DefaultAsBuildOut ? UhfOuter : UhfInner;
        }
        throw new IllegalArgumentException();
    }


    /**
     * An empty result means the flag is held after the call, either from before or just now. A
     * non-empty result holds the kinds of the owned conflicting functions and leaves this flag
     * untouched.
     */
    public Set<Kind> obtain() {
        lock.lock();
        try {
            // An already locked flag returns at once, without a conflict search or any new lock.
            if (flag.isLocked()) {
                if (Log2.isLoggable()) Log2.error(TAG, "obtain:", this.function.name(), " is locked here");
                return new HashSet<>();
            }
            final Set<FunctionPower> conflicts = findConflicts(this);
            if (conflicts.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (FunctionPower p : conflicts) {
                    sb.append(" " + p.name());
                }
                if (Log2.isLoggable())
                    Log2.error(TAG, "obtain:", this.function.name(), " failed with collision :", sb);
                final HashSet<Kind> blockingKinds = new HashSet<>();
                for (final FunctionPower p : conflicts) {
                    blockingKinds.add(p.function);
                }
                return Collections.unmodifiableSet(blockingKinds);
            } else {
                if (Log2.isLoggable())
                    Log2.warn(TAG, "obtain:", this.function.name(), " is not locked here");
                // The flag is taken only after the conflict search found nothing, and the shared
                // lock stays held between the two.
                flag.lock();
                if (Log2.isLoggable()) Log2.error(TAG, "obtain:" + this.function.name() + " relock success? true");
                return new HashSet<>();
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isOwned() {
        lock.lock();
        try {
            return flag.isOwned();
        } finally {
            lock.unlock();
        }
    }

    public boolean isLocked() {
        lock.lock();
        try {
            return flag.isLocked();
        } finally {
            lock.unlock();
        }
    }


    /**
     * There is no held-or-not check here, unlike FunctionLock.unlock. The flag's own unlock
     * decides what happens when it is not locked.
     */
    public synchronized void release() {
        lock.lock();
        try {
            flag.unlock();
        } finally {
            lock.unlock();
        }
    }

    public synchronized void enablePowers() {
        lock.lock();
        try {
            // Without a prior successful obtain this throws before any pin is written.
            if (!isLocked()) throw new IllegalStateException("Obtain the function first please");
            // Iteration follows HashMap key order, so pins are written in no fixed sequence.
            for (final Pin pin : powerStates.keySet()) {
                final Group.State statement = powerStates.get(pin);
                // This is reached only if a constant passed null for a pin. Every shown constant
                // passes a non-null state.
                if (statement == null) throw new IllegalStateException("This function has not been implemented");
                switch (statement) {
                    case ON:
                        // Example for UhfOuter: uhf_en and uart_b are set true, uart_a is set
                        // false, and the eight NONE pins are skipped.
                        pin.set(true);
                        break;
                    case OFF:
                        pin.set(false);
                        break;
                    case NONE:
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public synchronized void disablePowers() {
        lock.lock();
        try {
            if (!isLocked()) throw new IllegalStateException("Obtain the function first please");
            // Only ON pins are reversed by being set false. OFF and NONE pins keep whatever value
            // they had. For Barcode, scan_en goes false while uart_a and uart_b stay as
            // enablePowers left them.
            for (final Pin pin : powerStates.keySet()) {
                final Group.State statement = powerStates.get(pin);
                if (statement == null) throw new IllegalStateException("This function has not been implemented");
                switch (statement) {
                    case ON:
                        pin.set(false);
                        break;
                    case OFF:
                        break;
                    case NONE:
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
