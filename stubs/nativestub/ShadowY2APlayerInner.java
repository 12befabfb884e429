/*
 * Replaces the natives of Y2APlayerInner under Robolectric. nativeLoad opens the file as a zip and
 * reads size, fps, frame count and image keys from movie.spec; it returns a new handle counting up
 * from 1, or 0 on any failure. Each later native looks its Record up by handle in the shared
 * static map and only stores what it was given, so tests can read it back through getRecord. For a
 * destroyed handle they do nothing or return 0, -1 or false.
 */
package nativestub;

import android.graphics.Bitmap;

import com.yy.y2aplayerandroid.player.Y2APlayerInner;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native renderer library y2aplayer, as a Robolectric shadow of the natives of
 * Y2APlayerInner. It draws nothing: it reads the .svga's movie.spec and keeps, per handle, what
 * the player asked of it, with the frame position that rendering moves on.
 */
@Implements(Y2APlayerInner.class)
public class ShadowY2APlayerInner {

    private static final Map<Long, Record> sRecords = new HashMap<Long, Record>();
    private static long sNextHandle = 1;
    private static int sRecycleCount = 0;

    /**
     * What the renderer holds for one handle. Read-only outside this class; play and render change
     * it under the class's lock.
     */
    public static class Record {
        private final int mWidth;
        private final int mHeight;
        private final int mFps;
        private final int mFrames;
        private final Set<String> mImageKeys;

        private float mSpeed = 1.0f;
        private int mRepeatTime = 0;
        private float mPosition = 0;
        private volatile int mFrameIndex = -1;
        private volatile int mPasses = 0;
        private boolean mPlaying = false;
        private volatile boolean mPaused = false;
        private volatile boolean mStopped = false;

        private volatile int mSurfaceWidth = 0;
        private volatile int mSurfaceHeight = 0;
        private volatile float mOffsetX = 0;
        private volatile float mOffsetY = 0;
        private volatile boolean mFlipX = false;
        private volatile boolean mFlipY = false;
        private volatile int mScaleMode = 0;
        private final Map<String, String> mImages = new ConcurrentHashMap<String, String>();
        // The text of the font form, or "WxH" of the bitmap form.
        private final Map<String, String> mTexts = new ConcurrentHashMap<String, String>();

        private Record(int width, int height, int fps, int frames, Set<String> imageKeys) {
            mWidth = width;
            mHeight = height;
            mFps = fps;
            mFrames = frames;
            mImageKeys = imageKeys;
        }

        public int getFrameIndex() { return mFrameIndex; }
        public int getPasses() { return mPasses; }
        public int getSurfaceWidth() { return mSurfaceWidth; }
        public int getSurfaceHeight() { return mSurfaceHeight; }
        public float getOffsetX() { return mOffsetX; }
        public float getOffsetY() { return mOffsetY; }
        public boolean isFlipX() { return mFlipX; }
        public boolean isFlipY() { return mFlipY; }
        public int getScaleMode() { return mScaleMode; }
        public Map<String, String> getImages() { return new HashMap<String, String>(mImages); }
        public Map<String, String> getTexts() { return new HashMap<String, String>(mTexts); }
    }

    /**
     * The record of a live handle, or null once it is destroyed.
     */
    public static Record getRecord(long nativeID) {
        synchronized (sRecords) {
            return sRecords.get(nativeID);
        }
    }

    public static int getRecycleCount() {
        synchronized (sRecords) {
            return sRecycleCount;
        }
    }

    @Implementation
    protected static long nativeLoad(String filename) {
        Record record;
        try (ZipFile zip = new ZipFile(filename)) {
            ZipEntry entry = zip.getEntry("movie.spec");
            if (entry == null) {
                return 0;
            }
            InputStream in = zip.getInputStream(entry);
            JSONObject spec = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject movie = spec.getJSONObject("movie");
            JSONObject viewBox = movie.getJSONObject("viewBox");
            Set<String> imageKeys = new HashSet<String>();
            JSONObject images = spec.optJSONObject("images");
            if (images != null) {
                for (Iterator<String> keys = images.keys(); keys.hasNext(); ) {
                    imageKeys.add(keys.next());
                }
            }
            record = new Record(viewBox.getInt("width"), viewBox.getInt("height"), movie.getInt("fps"),
                    movie.getInt("frames"), imageKeys);
        } catch (Exception e) {
            // A missing file, or one that is not an .svga of this form.
            return 0;
        }

        synchronized (sRecords) {
            long nativeID = sNextHandle++;
            sRecords.put(nativeID, record);
            return nativeID;
        }
    }

