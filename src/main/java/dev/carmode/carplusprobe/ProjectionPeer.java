/*
 * Runs a send-only WebRTC connection that streams H.264 video and Opus audio to a browser, plus a
 * "control" data channel for status, heartbeats, touch, sound routing and video recovery. The
 * constructor builds the connection on a single worker thread. offer() then waits for ICE
 * gathering, answer() applies the remote SDP, and activate() starts a 2 ms tick that sends audio,
 * paces video and emits sender reports. frame() is called from the producer's thread and hands
 * access units to the tick through a small locked queue. close() may be called from any thread; it
 * posts teardown to the worker and then shuts it down.
 */
package dev.carmode.carplusprobe;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tel.schich.libdatachannel.DataChannel;
import tel.schich.libdatachannel.DataChannelCallback;
import tel.schich.libdatachannel.EncodedVideoTrack;
import tel.schich.libdatachannel.GatheringState;
import tel.schich.libdatachannel.PeerConnection;
import tel.schich.libdatachannel.PeerConnectionCallback;
import tel.schich.libdatachannel.PeerConnectionConfiguration;
import tel.schich.libdatachannel.PeerState;

public final class ProjectionPeer implements AutoCloseable {
    public final String id = UUID.randomUUID().toString();
    public final Object sourceIdentity;
    public final long sourceEpoch;
    private final ProjectionController owner;
    /**
     * The connection's callbacks, tick(), message() and teardown all run on this one thread, which
     * is why most mutable fields are neither volatile nor locked.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "projection-webrtc"));
    /**
     * Counted down when gathering completes and also by close(), so offer() never waits the full
     * timeout on a dead peer.
     */
    private final CountDownLatch gathered = new CountDownLatch(1);
    /**
     * Guarded by synchronizing on the deque itself; the same lock covers needKey, queuedBytes and
     * the closed transition in close(String).
     */
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private final byte[] sps;
    private final byte[] pps;
    private PeerConnection peer;
    private EncodedVideoTrack track;
    private EncodedVideoTrack audioTrack;
    private OpusRtp audioRtp;
    private ProjectionAudio audio;
    private DataChannel control;
    private final RemoteTouch touch;
    private RtpPacer pacer;
    private H264Rtp rtp;
    private boolean needKey = true;
    /**
     * nanoTime stamps, except messageWindow (milliseconds), audioTimestamp (48 kHz RTP ticks) and
     * nextFlowLog (in whatever unit callers pass to admitMediaDiagnostic).
     */
    private long created = System.nanoTime(), lastSr, lastStatus, lastRtp, lastFrameNs,
            disconnectedAt, soundSequence, audioTimestamp, audioTime, messageWindow, lastAudioSr, lateAudioPackets, lastRecovery,
            nextFlowLog;
    private final Set<String> loggedMediaEvents = new HashSet<>();
    private int queuedBytes, recentMessages;
    private volatile boolean browserDecoded, browserReceivedVideo, controlReady;
    private boolean displayedVideoLogged, receivedVideoLogged;
    private volatile boolean closed;
    public volatile boolean connected, videoStarted, browserAudio;
    public volatile long sentFrames, droppedFrames, sentAudio, touchAccepted, touchRejected, sourceFrames, sourceBytes, maxFrameBytes;
    private volatile long lastSentAudio, lastHeartbeat = System.nanoTime();

    public ProjectionPeer(ProjectionController owner, Object sourceIdentity, long sourceEpoch, byte[] sps, byte[] pps) throws Exception {
        this.owner = owner;
        this.sourceIdentity = sourceIdentity;
        this.sourceEpoch = sourceEpoch;
        this.sps = sps.clone();
        this.pps = pps.clone();
        // Any failure or 10-second timeout in initialize, including a native LinkageError, closes
        // the peer before rethrowing, so a half-built peer still reaches owner.peerClosed.
        this.touch = new RemoteTouch((action, x, y) -> owner.touch(this, action, x, y));
        try {
            worker.submit(this::initialize).get(10, TimeUnit.SECONDS);
        } catch (Exception | LinkageError e) { close(); throw e; }
    }

