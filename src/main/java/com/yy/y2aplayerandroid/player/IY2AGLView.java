/*
 * Lets the player hand work to a GL thread from any thread, drop work not yet run and stop
 * drawing, whichever view backs it; Y2AGLTextureView and Y2AGLSurfaceView both implement it.
 */
package com.yy.y2aplayerandroid.player;

import android.view.View;

/**
 * A view with a GL thread of its own, which runs queued events in order and then draws through
 * its IY2AGLViewRenderer.
 */
public interface IY2AGLView {

    /**
     * Appends an event for the GL thread and resumes drawing.
     */
    void glQueueEvent(Runnable event);

    /**
     * Drops the events that have not run yet.
     */
    void glClearQueueEvents();

    /**
     * Stops drawing until the next glQueueEvent.
     */
    void glPause();

    void setGlZOrderOnTop(boolean onTop);

    void setPlayerUID(int uid);

    void setGlViewRenderer(IY2AGLViewRenderer renderer);

    View getGlView();
}
