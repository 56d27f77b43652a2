package com.mivorio.dev230101.app214423;

/**
 * Null-tolerant equality, used by Playlist.isSameAs.
 */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    /** True when both are null or the first equals the second. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
