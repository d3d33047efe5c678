package com.ixlerel.dev2092.app54522;

/** In-memory navigation counters, reset whenever the dashboard starts a screen. */
public final class AppSettings {
    /**
     * Static, so shared by every screen and lost when the process dies.
     */
    public static boolean navigationFlag;
    public static int navigationCount;

    private AppSettings() {
    }
}
