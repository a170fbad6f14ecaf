/*
 * Pairs the bounds of a notice card with its confirm area.
 */
package io.github.lantevik.cardeck.video

internal data class NoticeTargets(
    val card: NoticeBounds,
    val confirm: NoticeBounds,
)
