/*
 * Parses a dotted version into an array of longs once, in the constructor. isLargeThan parses its
 * argument the same way on every call. It then walks both arrays up to the longer length, reading
 * a missing part as 0.
 */
package com.valbevan.service.kbdrmsrv.impl;

/**
 * A dotted version such as "1.2.10", compared part by part as numbers; a missing or unreadable
 * part counts as 0.
 */
public class FVersion {
    private final long[] mParts;

    public FVersion(String version) {
        mParts = parse(version);
    }

    public boolean isLargeThan(String version) {
        long[] other = parse(version);
        for (int i = 0; i < Math.max(mParts.length, other.length); ++i) {
            long mine = i < mParts.length ? mParts[i] : 0;
            long theirs = i < other.length ? other[i] : 0;
            // The first part that differs decides. For "1.2.10" against "1.2.9", index 2 holds 10
            // and 9, so the result is true. Versions that are equal part by part, such as "1.2"
            // and "1.2.0", fall through to false.
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }

    private static long[] parse(String version) {
        // A null version gives an empty array, which then compares as all zeros.
        if (version == null) {
            return new long[0];
        }
        String[] items = version.trim().split("\\.");
        long[] parts = new long[items.length];
        for (int i = 0; i < items.length; ++i) {
            try {
                parts[i] = Long.parseLong(items[i].trim());
            } catch (NumberFormatException ex) {
                parts[i] = 0;
            }
        }
        return parts;
    }
}
