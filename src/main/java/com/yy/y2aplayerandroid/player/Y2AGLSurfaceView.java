/*
 * Adapts GLSurfaceView to IY2AGLView. Events go into mEventQueue under its monitor from any
 * thread, and the Renderer set in setGlViewRenderer drains the whole queue on the GL thread before
 * each onInnerDrawFrame. glQueueEvent switches to continuous rendering and glPause back to
 * on-demand. GLSurfaceView allows setRenderMode only after setRenderer, so setGlViewRenderer has
 * to come before any glQueueEvent or glPause.
 */
package com.yy.y2aplayerandroid.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import com.yy.y2aplayerandroid.log.Y2ALoggers;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView实现的GL View
 * Used when Y2AConfig asks for it. GLSurfaceView's own queue cannot be cleared, so the events wait
 * in a queue of this view's, which each frame runs first.
 */
public class Y2AGLSurfaceView extends GLSurfaceView implements IY2AGLView {

    private static final String TAG = Y2AGLSurfaceView.class.getSimpleName();

    private int mPlayerUID = 0;
    private IY2AGLViewRenderer mGlViewRenderer = null;
    /**
     * Shared by callers' threads and the GL thread; every access holds its monitor.
     */
    private List<Runnable> mEventQueue = new ArrayList<Runnable>();

    public Y2AGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        // An RGBA config of 8 bits per channel with no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        // The player clears to transparent and blends over the views beneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void glQueueEvent(Runnable event) {
        synchronized (mEventQueue) {
            mEventQueue.add(event);
        }
        // Continuous mode keeps onDrawFrame coming, so the queue is drained on the next frame
        // without a separate render request.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void glClearQueueEvents() {
        synchronized (mEventQueue) {
            mEventQueue.clear();
        }
    }

    @Override
    public void glPause() {
        // Queued events stay put until frames run again, as after the next glQueueEvent.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setGlZOrderOnTop(boolean onTop) {
        setZOrderOnTop(onTop);
    }

    @Override
    public void setPlayerUID(int uid) {
        mPlayerUID = uid;
    }

    @Override
    public void setGlViewRenderer(IY2AGLViewRenderer renderer) {
        mGlViewRenderer = renderer;
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Y2ALoggers.i(TAG, mPlayerUID + " surface created");
                mGlViewRenderer.onInnerSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                mGlViewRenderer.onInnerSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Each event is removed under the lock but run outside it, so an event may queue
                // more events; those also run in this frame, before the draw.
                while (true) {
                    Runnable event;
                    synchronized (mEventQueue) {
                        if (mEventQueue.isEmpty()) {
                            break;
                        }
                        event = mEventQueue.remove(0);
                    }
                    event.run();
                }

                mGlViewRenderer.onInnerDrawFrame();
            }
        });
        // Nothing is drawn before the first event.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public View getGlView() {
        return this;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Queued ahead of the surface's loss, so the GL thread runs it while the context is still
        // current, before it lets the surface go.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mGlViewRenderer.onInnerCleanup();
            }
        });
        super.surfaceDestroyed(holder);
    }
}