    /**
     * Any event other than video_flow is admitted once per peer, because Set.add returns false for
     * a duplicate; video_flow is throttled instead, e.g. admitted at now=1000, it is next admitted
     * at 2800 or later.
     */
    synchronized boolean admitMediaDiagnostic(String event, long now) {
        if (!event.equals("video_flow")) return loggedMediaEvents.add(event);
        if (now < nextFlowLog) return false;
        nextFlowLog = now + 1_800L;
        return true;
    }

    private void initialize() {
        // Auto-negotiation is off so that the offer is produced only by the explicit
        // setLocalDescription at the end, after both tracks and the data channel exist; callbacks
        // are posted to the worker and dropped once it is shut down.
        peer = PeerConnection.createPeer(PeerConnectionConfiguration.DEFAULT
                .withDisableAutoNegotiation(true).withMtu(1_280).withMaxMessageSize(4_096),
                r -> { if (!worker.isShutdown()) worker.execute(r); });
        peer.onIceStateChange.register((PeerConnectionCallback.IceStateChange) (c, s) -> owner.peerDiagnostic(this, "ICE", s.name()));
        peer.onGatheringStateChange.register((PeerConnectionCallback.GatheringStateChange) (c, s) -> { if (s == GatheringState.RTC_GATHERING_COMPLETE) gathered.countDown(); });
        peer.onStateChange.register((PeerConnectionCallback.StateChange) (c, s) -> {
            connected = s == PeerState.RTC_CONNECTED;
            owner.peerState(this, s.name());
            // Any state other than connected, including connecting, releases touch and gives up
            // control ownership; it is reclaimed below only if the data channel is already open.
            if (!connected) {
                touch.release();
                owner.controlOwnership(this, false);
            }
            if (connected) { disconnectedAt = 0L; if (controlReady) owner.controlOwnership(this, true); }
            // Only the first disconnect is stamped, so tick() measures its 4-second grace from
            // when the drop began.
            if (s == PeerState.RTC_DISCONNECTED && disconnectedAt == 0L) disconnectedAt = System.nanoTime();
            if (s == PeerState.RTC_FAILED || s == PeerState.RTC_CLOSED) close("transport " + s.name());
        });
        SecureRandom random = new SecureRandom();
        int ssrc = random.nextInt();
        // The fmtp profile-level-id is built from SPS bytes 1 to 3 as six hex digits, e.g. 0x42,
        // 0xe0, 0x1f gives "42e01f".
        String profile = String.format(Locale.ROOT, "%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
        String media = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendonly\r\n"
                + "a=rtcp-mux\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=" + profile
                + ";level-asymmetry-allowed=1\r\na=rtcp-fb:96 nack\r\n"
                + "a=rtcp-fb:96 nack pli\r\na=ssrc:" + (ssrc & 0xffffffffL)
                + " cname:carmode-local\r\na=ssrc:" + (ssrc & 0xffffffffL) + " msid:carmode screen\r\n";
        track = new EncodedVideoTrack(peer, media);
        // Packets flow from the H.264 packetizer into the pacer; they reach the track only when
        // tick() calls pacer.drain.
        pacer = new RtpPacer(track::send);
        rtp = new H264Rtp(ssrc, random.nextInt(), pacer::offer);
        int audioSsrc = random.nextInt();
        // RED (112) wrapping Opus (111) is offered first; answer() turns redundancy on only if the
        // browser's answer accepts it.
        String audioMedia = "m=audio 9 UDP/TLS/RTP/SAVPF 112 111\r\n"
                + "a=mid:audio\r\na=sendonly\r\na=rtcp-mux\r\n"
                + "a=rtpmap:112 red/48000/2\r\n"
                + "a=fmtp:112 111/111\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;stereo=1;sprop-stereo=1;useinbandfec=1\r\n"
                + "a=ssrc:" + (audioSsrc & 0xffffffffL) + " cname:carmode-local\r\n"
                + "a=ssrc:" + (audioSsrc & 0xffffffffL) + " msid:carmode sound\r\n";
        // The same EncodedVideoTrack type carries the audio m-section.
        audioTrack = new EncodedVideoTrack(peer, audioMedia);
        audioRtp = new OpusRtp(audioSsrc, random.nextInt(), audioTrack::send);
        audio = new ProjectionAudio();
        control = peer.createDataChannel("control");
        // Opening the channel claims control and sends a status at once instead of waiting for the
        // next 500 ms tick.
        control.onOpen.register((DataChannelCallback.Open) c -> { controlReady = true; owner.controlOwnership(this, true); sendStatus(); });
        // Losing the control channel ends the whole peer, not just touch input.
        control.onClosed.register((DataChannelCallback.Closed) c -> { touch.release(); owner.controlOwnership(this, false); close("control channel closed"); });
        control.onMessage.register(DataChannelCallback.Message.handleText((c, text) -> message(text)));
        peer.setLocalDescription("offer");
    }

    public void activate() {
        // Must be called once after construction; the tick shares the worker with every callback,
        // so a slow tick delays message handling.
        worker.scheduleAtFixedRate(this::tick, 0, 2, TimeUnit.MILLISECONDS);
    }

    public String offer() throws Exception {
        // close() also releases the latch, so the closed check turns that wake-up into a failure
        // instead of returning an incomplete offer.
        if (!gathered.await(12, TimeUnit.SECONDS) || closed) throw new IllegalStateException("ICE 地址收集超时");
        // The SDP is read after gathering so it carries all candidates, and it is read on the
        // worker like every other connection access.
        return worker.submit(() -> peer.localDescription()).get(3, TimeUnit.SECONDS);
    }

    public void answer(String sdp) throws Exception {
        if (closed) throw new IllegalStateException("连接已结束");
        worker.submit(() -> {
            peer.setAnswer(sdp);
            // Redundancy follows what the answer accepts.
            audioRtp.redundancy(OpusRtp.acceptsRed(sdp));
        }).get(5, TimeUnit.SECONDS);
    }

    public boolean decoded() {
        // Reports a decoded picture only while the last heartbeat is under 3 seconds old and the
        // owner reports a fresh source.
        return browserDecoded && connected && !closed && owner.sourceFresh()
                && System.nanoTime() - lastHeartbeat < 3_000_000_000L;
    }

    public boolean closed() { return closed; }
    public boolean controlReady() { return connected && controlReady; }
    public boolean browserHasVideo() { return browserReceivedVideo; }

    public void audio(boolean tts, AudioProtocol.Event event) {
        // The field is read once into a local so the null check and the call see the same object.
        ProjectionAudio current = audio;
        if (!closed && current != null) current.accept(tts, event);
    }

    public String audioError() {
        ProjectionAudio current = audio;
        return current == null ? "" : current.error;
    }

    public void frame(byte[] au, boolean key, long captureNs) {
        synchronized (frames) {
            if (closed) return;
            sourceFrames++;
            sourceBytes += au.length;
            maxFrameBytes = Math.max(maxFrameBytes, au.length);
            // Overflow at 4 queued frames or 2 MiB discards the whole backlog and demands a
            // keyframe; a keyframe arriving at that moment is still queued below.
            if (frames.size() >= 4 || queuedBytes + au.length > 2 * 1024 * 1024) {
                droppedFrames += frames.size();
                frames.clear();
                queuedBytes = 0;
                needKey = true;
            }
            // While a keyframe is awaited, each delta frame is rejected here, so the queue always
            // starts with a keyframe.
            if (needKey && !key) { droppedFrames++; return; }
            if (key) needKey = false;
            frames.add(new Frame(au, key, captureNs));
            queuedBytes += au.length;
        }
    }

    private void tick() {
        if (closed) return;
        // Authorization is rechecked on every tick, so revocation ends the peer within about 2 ms.
        if (!owner.authorized(this)) { close("phone authorization ended"); return; }
        try {
            long now = System.nanoTime(), nowMs = now / 1_000_000L;
            touch.expire(nowMs);
            if (disconnectedAt != 0 && now - disconnectedAt > 4_000_000_000L) { close("network did not recover"); return; }
            // For the first 30 seconds neither being unconnected nor lacking heartbeats closes the
            // peer; after that either one does, with 8 seconds allowed between heartbeats.
            if (now - created > 30_000_000_000L && (!connected || now - lastHeartbeat > 8_000_000_000L)) {
                close("connection/heartbeat timeout"); return;
            }
            ProjectionAudio sound = audio;
            if (sound != null && audioTrack.open()) {
                sound.muteTts = owner.ttsMuted(this);
                // At most 4 audio packets are sent per tick.
                for (int i = 0; i < 4; i++) {
                    ProjectionAudio.Packet packet = sound.poll();
                    if (packet == null) break;
                    // packet.time is in microseconds on the nanoTime clock; e.g.
                    // now/1000=1_000_000 and time=700_000 is 300 ms old and counted late rather
                    // than sent.
                    if (now / 1_000L - packet.time > 250_000L) { lateAudioPackets++; continue; }
                    // Microseconds to 48 kHz ticks, e.g. 20_000 µs gives 960.
                    audioTimestamp = packet.time * 48L / 1_000L;
                    audioTime = packet.time * 1_000L;
                    audioRtp.packet(packet.data, audioTimestamp);
                    sentAudio++;
                    lastSentAudio = now;
                }
                // Up to 8 incoming audio RTCP packets are read and discarded so they do not pile
                // up.
                for (int i = 0; i < 8 && audioTrack.receive() != null; i++);
                if (sentAudio > 0 && now - lastAudioSr > 1_000_000_000L) {
                    // The report's RTP time is extrapolated from the last sent packet, e.g. 10 ms
                    // later adds 480 ticks.
                    audioRtp.senderReport(System.currentTimeMillis(), audioTimestamp + (now - audioTime) * 48L / 1_000_000L);
                    lastAudioSr = now;
                }
            }
            // Status goes out every 500 ms, before the video path's connected check, so it
            // continues while video is not flowing.
            if (now - lastStatus > 500_000_000L) { sendStatus(); lastStatus = now; }
            if (!track.open() || !connected) return;
            Frame frame;
            synchronized (frames) {
                // A new access unit is taken only once the pacer has sent everything from the
                // previous one; meanwhile frames wait in the queue, where overflow can drop them.
                frame = pacer.empty() ? frames.poll() : null;
                if (frame != null) queuedBytes -= frame.au.length;
            }
            if (frame != null) {
                // Until the first keyframe has been sent, delta frames are dropped and a keyframe is awaited.
                if (videoStarted || frame.key) {
                    // Capture time is truncated to milliseconds and then scaled to the 90 kHz
                    // clock, e.g. 1_234_567_890 ns gives 1234 ms, which gives 111_060.
                    lastRtp = frame.captureNs / 1_000_000L * 90L;
                    lastFrameNs = frame.captureNs;
                    rtp.accessUnit(frame.au, sps, pps, frame.key, lastRtp);
                    sentFrames++;
                    videoStarted = true;
                } else {
                    // needKey is set so frame() stops queuing deltas until the next keyframe.
                    synchronized (frames) { needKey = true; }
                    droppedFrames++;
                }
            }
            // Up to 16 feedback packets per tick go to the packetizer, whose retransmit and PLI
            // counters appear in the status message.
            for (int i = 0; i < 16; i++) { byte[] packet = track.receive(); if (packet == null) break; rtp.feedback(packet); }
            pacer.drain(now);
            if (now - lastSr > 1_000_000_000L && videoStarted) {
                // Extrapolated at 90 ticks per elapsed millisecond since the last frame's capture
                // time.
                rtp.senderReport(System.currentTimeMillis(), lastRtp + (now - lastFrameNs) / 1_000_000L * 90L);
                lastSr = now;
            }
        } catch (Exception | LinkageError e) {
            // Any failure while sending, including a native LinkageError, ends the peer.
            owner.error("WebRTC 发送失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
            close("media send failed");
        }
    }

    private void sendStatus() {
        try {
            // Status is skipped while more than 8 KiB is still buffered on the channel, so a slow
            // browser does not make snapshots pile up.
            if (control != null && control.isOpen() && control.bufferedAmount() <= 8_192) {
                // Any exception, including from the owner's snapshot, closes the peer.
                JSONObject message = owner.snapshot();
                message.put("type", "state").put("peer", id).put("tick", System.nanoTime() / 1_000_000L)
                        .put("soundSeq", soundSequence)
                        .put("rtpTimestamp", lastRtp & 0xffffffffL)
                        .put("sentFrames", sentFrames).put("droppedFrames", droppedFrames)
                        .put("touchAccepted", touchAccepted).put("touchRejected", touchRejected)
                        .put("retransmits", rtp.nackRetransmits).put("pli", rtp.pliRequests)
                        .put("sentAudio", sentAudio)
                        .put("audioInputBytes", audio == null ? 0L : audio.pcm.inputBytes)
                        .put("audioNonzeroSamples", audio == null ? 0L : audio.pcm.nonzeroSamples)
                        .put("audioError", audioError());
                message.put("sourceFrames", sourceFrames).put("sourceBytes", sourceBytes)
                        .put("maxFrameBytes", maxFrameBytes);
                message.put("sentVideoPackets", pacer.sentPackets)
                        .put("videoQueuePackets", pacer.queuedPackets())
                        .put("videoDuplicateRequests", pacer.duplicateRequests)
                        .put("audioRedundancy", audioRtp.redundancy())
                        .put("audioPcmUnderrunFrames",
                                audio == null ? 0L : audio.pcm.mediaUnderrunFrames)
                        .put("audioPcmQueuedMs", audio == null ? 0 : audio.pcm.mediaQueuedMs())
                        .put("audioQueueDrops", audio == null ? 0L : audio.droppedPackets)
                        .put("audioLateDrops", lateAudioPackets);
                control.sendMessage(message.toString());
            }
        } catch (Exception ignored) { close(); }
    }

    private void message(String text) {
        // Runs on the worker through the data channel callback; overlong text is ignored without
        // touching the rate counter.
        if (closed || text.length() > 1024 || !owner.keep(this)) return;
        long now = System.nanoTime() / 1_000_000L;
        // The rate limit uses a fixed 1-second window; the 161st message within one window closes
        // the peer.
        if (now - messageWindow > 1_000L) { messageWindow = now; recentMessages = 0; }
        if (++recentMessages > 160) { touch.release(); close(); return; }
        try {
            JSONObject message = new JSONObject(text);
            long tick = message.optLong("tick", -1);
            // Every message must carry a tick no later than now and at most 1.8 s old, in this
            // process's millisecond nanoTime clock as sent in status; a stale one of any type also
            // releases touch.
            if (tick < 0 || tick > now || now - tick > 1_800) { touchRejected++; touch.release(); return; }
            String type = message.optString("type");
            if ("recover-video".equals(type)) {
                // A recovery request counts only for this peer's source epoch.
                if (message.optLong("epoch", -1) == sourceEpoch && owner.sourceReady(this)) recoverVideo();
                return;
            }
            if ("sound".equals(type)) {
                long sequence = message.optLong("seq", -1);
                String output = message.optString("output");
                // Sequences must strictly increase and are stored only if the owner accepts the
                // choice; the following status echoes them as soundSeq.
                if (sequence > soundSequence && sequence <= 9_007_199_254_740_991L
                        && (output.equals("browser") || output.equals("phone"))) {
                    if (owner.browserSound(this, message.optLong("epoch", -1),
                            output.equals("browser"))) {
                        soundSequence = sequence;
                        sendStatus();
                    }
                }
                return;
            }
            boolean browserReady = videoStarted && browserDecoded && owner.sourceReady(this);
            // Touch geometry and readiness are refreshed before every heartbeat or touch, so touch
            // events are judged against the current source size.
            touch.geometry(owner.epoch(), owner.touchWidth(), owner.touchHeight(),
                    browserReady);
            if ("heartbeat".equals(type)) {
                lastHeartbeat = System.nanoTime();
                browserReceivedVideo |= message.optBoolean("videoReceived");
                // Recomputed from each heartbeat, so one heartbeat reporting not visible or not
                // decoded drops it and releases touch.
                browserDecoded = connected && owner.sourceReady(this)
                        && message.optBoolean("visible") && message.optBoolean("decoded");
                if (!browserDecoded) touch.release(); else touch.heartbeat(now);
                if (browserReceivedVideo && !receivedVideoLogged) {
                    receivedVideoLogged = true;
                    owner.peerDiagnostic(this, "VIDEO_RECEIVED",
                            "车机浏览器已收到视频（建连后 " + elapsed() + " ms）");
                }
                // Logs the first display, and again after a recovery; clearing lastRecovery also
                // lifts recoverVideo's 5-second throttle.
                if (browserDecoded && (!displayedVideoLogged || lastRecovery != 0)) {
                    boolean recovered = displayedVideoLogged;
                    displayedVideoLogged = true;
                    lastRecovery = 0;
                    owner.peerDiagnostic(this, "VIDEO_DISPLAYED",
                            (recovered ? "车机浏览器画面已恢复" : "车机浏览器已显示首帧")
                            + "（建连后 " + elapsed() + " ms）");
                }
                browserAudio = message.optBoolean("audio") && connected;
                // Audio counts as being sent if a packet went out within the last 2 seconds.
                owner.audioProof(this, browserAudio, message.optBoolean("audioMuted"),
                        lastSentAudio > 0 && System.nanoTime() - lastSentAudio < 2_000_000_000L,
                        !audioError().isEmpty());
            } else if ("touch".equals(type)) {
                if (touch.event(
                    message.optLong("epoch", -1), message.optLong("seq", -1),
                    message.optString("action"), message.optDouble("x", Double.NaN),
                    message.optDouble("y", Double.NaN), now)) touchAccepted++; else touchRejected++;
            }
        } catch (Exception ignored) { touchRejected++; touch.release(); }
    }

    private long elapsed() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - created);
    }

