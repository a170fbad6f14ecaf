/*
 * Drives one side of a control handshake as a strict state machine: start sends the hello, then
 * every inbound frame handed to command is run through SessionCrypto.inbound, dispatched on its
 * id, checked against the current State and the flags set by earlier steps, and answered through
 * the Sink. The required order is version match, device info with a fresh nonce, peer proof,
 * identity, feature list, RSA public key, AES seed, then a video format request that waits for
 * both the encrypt-ready notice and a true peer auth result, then video init and a ready surface.
 * Any out-of-order or unlisted frame throws Rejected instead of getting a guessed reply. Every
 * public method synchronizes on the instance, so state, flags and crypto are only touched by one
 * caller at a time.
 */
package dev.carmode.carplusprobe;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * State machine for the control handshake. A proof or auth result that is
 * present but false stops the handshake explicitly instead of being treated
 * as success.
 */
public final class Handshake {
    /**
     * "29" followed by the package name's String.hashCode reduced with floorMod to 0..999999 and
     * zero-padded to six digits, so it is always eight characters and the same on every run;
     * floorMod keeps a negative hash from producing a minus sign.
     */
    public static final String DEVELOPMENT_CHANNEL =
            "29" + String.format(Locale.ROOT, "%06d",
                    Math.floorMod("dev.carmode.carplusprobe".hashCode(), 1_000_000));

    /**
     * States only move forward; STOPPED is terminal, set by stop or a failed proof, and command
     * refuses every frame once in it. PROOF_VERIFIED is held only briefly, because sendIdentity
     * moves straight on to WAIT_KEY within the same call.
     */
    public enum State { NEW, HELLO_SENT, WAIT_PROOF, PROOF_VERIFIED, WAIT_KEY, WAIT_SEED,
        WAIT_READY, WAIT_VIDEO, WAIT_SURFACE, STREAMING, STOPPED }

    /**
     * Outbound channel and callbacks; the default requestVideo answers with the requested size at
     * 30 fps, and maybeRequestVideo rejects any answer outside 16..4096 pixels or above 30 fps.
     */
    public interface Sink {
        void send(int type, byte[] body) throws IOException;
        void log(String kind, String message);
        default int[] requestVideo(int requestWidth, int requestHeight) {
            return new int[] {requestWidth, requestHeight, 30};
        }
        default void format(int width, int height, int fps) { }
        default void receiverHome() { }
        default void microphoneEnd() { }
        default void microphoneRequest(boolean preparationData) { }
    }

