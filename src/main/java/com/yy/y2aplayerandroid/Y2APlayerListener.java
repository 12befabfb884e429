package com.yy.y2aplayerandroid;

/**
 * A2M播放器接口
 * 对外提供视频加载，播放，停止，销毁的回调事件接口
 *
 */
public interface Y2APlayerListener {
    /**
     * A2M Load回调
     * @param errorCode     加载返回errorCode
     */
    void onLoaded(int errorCode);

    /**
     * A2M Play回调
     * @param errorCode     播放返回errorCode
     */
    void onPlayed(int errorCode);

    /**
     * A2M Stop回调
     */
    void onStopped();

    /**
     * A2M Destroy回调
     */
    void onDestroyed();
}
