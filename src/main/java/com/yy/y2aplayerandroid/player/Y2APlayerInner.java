/*
 * Wraps a set of static native playback calls in instance methods that each append the handle kept
 * in mNativeID. innerNativeLoad must run first: it stores the handle that nativeLoad returns, and
 * every later wrapper forwards that handle with its own arguments. innerNativeResourceRecycle is
 * the one wrapper that passes no handle. The nested classes are plain holders whose fields match
 * the argument lists of the image, text, offset and play wrappers, and nothing in this class reads
 * them.
 */
package com.yy.y2aplayerandroid.player;

import android.graphics.Bitmap;

public class Y2APlayerInner {

    private static final String TAG = Y2APlayerInner.class.getSimpleName();

    /**
     * Handle from nativeLoad. It is zero until innerNativeLoad runs and again after resetNativeID,
     * and it is forwarded as the last argument of every per-instance native call.
     */
    private long mNativeID = 0;

    public long getNativeID()
    {
        return mNativeID;
    }

    /**
     * Clears only the Java field and makes no native call. After this, innerNativeDestroy skips
     * nativeDestroy because the handle reads zero.
     */
    public void resetNativeID()
    {
        mNativeID = 0;
    }

    /**
     * Stores and also returns whatever nativeLoad gives back, so the caller can test the result.
     * The other wrappers forward mNativeID, which stays zero until this runs.
     */
    public long innerNativeLoad(String filename)
    {
        mNativeID = nativeLoad(filename);
        return mNativeID;
    }

    /**
     * Passes speed and repeatTime through unchanged and returns the native int result as it is.
     */
    public int innerNativePlay(float speed, int repeatTime)
    {
        return nativePlay(speed, repeatTime, mNativeID);
    }

    public void innerNativePause(boolean pause)
    {
        nativePause(pause, mNativeID);
    }

    public void innerNativeStop()
    {
        nativeStop(mNativeID);
    }

    public void innerNativeResize(int w, int h)
    {
        nativeResize(w, h, mNativeID);
    }

    public void innerNativeRender()
    {
        nativeRender(mNativeID);
    }

    public int innerNativeGetFPS()
    {
        return nativeGetFPS(mNativeID);
    }

    public boolean innerNativeIsStopped()
    {
        return nativeIsStopped(mNativeID);
    }

    public long innerNativeGetSize()
    {
        return nativeGetSize(mNativeID);
    }

    public int innerNativeGetFrameIndex() { return nativeGetFrameIndex(mNativeID); }

    public void innerNativeSetImageForSprite(String key, String imagePath)
    {
        nativeSetImageForSprite(key, imagePath, mNativeID);
    }

    public void innerNativeClearImageForSprite(String tag)
    {
        nativeClearImageForSprite(tag, mNativeID);
    }

    public void innerNativeSetTextForSprite(String key, String ttfFilePath, String text,
                                            int fontSize, float red, float green, float blue,
                                            float alpha)
    {
        nativeSetTextForSprite(key, ttfFilePath, text, fontSize, red, green, blue, alpha, mNativeID);
    }

    /**
     * Takes a ready-made Bitmap for the key, in place of the font path, size and colour values
     * that innerNativeSetTextForSprite sends.
     */
    public void innerNativeSetTextImageForSprite(String key, Bitmap bitmap)
    {
        nativeSetTextImageForSprite(key, bitmap, mNativeID);

    }

    public void innerNativeClearTextForSprite(String key)
    {
        nativeClearTextForSprite(key, mNativeID);
    }

    public void innerNativeSetFLipX(boolean isFlip)
    {
        nativeSetFLipX(isFlip, mNativeID);
    }

    public void innerNativeSetFLipY(boolean isFlip)
    {
        nativeSetFLipY(isFlip, mNativeID);
    }

    public void innerNativeSetScaleMode(int mode)
    {
        nativeSetScaleMode(mode, mNativeID);
    }

    /**
     * Forwards the two rates unchanged. OffsetParams holds the same pair.
     */
    public void innerNativeSetOffset(float widthRate, float heightRate) { nativeSetOffset(widthRate, heightRate, mNativeID); }

