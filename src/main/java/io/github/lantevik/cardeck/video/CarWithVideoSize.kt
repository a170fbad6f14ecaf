/*
 * Tracks the requested, accepted and confirmed video sizes, where a reported size becomes `size`
 * only while some size is accepted and after eight consecutive identical valid reports.
 */
package io.github.lantevik.cardeck.video

internal class CarWithVideoSize(
    cached: Pair<Int, Int>?,
) {
    var requested: Pair<Int, Int>? = null
    var accepted: Pair<Int, Int>? = null
    /**
     * A cached size is kept only if it is valid, which means width is at least height.
     */
    var size: Pair<Int, Int>? = cached?.takeIf { (width, height) -> valid(width, height) }
        private set
    private var width = 0
    private var height = 0
    private var frames = 0

    // The size is taken over only after FRAMES consecutive frames report the same dimensions.
    fun confirm(width: Int, height: Int): Boolean {
        val expected = accepted
        if (expected == null || !valid(width, height)) {
            frames = 0
            return false
        }
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            frames = 0
        }
        // After confirmation, repeats of the same size return false, so true is returned once per
        // stable run; a changed size restarts the count.
        if (frames >= FRAMES) return false
        frames++
        if (frames < FRAMES) return false
        size = width to height
        return true
    }

    /**
     * A retry is needed when the accepted size matches the request but the confirmed size still
     * differs from it.
     */
    fun needsRetry(): Boolean =
        requested != null && accepted == requested && size != accepted

    companion object {
        private const val FRAMES = 8

        fun valid(width: Int, height: Int): Boolean =
            width >= height && CarPlaySourceRequest.validSize(width, height)
    }
}
