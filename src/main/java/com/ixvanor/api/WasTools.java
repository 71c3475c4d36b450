package com.ixvanor.api;

/**
 * Static state shared by every ad load; tests reset it before each case.
 */
public class WasTools {
    /**
     * Whether the Xiaomi ad SDK has been initialised and reported ready. XiaomiFeed reads and sets it.
     */
    public static boolean XM_INITED = false;
}
