/*
 * Decides when screen recording and CarPlay audio streams are activated for a head-unit media
 * order, and which advertised audio formats are offered. The constructor derives an effective
 * order and a filtered format list. Callers then step through beforeScreenRequest, activateScreen,
 * startAudioOnPicture and activateAudio. Those calls share sessionRecordAttempted, screenActive,
 * audioStarted and prepared, so each later step depends on flags set by earlier ones. Record
 * results from 400 to 599 are passed to remember, together with a format key or null.
 */
package io.github.lantevik.cardeck.audio

import io.github.lantevik.cardeck.HeadUnitProfile
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending

internal class CarPlayStreamActivation(
    remembered: String?,
    advertised: List<CarPlayAudioFormat>,
    private val record: () -> Int?,
    private val remember: (String?, Int?) -> Unit,
    receiverModel: String? = null,
    deferVwAudio: Boolean = false,
    media: HeadUnitProfile.Media = HeadUnitProfile.Media.ADAPTIVE,
) {
    val vwPcmAfterVideo = receiverModel?.trim().equals("VW3168", ignoreCase = true)
    val reuseScreenRecordAfterAudioSetup =
        media == HeadUnitProfile.Media.ADAPTIVE &&
            receiverModel?.trim().equals("Chery JAECOO", ignoreCase = true)
    /**
     * When vwPcmAfterVideo is set, the order becomes ADAPTIVE unless video-only was requested, so
     * that receiver always takes the adaptive branches below.
     */
    private val order =
        if (vwPcmAfterVideo && media != HeadUnitProfile.Media.VIDEO_ONLY) {
            HeadUnitProfile.Media.ADAPTIVE
        } else {
            media
        }
    private val formats =
        when (order) {
            HeadUnitProfile.Media.VIDEO_ONLY -> emptyList()
            HeadUnitProfile.Media.SCREEN_FIRST, HeadUnitProfile.Media.AUDIO_FIRST,
            HeadUnitProfile.Media.SESSION_FIRST
            ->
                advertised.filter { it.usage == "media" && it.type == if (it.aac) 102L else 100L }
            HeadUnitProfile.Media.ADAPTIVE ->
                if (vwPcmAfterVideo) {
                    // With deferVwAudio nothing is offered; otherwise the list holds at most the
                    // single matching non-AAC format at 48000 Hz, and is empty when none is
                    // advertised.
                    if (deferVwAudio) {
                        emptyList()
                    } else {
                        listOfNotNull(
                            advertised.firstOrNull {
                                it.type == 100L &&
                                    it.usage == "media" &&
                                    it.bit == 0x8000L &&
                                    it.rate == 48000 &&
                                    !it.aac
                            },
                        )
                    }
                } else {
                    advertised
                }
        }
    /**
     * Is null unless a key was remembered on the plain ADAPTIVE path; an unmatched key falls back
     * to the first format, and an empty list gives null.
     */
    private val earlyFormat =
        remembered
            ?.takeIf { order == HeadUnitProfile.Media.ADAPTIVE && !vwPcmAfterVideo }
            ?.let { key -> formats.firstOrNull { it.preferenceKey == key } ?: formats.firstOrNull() }
    var prepared: CarPlayAudioStream? = null
        private set
    /**
     * When audio is prepared before the screen, only the prepared format is advertised, so the
     * list stays empty until activateScreen sets prepared.
     */
    val audioFormats get() =
        if (earlyFormat != null || order == HeadUnitProfile.Media.AUDIO_FIRST) {
            listOfNotNull(prepared?.format)
        } else {
            formats
        }

    private var sessionRecordAttempted = false
    private var screenActive = false
    private var audioStarted = false

    /**
     * Only SESSION_FIRST records here, and only once; repeated calls return the cached outcome.
     */
    fun beforeScreenRequest(): Boolean {
        if (order != HeadUnitProfile.Media.SESSION_FIRST) return true
        if (!sessionRecordAttempted) {
            sessionRecordAttempted = true
            screenActive = record() == 200
        }
        return screenActive
    }

    fun activateScreen(
        sourceRate: Int = 0,
        setupAudio: (CarPlayAudioFormat) -> CarPlayAudioStream?,
    ): Boolean {
        if (order == HeadUnitProfile.Media.SESSION_FIRST) return screenActive
        if (order == HeadUnitProfile.Media.AUDIO_FIRST) {
            if (sessionRecordAttempted) return screenActive
            // Example: with sourceRate 44100 and formats PCM 48000, AAC 48000 and AAC 44100, AAC
            // 44100 comes first because it matches the rate; without a rate match, AAC beats PCM,
            // AAC prefers 44100 and PCM prefers 48000.
            val ordered =
                formats.sortedWith(
                    compareByDescending<CarPlayAudioFormat> { it.rate == sourceRate }
                        .thenByDescending { it.aac }
                        .thenByDescending { if (it.aac) it.rate == 44100 else it.rate == 48000 },
                )
            // Tries formats in order until setupAudio returns a stream; if none succeeds it
            // returns false without recording and leaves the flag unset, so a later call retries.
            prepared = ordered.firstNotNullOfOrNull(setupAudio) ?: return false
            sessionRecordAttempted = true
        } else {
            prepared = earlyFormat?.let(setupAudio)
        }
        val result = record()
        // A 400 to 599 result after early audio setup is reported with a null key rather than a
        // format key.
        if (order == HeadUnitProfile.Media.ADAPTIVE && prepared != null && result in 400..599) {
            remember(null, result)
        }
        // Only exactly 200 counts as active; a null result also gives false.
        screenActive = result == 200
        return screenActive
    }

    /**
     * Can return true at most once per instance because audioStarted is never reset; for
     * vwPcmAfterVideo it also waits for a native picture.
     */
    fun startAudioOnPicture(nativePicture: Boolean) =
        order != HeadUnitProfile.Media.VIDEO_ONLY &&
            screenActive &&
            !audioStarted &&
            (!vwPcmAfterVideo || nativePicture) &&
            true.also { audioStarted = true }

    /**
     * Each order accepts a format only after its prerequisite: started audio, an active screen, or
     * a matching prepared stream.
     */
    fun activateAudio(format: CarPlayAudioFormat): Boolean =
        when {
            vwPcmAfterVideo -> audioStarted && format in formats
            order == HeadUnitProfile.Media.SESSION_FIRST || order == HeadUnitProfile.Media.SCREEN_FIRST -> screenActive && format in formats
            order == HeadUnitProfile.Media.VIDEO_ONLY -> false
            order == HeadUnitProfile.Media.AUDIO_FIRST || earlyFormat != null ->
                screenActive && prepared?.format == format
            // The fallback records on every call, remembers the format key on a 400 to 599 result,
            // and succeeds only on 200.
            reuseScreenRecordAfterAudioSetup -> audioStarted && format in formats
            else ->
                record()
                    .also { result ->
                        if (result in 400..599) remember(format.preferenceKey, result)
                    }?.equals(200) == true
        }
}
