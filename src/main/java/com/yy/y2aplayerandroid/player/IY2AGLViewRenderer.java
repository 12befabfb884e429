/*
 * The GL views call created once, changed on each size, draw once per frame, and cleanup last.
 */
package com.yy.y2aplayerandroid.player;

/**
 * The GL view's callbacks, all on its GL thread.
 */
public interface IY2AGLViewRenderer {

    void onInnerSurfaceCreated();

    void onInnerSurfaceChanged(int width, int height);

    void onInnerDrawFrame();

    /**
     * The surface is going away; the GL context is still current.
     */
    void onInnerCleanup();
}
