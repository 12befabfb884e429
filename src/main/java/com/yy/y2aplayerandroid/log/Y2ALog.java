/*
 * A process-wide static starting at Log.DEBUG, so INFO and ERROR lines both pass until setLevel
 * raises it.
 */
package com.yy.y2aplayerandroid.log;

import android.util.Log;

/**
 * 日志级别
 * The level is an android.util.Log priority: Y2ALoggers writes only lines at or above it.
 */
public class Y2ALog {

    private static int sLevel = Log.DEBUG;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static int getLevel() {
        return sLevel;
    }
}