    @Implementation
    protected static int nativePlay(float speed, int repeatTime, long nativeID) {
        synchronized (sRecords) {
            Record r = sRecords.get(nativeID);
            if (r == null) {
                return -1;
            }
            r.mSpeed = speed;
            r.mRepeatTime = repeatTime;
            r.mPosition = 0;
            r.mPasses = 0;
            r.mPlaying = true;
            r.mPaused = false;
            r.mStopped = false;
            return 0;
        }
    }

    @Implementation
    protected static void nativePause(boolean pause, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mPaused = pause;
        }
    }

    @Implementation
    protected static void nativeStop(long nativeID) {
        synchronized (sRecords) {
            Record r = sRecords.get(nativeID);
            if (r != null) {
                r.mPlaying = false;
                r.mStopped = true;
            }
        }
    }

    @Implementation
    protected static void nativeRender(long nativeID) {
        synchronized (sRecords) {
            Record r = sRecords.get(nativeID);
            if (r == null || !r.mPlaying || r.mPaused) {
                return;
            }
            r.mFrameIndex = (int) r.mPosition;
            r.mPosition += r.mSpeed;
            if (r.mPosition >= r.mFrames) {
                // A pass ends. repeatTime < 0 never ends; 0 and 1 both mean one pass.
                r.mPasses++;
                r.mPosition = 0;
                if (r.mRepeatTime >= 0 && r.mPasses >= Math.max(1, r.mRepeatTime)) {
                    r.mPlaying = false;
                    r.mStopped = true;
                }
            }
        }
    }

    @Implementation
    protected static int nativeGetFPS(long nativeID) {
        Record r = getRecord(nativeID);
        return r == null ? 0 : r.mFps;
    }

    @Implementation
    protected static boolean nativeIsStopped(long nativeID) {
        Record r = getRecord(nativeID);
        return r != null && r.mStopped;
    }

    @Implementation
    protected static long nativeGetSize(long nativeID) {
        Record r = getRecord(nativeID);
        return r == null ? 0 : ((long) r.mWidth << 32) | r.mHeight;
    }

    @Implementation
    protected static int nativeGetFrameIndex(long nativeID) {
        Record r = getRecord(nativeID);
        return r == null ? -1 : r.mFrameIndex;
    }

    @Implementation
    protected static void nativeResize(int w, int h, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mSurfaceWidth = w;
            r.mSurfaceHeight = h;
        }
    }

    @Implementation
    protected static void nativeSetOffset(float widthRate, float heightRate, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mOffsetX = widthRate;
            r.mOffsetY = heightRate;
        }
    }

    @Implementation
    protected static void nativeSetFLipX(boolean isFlip, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mFlipX = isFlip;
        }
    }

    @Implementation
    protected static void nativeSetFLipY(boolean isFlip, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mFlipY = isFlip;
        }
    }

    @Implementation
    protected static void nativeSetScaleMode(int mode, long nativeID) {
        Record r = getRecord(nativeID);
        if (r != null) {
            r.mScaleMode = mode;
        }
    }

    @Implementation
    protected static void nativeSetImageForSprite(String tag, String imagePath, long nativeID) {
        innerPutSprite(nativeID, tag, imagePath, false);
    }

    @Implementation
    protected static void nativeClearImageForSprite(String key, long nativeID) {
        innerPutSprite(nativeID, key, null, false);
    }

    /**
     * ttfPath, fontSize and the colour channels are ignored here; only the text is kept in the
     * record.
     */
    @Implementation
    protected static void nativeSetTextForSprite(String key, String ttfPath, String text,
                                                 int fontSize, float red, float green,
                                                 float blue, float alpha, long nativeID) {
        innerPutSprite(nativeID, key, text, true);
    }

    @Implementation
    protected static void nativeSetTextImageForSprite(String key, Bitmap bitmap, long nativeID) {
        innerPutSprite(nativeID, key, bitmap.getWidth() + "x" + bitmap.getHeight(), true);
    }

    @Implementation
    protected static void nativeClearTextForSprite(String key, long nativeID) {
        innerPutSprite(nativeID, key, null, true);
    }

    @Implementation
    protected static void nativeResourceRecycle() {
        synchronized (sRecords) {
            sRecycleCount++;
        }
    }

    @Implementation
    protected static void nativeDestroy(long nativeID) {
        synchronized (sRecords) {
            sRecords.remove(nativeID);
        }
    }

    /**
     * Sets (or with a null value clears) one sprite. A key that the movie's images lack is not
     * shown, so it is not kept.
     */
    private static void innerPutSprite(long nativeID, String key, String value, boolean text) {
        Record r = getRecord(nativeID);
        if (r == null || !r.mImageKeys.contains(key)) {
            return;
        }
        Map<String, String> sprites = text ? r.mTexts : r.mImages;
        if (value == null) {
            sprites.remove(key);
        } else {
            sprites.put(key, value);
        }
    }
}
