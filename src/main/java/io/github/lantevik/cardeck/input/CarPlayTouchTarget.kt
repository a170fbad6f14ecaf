package io.github.lantevik.cardeck.input

/**
 * 接收触摸并转发到 CarPlay 会话的目标。
 */
interface CarPlayTouchTarget {
    /**
     * 转发单指事件到 CarPlay 会话。
     * [x]/[y] 为触摸坐标；[videoWidth]/[videoHeight] 为当前视频帧分辨率。
     * 返回事件是否被处理。
     */
    fun carPlayTouch(start: Boolean, x: Double, y: Double, videoWidth: Int, videoHeight: Int): Boolean

    /** 释放当前按下的触摸。 */
    fun releaseCarPlayTouch()
}
