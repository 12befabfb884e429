/*
 * Hosts a native animation player inside a FrameLayout whose only child is a GL view (TextureView-
 * or SurfaceView-based), and acts as that view's renderer. Public calls from the app log and queue
 * runnables on the GL view's event queue, so the do* methods, native player calls and GL state
 * changes run in call order outside the caller's thread. Each drawn frame renders through the
 * native player, drives SoundPool audio items by frame index, tears down when native playback
 * ends, and sleeps to pace frames to the animation's FPS. Load, play and stop results reach the
 * listener through the main-looper handler; load must succeed before play or the sprite setters
 * have an animation to act on.
 */
package com.yy.y2aplayerandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.yy.y2aplayerandroid.log.Y2ALog;
import com.yy.y2aplayerandroid.log.Y2ALoggers;
import com.yy.y2aplayerandroid.player.IY2AGLView;
import com.yy.y2aplayerandroid.player.IY2AGLViewRenderer;
import com.yy.y2aplayerandroid.player.Y2AAudioItem;
import com.yy.y2aplayerandroid.player.Y2AConfig;
import com.yy.y2aplayerandroid.player.Y2AGLSurfaceView;
import com.yy.y2aplayerandroid.player.Y2AGLTextureView;
import com.yy.y2aplayerandroid.player.Y2APlayerInner;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放器外层
 * 提供视频资源加载和接口参数配置能力
 **/
public class Y2APlayer extends FrameLayout implements IY2AGLViewRenderer {

    /**
     * 填充方式枚举值,ScaleToFill为整个区域都填充,可能会变形
     */
    public static final int ScaleToFill = 0;
    /**
     * 填充方式枚举值,Scale AspectFit为包含完全区域,可能会有空隙
     */
    public static final int ScaleAspectFit = 1;
    /**
     * 填充方式枚举值,Scale ScaleAspectFill为填充完全区域,可能会有一部分不能显示
     */
    public static final int ScaleAspectFill = 2;

    private static final String TAG = Y2APlayer.class.getSimpleName();

    /**
     * Identity used as the prefix of every log line and handed to the GL view; it is the object's
     * hash code, so it is not guaranteed unique.
     */
    private int mPlayerUID = hashCode();
    private Context mContext = null;
    private Y2APlayerInner mNativePlayer = null;
    private Y2APlayerListener mListener = null;
    private IY2AGLView mY2AGLView = null;

    /**
     * Set in doPlay only when native play succeeds, cleared by stop and by the draw loop when
     * native playback ends; it keeps the end-of-playback teardown in onInnerDrawFrame from running
     * more than once.
     */
    private boolean mIsPlaying = false;
    /**
     * Last surface size from onInnerSurfaceChanged, zero until then; doLoad reuses it to size a
     * newly loaded animation and updateViewRect fits the animation into it.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Area of the surface covered by the animation when fitted with its aspect ratio kept,
     * recomputed by updateViewRect; getVisableRect hands out this same instance, so callers see
     * later updates.
     */
    private Rect mVisiableRect = new Rect();
    
    /***
     * 资料回收时间
     */
    protected long mLastRecycleTime = 0;
    /**
     * Minimum gap in milliseconds between two native resource recycles.
     */
    protected static final int sRecyclePeriod = 1000;

    /**
     * Animation's own size as reported by the native player: x holds the width, y the height.
     */
    private Point mAnimSizer = new Point(0, 0);

    /**
     * Target frame interval in milliseconds, 1000 / FPS with integer division (30 FPS gives 33, 24
     * gives 41); zero until a load succeeds, which disables sleeping.
     */
    protected int mDurationTime = 0;
    private long mSleepTime = 0;
    private long mFrameTime = 0;
    /**
     * Time stamp taken at the end of the previous frame; zero means no frame has been paced yet.
     */
    private long mLastTime = 0;

    protected static final int sEventTick = 33;
    protected static final int sMiniSleepTick = 16;

    /**
     * 主线程Handler用于通知外层
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created per load only when the audio JSON lists items; released on the next load and in
     * doStop.
     */
    private SoundPool mSoundPool = null;
    private List<Y2AAudioItem> mAudioItems = new ArrayList<Y2AAudioItem>();
    /**
     * Frame index audio was last updated for; starts at -1 so frame 0 counts as a change.
     */
    private int mFrameIndex = -1;
    /**
     * Number of SoundPool load-complete callbacks received for the current load.
     */
    private int mAudioLoaded = 0;

