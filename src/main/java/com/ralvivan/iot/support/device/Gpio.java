package com.ralvivan.iot.support.device;

import java.io.IOException;

/**
 * Output lines driven through sysfs.
 */
public final class Gpio {
    private Gpio() {
    }

    public interface Line {

        interface Control {
            String getPath();

            void setOutput(boolean enable);
        }

        /**
         * A line that is one sysfs file: "1" drives it high, "0" low.
         */
        final class Sysfs implements Control {
            private final String path;

            private Sysfs(String path) {
                this.path = path;
            }

            public static Sysfs of(String dir, String name) {
                // Plain concatenation, so dir must end with "/". "/sys/devices/soc.0/xt_dev.68/"
                // and "xt_uhf_en" give "/sys/devices/soc.0/xt_dev.68/xt_uhf_en".
                return new Sysfs(dir + name);
            }

            /**
             * The device path, without the ralvivan.root prefix.
             */
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public void setOutput(boolean enable) {
                try {
                    // Goes through DeviceRoot, so the ralvivan.root prefix is read on each write.
                    DeviceRoot.write(path, enable ? "1" : "0");
                } catch (IOException e) {
                    // Unchecked, so a caller that must survive a failed write catches
                    // IllegalStateException.
                    throw new IllegalStateException("cannot write " + path, e);
                }
            }
        }
    }
}
