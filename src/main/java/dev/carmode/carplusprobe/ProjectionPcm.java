/*
 * Resamples media and TTS audio events, in 8- or 16-bit mono or stereo at the source rate, into
 * two stereo ring buffers at the output rate, and mixes them into little-endian 16-bit stereo
 * blocks. accept() handles stream control and feeds PCM through Lane.pcm(), which converts the
 * data by linear interpolation. block() and readUpTo() take frames from both lanes at once. While
 * TTS is present, media is ducked to 30% and TTS is mixed in at 90%; when navigationAbove is set,
 * TTS is muted. Media can also be held back until a prefill amount, an end-of-stream signal or a
 * timeout is reached. The public methods that change state are synchronized on this object.
 */
package dev.carmode.carplusprobe;

import java.util.Arrays;

/** Mixes the media and TTS lanes into interleaved 16-bit stereo blocks at the output rate. */
public final class ProjectionPcm {
    /**
     * FRAMES is 20 ms at 48 kHz (960 / 48000).
     */
    static final int RATE = 48_000, FRAMES = 960;
    private final int outputRate;
    private final Lane media, tts;
    /**
     * These counters change only inside synchronized methods, but as public fields they can be
     * read without the lock.
     */
    public long inputBytes, nonzeroSamples, droppedFrames;
    /**
     * Counts frames that a ready, unpaused media lane, having received some input, could not
     * supply to block().
     */
    public volatile long mediaUnderrunFrames;
    private final int capacity, mediaPrefillFrames, mediaPrefillTimeoutFrames;
    /**
     * -1 means media is flowing. Zero or more counts the frames output while media waited for its
     * prefill.
     */
    private int mediaPrimingFrames;
    private boolean mediaEnded;

    public ProjectionPcm() { this(RATE); }
    public ProjectionPcm(int outputRate) { this(outputRate, 0); }
    ProjectionPcm(int outputRate, int mediaPrefillMs) { this(outputRate, mediaPrefillMs, 200); }
    ProjectionPcm(int outputRate, int mediaPrefillMs, int mediaCapacityMs) {
        if (outputRate != 48_000 && outputRate != 44_100)
            throw new IllegalArgumentException("Unsupported PCM output rate");
        this.outputRate = outputRate;
        // Sizes are in frames; for example, 200 ms at 44100 Hz gives 8820 frames. With zero
        // prefill, mediaPrefillFrames is 0, so media is always ready.
        capacity = mediaCapacityMs * outputRate / 1_000;
        mediaPrefillFrames = mediaPrefillMs * outputRate / 1_000;
        mediaPrefillTimeoutFrames = (mediaPrefillMs + 40) * outputRate / 1_000;
        media = new Lane(); tts = new Lane();
    }

    public synchronized void accept(boolean ttsStream, AudioProtocol.Event event) {
        Lane lane = ttsStream ? tts : media;
        switch (event.kind) {
            case INIT -> { reset(lane); lane.format = event.format; lane.paused = false; }
            // STOP and PAUSE both discard queued audio, and the lane ignores PCM until INIT or
            // RESUME.
            case STOP, PAUSE -> { reset(lane); lane.paused = true; }
            case RESUME -> lane.paused = false;
            case END -> {
                // END keeps the queued samples so they can drain. It discards the partial-frame
                // bytes and restarts interpolation timing, and for media it makes mediaReady()
                // true.
                lane.carry = new byte[0]; lane.nextOut = 0; lane.inputFrames = 0;
                if (lane == media) mediaEnded = true;
            }
            case PCM -> {
                if (lane.format == null || lane.paused)
                    return;
                // A single chunk longer than 600 ms of audio clears the lane instead of being queued.
                if (event.pcm.length > lane.format.bytesPerSecond() * 3 / 5) {
                    reset(lane);
                    return;
                }
                if (lane == media) mediaEnded = false;
                inputBytes += event.pcm.length;
                lane.pcm(event.pcm);
            }
            default -> { }
        }
    }

    private void reset(Lane lane) {
        lane.reset();
        if (lane == media) { mediaPrimingFrames = 0; mediaEnded = false; }
    }
    public synchronized void clear() { reset(media); reset(tts); }
    public boolean pending() { return pending(false); }
    public synchronized boolean pending(boolean withTts) {
        // Media counts only once ready. TTS counts only when withTts is false.
        return (media.size > 0 && mediaReady()) || (!withTts && tts.size > 0);
    }

    /**
     * For example, 4800 queued frames at 48000 Hz report 100 ms.
     */
    public synchronized int mediaQueuedMs() { return media.size * 1000 / outputRate; }
    synchronized byte[] readUpTo(boolean navigationAbove, int maxFrames) {
        if (navigationAbove) reset(tts);
        // The frame count follows the fuller lane, capped at maxFrames. The method returns null
        // only when both lanes are empty; media that is not ready still yields silence in the
        // block.
        int frames = Math.min(maxFrames, Math.max(media.size, tts.size));
        return frames > 0 ? block(navigationAbove, frames) : null;
    }

    private boolean mediaReady() {
        return mediaPrimingFrames < 0 || media.size >= mediaPrefillFrames
                || mediaEnded || mediaPrimingFrames >= mediaPrefillTimeoutFrames;
    }

