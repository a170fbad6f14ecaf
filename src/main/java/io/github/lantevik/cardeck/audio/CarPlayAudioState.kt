/*
 * The stages of audio output, each with a user-facing status label.
 */
package io.github.lantevik.cardeck.audio

internal enum class CarPlayAudioState(val label: String) {
    WAITING("正在等待手机原厂车联送入音频"),
    CONNECTING("正在连接车机音频"),
    SILENT_SOURCE("原厂车联已送入音频，目前只收到静音数据"),
    SIGNAL_WRITTEN("本次已向车机发送非静音音频"),
    PHONE_OUTPUT("声音沿用手机当前输出"),
    RETURNED_TO_PHONE("声音已回到手机当前输出"),
}
