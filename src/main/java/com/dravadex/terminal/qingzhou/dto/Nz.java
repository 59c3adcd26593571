package com.dravadex.terminal.qingzhou.dto;

import java.util.Collections;
import java.util.List;

/**
 * Null-to-empty helpers for values that may be unset.
 */
public final class Nz {
    /**
     * Static helpers only; not instantiable.
     */
    private Nz() {}

    /**
     * Returns "" for null, otherwise the same instance.
     */
    public static String s(String v) { return v == null ? "" : v; }

    /**
     * A null input yields the shared immutable empty list, so callers must not add to the result.
     */
    public static <T> List<T> list(List<T> v) {
        return v == null ? Collections.emptyList() : v;
    }
}
