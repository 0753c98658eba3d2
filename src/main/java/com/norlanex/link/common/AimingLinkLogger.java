/*
 * Passes a tagged message straight to Android's log at info level.
 */
package com.norlanex.link.common;

import android.util.Log;

/**
 * Writes the library's log lines to Android's log.
 */
public class AimingLinkLogger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
