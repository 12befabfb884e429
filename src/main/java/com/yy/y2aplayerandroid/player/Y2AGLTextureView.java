/*
 * Runs a private GL thread over the TextureView's SurfaceTexture: onSurfaceTextureAvailable starts
 * it, it sets up EGL and loops, and onSurfaceTextureDestroyed asks it to exit and joins it.
 * Callers on any thread reach the loop only through the fields under mLock: event queue, pause and
 * exit flags, and pending size. notifyAll wakes the loop after each change. Each pass either runs
 * one event, or draws and swaps one frame when not paused, so queued events always go before
 * frames. The renderer is called without checks, so setGlViewRenderer must come before the surface
 * arrives.
 */
package com.yy.y2aplayerandroid.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.TextureView;
import android.view.View;

import com.yy.y2aplayerandroid.log.Y2ALoggers;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认的GL View
 * A TextureView with a GL thread of its own: an EGL14 context for OpenGL ES 2 on its
 * SurfaceTexture. The thread lives from onSurfaceTextureAvailable to onSurfaceTextureDestroyed.
 */
public class Y2AGLTextureView extends TextureView implements IY2AGLView, TextureView.SurfaceTextureListener {

    private static final String TAG = Y2AGLTextureView.class.getSimpleName();

    private int mPlayerUID = 0;
    private IY2AGLViewRenderer mGlViewRenderer = null;
    /**
     * Set and cleared only by the surface callbacks; the GL loop never reads it.
     */
    private Thread mGlThread = null;

    /**
     * Guards the fields below. The GL thread waits on it while it has nothing to do.
     */
    private final Object mLock = new Object();
    private List<Runnable> mEventQueue = new ArrayList<Runnable>();
    // Nothing is drawn before the first event.
    private boolean mPaused = true;
    /**
     * Set by onSurfaceTextureDestroyed or by an interrupted wait, and reset when a new surface
     * arrives, so one view can start the loop again.
     */
    private boolean mExit = false;
    /**
     * Tells the loop to call onInnerSurfaceChanged once with mWidth and mHeight; two changes
     * before the loop looks report only the last size.
     */
    private boolean mSizeChanged = false;
    private int mWidth = 0;
    private int mHeight = 0;

    public Y2AGLTextureView(Context context) {
        super(context);
        // The player clears to transparent and blends over the views beneath.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void glQueueEvent(Runnable event) {
        synchronized (mLock) {
            mEventQueue.add(event);
            // Any event resumes drawing; only glPause sets the flag back.
            mPaused = false;
            mLock.notifyAll();
        }
    }

    @Override
    public void glClearQueueEvents() {
        synchronized (mLock) {
            // An event the loop has already taken still runs; only those not yet removed are
            // dropped.
            mEventQueue.clear();
        }
    }

    @Override
    public void glPause() {
        synchronized (mLock) {
            // No notify: a waiting loop needs waking only for work, and a running one sees the
            // flag on its next pass.
            mPaused = true;
        }
    }

    @Override
    public void setGlZOrderOnTop(boolean onTop) {
        // A TextureView is drawn in view order: it has no window layer to move.
    }

    @Override
    public void setPlayerUID(int uid) {
        mPlayerUID = uid;
    }

    @Override
    public void setGlViewRenderer(IY2AGLViewRenderer renderer) {
        mGlViewRenderer = renderer;
    }

    @Override
    public View getGlView() {
        return this;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mExit = false;
            // The first pass of a new thread reports the surface size before anything else.
            mSizeChanged = true;
            mWidth = width;
            mHeight = height;
        }

        mGlThread = new Thread(new Runnable() {
            @Override
            public void run() {
                innerGlThreadRun(surface);
            }
        }, TAG + " " + mPlayerUID);
        mGlThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mSizeChanged = true;
            mWidth = width;
            mHeight = height;
            mLock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (mLock) {
            mExit = true;
            mLock.notifyAll();
        }

        // The surface is released once this returns, so the GL thread has to be done with it.
        try {
            mGlThread.join();
        } catch (InterruptedException e) {
            // The interrupt status is restored for the caller.
            Thread.currentThread().interrupt();
        }
        mGlThread = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void innerGlThreadRun(SurfaceTexture surface) {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // eglInitialize writes the major and minor version into version[0] and version[1]; the
        // config asks for 8-bit RGBA and ES 2 rendering, and takes the first match.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)
                || !EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, configCount, 0)
                || configCount[0] == 0) {
            Y2ALoggers.e(TAG, mPlayerUID + " egl init failed: " + EGL14.eglGetError());
            // Returns before any renderer callback, so the thread just ends and
            // onSurfaceTextureDestroyed's join returns at once.
            return;
        }

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        // The loop runs only if the context, the window surface and makeCurrent all succeed;
        // otherwise the failure is logged and the teardown below still runs.
        if (context != EGL14.EGL_NO_CONTEXT && eglSurface != EGL14.EGL_NO_SURFACE
                && EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            innerGlThreadLoop(display, eglSurface);
        } else {
            Y2ALoggers.e(TAG, mPlayerUID + " egl surface failed: " + EGL14.eglGetError());
        }

        // Unbinds first, then destroys the surface and context, then releases this thread's EGL
        // state.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }

    private void innerGlThreadLoop(EGLDisplay display, EGLSurface eglSurface) {
        // Called once per thread, with the context current, before any size, event or frame.
        mGlViewRenderer.onInnerSurfaceCreated();

        while (true) {
            Runnable event = null;
            boolean sizeChanged;
            boolean draw;
            int width;
            int height;

            synchronized (mLock) {
                // Sleeps only when there is no exit, no size, no event, and drawing is paused. An
                // unpaused loop never waits, so it draws frames back to back.
                while (!mExit && !mSizeChanged && mEventQueue.isEmpty() && mPaused) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is taken as a request to exit.
                        mExit = true;
                    }
                }

                // Exit is checked before the queue, so events still queued at destroy never run.
                if (mExit) {
                    break;
                }

                // The state is copied under the lock so the GL work below runs without holding it,
                // and callers are not blocked.
                sizeChanged = mSizeChanged;
                mSizeChanged = false;
                width = mWidth;
                height = mHeight;
                if (!mEventQueue.isEmpty()) {
                    // At most one event per pass. With events A and B queued and not paused, pass
                    // 1 runs A, pass 2 runs B and pass 3 draws.
                    event = mEventQueue.remove(0);
                }
                // draw is used only when no event was taken; it is already true after any
                // glQueueEvent, since that clears mPaused.
                draw = !mPaused;
            }

            if (sizeChanged) {
                // Applied before this pass's event or frame.
                mGlViewRenderer.onInnerSurfaceChanged(width, height);
            }

            // Every queued event runs before the next frame is drawn.
            if (event != null) {
                event.run();
            } else if (draw) {
                mGlViewRenderer.onInnerDrawFrame();
                // Buffers are swapped only after a draw, never after an event.
                EGL14.eglSwapBuffers(display, eglSurface);
            }
        }

        // The context is still current here.
        mGlViewRenderer.onInnerCleanup();
    }
}
