/*
 * Concatenates byte arrays: builder() returns a fresh Builder, each append copies one whole array
 * onto the end of a growing stream, and build() returns the bytes joined so far.
 */
package com.ralvivan.iot.support.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte array helpers.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Joins arrays in the order they are appended.
     */
    public static final class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private Builder() {
        }

        public Builder append(byte[] bytes) {
            // An empty array adds nothing; build may be called more than once, and later appends
            // extend what the next build returns.
            out.write(bytes, 0, bytes.length);
            return this;
        }

        public byte[] build() {
            return out.toByteArray();
        }
    }
}
