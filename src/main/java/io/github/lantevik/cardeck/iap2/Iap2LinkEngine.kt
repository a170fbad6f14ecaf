/*
 * Runs the link layer of a framed, checksummed, sequence-numbered protocol as a pure state
 * machine. The caller pushes received bytes in with feed, drains wire bytes with takeOutput, reads
 * control payloads and death notices with pollEvent, and drives every timer by calling advanceTime
 * at the time nextDeadlineMillis reports. A link moves from IDLE through NEGOTIATING, where marker
 * and synchronization frames are exchanged and retried, to NORMAL. In NORMAL, queued control
 * payloads leave a backlog under a send window and wait in the unacknowledged list until an
 * acknowledgement covers them. Every fatal condition goes through die, which empties all queues
 * and leaves a single Dead event.
 *
 * Declares one file-private constant, PHONE_DECLARED_MAX_OUTGOING, set to 127.
 */
package io.github.lantevik.cardeck.iap2

import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

private const val PHONE_DECLARED_MAX_OUTGOING = 127

/**
 * Holds all link state in one mutable object with no locking, so every public call must come from
 * one thread or be serialised by the caller. maxOutgoing, retransmissionTimeoutMillis and
 * maxRetransmissions are both advertised in our own SynchronizationPayload and used locally to
 * pace retransmissions and bound the window.
 */
