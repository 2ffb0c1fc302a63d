package com.ralvivan.iot.support.util;

/**
 * Runs a blocking step to its end: an interrupt does not stop it, the step is tried again and the
 * thread's interrupt flag is set again once it is done.
 */
public final class Blocking {
    private Blocking() {
    }

    public interface Producer<T> {
        T produce() throws InterruptedException;
    }

    public interface Task {
        void run() throws InterruptedException;
    }

    /**
     * After each interrupt the whole step starts over, so it must be able to run again from its
     * beginning.
     */
    public static <T> T call(Producer<T> producer) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return producer.produce();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            // The flag is set again only after the last try. Set any earlier, each blocking call
            // would throw again at once and the loop would spin. It is also set again when the
            // step throws.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void run(final Task task) {
        call(new Producer<Void>() {
            @Override
            public Void produce() throws InterruptedException {
                task.run();
                return null;
            }
        });
    }
}
