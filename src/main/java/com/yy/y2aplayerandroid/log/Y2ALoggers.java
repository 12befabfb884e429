/*
 * Each method compares its fixed priority with the level at call time, so a setLevel change
 * applies from the very next line.
 */
package com.yy.y2aplayerandroid.log;

import android.util.Log;

/**
 * 日志输出
 * Writes to android.util.Log, gated by the Y2ALog level.
 */
public class Y2ALoggers {

    public static void i(String tag, String msg) {
        if (Log.INFO >= Y2ALog.getLevel()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Log.ERROR >= Y2ALog.getLevel()) {
            Log.e(tag, msg);
        }
    }
}