class Iap2LinkEngine(
    private val maxOutgoing: Int = 4,
    private val retransmissionTimeoutMillis: Long = 4_000,
    private val maxRetransmissions: Int = 4,
    /**
     * When set, outbound packets are held to the peer's declared window, and
     * acknowledgements outside the range of outstanding packets (from the
     * oldest unacknowledged one up to the last sent one) are ignored.
     */
    private val respectPeerWindow: Boolean = false,
) {
    val isDead: Boolean get() = state == State.DEAD

    /**
     * IDLE leaves only through start, initiate, startResponder or enterNegotiating. NEGOTIATING
     * becomes NORMAL only in completeNegotiationIfPending, and any state becomes DEAD through die,
     * which nothing ever undoes.
     */
    enum class State { IDLE, NEGOTIATING, NORMAL, DEAD }

    /**
     * Control carries one in-order payload from the control session with its checksum removed.
     * Dead's reason is null when the link ended through feedEof.
     */
    sealed class Event {
        class Control(val bytes: ByteArray) : Event()
        class Dead(val reason: String?) : Event()
    }

    var state: State = State.IDLE
        private set

    /**
     * Reflects the most recent peer SYN, so a later pure SYN can change it after negotiation,
     * unlike the first-adopted payload.
     */
    val peerSynchronization: SynchronizationPayload?
        get() = peerSync

    // MARK: - Outbound

    private val output = ByteArrayOutputStream()
    /**
     * Returns every frame and marker produced since the last call and clears the buffer. Nothing
     * reaches the wire unless the caller drains this, and die discards whatever has not been taken
     * yet.
     */
    fun takeOutput(): ByteArray {
        val bytes = output.toByteArray()
        output.reset()
        return bytes
    }

    private val pendingEvents = ArrayDeque<Event>()
    /**
     * Returns null when nothing is queued; after death the queue holds only the Dead event.
     */
    fun pollEvent(): Event? = pendingEvents.removeFirstOrNull()

    /** When set, a pure peer SYN is adopted even outside NEGOTIATING, and
     *  negotiation completes as soon as it has been echoed. */
    var echoFirst: Boolean = false

    /** Called once, when the peer's first pure SYN is adopted. */
    var onPeerSynchronizationAdopted: ((SynchronizationPayload) -> Unit)? = null

    /** Reports data frames on sessions the engine does not route
     *  (session id, payload size); only the first five are reported. */
    var onUnknownSessionData: ((Int, Int) -> Unit)? = null

    /**
     * Counts every dropped unknown-session frame for the engine's lifetime, so only the first five
     * ever reach the callback.
     */
    private var unknownSessionDropped = 0

    /** Receives EA-session (id 11) payloads, frame header and checksum stripped. */
    var onEaData: ((ByteArray) -> Unit)? = null

    /** Every inbound frame before processing (control, seq, ack, session,
     *  payload size). */
    var onFrameReceived: ((Int, Int, Int, Int, Int) -> Unit)? = null

    /** Every outbound frame (control, seq, ack, session, payload size). */
    var onFrameSent: ((Int, Int, Int, Int, Int) -> Unit)? = null

    /** Called when the send window fills (window, in-flight); fires once per
     *  stall. */
    var onWindowFull: ((Int, Int) -> Unit)? = null

    /** Called when an outbound sync echo is emitted. */
    var onSynchronizationEchoSent: (() -> Unit)? = null

    // MARK: - Deadlines (poll-based; the caller owns the clock)

    private var markerDeadline: Long? = null
    /**
     * Each deadline is an absolute time on the caller's clock and is null while its track is idle.
     * advanceTime clears a deadline before acting on it, so each one fires at most once per
     * arming.
     */
    private var syncDeadline: Long? = null
    private var retransmitDeadline: Long? = null
    /**
     * Returns the earliest armed deadline, or null when no timer is pending. The caller should
     * call advanceTime once that time is reached.
     */
    fun nextDeadlineMillis(): Long? =
        listOfNotNull(markerDeadline, syncDeadline, retransmitDeadline).minOrNull()

    // MARK: - Sequencing

    private var sentSequence: Int = INITIAL_SEQUENCE
    /**
     * Holds the last accepted peer sequence, and every outgoing frame carries it as its
     * acknowledgement byte.
     */
    private var lastReceivedInOrder: Int = 0

    /**
     * Reliable packets already on the wire, in send order, so the first entry is the oldest
     * outstanding sequence.
     */
    private val unacknowledged = mutableListOf<Packet>()
    /**
     * sequence and deadlineMillis stay placeholders while the packet waits in sendBacklog.
     * drainSendWindow assigns both when the packet goes on the wire, and retransmitDue moves the
     * deadline forward on each resend.
     */
    private class Packet(
        var sequence: Int,
        val payload: ByteArray,
        var retransmissions: Int = 0,
        var deadlineMillis: Long = 0,
        val awaitAck: Boolean = true,
        val messageId: Int?,
        val endsMessage: Boolean,
    )

    // MARK: - Peer parameters

    private var peerSync: SynchronizationPayload? = null
    /**
     * Starts at the constructor's maxOutgoing and becomes 127 once ownSyncOf builds an echo. From
     * then on it caps our send window in both pacing modes.
     */
    private var declaredMaxOutgoing = maxOutgoing
    /**
     * Used only when respectPeerWindow is off: it holds the peer's latest acknowledgement and
     * gates drainSendWindow. It stays null until the first acknowledgement, and while null the
     * backlog is not held back.
     */
    private var lastSentAcknowledged: Int? = null
    /**
     * Set once, by the first peer SYN or SYN+ACK adopted. From then on advanceTime answers SYN
     * retries with plain acknowledgements.
     */
    private var adoptedSynchronization: SynchronizationPayload? = null
    /**
     * Session id of the first kind-0 entry in an adopted peer payload. Outgoing data uses it and
     * inbound data is accepted on it; until it is set, SESSION_CONTROL stands in.
     */
    private var adoptedPeerControlSessionId: Int? = null
    /**
     * Peer sequence of the SYN last echoed, paired with the own sequence that echo used, so a
     * repeated SYN is echoed without consuming a new sequence number.
     */
    private var lastEchoPeerSequence: Int? = null
    private var lastEchoOwnSequence = 0
    private var originatedSyn = false
    /**
     * Makes onWindowFull fire only on the first blocked drain of a stall. It is cleared as soon as
     * a packet gets through.
     */
    private var windowHeld = false
    /**
     * Set as soon as any fragment of message 0x5702 goes on the wire. Once set, retransmitDue no
     * longer records hotspotBlockedByGreeting.
     */
    private var legacyHotspotRequestStarted = false

    /** Set once the final fragment of message 0x5702 has been sent. */
    internal var legacyHotspotRequestFramed = false
        private set

    /** Message id (0x4E09..0x4E0D) whose retransmissions ran out while a
     *  0x5702 message was still queued behind it. */
    internal var hotspotBlockedByGreeting: Int? = null
        private set

    /** Outbound payloads held until the peer's window admits them. */
    private val sendBacklog = ArrayDeque<Packet>()

    // MARK: - Input state

    private val receive = ReceiveBuffer()

    /** Initiator entry: emits the 6-byte link marker (retried until
     *  synchronization completes), an own SynchronizationPayload, and arms
     *  both deadline tracks. */
    fun start(nowMillis: Long) {
        // A second call, or a call after death, does nothing, so the marker and SYN are emitted at
        // most once through this entry.
        if (state != State.IDLE) return
        originatedSyn = true
        state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
        // The SYN reuses the current sentSequence without advancing it, so repeated SYNs all carry
        // the same sequence.
        sendSynchronization()
        syncDeadline = nowMillis + SYNC_RESEND_MILLIS
    }

    /** Like [start], but also allowed outside IDLE on a live link: emits the
     *  marker and our SynchronizationPayload again and re-arms both
     *  deadline tracks. */
    fun initiate(nowMillis: Long) {
        // The marker and a fresh SYN are emitted even in NORMAL. The re-armed deadlines act only
        // while in NEGOTIATING, because advanceTime checks the state before sending.
        if (state == State.DEAD) return
        originatedSyn = true
        if (state == State.IDLE) state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
        sendSynchronization()
        syncDeadline = nowMillis + SYNC_RESEND_MILLIS
    }

    /** Cancels the marker and SYN retries. */
    fun stopNegotiationRetries() {
        markerDeadline = null
        syncDeadline = null
    }

    /** Responder entry: emits the marker (retried) but holds our
     *  SYN+ACK until the peer's SynchronizationPayload is adopted. */
    fun startResponder(nowMillis: Long) {
        // No SYN is sent and syncDeadline stays unarmed, so only the marker repeats until a peer
        // SYN is adopted and echoed.
        if (state != State.IDLE) return
        state = State.NEGOTIATING
        appendOutput(MARKER)
        markerDeadline = nowMillis + MARKER_RESEND_MILLIS
    }

    /** Enters NEGOTIATING without emitting a marker. */
    fun enterNegotiating() {
        if (state != State.IDLE) return
        state = State.NEGOTIATING
    }

    /**
     * Copies input into the fixed receive buffer in chunks no larger than its free room, and
     * parses after each chunk until no further frame can be made out. If the buffer is full and
     * parsing frees nothing, the link dies rather than dropping bytes.
     */
    fun feed(bytes: ByteArray, nowMillis: Long) {
        if (state == State.DEAD) return
        var offset = 0
        while (offset < bytes.size && state != State.DEAD) {
            val room = receive.remainingCapacity()
            if (room == 0) {
                die("inbound frame exceeds limit")
                return
            }
            val count = min(room, bytes.size - offset)
            receive.append(bytes, offset, count)
            offset += count
            // parseAvailable returns true whenever it consumed something, so this loop runs until
            // it needs more bytes; the death check stops it after a fatal frame.
            while (parseAvailable(nowMillis)) {
                if (state == State.DEAD) break
            }
        }
    }

    /**
     * Ends the link with a null reason; nothing from the peer is expected after this.
     */
    fun feedEof() = die(null)

    /**
     * Services each of the three deadline tracks that has come due by nowMillis. The marker and
     * SYN tracks re-arm only while still NEGOTIATING, and the retransmit track acts only in
     * NORMAL.
     */
    fun advanceTime(nowMillis: Long) {
        if (state == State.DEAD) return
        markerDeadline?.let { deadline ->
            if (deadline <= nowMillis) {
                markerDeadline = null
                // appendOutput returns false once dead, so a dead link never re-arms the marker.
                if (state == State.NEGOTIATING && appendOutput(MARKER)) {
                    markerDeadline = nowMillis + MARKER_RESEND_MILLIS
                }
            }
        }
        syncDeadline?.let { deadline ->
            if (deadline <= nowMillis) {
                syncDeadline = null
                if (state == State.NEGOTIATING) {
                    // Once the peer's payload is adopted, each retry
                    // re-sends the acknowledgement instead of our SYN.
                    if (adoptedSynchronization != null) {
                        sendAcknowledgement()
                    } else {
                        sendSynchronization()
                    }
                    syncDeadline = nowMillis + SYNC_RESEND_MILLIS
                }
            }
        }
        retransmitDeadline?.let { deadline ->
            if (deadline <= nowMillis) {
                retransmitDeadline = null
                // retransmitDue resends only the single earliest-due packet and re-arms the
                // deadline from the remaining packets. Other overdue packets then go out on later
                // calls.
                if (state == State.NORMAL) retransmitDue(nowMillis)
            }
        }
    }

    /** Queues an outbound payload on the control session; it goes on the
     *  wire once the link is NORMAL and the window admits it. Reliable
     *  packets retransmit until the peer's acknowledgement covers them.
     *  An oversized payload kills the link. */
    fun sendControl(
        bytes: ByteArray,
        nowMillis: Long,
        awaitAck: Boolean = true,
        messageId: Int? = null,
        endsMessage: Boolean = true,
    ): Boolean {
        if (state == State.DEAD) return false
        // Payload bound: the peer's max frame length minus header and
        // payload checksum.
        val limit = (peerSync?.maxLength ?: 65_535) - HEADER_BYTES - 1
        // Example: a peer maxLength of 100 allows 90 payload bytes; before any peer payload is
        // known the bound is 65,525. A peer maxLength of 10 or less makes every payload fatal.
        if (limit <= 0 || bytes.size > limit) {
            die("control payload ${bytes.size} exceeds negotiated limit $limit")
            return false
        }
        // The payload is copied, so the caller may reuse its array once this returns. A true
        // result means only that the packet was queued, not that it was sent.
        sendBacklog.add(
            Packet(
                sequence = 0,
                payload = bytes.copyOf(),
                awaitAck = awaitAck,
                messageId = messageId,
                endsMessage = endsMessage,
            ),
        )
        drainSendWindow(nowMillis)
        return true
    }

    // MARK: - Input parsing

    private fun parseAvailable(nowMillis: Long): Boolean {
        // Resynchronises by dropping bytes until the buffer starts with the FF 5A start bytes. A
        // single trailing byte is kept, because it may be the first half of the next start pair.
        while (receive.size >= 2) {
            if (receive[0] == 0xFF.toByte() && receive[1] == 0x5A.toByte()) break
            receive.discard(1)
        }
        if (receive.size < HEADER_BYTES) return false
        val header = receive.peek(HEADER_BYTES)
        // A header failing its checksum is treated as a false start. Dropping one byte and
        // returning true makes the next call search for FF 5A again.
        if (!checksumValid(header)) {
            receive.discard(1)
            return true
        }
        val length = readU16(header, 2)
        // A declared length shorter than the header itself cannot be a frame, so it is handled
        // like a bad checksum.
        if (length < HEADER_BYTES) {
            receive.discard(1)
            return true
        }
        // The frame is incomplete; false tells feed to wait for more input.
        if (receive.size < length) return false
        val frame = receive.take(length)
        val payloadWithChecksum = frame.copyOfRange(HEADER_BYTES, length)
        val payload: ByteArray? = when {
            // A frame of exactly nine bytes has no payload section, so payload is null rather than
            // empty.
            payloadWithChecksum.isEmpty() -> null
            checksumValid(payloadWithChecksum) -> payloadWithChecksum.copyOf(payloadWithChecksum.size - 1)
            else -> {
                // Bad payload checksum: the frame is skipped along with one
                // further byte, if any.
                if (receive.size > 0) receive.discard(1)
                return true
            }
        }
        processFrame(
            control = u8(frame[4]),
            sequence = u8(frame[5]),
            ack = u8(frame[6]),
            sessionId = u8(frame[7]),
            payload = payload,
            nowMillis = nowMillis,
        )
        return true
    }

    private fun processFrame(
        control: Int,
        sequence: Int,
        ack: Int,
        sessionId: Int,
        payload: ByteArray?,
        nowMillis: Long,
    ) {
        // The callback runs before any checks, so it also reports reset and ignored frames.
        onFrameReceived?.invoke(control, sequence, ack, sessionId, payload?.size ?: 0)
        if (control and CONTROL_RESET != 0) {
            die("peer sent reset")
            return
        }

        // A pure SYN is adopted while negotiating, or at any time when echoFirst is set, and is
        // always echoed. A SYN+ACK is adopted only if nothing was adopted before and we are still
        // negotiating. Any other SYN frame changes no state here.
        if (control and CONTROL_SYNCHRONIZE != 0) {
            val sync = SynchronizationPayload.decode(payload ?: ByteArray(0))
            val pureSyn = control and CONTROL_ACKNOWLEDGEMENT == 0
            if (sync != null && pureSyn && (state == State.NEGOTIATING || echoFirst)) {
                // Only the first pure SYN sets the adopted payload; later ones
                // refresh the peer parameters and are echoed again.
                val firstAdoption = adoptedSynchronization == null
                peerSync = sync
                if (firstAdoption) adoptedSynchronization = sync
                sync.sessions.firstOrNull { it.kind == CONTROL_KIND }?.let {
                    adoptedPeerControlSessionId = it.id
                }
                // Anchors the inbound sequence at the SYN's own number, so the peer's next data
                // packet is expected at sequence + 1.
                lastReceivedInOrder = sequence
                sendSynchronizationEcho(sync, sequence)
                if (firstAdoption) onPeerSynchronizationAdopted?.invoke(sync)
                // An initiator without echoFirst does not complete here. For it, NORMAL comes from
                // the next frame carrying an acknowledgement, through handleAcknowledgement.
                if (echoFirst || !originatedSyn) completeNegotiationIfPending(nowMillis)
            } else if (sync != null && !pureSyn && adoptedSynchronization == null && state == State.NEGOTIATING) {
                // SYN+ACK before any peer SYN was adopted: adopt it without
                // echoing.
                peerSync = sync
                adoptedSynchronization = sync
                sync.sessions.firstOrNull { it.kind == CONTROL_KIND }?.let {
                    adoptedPeerControlSessionId = it.id
                }
                lastReceivedInOrder = sequence
                completeNegotiationIfPending(nowMillis)
            }
        }

        // Any ACK-flagged frame, including a SYN+ACK or a data frame, releases outstanding
        // packets; the acknowledgement byte always rides in the header.
        if (control and CONTROL_ACKNOWLEDGEMENT != 0) {
            handleAcknowledgement(ack, nowMillis)
        }

        if (payload == null) return
        if (control and CONTROL_ACKNOWLEDGEMENT == 0) return
        // Only plain ACK-flagged frames carry data: payloads on SYN or extended-acknowledgement
        // frames are never delivered.
        if (control and CONTROL_SYNCHRONIZE != 0 || control and CONTROL_EXTENDED_ACKNOWLEDGEMENT != 0) return

        // Data is accepted on session 10 or on the peer's announced control session. Session 11
        // goes to onEaData if it is set, and everything else is only reported.
        if (sessionId != SESSION_CONTROL && sessionId != adoptedPeerControlSessionId) {
            if (sessionId == SESSION_EA && onEaData != null) {
                onEaData?.invoke(payload)
                // EA payloads are acknowledged without changing lastReceivedInOrder, so the
                // acknowledgement repeats the last accepted control sequence.
                sendAcknowledgement()
                return
            }
            reportUnknownSessionData(sessionId, payload.size)
            return
        }
        // Control-session data also completes a pending negotiation, provided peer parameters are
        // already known.
        completeNegotiationIfPending(nowMillis)
        handleData(sequence, payload)
    }

    /** Moves NEGOTIATING to NORMAL once the peer's parameters are known,
     *  cancels the negotiation retries and flushes the backlog. */
    private fun completeNegotiationIfPending(nowMillis: Long) {
        // Needs peer parameters; without an adopted peer payload, frames leave the link in
        // NEGOTIATING and backlog packets stay queued.
        if (state == State.NEGOTIATING && peerSync != null) {
            state = State.NORMAL
            markerDeadline = null
            syncDeadline = null
            drainSendWindow(nowMillis)
        }
    }

    private fun reportUnknownSessionData(sessionId: Int, size: Int) {
        unknownSessionDropped++
        if (unknownSessionDropped <= 5) {
            onUnknownSessionData?.invoke(sessionId, size)
        }
    }

    /** Own SynchronizationPayload mirrored off a peer's: the peer's
     *  parameters and session table, with an own max-outgoing of 127. */
    private fun ownSyncOf(peer: SynchronizationPayload) =
        peer.copy(maxOutgoing = PHONE_DECLARED_MAX_OUTGOING).also { declaredMaxOutgoing = PHONE_DECLARED_MAX_OUTGOING }

    /** One echo per peer sync packet — a retransmitted SYN must not spawn a
     *  second own SYN burning an own sequence number; a retransmit
     *  re-echoes with the original own sequence. */
    private fun sendSynchronizationEcho(sync: SynchronizationPayload, peerSequence: Int) {
        val lastPeer = lastEchoPeerSequence
        // A different peer sequence counts as a new SYN, even if its payload is unchanged.
        if (lastPeer == null || lastPeer != peerSequence) {
            // First echo of this peer SYN: takes a new own sequence number.
            sentSequence = nextSequence(sentSequence)
            writePacket(ownSyncOf(sync).encode(), sequence = sentSequence, control = CONTROL_SYNCHRONIZE or CONTROL_ACKNOWLEDGEMENT, sessionId = 0)
            lastEchoPeerSequence = peerSequence
            lastEchoOwnSequence = sentSequence
        } else {
            writePacket(ownSyncOf(sync).encode(), sequence = lastEchoOwnSequence, control = CONTROL_SYNCHRONIZE or CONTROL_ACKNOWLEDGEMENT, sessionId = 0)
        }
        onSynchronizationEchoSent?.invoke()
    }

    private fun handleAcknowledgement(acknowledgement: Int, nowMillis: Long) {
        // Runs first so that an acknowledgement can finish negotiation before packets are released
        // and the backlog drains.
        completeNegotiationIfPending(nowMillis)
        if (respectPeerWindow) {
            // The acknowledgement window is anchored at the oldest
            // outstanding packet: targets outside [oldest, sent] are stale
            // or future-dated and are ignored rather than trusted.
            val oldest = unacknowledged.firstOrNull()?.sequence ?: return
            val span = sequenceDistance(acknowledgement, oldest)
            if (span > sequenceDistance(sentSequence, oldest)) return
            // Example: oldest 100, sentSequence 103, acknowledgement 102 gives span 2, so 100 to
            // 102 are released. An acknowledgement of 104 (span 4) or 99 (span 255) is ignored.
            unacknowledged.removeAll { sequenceDistance(it.sequence, oldest) <= span }
        } else {
            // This branch trusts every acknowledgement, and it moves the drain gate even if no
            // packet is outstanding.
            lastSentAcknowledged = acknowledgement
            val ceiling = peerSync?.maxOutgoing ?: maxOutgoing
            // Keeps only packets sent after the acknowledged one.
            unacknowledged.removeAll { sequenceDistance(it.sequence, acknowledgement) !in 1..(ceiling + ACK_SLACK) }
        }
        // Becomes null once nothing is outstanding, which stops the retransmit track.
        retransmitDeadline = unacknowledged.minOfOrNull { it.deadlineMillis }
        drainSendWindow(nowMillis)
    }

    private fun handleData(sequence: Int, payload: ByteArray) {
        val distance = sequenceDistance(sequence, lastReceivedInOrder)
        val ceiling = peerSync?.maxOutgoing ?: maxOutgoing
        // Example: with lastReceivedInOrder 7 and ceiling 4, sequences 8 to 21 are accepted. A
        // repeated 7 or anything outside that range is only re-acknowledged. An accepted jump,
        // such as 7 to 9, becomes the new anchor.
        if (distance == 0 || distance > ceiling + ACK_SLACK) {
            sendAcknowledgement()
            return
        }
        lastReceivedInOrder = sequence
        // Caps the event queue at 256 entries, so a caller that stops polling eventually loses the
        // link.
        if (pendingEvents.size >= 256) {
            die("event queue overflow")
            return
        }
        pendingEvents.add(Event.Control(payload))
        sendAcknowledgement()
    }

    /** Moves backlog packets onto the wire while the window admits them;
     *  under [respectPeerWindow] reliable packets close the window
     *  (head-of-line backpressure) and resume when their acknowledgement
     *  lands. */
    private fun drainSendWindow(nowMillis: Long) {
        // Nothing leaves the backlog before NORMAL; completeNegotiationIfPending calls this again
        // once the link is up.
        if (state != State.NORMAL) return
        while (sendBacklog.isNotEmpty()) {
            val packet = sendBacklog.first()
            val peer = peerSync
            if (respectPeerWindow) {
                // Example: declared 127, peer 4 gives a window of 4; a peer value of 0 is raised
                // to 1. With oldest 100 and sentSequence 102, in-flight is 3.
                val window = min(declaredMaxOutgoing, max(peer?.maxOutgoing ?: maxOutgoing, 1))
                val oldest = unacknowledged.firstOrNull()?.sequence
                val inFlight = oldest?.let { sequenceDistance(sentSequence, it) + 1 } ?: 0
                // Packets that need no acknowledgement pass a full window and only stop at 127 in
                // flight. in-flight counts every sequence sent since the oldest unacknowledged
                // packet, including unreliable ones.
                if ((packet.awaitAck && inFlight >= window) || inFlight >= 127) {
                    if (!windowHeld) onWindowFull?.invoke(window, inFlight)
                    windowHeld = true
                    return
                }
                windowHeld = false
            } else {
                val lastAck = lastSentAcknowledged
                // Blocks once declaredMaxOutgoing sequences have been sent past the last
                // acknowledgement. Example: with lastAck 100 and a window of 4, the drain stops
                // when sentSequence reaches 104.
                if (lastAck != null &&
                    sequenceDistance(sentSequence, lastAck) >= declaredMaxOutgoing
                ) return
            }
            sendBacklog.removeFirst()
            sentSequence = nextSequence(sentSequence)
            packet.sequence = sentSequence
            packet.deadlineMillis = nowMillis + retransmissionTimeoutMillis
            // Data always goes out ACK-flagged on the current control session id, with the
            // acknowledgement byte filled in by writePacket.
            writePacket(packet.payload, packet.sequence, CONTROL_ACKNOWLEDGEMENT, controlSessionId())
            val messageId = packet.messageId
            if (messageId == 0x5702) {
                legacyHotspotRequestStarted = true
                if (packet.endsMessage) legacyHotspotRequestFramed = true
            }
            when {
                packet.awaitAck && peer != null && peer.maxRetransmissions <= 0 ->
                    // The peer's budget is zero retransmissions — a
                    // reliable packet is sent best-effort, never awaited.
                    lastSentAcknowledged = sentSequence
                packet.awaitAck -> {
                    unacknowledged.add(packet)
                    // Only moves the deadline earlier, so an already armed earlier retransmission
                    // keeps its time.
                    retransmitDeadline = minOf(retransmitDeadline ?: packet.deadlineMillis, packet.deadlineMillis)
                }
            }
        }
    }

    /**
     * Falls back to session 10 until a peer payload with a kind-0 session has been adopted.
     */
    private fun controlSessionId(): Int = adoptedPeerControlSessionId ?: SESSION_CONTROL

    private fun retransmitDue(nowMillis: Long) {
        // Uses the earliest deadline, not the list order, because retransmitted packets receive
        // later deadlines than those still waiting.
        val next = unacknowledged.minByOrNull { it.deadlineMillis } ?: return
        next.deadlineMillis = nowMillis + retransmissionTimeoutMillis
        next.retransmissions += 1
        // With the defaults, the packet is sent once and resent four times; the fifth timeout,
        // about 20 seconds after the first send, kills the link.
        if (next.retransmissions > maxRetransmissions) {
            val messageId = next.messageId
            // Records which message held back a still-queued 0x5702 request.
            if (respectPeerWindow && !legacyHotspotRequestStarted && messageId != null &&
                messageId in 0x4E09..0x4E0D &&
                sendBacklog.any { it.messageId == 0x5702 }
            ) {
                hotspotBlockedByGreeting = messageId
            }
            die("packet ${next.sequence} not acknowledged")
            return
        }
        writePacket(next.payload, next.sequence, CONTROL_ACKNOWLEDGEMENT, controlSessionId())
        retransmitDeadline = unacknowledged.minOfOrNull { it.deadlineMillis }
    }

    /**
     * Advertises our constructor limits, a 65,535-byte maximum frame, and the three session
     * entries below. The timeout is clamped to 0..65,535 so it fits the 16-bit field.
     */
    private fun sendSynchronization() {
        val payload = SynchronizationPayload(
            maxOutgoing = maxOutgoing,
            maxLength = 65_535,
            retransmissionTimeoutMillis = retransmissionTimeoutMillis.toInt().coerceIn(0, 65_535),
            acknowledgementTimeoutMillis = 500,
            maxRetransmissions = maxRetransmissions,
            maxAcknowledgements = 3,
            sessions = listOf(
                SessionDescriptor(SESSION_CONTROL, CONTROL_KIND, 2),
                SessionDescriptor(SESSION_EA, 2, 1),
                SessionDescriptor(SESSION_FILE_TRANSFER, 1, 2),
            ),
        ).encode()
        writePacket(payload, sentSequence, CONTROL_SYNCHRONIZE, 0)
    }

    private fun sendAcknowledgement() {
        // A bare header: its sequence is the current sentSequence without advancing, and
        // writePacket fills in the acknowledgement byte.
        writePacket(null, sentSequence, CONTROL_ACKNOWLEDGEMENT, 0)
    }

    private fun writePacket(payload: ByteArray?, sequence: Int, control: Int, sessionId: Int) {
        if (state == State.DEAD) return
        // Every outgoing frame, including SYNs and echoes, carries lastReceivedInOrder as its
        // acknowledgement byte.
        onFrameSent?.invoke(control, sequence, lastReceivedInOrder, sessionId, payload?.size ?: 0)
        // Header, then the payload followed by its own checksum byte.
        val length = if (payload != null) payload.size + HEADER_BYTES + 1 else HEADER_BYTES
        val frame = ByteArray(length)
        frame[0] = 0xFF.toByte()
        frame[1] = 0x5A
        frame[2] = (length ushr 8).toByte()
        frame[3] = length.toByte()
        frame[4] = control.toByte()
        frame[5] = sequence.toByte()
        frame[6] = lastReceivedInOrder.toByte()
        frame[7] = sessionId.toByte()
        var sum = 0
        for (index in 0 until 8) {
            sum += u8(frame[index])
        }
        // Example: if the first eight bytes sum to 0x1A3, the checksum is 0x5D. The nine header
        // bytes then total 0x200, which is zero mod 256, as checksumValid requires.
        frame[8] = (-sum and 0xFF).toByte()
        if (payload != null) {
            payload.copyInto(frame, HEADER_BYTES)
            var payloadSum = 0
            payload.forEach { payloadSum += u8(it) }
            frame[frame.size - 1] = (-payloadSum and 0xFF).toByte()
        }
        appendOutput(frame)
    }

    private fun die(reason: String?) {
        // Idempotent: only the first failure is reported, and later calls keep the original
        // reason.
        if (state == State.DEAD) return
        state = State.DEAD
        markerDeadline = null
        syncDeadline = null
        retransmitDeadline = null
        // Unsent output is discarded and writes stop, so nothing is emitted after death.
        output.reset()
        pendingEvents.clear()
        sendBacklog.clear()
        // Added after the clear, so Dead is the only event left to poll.
        pendingEvents.add(Event.Dead(reason))
    }

    private fun appendOutput(bytes: ByteArray): Boolean {
        if (state == State.DEAD) return false
        output.write(bytes)
        return true
    }

    /** Fixed-size inbound buffer; consumed bytes are compacted away before
     *  more input is appended. */
    private class ReceiveBuffer {
        private var head = 0
        private var tail = 0
        /**
         * Holds the largest frame a 16-bit length can declare (65,535 bytes) plus eight more.
         */
        private val bytes = ByteArray(65_543)

        val size: Int get() = tail - head

        /**
         * Compacts first, so the reported room includes space freed by consumed bytes.
         */
        fun remainingCapacity(): Int {
            compact()
            return bytes.size - tail
        }

        operator fun get(index: Int): Byte = bytes[head + index]

        fun append(source: ByteArray, offset: Int, count: Int) {
            source.copyInto(bytes, tail, offset, offset + count)
            tail += count
        }

        fun discard(count: Int) {
            head += count
            // Resets to the start when the buffer empties, so compact has nothing to copy in the
            // common case.
            if (head == tail) {
                head = 0
                tail = 0
            }
        }

        fun peek(count: Int): ByteArray = bytes.copyOfRange(head, head + count)

        fun take(count: Int): ByteArray {
            val out = peek(count)
            discard(count)
            return out
        }

        private fun compact() {
            if (head == 0) return
            // Moves the unread bytes to the front; copyInto handles the overlapping ranges.
            if (head < tail) bytes.copyInto(bytes, 0, head, tail)
            tail -= head
            head = 0
        }
    }

    data class SessionDescriptor(val id: Int, val kind: Int, val version: Int)

    data class SynchronizationPayload(
        val maxOutgoing: Int,
        val maxLength: Int,
        val retransmissionTimeoutMillis: Int,
        val acknowledgementTimeoutMillis: Int,
        val maxRetransmissions: Int,
        val maxAcknowledgements: Int,
        val sessions: List<SessionDescriptor>,
    ) {
        fun encode(): ByteArray {
            // Layout: version, maxOutgoing, then three big-endian 16-bit fields, then two single
            // bytes, for ten bytes, followed by one id/kind/version triple per session.
            // Single-byte writes keep only the low eight bits of each value.
            val out = ByteArrayOutputStream(sessions.size * 3 + 10)
            out.write(SYNCHRONIZATION_VERSION)
            out.write(maxOutgoing)
            writeU16(out, maxLength)
            writeU16(out, retransmissionTimeoutMillis)
            writeU16(out, acknowledgementTimeoutMillis)
            out.write(maxRetransmissions)
            out.write(maxAcknowledgements)
            sessions.forEach {
                out.write(it.id)
                out.write(it.kind)
                out.write(it.version)
            }
            return out.toByteArray()
        }

        companion object {
            /** Null when too short or of another version. */
            fun decode(bytes: ByteArray): SynchronizationPayload? {
                // Anything shorter than the fixed ten-byte prefix, or with another version byte,
                // yields null, and the caller then ignores the SYN.
                if (bytes.size < 10 || u8(bytes[0]) != SYNCHRONIZATION_VERSION) return null
                val sessions = ArrayList<SessionDescriptor>()
                var offset = 10
                // Reads whole triples only; for example, 16 bytes give two sessions and 1 or 2
                // trailing bytes are ignored.
                while (offset + 3 <= bytes.size) {
                    sessions.add(SessionDescriptor(u8(bytes[offset]), u8(bytes[offset + 1]), u8(bytes[offset + 2])))
                    offset += 3
                }
                return SynchronizationPayload(
                    maxOutgoing = u8(bytes[1]),
                    maxLength = readU16(bytes, 2),
                    retransmissionTimeoutMillis = readU16(bytes, 4),
                    acknowledgementTimeoutMillis = readU16(bytes, 6),
                    maxRetransmissions = u8(bytes[8]),
                    maxAcknowledgements = u8(bytes[9]),
                    sessions = sessions,
                )
            }
        }
    }

    companion object {
        const val HEADER_BYTES = 9
        const val SESSION_CONTROL = 10
        const val SESSION_EA = 11
        const val SESSION_FILE_TRANSFER = 12

        /**
         * Tolerance added to the peer's window when judging how far ahead an acknowledgement or
         * data sequence may be.
         */
        private const val ACK_SLACK = 10
        private const val CONTROL_ACKNOWLEDGEMENT = 0x40
        private const val CONTROL_EXTENDED_ACKNOWLEDGEMENT = 0x20
        private const val CONTROL_KIND = 0
        private const val CONTROL_RESET = 0x10
        private const val CONTROL_SYNCHRONIZE = 0x80
        /**
         * The first nextSequence call turns this into 100, so the first echo or data packet uses
         * sequence 100.
         */
        private const val INITIAL_SEQUENCE = 99
        private const val MARKER_RESEND_MILLIS = 1_000L
        private const val SYNCHRONIZATION_VERSION = 1
        private const val SYNC_RESEND_MILLIS = 500L

        /**
         * Written as-is, without framing or checksum, ahead of negotiation and on every marker
         * retry.
         */
        val MARKER = byteArrayOf(0xFF.toByte(), 0x55, 0x02, 0x00, 0xEE.toByte(), 0x10)

        /**
         * Forward distance modulo 256; for example, from 250 to 5 is (5 - 250) and 0xFF = 11.
         */
        private fun sequenceDistance(sequence: Int, previous: Int): Int = (sequence - previous) and 0xFF

        /**
         * Wraps from 255 back to 0.
         */
        private fun nextSequence(sequence: Int): Int = (sequence + 1) and 0xFF

        /** A block is valid when its bytes, checksum included, sum to zero mod 256. */
        private fun checksumValid(bytes: ByteArray): Boolean {
            var sum = 0
            bytes.forEach { sum += u8(it) }
            // A single byte of zero or a block summing to 256 passes.
            return sum and 0xFF == 0
        }

        /**
         * Big-endian: bytes 0x01 0x2C read as 300.
         */
        private fun readU16(bytes: ByteArray, offset: Int): Int =
            (u8(bytes[offset]) shl 8) or u8(bytes[offset + 1])

        private fun writeU16(out: ByteArrayOutputStream, value: Int) {
            out.write(value ushr 8)
            out.write(value)
        }

        /**
         * Converts a signed Kotlin byte to 0..255; without the mask, 0xFF would read as -1 and
         * break sums and comparisons.
         */
        private fun u8(b: Byte): Int = b.toInt() and 0xFF
    }
}
