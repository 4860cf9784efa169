/*
 * Sends log calls to android.util.Log at the matching level, all under one tag, with the caller's
 * subsystem label in square brackets before the message. For example, e("Utilities", "x") logs
 * "[Utilities] x" under PCKYC. Each level also has a variant that passes a Throwable.
 */
package tech.brisavik.kyc;

import android.util.Log;

class Logger {
    /**
     * Shared by every message, so filtering on this tag shows output from all subsystems.
     */
    private static final String TAG = "PCKYC";

    protected static void v(String subsystem, String msg) {
        Log.v(TAG, "[" + subsystem + "] " + msg);
    }

    protected static void v(String subsystem, String msg, Throwable tr) {
        Log.v(TAG, "[" + subsystem + "] " + msg, tr);
    }

    protected static void d(String subsystem, String msg) {
        Log.d(TAG, "[" + subsystem + "] " + msg);
    }

    protected static void d(String subsystem, String msg, Throwable tr) {
        Log.d(TAG, "[" + subsystem + "] " + msg, tr);
    }

    protected static void i(String subsystem, String msg) {
        Log.i(TAG, "[" + subsystem + "] " + msg);
    }

    protected static void i(String subsystem, String msg, Throwable tr) {
        Log.i(TAG, "[" + subsystem + "] " + msg, tr);
    }

    protected static void w(String subsystem, String msg) {
        Log.w(TAG, "[" + subsystem + "] " + msg);
    }

    protected static void w(String subsystem, String msg, Throwable tr) {
        Log.w(TAG, "[" + subsystem + "] " + msg, tr);
    }

    protected static void e(String subsystem, String msg) {
        Log.e(TAG, "[" + subsystem + "] " + msg);
    }

    protected static void e(String subsystem, String msg, Throwable tr) {
        Log.e(TAG, "[" + subsystem + "] " + msg, tr);
    }
}
