/*
 * Streams the car's media and navigation PCM from a CarPlayAudioSource to an AirPlay receiver over
 * UDP, and leaves audio on the phone when no key, format or stream is available. start() launches
 * a daemon worker that waits for fresh PCM, walks the advertised formats until one yields a
 * stream, activates it and hands it to transmit. transmit either paces raw PCM blocks itself or,
 * for AAC, runs a producer thread that feeds an encoder while a pacer sends the encoded frames.
 * close() can run on any thread: it sets stopped, interrupts the worker and releases the mixer and
 * sockets under the instance lock, and the worker releases them again on exit.
 *
 * Marks a UDP socket's audio traffic with DSCP 46 and returns a diagnostic string with the value
 * read back, or the error name if setting it failed.
 */
package io.github.lantevik.cardeck.audio

import android.net.Network
import dev.carmode.carplusprobe.CarPlayAudioSource
import dev.carmode.carplusprobe.ProjectionPcm
import io.github.lantevik.cardeck.airplay.AirPlayClient
import io.github.lantevik.cardeck.airplay.TimingServer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private const val AUDIO_DSCP_EF = 46

internal fun DatagramSocket.requestAudioPriority(): String {
    val requested = "dscpRequested=$AUDIO_DSCP_EF"
    return try {
        // DSCP occupies the upper six bits of the traffic class
        @Suppress("DEPRECATION")
        trafficClass = AUDIO_DSCP_EF shl 2
        val readback = @Suppress("DEPRECATION") trafficClass
        "$requested dscpReadback=${readback ushr 2}"
    } catch (error: Exception) {
        "$requested dscpReadback=unavailable dscpError=${error.javaClass.simpleName}"
    }
}

