/*
 * Checks that the level set on Y2ALog decides which Y2ALoggers calls reach android.util.Log, both
 * when raised to WARN and after being lowered to INFO.
 */
package com.yy.y2aplayerandroid.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Y2ALoggersTest {

    @Test
    public void levelGatesWhatIsWritten() {
        Y2ALog.setLevel(Log.WARN);
        Y2ALoggers.i("Y2A", "info at WARN");
        Y2ALoggers.e("Y2A", "error at WARN");
        Y2ALog.setLevel(Log.INFO);
        Y2ALoggers.i("Y2A", "info at INFO");

        List<String> written = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Y2A")) {
            // ShadowLog keeps the priority as its int, so the expected strings begin with the
            // value of Log.ERROR or Log.INFO.
            written.add(item.type + " " + item.msg);
        }
        assertEquals(Arrays.asList(Log.ERROR + " error at WARN", Log.INFO + " info at INFO"), written);
    }
}
