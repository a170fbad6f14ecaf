/*
 * Builds the text that compares the receiver's display size with the source's actual output size.
 * receiver shows the display size, marked when it came from the cache. guidance and notice depend
 * on whether the source matches the full display or its safe area.
 */
package io.github.lantevik.cardeck.video

class CarPlayResolution(
    display: CarPlayDisplay?,
    cached: Boolean,
    unavailable: String,
    sourceWidth: Int = 0,
    sourceHeight: Int = 0
) {
    val receiver: String = display?.let {
        "${it.width}×${it.height}" + if (cached) "（上次记录）" else ""
    } ?: unavailable
    val source = if (sourceWidth > 0 && sourceHeight > 0) "${sourceWidth}×${sourceHeight}" else ""
    /**
     * Matching either the full size or the safe size counts; for example, with a 1920×720 display
     * and a 1800×720 safe area, a 1800×720 source matches.
     */
    private val matches = display != null && (
        sourceWidth == display.width && sourceHeight == display.height ||
            sourceWidth == display.safe.width && sourceHeight == display.safe.height
        )
    val guidance = when {
        matches -> if (cached) {
            "原厂输出与上次记录的车机尺寸匹配。"
        } else {
            "原厂输出已匹配车机，无需调整。"
        }
        display != null -> {
            val area = if (display.safe.width != display.width || display.safe.height != display.height) {
                "，按车机可用区域填写"
            } else {
                ""
            }
            "建议设置 ${display.safe.width}×${display.safe.height}$area。没有这一项时，可选相同比例的分辨率。"
        }
        source.isNotEmpty() -> "如画面显示异常，请按车机显示设置中的分辨率手动调整。"
        else -> ""
    }
    val notice = when {
        // notice is empty when no source size is known or when it matches; otherwise it names the
        // receiver size and the source size, then appends guidance.
        source.isEmpty() || matches -> ""
        display == null -> "车机未提供分辨率"
        else -> "车机分辨率为 $receiver"
    } + if (source.isNotEmpty() && !matches) {
        "，原厂实际输出为 $source。$guidance"
    } else {
        ""
    }

    companion object {
        /**
         * With no display and no source size, both guidance and notice come out empty.
         */
        internal val offline = CarPlayResolution(null, false, "连接后获取")
    }
}
