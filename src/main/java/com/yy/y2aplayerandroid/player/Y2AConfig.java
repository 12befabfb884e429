/*
 * A static read whenever a Y2APlayer is built; it outlives every player, so a change stays until
 * it is set back.
 */
package com.yy.y2aplayerandroid.player;

/**
 * 播放器配置
 * Chooses the GL view that Y2APlayer builds: a TextureView by default, a GLSurfaceView when asked.
 */
public class Y2AConfig {

    private static boolean sUseGlSurfaceView = false;

    public static boolean useGlSurfaceView() {
        return sUseGlSurfaceView;
    }

    /**
     * Applies to players created afterwards.
     */
    public static void setUseGlSurfaceView(boolean use) {
        sUseGlSurfaceView = use;
    }
}
