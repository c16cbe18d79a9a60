package com.taldevo.app.netcleaner;

public class SleepUtil {
    /**
     * An interrupt ends the sleep early and its flag stays cleared, so the caller carries on.
     */
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (Exception e) {
            // an interrupted sleep is ignored
        }
    }
}