internal class CarPlayAudioOutput(
    private val source: CarPlayAudioSource,
    private val client: AirPlayClient,
    private val network: Network,
    private val address: InetAddress,
    private val timing: (Boolean, String) -> Unit,
    private val milestone: (String) -> Unit = {},
    private val status: (CarPlayAudioState, String) -> Unit,
) : Closeable {
    // Volatile because close() reads it on another thread to interrupt the worker.
    @Volatile private var worker: Thread? = null
    // Sockets opened for the stream, touched only in synchronized methods, so close() can close
    // sockets the worker is still sending on.
    private val sockets = mutableSetOf<DatagramSocket>()
    // Mixer from source.begin, set and cleared under the instance lock so source.end receives it
    // at most once.
    private var mixer: ProjectionPcm? = null

    // Set only by close(); the worker checks it between blocking steps, and boundSocket and
    // sendBlock throw InterruptedException on it to unwind.
    @Volatile private var stopped = false

    fun start(
        secret: ByteArray?,
        activation: CarPlayStreamActivation,
        onVwSetup: () -> Unit,
    ) {
        val candidates = activation.audioFormats
        // With no key or no format there is nothing to negotiate, so no thread starts.
        if (secret == null || candidates.isEmpty()) {
            status(
                CarPlayAudioState.PHONE_OUTPUT,
                if (secret == null) "no paired audio key"
                else "no media output available for this session",
            )
            return
        }
        // On the VW path the current PCM sequence is captured before the worker starts, so the
        // worker waits for PCM newer than this point; otherwise 0 is passed.
        val pcmSequence = if (activation.vwPcmAfterVideo) source.pcmSequence() else 0L
        status(
            CarPlayAudioState.WAITING,
            "waiting for OEM media or navigation PCM; ${source.mediaSnapshot()}",
        )
        val thread = Thread({
            try {
                if (stopped) return@Thread
                // Blocks until the source has PCM after pcmSequence; an interrupt from close()
                // surfaces here as InterruptedException.
                source.awaitPcmAfter(pcmSequence)
                if (stopped) return@Thread
                status(
                    CarPlayAudioState.CONNECTING,
                    if (activation.prepared != null) "using preactivated receiver media output"
                    else "negotiating receiver media output",
                )
                // Formats are tried in order; an unavailable AAC encoder or a null stream moves on
                // to the next, while an exception from setup ends the whole attempt.
                for (format in candidates) {
                    if (stopped) return@Thread
                    val encoder = if (format.aac) {
                        try {
                            CarPlayAacEncoder(format.rate)
                        } catch (error: Exception) {
                            status(
                                CarPlayAudioState.CONNECTING,
                                "AAC encoder unavailable: ${error.javaClass.simpleName}",
                            )
                            continue
                        }
                    } else {
                        null
                    }
                    val stream = try {
                        if (activation.vwPcmAfterVideo) onVwSetup()
                        // A preactivated stream is used as is, so setupAudio is not called when
                        // prepared is set.
                        activation.prepared ?: client.setupAudio(format, secret)
                    } catch (error: Throwable) {
                        // The encoder is closed here because the finally below covers only a
                        // stream that was obtained.
                        encoder?.close()
                        throw error
                    }
                    if (stream == null) {
                        encoder?.close()
                        continue
                    }
                    try {
                        if (stopped) return@Thread
                        if (!activation.activateAudio(format)) {
                            throw IOException("audio RECORD failed")
                        }
                        // Only the VW path tracks a receiver clock; the client holds it during
                        // transmit, and sendBlock and the PCM loop's 5 s deadline consult it.
                        val clock = if (activation.vwPcmAfterVideo) {
                            CarPlayAudioClock(stream).also {
                                status(
                                    CarPlayAudioState.CONNECTING,
                                    "VW PCM SETUP accepted controlPortAvailable=${stream.control > 0}; using active screen session",
                                )
                                client.setAudioClock(it)
                            }
                        } else {
                            null
                        }
                        transmit(stream, encoder, clock)
                    } finally {
                        // Runs on every exit from transmit; endAudio is attempted only if close()
                        // did not cause the exit and the session is alive, and its errors are
                        // ignored.
                        client.setAudioClock(null)
                        releaseMixer()
                        if (!stopped && client.isSessionAlive()) runCatching { client.endAudio(stream) }
                        encoder?.close()
                    }
                    // Once a stream has been used the worker ends; remaining formats are not
                    // tried.
                    return@Thread
                }
                // Reached only when every format was skipped.
                if (!stopped) {
                    status(CarPlayAudioState.PHONE_OUTPUT, "receiver rejected advertised audio formats")
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                // Failures after close() stay silent; otherwise the message is cut to 120
                // characters.
                if (!stopped) {
                    status(
                        CarPlayAudioState.RETURNED_TO_PHONE,
                        "audio failed: ${error.javaClass.simpleName} ${error.message.orEmpty().take(120)}",
                    )
                }
            } finally {
                // Also runs on early returns, freeing anything close() has not already released.
                releaseMixer()
                closeSockets()
            }
        }, "carplay-audio")
        // Daemon, so a blocked network call cannot keep the process alive.
        thread.isDaemon = true
        worker = thread
        thread.start()
    }

    @Synchronized
    private fun boundSocket(): DatagramSocket {
        // The stopped check and the registration share the lock with closeSockets, so a socket is
        // either refused or registered before close() clears the set.
        if (stopped) throw InterruptedException()
        return DatagramSocket().also {
            sockets += it
            network.bindSocket(it)
        }
    }

    private fun transmit(
        stream: CarPlayAudioStream,
        encoder: CarPlayAacEncoder?,
        clock: CarPlayAudioClock?,
    ) {
        // The data socket is connected, so its sends need no target, while control packets carry
        // controlTarget.
        val data = boundSocket()
        // The returned value is only appended to status and timing text.
        val dataPriority = data.requestAudioPriority()
        data.connect(address, stream.port)
        val control = if (stream.control > 0) boundSocket() else null
        val controlTarget = control?.let { InetSocketAddress(address, stream.control) }
        val format = stream.format
        // Sharing the lock with releaseMixer means either stopped is already seen and nothing
        // begins, or the mixer is recorded in time for close() to end it.
        val pcm = synchronized(this) {
            if (stopped) return
            source.begin(format.rate).also { mixer = it }
        }
        val packets = CarPlayAudioPackets(stream)
        // Nanoseconds per block, truncated: 1024 samples at 44100 Hz give 23,219,954 ns.
        val interval = format.samples * 1_000_000_000L / format.rate
        // A pacer exists only for AAC, and its presence selects transmitAac below.
        val pacer = encoder?.let { CarPlayAacPacer(interval) }
        var next = System.nanoTime()
        val feedbackDeadline = next + TimeUnit.SECONDS.toNanos(5)
        // The counters below cover one 5 s report window and are reset after each timing line; the
        // flags latch once.
        var sentSeen = false
        var sentOriginal = false
        var signalSeen = false
        var mixedSignal = false
        var muted = false
        var nextControl = 0L
        var controlSequence = 0
        var lastSend = 0L
        var lastOriginal = false
        var lastMix = 0L
        var sent = 0
        var originals = 0
        var nonzero = 0
        var maxWrite = 0L
        var maxGap = 0L
        var maxOriginalGap = 0L
        var maxMixGap = 0L
        // Underrun, drop and empty-deadline counts are cumulative at their source, so the last
        // reported totals are kept to report deltas.
        var reportedUnderruns = 0L
        var reportedDrops = 0L
        var reportedEmpty = 0L
        var window = next

        // Runs under the mixer's lock, which the report also takes. pending tells whether source
        // data backs the block: no data gives PADDING, any nonzero byte gives SIGNAL, all zeros
        // give SILENT_SOURCE.
        fun mixBlock(): CarPlayAudioBlock = synchronized(pcm) {
            val mixAt = System.nanoTime()
            if (lastMix != 0L) maxMixGap = maxOf(maxMixGap, mixAt - lastMix)
            lastMix = mixAt
            val muteTts = source.muteTts()
            val original = pcm.pending(muteTts)
            val data = pcm.block(muteTts, format.samples)
            val content = when {
                !original -> PcmContent.PADDING
                data.any { it != 0.toByte() } -> PcmContent.SIGNAL
                else -> PcmContent.SILENT_SOURCE
            }
            if (!mixedSignal && content == PcmContent.SIGNAL) {
                mixedSignal = true
                milestone("first_nonzero_mixed_pcm")
            }
            CarPlayAudioBlock(data, content)
        }

        fun sendBlock(block: CarPlayAudioBlock, contentTime: Long?) {
            // Lets close() unwind the pacer or the PCM loop from inside a send.
            if (stopped) throw InterruptedException()
            val original = block.content != PcmContent.PADDING
            val udpPayload = packets.data(block.bytes)
            val beforeSend = System.nanoTime()
            data.send(DatagramPacket(udpPayload, udpPayload.size))
            val afterSend = System.nanoTime()
            if (!sentSeen) {
                sentSeen = true
                milestone("first_media_udp_write type=${format.type} codec=${if (format.aac) "AAC-LC" else "PCM"}")
            }
            maxWrite = maxOf(maxWrite, afterSend - beforeSend)
            // Gaps are measured between finished sends; the OEM gap counts only pairs of
            // consecutive non-padding blocks.
            if (lastSend != 0L) {
                val gap = afterSend - lastSend
                maxGap = maxOf(maxGap, gap)
                if (original && lastOriginal) maxOriginalGap = maxOf(maxOriginalGap, gap)
            }
            sent++
            if (original) originals++
            val firstSignal = !signalSeen && block.content == PcmContent.SIGNAL
            if (block.content == PcmContent.SIGNAL) {
                nonzero++
                if (!signalSeen) {
                    signalSeen = true
                    milestone("first_nonzero_media_udp_write")
                }
            }
            lastSend = afterSend
            lastOriginal = original
            // Every 5 s a timing line is sent, flagged as an anomaly when adjacent OEM blocks were
            // further apart than the larger of 120 ms and three intervals. At 23.2 ms per block,
            // three intervals are 69.7 ms, so 120 ms applies.
            if (afterSend - window >= 5_000_000_000L) {
                val cadenceGap = 3 * interval
                val anomaly = maxOriginalGap > maxOf(120_000_000L, cadenceGap)
                // The max mix gap is read and reset together with the mixer stats under the mixer
                // lock, because on the AAC path mixBlock runs on the producer thread.
                val mixGap = synchronized(pcm) {
                    val value = maxMixGap.also { maxMixGap = 0 }
                    value to Triple(
                        pcm.mediaQueuedMs(),
                        pcm.mediaUnderrunFrames,
                        pcm.droppedFrames,
                    )
                }
                val queued = mixGap.second.first
                val underruns = mixGap.second.second
                val drops = mixGap.second.third
                val emptyDeadlines = pacer?.emptyDeadlines ?: 0L
                val aac = pacer?.let {
                    val count = it.queuedFrames
                    val emptyDelta = emptyDeadlines - reportedEmpty
                    reportedEmpty = emptyDeadlines
                    // A pacer is created only alongside an encoder, so this is non-null here.
                    val aacEncoder = encoder!!
                    " aacQueuedFrames=$count aacEmptyDeadlines=$emptyDelta aacInputTimeouts=${aacEncoder.inputTimeouts} aacEncoderResets=${aacEncoder.resets}"
                }.orEmpty()
                timing(
                    anomaly,
                    "output=carplay_udp windowMs=${(afterSend - window) / 1_000_000} sent=$sent withOemPcm=$originals withNonzeroPcm=$nonzero maxSendGapMs=${maxGap / 1_000_000} maxAdjacentOemGapMs=${maxOriginalGap / 1_000_000} maxMixGapMs=${mixGap.first / 1_000_000} maxUdpWriteMs=${maxWrite / 1_000_000} mediaQueuedMs=$queued mediaUnderrunFrames=${underruns - reportedUnderruns} pcmDroppedFrames=${drops - reportedDrops}$aac $dataPriority",
                )
                reportedUnderruns = underruns
                reportedDrops = drops
                window = afterSend
                sent = 0
                originals = 0
                nonzero = 0
                maxGap = 0
                maxOriginalGap = 0
                maxWrite = 0
            }
            // Sends one sync packet per second on the control port, with the first one flagged
            // while nextControl is still 0. Its NTP time is the block's content time when given,
            // else the send time.
            if (control != null && afterSend >= nextControl) {
                val report = packets.sync(
                    controlSequence++,
                    nextControl == 0L,
                    TimingServer.ntpFromNanos(contentTime ?: afterSend),
                )
                control.send(DatagramPacket(report, report.size, controlTarget))
                nextControl = afterSend + 1_000_000_000L
            }
            // The first non-padding block reports SIGNAL_WRITTEN or SILENT_SOURCE. A first nonzero
            // block after a silent start then reports SIGNAL_WRITTEN once.
            if (original && !sentOriginal) {
                sentOriginal = true
                val sourceState = if (signalSeen) {
                    CarPlayAudioState.SIGNAL_WRITTEN
                } else {
                    CarPlayAudioState.SILENT_SOURCE
                }
                status(
                    sourceState,
                    "sent first OEM audio type=${format.type} codec=${if (format.aac) "AAC-LC" else "PCM"} content=${block.content} rate=${format.rate} syncPackets=$controlSequence $dataPriority",
                )
            } else if (firstSignal) {
                status(CarPlayAudioState.SIGNAL_WRITTEN, "sent first nonzero OEM audio after silent source")
            }
            // Mute the phone's local replay once nonzero audio has been sent
            // and, when a receiver clock is tracked, that clock has advanced.
            if (signalSeen && !muted && (clock == null || clock.advancing)) {
                source.sent(pcm)
                muted = true
                if (clock != null) {
                    status(
                        CarPlayAudioState.SIGNAL_WRITTEN,
                        "VW PCM receiver clock advanced sampleTime=${clock.lastSample}; phone replay muted",
                    )
                }
            }
        }

        // Only reports the failure; the caller's return ends the stream through start's cleanup.
        fun failUnconfirmed() {
            status(
                CarPlayAudioState.PHONE_OUTPUT,
                "VW PCM receiver clock unconfirmed after 5s lastSample=${clock?.lastSample} sentOem=$sentOriginal; ending audio stream",
            )
        }

        // AAC hands pacing to transmitAac; everything below is the raw PCM loop.
        if (encoder != null && pacer != null) {
            transmitAac(encoder, pacer, interval, { mixBlock() }, ::sendBlock)
            return
        }

        while (!stopped) {
            val now = System.nanoTime()
            // Deadlines advance from the schedule rather than from wake time, so sleep overshoot
            // does not accumulate.
            if (now < next) TimeUnit.NANOSECONDS.sleep(next - now)
            if (stopped) return
            if (clock != null && !clock.advancing && System.nanoTime() >= feedbackDeadline) {
                failUnconfirmed()
                return
            }
            sendBlock(mixBlock(), null)
            next += interval
            // When more than three intervals behind, the schedule restarts one interval from now
            // instead of sending the backlog in a burst.
            if (System.nanoTime() - next > 3 * interval) next = System.nanoTime() + interval
        }
    }

    private fun transmitAac(
        encoder: CarPlayAacEncoder,
        pacer: CarPlayAacPacer,
        interval: Long,
        mix: () -> CarPlayAudioBlock,
        send: (CarPlayAudioBlock, Long?) -> Unit,
    ) {
        // running stops the producer once the pacer returns or throws, and stopped stops it on
        // close().
        val running = AtomicBoolean(true)
        val producer = Thread({
            try {
                useAudioPriority()
                var deadline = System.nanoTime()
                val enqueue = { bytes: ByteArray, content: PcmContent -> pacer.put(CarPlayAudioBlock(bytes, content)) }
                while (running.get() && !stopped) {
                    // drain is given the time left before the deadline in microseconds, floored at
                    // 0, and passes encoded frames to the pacer; the loop repeats while drain
                    // returns true and the deadline has not passed.
                    while (running.get() && encoder.drain(
                            (deadline - System.nanoTime()).coerceAtLeast(0) / 1_000,
                            enqueue,
                        ) && System.nanoTime() < deadline
                    ) {
                        // Drain encoder output until the next input deadline.
                    }
                    val wait = deadline - System.nanoTime()
                    if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait)
                    if (!running.get() || stopped) return@Thread
                    // Each block is mixed and queued at its own deadline, so encoder input keeps
                    // real-time cadence while the pacer times the output.
                    val block = mix()
                    encoder.queue(block.bytes, block.content, enqueue)
                    deadline += interval
                    val now = System.nanoTime()
                    // Preserve media continuity, but do not try to convert a
                    // severe wake outage into a large backlog.
                    if (now - deadline > 8 * interval) deadline = now + interval
                }
            } catch (error: Exception) {
                // Producer errors go to the pacer instead of ending silently with the thread.
                pacer.producerFailed(error)
            }
        }, "carplay-aac-encoder")
        producer.isDaemon = true
        producer.start()
        try {
            useAudioPriority()
            // Sending happens on the worker thread, raised to audio priority like the producer.
            pacer.play(send = send)
        } finally {
            // The producer is stopped and joined before returning, so it no longer touches the
            // encoder when start's finally closes it; interrupts during the join are held back and
            // restored.
            running.set(false)
            producer.interrupt()
            var interrupted = false
            while (producer.isAlive) {
                try {
                    producer.join()
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    private fun useAudioPriority() {
        try {
            // Without permission the thread keeps its current priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
        } catch (_: SecurityException) {
        }
    }

    @Synchronized
    private fun releaseMixer() {
        // Ends the mixer once; a later call from close() or the worker's finally finds null.
        mixer?.let(source::end)
        mixer = null
    }

    @Synchronized
    private fun closeSockets() {
        sockets.forEach(DatagramSocket::close)
        sockets.clear()
    }

    override fun close() {
        // Closing the sockets makes a blocked send fail, and because stopped is already set, the
        // worker's cleanup skips endAudio and reports nothing.
        stopped = true
        worker?.interrupt()
        releaseMixer()
        closeSockets()
    }
}