    /**
     * Carries a short code next to the message: require always uses LOCAL_PROTOCOL_STOP, while
     * explicit refusals by the peer and unknown commands use their own codes.
     */
    public static final class Rejected extends IOException {
        public final String code;
        Rejected(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Sink sink;
    private final String receiverSdk;
    private final int requestWidth;
    private final int requestHeight;
    /**
     * Shared by command, the streaming and audio data methods and stop; its enabled flag is one of
     * the conditions in audioReady.
     */
    private final SessionCrypto crypto = new SessionCrypto();
    private State state = State.NEW;
    private boolean versionMatched;
    /**
     * Gates the peer auth result, the feature request and the phone-idle notice.
     */
    private boolean proofVerified;
    /**
     * peerAuthPassed and encryptionReady can arrive in either order, so both branches call
     * maybeRequestVideo and the request goes out on whichever comes second.
     */
    private boolean peerAuthPassed;
    private boolean encryptionReady;
    private boolean featureSent;
    /**
     * Zero until the first requestStreamFrameRate; frame-rate replies are only accepted while it
     * is nonzero, otherwise that id falls through to the unknown-command rejection.
     */
    private int requestedStreamFps;
    /**
     * Built per device-info frame with that call's nonce, used for exactly one proof check and
     * then dropped.
     */
    private PeerProof verifier;
    /**
     * Peer status ids that are only logged; they never change state or get an answer.
     */
    private final Set<Integer> quiet = new HashSet<>(Arrays.asList(
            0x10018, 0x1001b, 0x10022, 0x10026, 0x10031, 0x10035, 0x10036));

    public Handshake(Sink sink) { this(sink, "33"); }

    public Handshake(Sink sink, String receiverSdk) {
        this(sink, receiverSdk, 1280, 720);
    }
    /**
     * Each side must be 16..4096 inclusive; the default 1280x720 passes, while 8x720 or 5000x720
     * throws before any field is set.
     */
    public Handshake(Sink sink, String receiverSdk, int requestWidth, int requestHeight) {
        this.sink = sink;
        this.receiverSdk = receiverSdk;
        if (requestWidth < 16 || requestHeight < 16 || requestWidth > 4096 || requestHeight > 4096)
            throw new IllegalArgumentException("video request bounds");
        this.requestWidth = requestWidth;
        this.requestHeight = requestHeight;
    }

    public synchronized State state() { return state; }

    /**
     * State is set before sending, so a second call is refused even if the first send threw.
     */
    public synchronized void start() throws IOException {
        require(state == State.NEW, "repeated hello");
        state = State.HELLO_SENT;
        sink.send(0x18001, Protocol.fields(1, 4, 2, 0));
        sink.log("HANDSHAKE_STARTED", "hello v4.0; no authentication success claimed");
    }

    /**
     * surfaceReady lets video init finish in the same call when a surface already exists;
     * otherwise surface must be called later.
     */
    public synchronized void command(Protocol.Frame frame, boolean surfaceReady) throws IOException {
        require(state != State.STOPPED, "handshake stopped");
        // The frame id stays outside the cipher; only the body goes through inbound, before any
        // parsing.
        byte[] payload = crypto.inbound(frame.body);
        int type = frame.id;
        if (type == 0x10002) {
            require(state == State.HELLO_SENT, "version response out of order");
            // A missing field 1 yields -1 and is refused as unknown; 2 is the peer's explicit
            // refusal and only 1 advances.
            long match = Protocol.integer(Protocol.parse(payload), 1, -1);
            if (match == 2) throw new Rejected("PEER_VERSION_REJECTED",
                    "peer explicitly reported version mismatch=2");
            require(match == 1, "unknown version match result");
            versionMatched = true;
            sink.log("VERSION_MATCH", "peer version matched; not proof success");
        } else if (type == 0x10004) {
            require(state == State.HELLO_SENT && versionMatched, "MD_INFO out of order");
            // Sixteen random bytes become 32 lowercase hex characters; the same string goes to
            // PeerProof and to the peer after "2.0;", so the expected proof is tied to this
            // exchange.
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            StringBuilder hex = new StringBuilder();
            for (byte b : nonce) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            verifier = new PeerProof(payload, hex.toString());
            state = State.WAIT_PROOF;
            sink.send(0x18048, Protocol.text(1, "2.0;" + hex));
            sink.log("WAIT_PROOF", "using received MD_INFO fields 4/14/20; nonce and device payload redacted");
        } else if (type == 0x10049) {
            require(state == State.WAIT_PROOF && verifier != null, "unexpected proof");
            boolean ok = verifier.verify(Protocol.string(Protocol.parse(payload), 1));
            // The result flag (1 or 0) is sent before any throw, so the peer is told about a
            // mismatch; clearing verifier makes a repeated proof fail the state check.
            sink.send(0x1804a, Protocol.fields(1, ok ? 1 : 0));
            verifier = null;
            if (!ok) {
                state = State.STOPPED;
                throw new Rejected("LOCAL_PROOF_MISMATCH",
                        "computed target-v2 proof mismatch; sent normal false result");
            }
            proofVerified = true;
            state = State.PROOF_VERIFIED;
            sink.log("PHONE_PROOF_MATCH", "response matches target Java/JNI rule;"
                    + " not a claim of official receiver certification");
            sendIdentity();
        } else if (type == 0x1004b) {
            require(proofVerified, "peer self-auth result before proof match");
            // Accepted at any point after the proof, since it only checks proofVerified; 0 is an
            // explicit refusal, a missing field gives -1 and is refused as unknown, and only 1
            // passes.
            long result = Protocol.integer(Protocol.parse(payload), 1, -1);
            if (result == 0) throw new Rejected("PEER_AUTH_REJECTED",
                    "peer explicitly reported authenResult=false (channel/signature self-check); not bypassed");
            require(result == 1, "unknown peer authenResult");
            peerAuthPassed = true;
            sink.log("PEER_AUTH_ACCEPTED", "peer channel/signature self-check reported true");
            maybeRequestVideo();
        } else if (type == 0x10051) {
            require(proofVerified, "feature request before proof match");
            // features ignores repeats, so a second request gets no second answer.
            features();
        } else if (type == 0x1006a) {
            // The public key is only offered after the feature list, because featureSent is part
            // of the check.
            require(state == State.WAIT_KEY && featureSent, "unexpected RSA request");
            state = State.WAIT_SEED;
            sink.send(0x1806b, Protocol.text(1, crypto.publicKey()));
            sink.log("KEY_PUBLIC_SENT", "ephemeral RSA2048 X509 public key; private key not persisted");
        } else if (type == 0x1006c) {
            require(state == State.WAIT_SEED, "unexpected AES seed");
            crypto.acceptSeed(Protocol.string(Protocol.parse(payload), 1));
            // The empty acknowledgement goes out before enable, so the cipher is switched on only
            // after the peer has been answered.
            sink.send(0x1806d, new byte[0]);
            crypto.enable();
            state = State.WAIT_READY;
            sink.log("SESSION_KEY_READY", "normal seed acknowledged before AES enable; key redacted");
        } else if (type == 0x1006e) {
            require(state == State.WAIT_READY && crypto.enabled(), "unexpected encrypt-ready");
            encryptionReady = true;
            sink.log("PEER_ENCRYPT_READY", "waiting for independent peer self-check result before video request");
            maybeRequestVideo();
        } else if (type == 0x10008) {
            require(state == State.WAIT_VIDEO, "video init before correct key/format exchange");
            Map<Integer, Object> map = Protocol.parse(payload);
            // Missing fields default to -1 and fail the range check; up to 120 fps is accepted
            // here even though the request was capped at 30, and the int casts are exact once the
            // bounds hold.
            long w = Protocol.integer(map, 1, -1), h = Protocol.integer(map, 2, -1),
                    fps = Protocol.integer(map, 3, -1);
            require(w >= 16 && h >= 16 && w <= 4096 && h <= 4096 && fps > 0 && fps <= 120,
                    "invalid video init dimensions/rate");
            sink.log("VIDEO_FORMAT_ACCEPTED", w + "x" + h + "@" + fps
                    + "; actual SPS configures decoder");
            sink.format((int) w, (int) h, (int) fps);
            state = State.WAIT_SURFACE;
            // Re-entering the synchronized surface from inside command is allowed because Java
            // monitors are reentrant.
            surface(surfaceReady);
        } else if (type == 0x1000d && state == State.STREAMING && requestedStreamFps != 0) {
            long result = Protocol.integer(Protocol.parse(payload), 1, -1);
            sink.log("VIDEO_FRAME_RATE_REPLY", "requested=" + requestedStreamFps
                    + " reported=" + result);
        } else if (type == 0x10021) {
            // Like the microphone and screen notices below, this needs an empty body and a video
            // state, and leaves state unchanged.
            require((state == State.WAIT_SURFACE || state == State.STREAMING)
                    && payload.length == 0, "unexpected receiver-home request");
            sink.log("RECEIVER_HOME_REQUEST", "peer requested receiver desktop;"
                    + " authenticated video state retained=" + state);
            sink.receiverHome();
        } else if (type == 0x10024 || type == 0x10071) {
            require((state == State.WAIT_SURFACE || state == State.STREAMING)
                    && payload.length == 0, "unexpected microphone capture request");
            sink.log("MIC_RECORD_REQUEST", "peer requested " + (type == 0x10071
                    ? "capture preparation" : "recognition capture")
                    + "; video state retained=" + state);
            // 0x10071 passes true for preparation, 0x10024 passes false.
            sink.microphoneRequest(type == 0x10071);
        } else if (type == 0x10023) {
            require((state == State.WAIT_SURFACE || state == State.STREAMING)
                    && payload.length == 0, "unexpected microphone-end notification");
            sink.log("MIC_RECORD_END", "peer ended microphone capture; video state retained=" + state);
            sink.microphoneEnd();
        } else if (type == 0x10016) {
            // Accepted from the proof wait onward, earlier than the other notices.
            require((state == State.WAIT_PROOF || proofVerified) && payload.length == 0,
                    "unexpected telephone-idle notification");
            sink.log("PHONE_IDLE", "peer telephone state idle; session state retained=" + state);
        } else if (type == 0x1001a) {
            require((state == State.WAIT_SURFACE || state == State.STREAMING)
                    && payload.length == 0, "unexpected screen-user-present notification");
            sink.log("SCREEN_USER_PRESENT", "phone unlocked; video state retained=" + state);
        } else if (quiet.contains(type)) {
            sink.log("PEER_STATUS", Protocol.hex(type) + " length=" + payload.length
                    + " (not auth acceptance)");
        } else {
            throw new Rejected("LOCAL_UNKNOWN_COMMAND",
                    "unsupported command " + Protocol.hex(type) + "; no guessed response");
        }
    }

    private void sendIdentity() throws IOException {
        // Sent right after a matched proof; receiverSdk defaults to "33" through the one-argument
        // constructor.
        sink.send(0x18003, Protocol.join(
                Protocol.text(1, "Android"), Protocol.text(4, "CarMode"),
                Protocol.text(14, "Independent local video receiver"),
                Protocol.text(20, receiverSdk)));
        // Field 1 appends a random UUID, so every handshake sends a different value.
        sink.send(0x18027, Protocol.join(
                Protocol.text(1, "dev.carmode.carplusprobe-" + UUID.randomUUID()),
                Protocol.text(2, "1.0.0-beta6"), Protocol.fields(3, 9),
                Protocol.text(4, DEVELOPMENT_CHANNEL),
                Protocol.fields(5, 1, 6, 0, 7, 0)));
        state = State.WAIT_KEY;
        sink.log("IDENTITY_SENT", "independent development channel=" + DEVELOPMENT_CHANNEL
                + "; local tag, not official vendor assignment");
    }

    private void features() throws IOException {
        // The repeat check comes before the state check, so a later duplicate request returns
        // quietly instead of being refused.
        if (featureSent) return;
        require(state == State.WAIT_KEY, "feature request out of order");
        featureSent = true;
        byte[] encryption = Protocol.join(Protocol.text(1, "CONTENT_ENCRYPTION"),
                Protocol.fields(2, 1));
        byte[] resolution = Protocol.join(Protocol.text(1, "DISABLE_RESOLUTION_OPTION"),
                Protocol.fields(2, 1));
        // Field 2 repeats, once per feature, each entry a name with flag 1.
        sink.send(0x18052, Protocol.join(Protocol.fields(1, 2),
                Protocol.message(2, encryption), Protocol.message(2, resolution)));
        sink.log("FEATURES_SENT", "normal peer-requested feature response;"
                + " content encryption enabled");
    }

    private void maybeRequestVideo() throws IOException {
        // Does nothing until all three hold: WAIT_READY, encrypt-ready seen and peer auth true.
        if (state != State.WAIT_READY || !encryptionReady || !peerAuthPassed) return;
        int[] format = sink.requestVideo(requestWidth, requestHeight);
        int width = format[0], height = format[1], fps = format[2];
        require(width >= 16 && height >= 16 && width <= 4096 && height <= 4096
                && fps > 0 && fps <= 30, "invalid requested video format");
        state = State.WAIT_VIDEO;
        // The cipher is already enabled here, because WAIT_READY is only reached after enable.
        sink.send(0x18007, crypto.outbound(Protocol.fields(1, width, 2, height, 3, fps)));
        sink.log("VIDEO_FORMAT_REQUESTED", width + "x" + height + "@" + fps
                + "; proof matched and peer self-check=true");
    }

    public synchronized void surface(boolean valid) throws IOException {
        // Returns quietly when there is no pending video init or no valid surface, so callers may
        // call it whenever their surface changes.
        if (state != State.WAIT_SURFACE || !valid) return;
        require(proofVerified && peerAuthPassed,
                "video start requires proof and peer self-check=true");
        sink.send(0x18009, new byte[0]);
        state = State.STREAMING;
        sink.log("HANDSHAKE_COMPLETE", "normal checks passed; Surface ready; video start acknowledged");
    }


    /**
     * Requests a streaming frame rate between 3 and 30 FPS; a value equal to
     * the last request is not sent again.
     */
    public synchronized void requestStreamFrameRate(int fps) throws IOException {
        require(state == State.STREAMING && fps >= 3 && fps <= 30,
                "invalid streaming frame rate request");
        // A repeat of the last rate is dropped; after requesting 15, a second 15 sends nothing,
        // while 20 is sent.
        if (requestedStreamFps == fps) return;
        requestedStreamFps = fps;
        sink.send(0x1800c, crypto.outbound(Protocol.fields(1, fps)));
        sink.log("VIDEO_FRAME_RATE_REQUEST", "fps=" + fps);
    }

    public synchronized byte[] video(byte[] frame) throws IOException {
        require(state == State.STREAMING, "video before handshake completion");
        return crypto.inbound(frame);
    }

    public synchronized byte[] touch(byte[] event) throws IOException {
        require(state == State.STREAMING, "touch before completed session");
        return crypto.outbound(event);
    }

    /**
     * Not tied to STREAMING, so audio can flow as soon as key and peer checks pass.
     */
    public synchronized boolean audioReady() {
        return proofVerified && peerAuthPassed && encryptionReady
                && crypto.enabled() && state != State.STOPPED;
    }

    /** Receiver-to-phone microphone capture, encrypted like other session data. */
    public synchronized byte[] microphone(byte[] pcm) throws IOException {
        require((state == State.WAIT_SURFACE || state == State.STREAMING) && audioReady(),
                "microphone before completed peer/key checks");
        // The block must be 2..1024 bytes with even length; 1023 bytes is refused.
        require(pcm != null && pcm.length > 0 && pcm.length <= 1024
                && (pcm.length & 1) == 0, "invalid microphone PCM block");
        return crypto.outbound(pcm);
    }

    public synchronized void microphonePrepared() throws IOException {
        require((state == State.WAIT_SURFACE || state == State.STREAMING) && audioReady(),
                "microphone-ready before completed peer/key checks");
        sink.send(0x18072, new byte[0]);
    }

    /** Decrypts inbound audio once the peer and key checks have passed. */
    public synchronized byte[] audio(byte[] encrypted) throws IOException {
        require(audioReady(), "audio before normal peer/key checks");
        return crypto.inbound(encrypted);
    }

    /**
     * Never throws; any later command, video or touch call is refused by the state checks.
     */
    public synchronized void stop() {
        state = State.STOPPED;
        verifier = null;
        crypto.clear();
    }

    /**
     * Every failed precondition throws the same code with its own message, and does not change
     * state.
     */
    private void require(boolean condition, String message) throws IOException {
        if (!condition) throw new Rejected("LOCAL_PROTOCOL_STOP", message);
    }
}
