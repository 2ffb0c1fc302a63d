package com.ralvivan.iot.core.config.setting;

import com.ralvivan.iot.support.device.DeviceRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A device setting kept across processes and restarts: the chosen constant's name in one file
 * under /data2/config/setting/ (behind ralvivan.root), replaced as a whole on every change.
 */
public final class Setting<T extends Enum<T>> {
    private static final String FOLDER = "/data2/config/setting/";

    private final String key;
    private final Class<T> type;

    public Setting(String key, Class<T> type) {
        this.key = key;
        this.type = type;
    }

    /**
     * @return the configured value; throws while none is configured (see {@link #isConfigured()})
     */
    public T get() {
        T value = read();
        if (value == null) {
            throw new IllegalStateException("setting " + key + " is not configured");
        }
        return value;
    }

    public void set(T value) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("setting " + key + " cannot be null");
        }
        File file = file();
        // The result of mkdirs is not checked; a folder that still does not exist makes the write
        // below throw.
        file.getParentFile().mkdirs();
        // Writing a sibling file and renaming it over the old one means a reader sees the old name
        // or the new one, never a partial write.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.name().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    public boolean isConfigured() {
        return read() != null;
    }

    public Set<T> getOptions() {
        return Collections.unmodifiableSet(EnumSet.allOf(type));
    }

    /**
     * The stored value, null when none is stored or the stored name is not an option.
     */
    private T read() {
        String text;
        try {
            // trim() also accepts a value written by hand with a trailing newline.
            text = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8).trim();
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read setting " + key, e);
        }
        // An unknown name, such as that of a renamed constant, reads as not configured rather than
        // as an error.
        for (T option : getOptions()) {
            if (option.name().equals(text)) {
                return option;
            }
        }
        return null;
    }

    private File file() {
        return new File(DeviceRoot.of(FOLDER + key));
    }
}
