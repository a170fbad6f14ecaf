/*
 * Decides from repeatedly observed conditions whether browser playback currently owns the audio,
 * and maps the stored flags to a user-facing status text.
 */
package dev.carmode.carplusprobe;

/** Synchronized ownership model for the browser playback path. */
public final class BrowserAudioState {
    private boolean selected;
    private boolean owns;
    private boolean muted;
    private boolean permitted;
    private boolean nativeReady;
    private boolean failed;

    public synchronized void select(boolean enabled) {
        selected = enabled;
        // Deselecting also drops ownership and the mute and permission flags.
        if (!enabled) {
            owns = false;
            muted = false;
            permitted = false;
        }
    }

    /**
     * The browser becomes the owner only while selected, its peer valid and error-free, once all
     * readiness conditions hold and it is not muted.
     */
    public synchronized void observe(boolean peerValid, boolean routedToCar,
            boolean audioSent, boolean browserHasAudio, boolean tabMuted,
            boolean browserError) {
        nativeReady = routedToCar;
        muted = tabMuted;
        permitted = browserHasAudio;
        failed = browserError;
        if (!selected || !peerValid || browserError) {
            owns = false;
            return;
        }
        // Ownership is gained only when all readiness conditions hold together. Once held, it is
        // lost only through the check above or through release, so later routing or mute changes
        // keep it.
        if (!owns && routedToCar && audioSent && browserHasAudio && !tabMuted) {
            owns = true;
        }
    }

    public synchronized void release() {
        owns = false;
        muted = false;
        permitted = false;
        nativeReady = false;
        failed = false;
    }

    public synchronized boolean owns() {
        return owns;
    }

    public synchronized String status() {
        // The status is chosen in priority order: not selected, then failure, then owned, then the
        // readiness flags.
        if (!selected) return "声音沿用手机当前输出";
        if (failed) return "浏览器音频异常，当前声音已交回手机；不会自动续播";
        if (owns) {
            return muted
                    ? "浏览器已静音，声音仍留在浏览器，不切回手机"
                    : "声音已交给浏览器；实际出声需听音确认";
        }
        if (!nativeReady) return "等待原厂互联音频，请选择互联通道并播放音乐";
        return permitted
                ? "正在确认浏览器收到互联音频，手机声音暂不改变"
                : "正在尝试在浏览器播放，手机声音暂不改变";
    }
}
