/*
 * Parses one sound entry, loads it into a SoundPool, and is then fed the frame index each frame:
 * it starts its sound once on entering its frame range and stops it after. load must come before
 * update, since update plays mSoundID.
 */
package com.yy.y2aplayerandroid.player;

import android.media.SoundPool;
import android.util.JsonReader;

import java.io.IOException;

/**
 * 动画的一段音效
 * One element of the .json beside an animation: {"file": "a.mp3", "startFrame": 0, "endFrame": 24}.
 * The file name is relative to the folder of the .json.
 */
public class Y2AAudioItem {

    private String mFile = "";
    private int mStartFrame = 0;
    private int mEndFrame = 0;

    /**
     * Returned by SoundPool.load; 0 means the load was refused, which load reports as false.
     */
    private int mSoundID = 0;
    // 0 while the sound is not playing.
    private int mStreamID = 0;

    public Y2AAudioItem(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("file")) {
                mFile = reader.nextString();
            } else if (name.equals("startFrame")) {
                mStartFrame = reader.nextInt();
            } else if (name.equals("endFrame")) {
                mEndFrame = reader.nextInt();
            } else {
                // Unknown keys such as "volume" are skipped, so they do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public boolean load(String fileDir, SoundPool pool) {
        // fileDir is prefixed as it is, so it must end with a separator.
        mSoundID = pool.load(fileDir + mFile, 1);
        return mSoundID != 0;
    }

    public void update(SoundPool pool, int frameIndex) {
        // Above speed 1 frames are skipped, so the start frame itself may never come.
        if (frameIndex >= mStartFrame && frameIndex <= mEndFrame) {
            // One stream per item: later frames inside the range do not restart it, so with frames
            // 0..3 it starts at 0 and keeps playing through 3.
            if (mStreamID == 0) {
                mStreamID = pool.play(mSoundID, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } else if (frameIndex > mEndFrame) {
            stop(pool);
        }
    }

    public void stop(SoundPool pool) {
        if (mStreamID != 0) {
            pool.stop(mStreamID);
            mStreamID = 0;
        }
    }
}
