/*
 * Logs e's message at error level after the caller's prefix. The prefix builder is changed in
 * place, and cause supplies the logged stack trace.
 */
package com.briletia.extension.briletia.repacked;

import android.util.Log;

/**
 * Helper for consistent error logging.
 * Used for diagnostics and quick identification of issues.
 */
public final class ErrorLogger {
    public static void logError(Throwable e, StringBuilder prefix, String tag, Throwable cause) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), cause);
    }
}