    private void recoverVideo() {
        long now = System.nanoTime();
        // Throttled to once per 5 seconds, unless a displayed picture has since cleared
        // lastRecovery.
        if (lastRecovery != 0 && now - lastRecovery < TimeUnit.SECONDS.toNanos(5)) return;
        lastRecovery = now;
        browserDecoded = false;
        touch.release();
        synchronized (frames) {
            // Leading delta frames are discarded so the next frame sent is a queued keyframe; if
            // none remains, needKey makes frame() wait for one.
            while (!frames.isEmpty() && !frames.peek().key) { queuedBytes -= frames.remove().au.length; droppedFrames++; }
            needKey = frames.isEmpty();
        }
        owner.peerDiagnostic(this, "VIDEO_RECOVERY", "浏览器等待出画，正在等待原厂关键帧恢复");
    }

    public void awaitClosed() throws InterruptedException {
        // Returns after up to 3 seconds even if the worker has not finished; the timeout result is
        // not reported.
        worker.awaitTermination(3, TimeUnit.SECONDS);
    }

    @Override public void close() { close("connection cancelled"); }

    public void close(String reason) {
        synchronized (frames) {
            // The flag is set under the frames lock so frame() cannot queue after it, and only the
            // first caller proceeds to teardown.
            if (closed) return;
            closed = true;
            frames.clear();
            queuedBytes = 0;
        }
        owner.peerDiagnostic(this, "CLOSED", reason);
        // Wakes any offer() caller still waiting on gathering.
        gathered.countDown();
        // Teardown is queued on the worker, so it runs after the current tick or callback and
        // never concurrently with them.
        worker.execute(() -> {
            try {
                touch.release();
                owner.controlOwnership(this, false);
                owner.audioOwnership(this, false);
                if (audio != null) audio.close();
                if (audioTrack != null) audioTrack.close();
                if (track != null) track.close();
                if (peer != null) peer.close();
            } finally {
                connected = false;
                videoStarted = false;
                owner.peerClosed(this);
                worker.shutdown();
            }
        });
    }

    /**
     * Holds the caller's access-unit array by reference together with its keyframe flag and
     * capture time.
     */
    private static final class Frame {
        final byte[] au;
        final boolean key;
        final long captureNs;

        Frame(byte[] au, boolean key, long captureNs) {
            this.au = au;
            this.key = key;
            this.captureNs = captureNs;
        }
    }
}