    public byte[] block(boolean navigationAbove) { return block(navigationAbove, FRAMES); }
    /**
     * Priming step: an underrun counts the shortfall and sets priming back to 0, so unless the
     * lane has ended or reached its prefill it waits again. A full read sets it to -1. While not
     * ready, output frames count toward the timeout. For example, a 100 ms prefill at 48 kHz times
     * out after 140 ms (6720 frames), which is seven 960-frame blocks.
     */
    public synchronized byte[] block(boolean navigationAbove, int frames) {
        boolean mediaOutput = mediaReady();
        if (mediaOutput) {
            if (!media.paused && media.inputFrames > 0 && media.size < frames) {
                mediaUnderrunFrames += frames - media.size;
                mediaPrimingFrames = 0;
            } else if (media.size > 0) mediaPrimingFrames = -1;
        } else if (media.size > 0) mediaPrimingFrames += frames;
        byte[] out = new byte[frames * 4];
        // Ducking is decided once per block, from whether TTS had samples at the start.
        boolean ducking = !navigationAbove && tts.size > 0;
        for (int frame = 0; frame < frames; frame++) {
            int mediaLeft = mediaOutput ? media.sample(0) : 0;
            int mediaRight = mediaOutput ? media.sample(1) : 0;
            int ttsLeft = tts.sample(0), ttsRight = tts.sample(1);
            // For example, media at 10000 with TTS at 10000 gives 3000 + 9000 = 12000 before
            // clamping.
            if (ducking) { mediaLeft = mediaLeft * 3 / 10; mediaRight = mediaRight * 3 / 10; }
            int left = clamp(mediaLeft + (navigationAbove ? 0 : ttsLeft * 9 / 10)) ;
            int right = clamp(mediaRight + (navigationAbove ? 0 : ttsRight * 9 / 10));
            // Each frame is written as left then right, low byte first.
            out[frame * 4] = (byte) left; out[frame * 4 + 1] = (byte) (left >> 8);
            out[frame * 4 + 2] = (byte) right; out[frame * 4 + 3] = (byte) (right >> 8);
            if (mediaOutput) media.advance();
            tts.advance();
        }
        // Once ended media has drained, priming returns to 0, so the next stream primes again
        // after new PCM clears mediaEnded.
        if (mediaEnded && media.size == 0) mediaPrimingFrames = 0;
        return out;
    }

    private static int clamp(int value) { return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)); }

    private final class Lane {
        /**
         * Interleaved left/right shorts for capacity frames. head indexes the oldest frame.
         */
        final short[] samples = new short[capacity * 2];
        AudioProtocol.Format format;
        byte[] carry = new byte[0];
        int head, size, previousL, previousR;
        long nextOut, inputFrames;
        boolean paused;

        void reset() { head = size = 0; carry = new byte[0]; nextOut = inputFrames = 0; }
        int sample(int channel) { return size == 0 ? 0 : samples[head * 2 + channel]; }
        void advance() { if (size > 0) { head = (head + 1) % capacity; size--; } }
        void append(int left, int right) {
            // When the ring is full, the oldest frame is overwritten and counted as dropped.
            if (size == capacity) { advance(); droppedFrames++; }
            int tail = (head + size) % capacity;
            samples[tail * 2] = (short) left; samples[tail * 2 + 1] = (short) right;
            size++;
        }
        int read(byte[] b, int i) {
            // 16-bit input is signed little-endian. 8-bit input is unsigned around 128 and scaled
            // by 256, so 0 becomes -32768 and 255 becomes 32512.
            return format.bits == 16 ? (short) ((b[i] & 255) | (b[i + 1] << 8))
                    : ((b[i] & 255) - 128) * 256;
        }
        void pcm(byte[] input) {
            byte[] data = new byte[carry.length + input.length];
            System.arraycopy(carry, 0, data, 0, carry.length);
            System.arraycopy(input, 0, data, carry.length, input.length);
            int frameSize = format.frameBytes();
            int limit = data.length - data.length % frameSize;
            // Trailing bytes that do not make a whole frame are kept for the next call. For
            // example, 10 bytes with 4-byte frames process 8 bytes and carry 2.
            carry = Arrays.copyOfRange(data, limit, data.length);
            for (int offset = 0; offset < limit; offset += frameSize) {
                int left = read(data, offset);
                int right = format.channels == 1 ? left : read(data, offset + format.bits / 8);
                if (left != 0 || right != 0) nonzeroSamples++;
                // The first frame seeds the previous values, so interpolation starts at that
                // sample rather than at zero.
                if (inputFrames == 0) { previousL = left; previousR = right; }
                // Every output frame whose time nextOut/outputRate falls at or before this input
                // frame is emitted, interpolated between the previous and current input. For
                // example, with 44100 Hz in and 48000 Hz out, on the second input frame nextOut=1
                // gives a numerator of 44100, placing it 44100/48000 of the way from the first
                // input frame to the second.
                while (nextOut * format.rate <= inputFrames * outputRate) {
                    long numerator = nextOut * format.rate - (inputFrames - 1L) * outputRate;
                    append(previousL + (int) ((left - previousL) * numerator / outputRate),
                            previousR + (int) ((right - previousR) * numerator / outputRate));
                    nextOut++;
                }
                previousL = left; previousR = right; inputFrames++;
            }
        }
    }
}