    /**
     * The only wrapper that sends no handle, so its native call is not tied to this instance's
     * mNativeID.
     */
    public void innerNativeResourceRecycle()
    {
        nativeResourceRecycle();
    }

    /**
     * The zero check skips the native call when nothing was loaded or the handle was reset.
     * mNativeID keeps its value after nativeDestroy runs.
     */
    public void innerNativeDestroy()
    {
        if (mNativeID != 0)
        {
            nativeDestroy(mNativeID);
        }
    }

    /**
     * Each per-instance native method takes the handle as its trailing parameter. The wrappers
     * above append mNativeID in that position.
     */
    private static native long nativeLoad(String filename);
    private static native int nativePlay(float speed, int repeatTime, long nativeID);
    private static native void nativePause(boolean pause, long nativeID);
    private static native void nativeStop(long nativeID);
    private static native void nativeResize(int w, int h, long nativeID);
    private static native void nativeRender(long nativeID);
    private static native int nativeGetFPS(long nativeID);
    private static native boolean nativeIsStopped(long nativeID);
    private static native long nativeGetSize(long nativeID);
    private static native int nativeGetFrameIndex(long nativeID);
    private static native void nativeSetImageForSprite(String tag, String imagePath, long nativeID);
    private static native void nativeClearImageForSprite(String key, long nativeID);
    private static native void nativeSetTextForSprite(String key, String ttfPath, String text,
                                                      int fontSize, float red, float green,
                                                      float blue, float alpha, long nativeID);
    private static native void nativeSetTextImageForSprite(String key, Bitmap bitmap, long nativeID);
    private static native void nativeClearTextForSprite(String key, long nativeID);
    private static native void nativeSetFLipX(boolean isFlip, long nativeID);
    private static native void nativeSetFLipY(boolean isFlip, long nativeID);
    private static native void nativeSetOffset(float widthRate, float heightRate, long nativeID);
    private static native void nativeSetScaleMode(int mode, long nativeID);
    private static native void nativeResourceRecycle();
    private static native void nativeDestroy(long nativeID);


    /**
     * Pairs a sprite key with an image path, the same two values innerNativeSetImageForSprite
     * takes.
     */
    public static class ImageSpriteParams
    {
        public String mImageKey;
        public String mImagePath;

        public ImageSpriteParams(String imageKey, String imagePath) {
            mImageKey = imageKey;
            mImagePath = imagePath;
        }
    }

    /**
     * Holds the eight values innerNativeSetTextForSprite takes, in the same order: key, font file,
     * text, size, then red, green, blue and alpha.
     */
    public static class TextSpriteParams
    {
        public String mImageKey;
        public String mTtfFilePath;
        public String mText;
        public int mFontSize;
        public float mRed;
        public float mGreen;
        public float mBlue;
        public float mAlpha;

        public TextSpriteParams(String imageKey, String ttfFilePath, String text,
                                int fontSize, float red, float green, float blue, float alpha) {
            mImageKey = imageKey;
            mTtfFilePath = ttfFilePath;
            mText = text;
            mFontSize = fontSize;
            mRed = red;
            mGreen = green;
            mBlue = blue;
            mAlpha = alpha;
        }
    }

    /**
     * The constructor's rate arguments are stored as mOffsetX and mOffsetY, matching the width and
     * height rates of innerNativeSetOffset.
     */
    public static class OffsetParams
    {
        public float mOffsetX;
        public float mOffsetY;

        public OffsetParams(float offsetXRate, float offsetYRate) {
            mOffsetX = offsetXRate;
            mOffsetY = offsetYRate;
        }
    }

    /**
     * Holds a speed and a loop count, the same kinds of values that innerNativePlay accepts as
     * speed and repeatTime.
     */
    public static class PlayParams
    {
        public float mSpeed;
        public int mLoopCount;

        public PlayParams(float speed, int loop) {
            mSpeed = speed;
            mLoopCount = loop;
        }
    }

}