    static {
        // Loads the y2aplayer native library when the class is first initialized, before any
        // constructor runs.
        System.loadLibrary("y2aplayer");
    }

    /**
     * Every constructor ends in initAttributes, which creates the inner player and adds the GL
     * child view.
     */
    public Y2APlayer(Context context) {
        super(context);
        initAttributes(context);
    }

    public Y2APlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context);
    }

    public Y2APlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context);
    }

    /**
     * Returns the live rectangle, not a copy; it changes on resize and load.
     */
    public Rect getVisableRect() {
        return mVisiableRect;
    }

    /***
     * Y2APlayer设置监听器
     * @param listenner
     */
    public void setListener(Y2APlayerListener listenner) {
        mListener = listenner;
    }

    /**
     * Y2APlayer 关闭,清除监听器
     */
    public void close() {
        // Only drops the listener: playback and native resources are left as they are, and
        // callbacks already posted find a null listener and do nothing.
        mListener = null;
    }

    /**
     * Y2APlayer 视频资源加载
     *
     * @param filename svgc文件目录
     *               完成后,通过onLoaded回调进行通知
     */
    public void load(String filename) {
        Y2ALoggers.i(TAG,  mPlayerUID + " a2m load filename:" + filename);
        // Loading runs on the GL thread so the native load, viewport change and audio setup happen
        // in order with other queued calls.
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doLoad(filename);
            }
        });
    }

    public void setGlZOrderOnTop(boolean onTop) {
        mY2AGLView.setGlZOrderOnTop(onTop);
    }

    /**
     * Y2APlayer 视频播放
     *
     * @param speed     播放速度.<br/>
     *                  > 1.0 - 快放(保留原画面) <br/>
     *                  = 1.0 - 正常速度 <br/>
     *                  < 1.0 - 慢放 <br/>
     * @param loopCount 播放次数.<br/>
     *                  < 0 - 无限循环 <br/>
     *                  0 - 播放到结尾后清空画面(默认) <br/>
     *                  > 0 - 播放指定次数后清空画面 <br/>
     */
    public void play(final float speed, final int loopCount) {

        Y2ALoggers.i(TAG,  mPlayerUID + " a2m play");
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                // The speed and loop count are captured when play is called but wrapped and
                // applied only when the GL thread reaches this event.
                Y2APlayerInner.PlayParams pp = new Y2APlayerInner.PlayParams(speed, loopCount);
                doPlay(pp);
            }
        });
    }

    /**
     * Y2AViewer 暂停播放
     *
     * @param paused 是否暂停 <br/>
     *               true-暂停当前播放，停留在暂停的那一帧 <br/>
     *               false-继续播放
     */
    public void pause(final boolean paused) {
        Y2ALoggers.i(TAG,  mPlayerUID + " a2m pause");
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                // The flag is passed as 1 or 0 and doPause turns it back into a boolean by
                // comparing with 1.
                doPause(paused?1:0);
            }
        });
    }

    /**
     * Y2APlayer 结束播放(释放该Player所有资源)，并清空画面
     */
    public void stop() {
        Y2ALoggers.i(TAG,  mPlayerUID + " a2m stop");
        // Events still pending (load, play, offset and so on) are dropped first so they cannot run
        // after stop. The teardown is queued while playing or while an animation is loaded.
        mY2AGLView.glClearQueueEvents();
        // A nonzero native ID means an animation is loaded; mIsPlaying is cleared here on the
        // caller's thread so the draw loop does not also start its own teardown.
        if (mIsPlaying || mNativePlayer.getNativeID() != 0) {
            mY2AGLView.glQueueEvent(new Runnable() {
                @Override
                public void run() {
                    doStop();
                }
            });

            mIsPlaying = false;
        }
    }

    public void setBottomMargin(final int margin) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                // Bottom margin becomes a vertical offset with no horizontal shift; by the
                // setOffset rules a positive value moves the view centre up.
                Y2APlayerInner.OffsetParams offsetParam = new Y2APlayerInner.OffsetParams(0.0f, margin);
                doSetOffset(offsetParam);
            }
        });
    }

    /**
     * Y2AViewer 设置偏移值
     *
     * @param offsetX X轴方法的偏移值
     *                0 - 居中 <br/>
     *                < 0 - view中心从中点左移offsetX长度 <br/>
     *                > 0 - view中心从中点右移offsetX长度 <br/>
     * @param offsetY Y轴方法的偏移值
     *                0 - 居中 <br/>
     *                < 0 - view中心从中点下移offsetY长度 <br/>
     *                > 0 - view中心从中点上移offsetY长度 <br/>
     */

    public void setOffset(final float offsetX, final float offsetY) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                Y2APlayerInner.OffsetParams offsetParams = new Y2APlayerInner.OffsetParams(offsetX, offsetY);
                doSetOffset(offsetParams);
            }
        });
    }

    /**
     * Y2AViewer 设置当前播放svga内该image的图片路径
     *
     * @param imageKey   svga内需替换图片的key值
     * @param imagePath 需要替换图片的路径
     *                  key不存在的情况下,不予显示
     */
    public void setImageForSptire(final String imageKey, final String imagePath) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                Y2APlayerInner.ImageSpriteParams params = new Y2APlayerInner.ImageSpriteParams(imageKey, imagePath);
                doSetImageForSprite(params);
            }
        });
    }

    /**
     * 清空当前播放svga的该image
     * @param imageKey
     *             需要替换图片的key值
     */
    public void clearImageForSprite(final String imageKey) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doClearImageSprite(imageKey);
            }
        });
    }

    /**
     * Y2AViewer 设置当前播放svga内imageKey对应文字内容
     *
     * @param imageKey   svga内需替换图片的key值
     * @param ttfFilePath 需要替换文本所对应字体文件的路径
     * @param text    需要替换的文本
     * @param fontSize 字体大小
     * @param red      红色值，取值区间[0,1]
     * @param green    绿色值，取值区间[0,1]
     * @param blue     蓝色值，取值区间[0,1]
     * @param alpha    透明度值，取值区间[0,1]
     *                 key不存在的情况下,不予显示
     */
    public void setTextForSprite(final String imageKey, final String ttfFilePath, final String text, final int fontSize,
                                 final float red, final float green, final float blue, final float alpha) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                Y2APlayerInner.TextSpriteParams textSP = new Y2APlayerInner.TextSpriteParams(imageKey, ttfFilePath, text
                        , fontSize, red, green, blue, alpha);
                doSetTextForSprite(textSP);
            }
        });
    }

    /**
     * The layout is drawn later on the GL thread, so the caller should not change it after this
     * call.
     */
    public void setTextForSprite(final String imageKey, final StaticLayout layout) {
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doSetTextForSprite(imageKey, layout);
            }
        });
    }

    public void setTextForSprite(final String imageKey, final String text, TextPaint paint) {
        // Wrap width is the single-line text width rounded up, so the text is laid out centred,
        // with line spacing multiplier 1 and no extra spacing; measuring happens on the caller's
        // thread.
        int textWidth = (int) Math.ceil(paint.measureText(text));
        StaticLayout layout = new StaticLayout(text, 0, text.length(), paint, textWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        setTextForSprite(imageKey, layout);
    }

    public void clearTextForSprite(final String imageKey) {
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doClearTextSprite(imageKey);
            }
        });
    }

    public void setFlipX(final boolean isFlip) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doSetFlipX(isFlip?1:0);
            }
        });
    }

    public void setFlipY(final boolean isFlip) {
        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doSetFlipY(isFlip?1:0);
            }
        });
    }

    /**
     * 修改scale模式
     * @param scaleMode
     */
    public void setScaleMode(final int scaleMode) {

        mY2AGLView.glQueueEvent(new Runnable() {
            @Override
            public void run() {
                doSetScaleMode(scaleMode);
            }
        });
    }


    @Override
    public void onInnerSurfaceCreated() {

    }

    @Override
    public void onInnerSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;

        // Viewport and native size follow the surface, and the visible rectangle is recomputed
        // because it depends on both sizes.
        GLES20.glViewport(0, 0, width, height);
        mNativePlayer.innerNativeResize(width, height);
        updateViewRect();
    }

    @Override
    public void onInnerDrawFrame() {
        // Each frame starts fully transparent; colour blends by source alpha while destination
        // alpha uses ONE, so alpha builds up correctly where the animation draws over a
        // see-through surface.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The clear above still runs when nothing is loaded, leaving an empty transparent frame.
        if(mNativePlayer.getNativeID() == 0){
            return;
        }

        mNativePlayer.innerNativeRender();

        int currFrameIndex = mNativePlayer.innerNativeGetFrameIndex();
        // Audio is touched only when the native frame index is valid and has moved since the last
        // frame.
        if (currFrameIndex >= 0 && mFrameIndex != currFrameIndex) {
            // A smaller index means the animation looped: e.g. previous 59, current 0, so every
            // sound is stopped before the items are updated for frame 0.
            if (mFrameIndex > 0 && mFrameIndex > currFrameIndex) { // reset
                if (mSoundPool != null && mAudioItems.size() > 0) {
                    for (Y2AAudioItem item : mAudioItems) {
                        item.stop(mSoundPool);
                    }
                }
            }

            mFrameIndex = currFrameIndex;

            if (mSoundPool != null && mAudioItems.size() > 0) {
                for (Y2AAudioItem item : mAudioItems) {
                    item.update(mSoundPool, mFrameIndex);
                }
            }
        }

        // Native播放完毕，更新Java层播放计数
        if(mNativePlayer.innerNativeIsStopped() && mIsPlaying == true){
            // Teardown runs here on the GL thread, and the return skips pacing for this frame.
            doStop();
            mIsPlaying = false;
            return;
        }

        // Frame time is measured from the end of the previous frame, sleep included; e.g. interval
        // 33 ms and 10 ms elapsed gives a 23 ms sleep, while 40 ms elapsed gives none.
        if(mLastTime != 0){
            mFrameTime = System.currentTimeMillis() - mLastTime;

            if(mDurationTime > mFrameTime){
                mSleepTime = mDurationTime - mFrameTime;
            } else {
                mSleepTime = 0;
            }
        } else {
            mSleepTime = 0;
        }

        if(mSleepTime > 0){
            try {
                // Sleeping blocks the GL thread, so queued events also wait for this time.
                Thread.sleep(mSleepTime);
            } catch (InterruptedException e) {
                // When interrupted, mLastTime is not refreshed, so the next frame measures from
                // the older stamp and usually does not sleep.
                resourceRecycle(mLastTime);
                return;
            }
        }

        mLastTime = System.currentTimeMillis();

        // Recycle is checked every frame with the fresh time stamp.
        resourceRecycle(mLastTime);
    }

    @Override
    public void onInnerCleanup() {
        // doStop returns at once when nothing is loaded, so cleanup of an idle player sends no
        // callbacks.
        doStop();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The first call only records the time; later calls recycle once a full period has passed,
     * e.g. first call at 5000, nothing at 5990, recycle at 6000 and the next at 7000 or later.
     */
    protected void resourceRecycle(long currentMS){
        if(mLastRecycleTime != 0){
            if(currentMS - mLastRecycleTime >= sRecyclePeriod){
                mNativePlayer.innerNativeResourceRecycle();
                mLastRecycleTime = currentMS;
            }
        }else {
            mLastRecycleTime = currentMS;
        }
    }

    protected void initAttributes(Context context){
        // Sets the shared log level to DEBUG each time a player is built.
        Y2ALog.setLevel(Log.DEBUG);

        mContext = context;

        mNativePlayer = new Y2APlayerInner();

        innerInitGlView();
    }

    private void innerInitGlView() {
        if (mY2AGLView != null) {
            return;
        }

        // TextureView-based rendering is used from Jelly Bean on unless the config asks for a
        // SurfaceView; older platforms always get the SurfaceView version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Y2AConfig.useGlSurfaceView()) {
            mY2AGLView = new Y2AGLTextureView(mContext);
        } else {
            mY2AGLView = new Y2AGLSurfaceView(mContext);
        }

        mY2AGLView.setPlayerUID(mPlayerUID);
        mY2AGLView.setGlViewRenderer(this);
        // The GL view wraps its content and is centred in this layout.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        addView(mY2AGLView.getGlView(), param);
    }

    /**
     * Returns true only when the JSON lists at least one item and every item's load was started;
     * onLoaded(0) is then posted once SoundPool has reported every load. A missing file, a parse
     * error, an empty array or a failed item load returns false so doLoad reports the result
     * itself.
     */
    protected boolean doLoadAudios(String jsonFile, final long startTime) {
        try {
            mAudioLoaded = 0;

            // Directory of the JSON file with its trailing slash; with no slash in the path this
            // is an empty string.
            String fileDir = jsonFile.substring(0, jsonFile.lastIndexOf('/') + 1);
            FileReader fileReader = new FileReader(jsonFile);
            JsonReader jsonReader = new JsonReader(fileReader);

            try {
                jsonReader.beginArray();

                while (jsonReader.hasNext()) {
                    Y2AAudioItem item = new Y2AAudioItem(jsonReader);
                    mAudioItems.add(item);
                }

                jsonReader.endArray();
            } finally {
                jsonReader.close();
            }

            if (mAudioItems.size() > 0) {
                // One stream per item, so all sounds can play at the same time; source quality 0.
                mSoundPool = new SoundPool(mAudioItems.size(), AudioManager.STREAM_MUSIC, 0);

                if (mSoundPool != null) {
                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Every completion is counted whatever its status; when the count
                            // reaches the item count it is reset and onLoaded(0) is posted to the
                            // main thread.
                            mAudioLoaded++;

                            if (mAudioLoaded >= mAudioItems.size()) {
                                Y2ALoggers.i(TAG, mPlayerUID + " load all audio file complete. cost time: " + (System.currentTimeMillis() - startTime));
                                mAudioLoaded = 0;

                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onLoaded(0);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    for (Y2AAudioItem item : mAudioItems) {
                        if (!item.load(fileDir, mSoundPool)) {
                            // A failed item makes doLoad post onLoaded with its own code, which is
                            // 0 here because the animation itself loaded.
                            return false;
                        }
                    }


                    return true;
                }
            }
        } catch (FileNotFoundException fe) {
            Y2ALoggers.i(TAG, mPlayerUID + " json file not found.");
            return false;
        } catch (IOException e) {
            Y2ALoggers.e(TAG, mPlayerUID + " parse json file error");
            return false;
        }

        return false;
    }

    protected void doLoad(String filename) {
        int errorCode = 0;

        // Any previous animation and its audio are released before the new file is loaded.
        clearNativeResources();

        mAudioItems.clear();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        long t = System.currentTimeMillis();
        long playerID = mNativePlayer.innerNativeLoad(filename);
        if (playerID != 0) {
            // Frame interval is only set when the native load returned a player ID.
            mDurationTime = 1000 / mNativePlayer.innerNativeGetFPS();
        }

        // A zero player ID means the native load failed and is reported as -1.
        errorCode = playerID == 0 ? -1 : 0;

        if (errorCode == 0) {
            // The new animation may differ in size from the last one, so the rectangle, native
            // size and viewport are refreshed using the surface size already known.
            updateViewRect();

            mNativePlayer.innerNativeResize(mWidth, mHeight);
            GLES20.glViewport(0, 0, mWidth, mHeight);

            // The audio description sits next to the animation with its extension replaced:
            // "a/b/anim.svga" becomes "a/b/anim.json".
            String jsonFile = filename.substring(0, filename.lastIndexOf('.') + 1) + "json";
            if (doLoadAudios(jsonFile, t)) {
                // With audio, onLoaded is not posted here; the SoundPool callback posts it once
                // all sounds are ready.
                return;
            }
        }


        final int errorCodeFinal = errorCode;

        // Reached on load failure or when there is no usable audio; the code is copied to a final
        // variable so the main-thread runnable can read it.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoaded(errorCodeFinal);
                }
            }
        });

        final long elapsed = System.currentTimeMillis() - t;

        Y2ALoggers.i(TAG, String.format( mPlayerUID + " xlb load time %d ms, playerID %d", elapsed, playerID));
    }

    protected void doPlay(Y2APlayerInner.PlayParams param) {
        // The native result goes to onPlayed as is; only 0 marks the player as playing.
        int errorCode = mNativePlayer.innerNativePlay(param.mSpeed, param.mLoopCount);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPlayed(errorCode);
                }
            }
        });

        if(errorCode == 0){
            mIsPlaying = true;
        }

        Y2ALoggers.i(TAG, String.format(mPlayerUID + " xlb play errorCode %d", errorCode));
    }

    protected void doPause(int paused) {
        mNativePlayer.innerNativePause(paused == 1);
    }

    protected void clearNativeResources(){
        mNativePlayer.innerNativeDestroy();
    }

    protected void doStop() {
        // Nothing loaded means nothing to release and no stop or destroy callbacks.
        if(mNativePlayer.getNativeID() == 0){
            return;
        }

        clearNativeResources();

        // Sounds are stopped while the pool still exists, then the pool is released.
        if (mAudioItems.size() > 0) {
            for (Y2AAudioItem item : mAudioItems) {
                item.stop(mSoundPool);
            }
        }

        mAudioItems.clear();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        // On the main thread the listener gets onStopped then onDestroyed, after which the GL view
        // is paused.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStopped();
                    mListener.onDestroyed();
                }

                mY2AGLView.glPause();
            }
        });

        // The native ID is reset last so that later checks of getNativeID see no animation.
        mNativePlayer.resetNativeID();
    }

    protected void doSetOffset(Y2APlayerInner.OffsetParams param) {
        mNativePlayer.innerNativeSetOffset(param.mOffsetX, param.mOffsetY);
    }


    protected void doSetImageForSprite(Y2APlayerInner.ImageSpriteParams param) {
        mNativePlayer.innerNativeSetImageForSprite(param.mImageKey, param.mImagePath);
    }

    protected void doClearImageSprite(String imageKey) {
        mNativePlayer.innerNativeClearImageForSprite(imageKey);
    }

    protected void doSetTextForSprite(Y2APlayerInner.TextSpriteParams param) {
        mNativePlayer.innerNativeSetTextForSprite(param.mImageKey, param.mTtfFilePath, param.mText
                , param.mFontSize, param.mRed, param.mGreen, param.mBlue, param.mAlpha);
    }

    protected void doSetTextForSprite(String imageKey, StaticLayout layout) {
        // Zero-sized layouts are skipped because Bitmap.createBitmap rejects a zero width or
        // height.
        int tw = layout.getWidth();
        int th = layout.getHeight();

        if (tw <= 0 || th <= 0) {
            Y2ALoggers.e(TAG, mPlayerUID + " layout width or height equal zero.");
            return;
        }

        // Text is drawn into a transparent ARGB_8888 bitmap the size of the layout, and that
        // bitmap is handed to the native player for the key.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        layout.draw(canvas);

        mNativePlayer.innerNativeSetTextImageForSprite(imageKey, bitmap);
    }

    protected void doClearTextSprite(String imageKey) {
        mNativePlayer.innerNativeClearTextForSprite(imageKey);
    }

    protected void doSetFlipX(int isFlip) {
        mNativePlayer.innerNativeSetFLipX(isFlip == 1);
    }

    protected void doSetFlipY(int isFlip) {
        mNativePlayer.innerNativeSetFLipY(isFlip == 1);
    }

    protected void doSetScaleMode(int scaleMode) {
        mNativePlayer.innerNativeSetScaleMode(scaleMode);
    }

    protected void updateViewRect() {
        // The native size comes packed in one long, width in the upper 32 bits and height in the
        // lower; e.g. width 720 and height 1280 unpack to animWidth 720 and animHeight 1280.
        long sizer = mNativePlayer.innerNativeGetSize();

        int animWidth = (int) ((sizer >> 32) & 0xFFFFFFFF);
        int animHeight = (int) (sizer & 0xFFFFFFFF);

        mAnimSizer.set(animWidth, animHeight );    // x = width, y = height

        // Fits the animation inside the surface with its aspect ratio kept: a 1080x1080 surface
        // and a 720x1280 animation give ratio min(1.5, 0.84375) = 0.84375, size 607x1080, offsetX
        // (1080-607)>>1 = 236, so the rectangle is 236,0,843,1080.
        float ratio = Math.min((float) mWidth / animWidth, (float) mHeight / animHeight);
        int realWidth = (int) (animWidth * ratio);
        int realHeight = (int) (animHeight * ratio);
        int offsetX = (mWidth - realWidth) >> 1;
        int offsetY = (mHeight - realHeight) >> 1;
        mVisiableRect.set(offsetX, offsetY, offsetX + realWidth, offsetY + realHeight);
    }

    /**
     * Returns the live point that updateViewRect keeps updating, not a copy.
     */
    public Point getY2ASizer(){
        return mAnimSizer;
    }
}
