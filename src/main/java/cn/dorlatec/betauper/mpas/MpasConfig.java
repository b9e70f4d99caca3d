/*
 * Holds shared constants: a check delay and eleven distinct event codes, 0 through 10, that label
 * app and activity lifecycle events.
 */
package cn.dorlatec.betauper.mpas;

public class MpasConfig {
    /**
     * Milliseconds after a resume or pause before the foreground or background check runs.
     */
    public static final long CHECK_DELAY = 10 * 60;

    /**
     * Each code is a distinct int from 0 to 10. A new event needs an unused number so it cannot be
     * mistaken for an existing one.
     */
    public static final int ON_FORNTGROUND = 0;

    public static final int ON_BACKGROUND = 1;

    public static final int ON_CHANGE = 2;

    public static final int ON_ACTIVITY_CREATED = 3;

    public static final int ON_ACTIVITY_PAUSED = 4;

    public static final int ON_ACTIVITY_RESUMED = 5;

    public static final int ON_ACTIVITY_STARTED = 6;

    public static final int ON_ACTIVITY_STOPED = 7;

    public static final int ON_APP_FORNTGROUND = 8;

    public static final int ON_APP_BACKGROUND = 9;

    public static final int ON_APP_DESTROYED = 10;
}
