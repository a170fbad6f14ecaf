/*
 * CarPlayOutput as ProbeApplication drives it: a CarPlay session against the stand-in source asks
 * for the cached receiver display, feeds its frames to the attempt, and its stop's detach leaves
 * the ended attempt in SESSION_SUMMARY; the screen's start after a user stop turns discovery (the
 * inbound listener) on again. Then the output alone, its Progress wired into a ConnectionTrace the
 * way LogBook does: offer feeding the owner's frames and the carWith size retry, sourceRequest
 * without a display and the notice a differing format asks for, the endpoint rules of
 * CarPlayOutput.kt as the attempt calls them, and an inbound Bluetooth link run as a round.
 */
package dev.carmode.carplusprobe

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import dev.carmode.source.LoopbackSource
import io.github.lantevik.cardeck.BluetoothLineHandler
import io.github.lantevik.cardeck.CarPlayOutput
import io.github.lantevik.cardeck.InboundSessionRunner
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.input.CarPlayTouchTarget
import io.github.lantevik.cardeck.transport.InMemoryStreamPair
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.video.CarPlayDisplayCache
import io.github.lantevik.cardeck.video.CarPlaySourceRequest
import io.github.lantevik.cardeck.video.DisplayAnnouncement
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CarPlayOutputTest {
    /**
     * Robolectric supplies this application; the first two tests cast it to ProbeApplication, so
     * the cast fails unless the test application is that class.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one car every attempt starts against. Its address also keys CarPlayDisplayCache in the
     * first test, so the session finds the remembered display for the saved target.
     */
    private val car = TargetDevicePrefs.Target("AA:BB:CC:DD:EE:FF", "车机")
    /**
     * Shared by all four Progress callbacks and by summary(). Every touch takes the trace's own
     * lock, so a summary read on the test thread sees whole updates from the output's threads.
     */
    private val trace = ConnectionTrace("CARPLAY", 0)
    /**
     * Event codes in arrival order. They are guarded by the trace's lock rather than their own, so
     * an event is appended and traced as one step.
     */
    private val events = mutableListOf<String>()
    /**
     * Every Logger line as "code detail". Tests match prefixes here, such as CARPLAY_ENDPOINT
     * round=1.
     */
    private val logs = mutableListOf<String>()
    private val logger = CarPlayOutput.Logger { code, detail -> synchronized(logs) { logs += "$code $detail" } }
    private val progress = object : CarPlayOutput.Progress {
        // A fault is added only when carPlayState reports true and a result is given. It is named
        // CARPLAY_ plus the result, so a BLUETOOTH result shows as firstFault=CARPLAY_BLUETOOTH in
        // the summary.
        override fun update(owner: Long, action: String, target: String, result: String?) =
            synchronized(trace) { if (trace.carPlayState(owner, action, target, 0) && result != null) trace.fault("CARPLAY_$result", 0) }
        override fun screen(owner: Long, result: String) = synchronized(trace) { trace.carPlayScreen(owner, result) }
        override fun bluetooth(owner: Long, result: String) = synchronized(trace) { trace.carPlayBluetooth(owner, result) }
        override fun event(owner: Long, code: String) = synchronized(trace) { events += code; trace.carPlayEvent(owner, code, 0) }
    }
    /**
     * The notices object always reports the same path. The format test expects that path as the
     * second half of the attempt's notice.
     */
    private val output = CarPlayOutput(app, logger, {}, object : CarPlayOutput.ResolutionNotices {
        override fun pathIfNeeded() = "设置 → 分辨率"
        override fun acknowledge() {}
    })

    /**
     * A bare owner for the output. Each touch is kept as text, so start=true, x=0.5, y=0.25 on
     * 960x544 video is stored as "true 0.50 0.25 960x544".
     */
    private class Session : CarPlayTouchTarget {
        val touches = mutableListOf<String>()
        override fun carPlayTouch(start: Boolean, x: Double, y: Double, videoWidth: Int, videoHeight: Int) =
            touches.add("$start %.2f %.2f ${videoWidth}x$videoHeight".format(x, y))
        override fun releaseCarPlayTouch() {}
    }

    /**
     * Every owner attaches as SourceProfile.XIAOMI with this test's logger and progress.
     * carWithKey and onRetry default to null, so only a caller that passes a key takes part in the
     * carWith size retry.
     */
    private fun attach(owner: Session, carWithKey: String? = null, onRetry: Runnable? = null) =
        output.attach(owner, SourceProfile.XIAOMI, null, logger, progress, carWithKey, onRetry, null)

    /**
     * Read under the trace's lock, because output threads may still be writing to it.
     */
    private fun summary() = synchronized(trace) { trace.summary(0) }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 25 ms between checks, about ten
     * seconds in all. Main-thread posts therefore run while waiting. A final assert turns a
     * timeout into a failure here.
     */
    private fun until(condition: () -> Boolean) {
        for (i in 0 until 400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(condition())
    }

    /**
     * Sleeps 100 ms on each of 50 passes while no event has arrived; once one has, the remaining
     * passes skip the sleep. It never fails by itself; the caller's assertion on events does.
     */
    private fun awaitEnd() {
        for (i in 0 until 50) if (synchronized(trace) { events.isEmpty() }) Thread.sleep(100)
    }

    @Test
    fun aCarPlaySessionAsksForTheReceiversDisplayFeedsItsFramesAndEndsTheAttemptOnStop() {
        val probe = app as ProbeApplication
        shadowOf(probe.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.baidu.carlife.oppo"
            longVersionCode = 260
        })
        probe.settings.sourceMode(1)
        probe.settings.output(AppSettings.CARPLAY)
        TargetDevicePrefs.set(probe, car)
        val display = mapOf("uuid" to "d1", "widthPixels" to 960, "heightPixels" to 544, "maxFPS" to 24)
        // Remembered under the car's address before the session starts. The !! fails the test at
        // once if select finds no usable display in the list.
        CarPlayDisplayCache(probe).remember(car.address, DisplayAnnouncement.select(mapOf("displays" to listOf(display)))!!)
        val lines = CopyOnWriteArrayList<String>()
        LoopbackSource(LoopbackSource.Options(), lines::add).use { stand ->
            stand.start()
            assertTrue(probe.startSession())
            val session = probe.session
            // A cached key frame on the application's current attempt shows that the session's
            // frames are reaching the output.
            until { probe.carPlay.current?.frames?.hasCachedKeyFrame() == true }
            assertTrue(lines.contains("VIDEO_FORMAT 960x544@24"))
            // Neither another owner's detach nor a start for it touches this session's attempt.
            val other = Session()
            probe.carPlay.detach(other)
            assertFalse(probe.carPlay.start(other, car, false))
            probe.stopSession("USER_STOP")
            // The summary is written only after the stop's detach has ended the attempt. Its
            // phase, status and single CARPLAY_END for attempt 1 can therefore be read from the
            // same log.
            until { probe.logs.snapshot().contains("SESSION_SUMMARY") }
            val log = probe.logs.snapshot()
            assertTrue(log.contains("carPlayAttemptPhase=1/idle"))
            assertTrue(log.contains("outputAttemptStatus=ended attemptEventsMs={output_end_idle="))
            assertEquals(1, Regex("CARPLAY_END attempt=1").findAll(log).count())
            assertEquals(CarPlayOutput.Phase.IDLE, probe.carPlay.phase)
            // Once ended, even the owner that ran the session gets false from start.
            assertFalse(probe.carPlay.start(session, car, false))
        }
    }

    @Test
    fun theScreensStartTurnsDiscoveryOnAgainAfterAUserStop() {
        val probe = app as ProbeApplication
        shadowOf(probe).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES)
        TargetDevicePrefs.set(probe, car)
        val screen = Start.open().get()
        // Choosing the CarPlay output and then stopping leaves the inbound listener unpublished.
        // Only the screen's start that follows publishes it again.
        for (action in listOf("tap 输出", "tap CarPlay 车机", "tap 停止连接")) Start.act(screen, action)
        assertFalse(probe.carPlay.inbound.controlPublished)
        Start.act(screen, "tap 开始连接")
        assertTrue(probe.carPlay.inbound.controlPublished)
        // Ends the session that the screen's start began.
        probe.stopSession("USER_EXIT")
    }

    @Test
    fun offerFeedsTheOwnersFramesAndAConfirmedCarWithSizeRetriesOnce() {
        val session = Session()
        var retries = 0
        attach(session, "carwith", { retries++ })
        output.start(session, car, false)
        // Before any format is known the request is 1280x720@30.
        assertEquals(CarPlaySourceRequest(1280, 720, 30), output.sourceRequest(session))
        output.sourceFormat(session, 1280, 720, 30)
        val sps = byteArrayOf(0x67, 0x42)
        val pps = byteArrayOf(0x68, 0x01)
        // Ten access units at 1920x1080, where only the first is a key frame, against a reported
        // 1280x720. The carWith key makes this mismatch call onRetry, and the count of 1 shows
        // that repeated mismatching frames do not retry again.
        repeat(10) { output.offer(session, byteArrayOf(0, 0, 0, 1, 0x65), sps, pps, 1920, 1080, it == 0) }
        assertTrue(output.current!!.frames.hasCachedKeyFrame())
        assertEquals(1, retries)
        output.detach(session)
        // The next owner starts from the confirmed size.
        val next = Session()
        attach(next, "carwith")
        output.start(next, car, false)
        // The same carWith key now yields the size the frames confirmed, 1920x1080, at the
        // reported 30 fps.
        assertEquals(CarPlaySourceRequest(1920, 1080, 30), output.sourceRequest(next))
        output.detach(next)
    }

    @Test
    fun withoutADisplaySourceRequestFallsBackAndAFormatAsksForTheNotice() {
        val session = Session()
        attach(session)
        assertEquals(CarPlaySourceRequest(1280, 720, 30), output.sourceRequest(session))
        output.start(session, car, false)
        // No display cached and no /info pending: no wait, the default size.
        assertEquals(CarPlaySourceRequest(1280, 720, 30), output.sourceRequest(session))
        output.sourceFormat(session, 1280, 720, 30)
        // The notice pairs the message for the reported 1280x720 with the path from pathIfNeeded.
        assertEquals("车机未提供分辨率，原厂实际输出为 1280×720。如画面显示异常，请按车机显示设置中的分辨率手动调整。" to "设置 → 分辨率",
            output.current!!.notice)
        output.detach(session)
    }

    @Test
    fun roundEndpointsMergeIntoTheSelectedCandidate() {
        val session = Session()
        attach(session)
        output.start(session, car, false)
        val attempt = output.current!!
        val round = attempt.newRound()
        // The round first learns port 7000, the identifier "receiver" and the host fe80::1.
        round.update(Iap2SenderSession.CarPlayEndpoint("车机", "", 7000, "receiver", 0, null, null, null, listOf("fe80::1")))
        // A later session endpoint without port or hosts keeps what the round learned.
        round.update(Iap2SenderSession.CarPlayEndpoint("车机", "", 0, null, 0, "key", null, null, emptyList()))
        val wifi = Iap2SenderSession.WifiConfiguration("车机", "secret", 3)
        // The hotspot offer must be accepted for this round before candidates can use
        // attempt.hotspots.current.
        assertTrue(attempt.hotspots.offer(round, wifi))
        // Called with no network, no discovery and fresh refs. The selected candidate can come
        // only from the round's merged endpoint: port, identifier and hosts from the first update,
        // and the public key from the second.
        val selected = attempt.candidates(
            offer = attempt.hotspots.current!!, network = null, nextAdvertise = Ref.LongRef(), credentials = wifi,
            round = round, discovery = null, fallbackIndex = Ref.IntRef(), retained = false,
            matchingInvite = Ref.ObjectRef(), requireIdentity = false, previousSources = Ref.ObjectRef(),
            frameworkGenerationKnown = true, fallbackBudgetExhausted = false,
        )!!
        assertEquals(7000, selected.airPlayPort)
        assertEquals(listOf("fe80::1"), selected.ipAddresses)
        assertEquals("receiver", selected.deviceIdentifier)
        assertEquals("key", selected.publicKey)
        assertTrue(synchronized(logs) { logs.any { it.startsWith("CARPLAY_ENDPOINT round=1") } })
        output.detach(session)
    }

    @Test
    fun hotspotWaitEndsTheAttemptTwentySecondsAfterALateHotspotRequest() {
        val session = Session()
        attach(session)
        output.start(session, car, false)
        val attempt = output.current!!
        val round = attempt.newRound()
        // 170 s of clock pass before the request, so the twenty-second wait is measured from the
        // request rather than from the start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(170))
        // The first hotspot request of the round's session marks its handover progress.
        BluetoothLineHandler(output, round, Ref.ObjectRef(), attempt)("iap2 tx=0x5702 len=6")
        // 15 s after the request: still inside the wait. The real 1.5 s sleep gives the output's
        // threads time to observe the moved clock before the status is read.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        Thread.sleep(1_500)
        assertTrue(summary().contains("outputAttemptStatus=in_progress"))
        // Six more seconds puts the clock 21 s past the request. The attempt then ends with
        // output_end_bluetooth as its only event, and its BLUETOOTH result becomes the first fault
        // through update.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        awaitEnd()
        assertEquals(listOf("output_end_bluetooth"), synchronized(trace) { events.toList() })
        assertTrue(summary().contains("firstFault=CARPLAY_BLUETOOTH"))
    }

    @Test
    fun anInboundLinkIsARoundTheGateBracketsEvenWhenItClosesEarly() {
        val session = Session()
        attach(session)
        output.start(session, car, false)
        val attempt = output.current!!
        val pair = InMemoryStreamPair()
        val channel = Iap2LinkChannel(pair.sideA, "test") {}
        // Side B is closed before anything is sent, so the runner's channel closes before it is
        // ready and the runner throws ClosedBeforeReady.
        pair.sideB.close()
        assertThrows(Iap2LinkChannel.ClosedBeforeReady::class.java) { InboundSessionRunner(attempt)(channel, 5_000) }
        // Although the link never became ready, the gate still counted a control link, and the
        // round opened for it is not alive.
        assertTrue(attempt.gate.controlLinkSeen)
        assertFalse(attempt.round!!.linkAlive)
        // The ended inbound session frees the gate but holds off a dial for a while.
        assertTrue(attempt.gate.canUseConnectedSocket())
        assertFalse(attempt.gate.canDial())
        // The inbound link was logged as the attempt's first round.
        assertTrue(synchronized(logs) { logs.any { it.startsWith("CARPLAY_BLUETOOTH_ROUND round=1") } })
        output.detach(session)
    }
}
