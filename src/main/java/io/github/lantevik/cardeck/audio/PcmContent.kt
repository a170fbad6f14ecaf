/*
 * Lists three kinds of PCM content, with no data or behavior.
 */
package io.github.lantevik.cardeck.audio

enum class PcmContent {
    PADDING,
    SILENT_SOURCE,
    SIGNAL,
}
