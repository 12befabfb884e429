/*
 * Drives one Y2AAudioItem, read from JSON covering frames 2 to 4 without looping, through a run of
 * frame updates. After each update it counts the plays that Robolectric's SoundPool shadow
 * recorded for the file's path.
 */
package com.yy.y2aplayerandroid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class Y2AAudioItemTest {

    @Test
    public void updatePlaysOnceWithinFramesUntilStopped() throws Exception {
        Y2AAudioItem item = new Y2AAudioItem(new JsonReader(new StringReader(
                "{\"startFrame\": 2, \"loop\": false, \"endFrame\": 4, \"file\": \"a.ogg\"}")));
        SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        assertTrue(item.load("/anim/", pool));

        // Frame 1 is before the range and 3 starts the sound. Frames 4 and 5 start nothing more,
        // and going back to 2 starts it a second time.
        int[] frames = {1, 3, 4, 5, 2, 3};
        int[] played = {0, 1, 1, 1, 2, 2};
        for (int i = 0; i < frames.length; i++) {
            item.update(pool, frames[i]);
            assertEquals("frame " + frames[i], played[i], shadowOf(pool).getPathPlaybacks("/anim/a.ogg").size());
        }

        // After stop, a frame inside the range plays again, so the total reaches 3.
        item.stop(pool);
        item.update(pool, 4);
        assertEquals(3, shadowOf(pool).getPathPlaybacks("/anim/a.ogg").size());
    }
}
