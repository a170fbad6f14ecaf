/*
 * Stand-in source (stubs/source): a small working replacement for the vendor's car-connection app
 * that LoopbackSession connects to on the phone. It is written from the app's side of the protocol
 * (Protocol, Handshake, SessionCrypto, PeerProof, AvcStream, AudioProtocol) and reuses Protocol as
 * the frame and field codec. start() binds 127.0.0.1 on the seven Protocol.Channel ports and an
 * acceptor thread takes one set of seven connections at a time (a set that stays incomplete, like
 * the app's port probe, is dropped). Session plays the peer's half of the handshake with values it
 * computes: version, MD_INFO, the MD5 proof over the app's nonce, auth result, a random seed under
 * the app's RSA key, then AES on every non-empty body; it echoes the requested video format, sends
 * MEDIA and TTS PCM, and after the app's start acknowledgement pumps SyntheticAvc access units on
 * VIDEO. Readers on the other channels decrypt and print what the app sends (touch, microphone);
 * the first end of stream or error on any channel half-closes all seven (closed a second later),
 * and the acceptor goes back to waiting for the next session. Options holds the wrong answers the
 * app's checks must catch, silences included, and the microphone request (0x10071, sent once
 * streaming has started). main() runs it from the command line (see README).
 */
package dev.carmode.source;

import dev.carmode.carplusprobe.Protocol;
import dev.carmode.carplusprobe.Protocol.Channel;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LoopbackSource implements Closeable {
    /** Answers the app must refuse, and the microphone request; the defaults are the right ones. */
    public static final class Options {
        /** Sent in 0x10002: 1 matches, 2 is the peer's refusal, anything else is unknown. */
        public int version = 1;
        /** Sends a proof over the wrong input. */
        public boolean wrongProof;
        /** Sent in 0x1004b: 1 passes, 0 is a failed self-check. */
        public int auth = 1;
        /** Sends one video frame as soon as the app's hello arrives. */
        public boolean earlyVideo;
        /** Sends an unlisted command right after MD_INFO. */
        public boolean unknownCommand;
        /** Half-closes this channel instead of streaming. */
        public Channel close;
        /** Stops VIDEO after this many frames, all sockets left open; negative streams on. */
        public int videoFrames = -1;
        /** Sends nothing at all after the app's start acknowledgement, all sockets left open. */
        public boolean silent;
        /** Asks for the phone's microphone (0x10071, capture preparation) once streaming has started. */
        public boolean micRequest;
    }

    private final Options options;
    private final Consumer<String> out;
    private final Map<Channel, ServerSocket> servers = new EnumMap<>(Channel.class);
    private volatile boolean running = true;
    private volatile Session current;
    private Thread acceptor;

    public LoopbackSource(Options options, Consumer<String> out) {
        this.options = options;
        this.out = out;
    }

    public void start() throws IOException {
        for (Channel channel : Channel.values()) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            servers.put(channel, server);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), channel.port));
            // The app connects the other six right after CMD; a set missing one is given up.
            if (channel != Channel.CMD) server.setSoTimeout(3000);
        }
        out.accept("SOURCE_LISTENING 127.0.0.1 ports 7240,8240,9240,9241,9242,9340,9440");
        acceptor = new Thread(this::accept, "loopback-source");
        acceptor.start();
    }

    private void accept() {
        while (running) {
            Map<Channel, Socket> sockets = new EnumMap<>(Channel.class);
            try {
                for (Channel channel : Channel.values()) {
                    Socket socket = servers.get(channel).accept();
                    socket.setTcpNoDelay(true);
                    sockets.put(channel, socket);
                }
                current = new Session(sockets);
                current.run();
            } catch (SocketTimeoutException incomplete) {
                out.accept("SESSION_INCOMPLETE connected=" + sockets.keySet());
                for (Socket socket : sockets.values()) closeQuietly(socket);
            } catch (IOException stopped) {
                if (running) out.accept("ACCEPT_FAILED " + stopped);
                for (Socket socket : sockets.values()) closeQuietly(socket);
            }
        }
    }

    /** Stops accepting, ends the current session and waits for the acceptor. */
    @Override public void close() {
        running = false;
        for (ServerSocket server : servers.values()) closeQuietly(server);
        Session session = current;
        if (session != null) session.end("SOURCE_STOPPED");
        try {
            if (acceptor != null) acceptor.join(5000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try { closeable.close(); } catch (IOException ignored) { }
    }

    private final class Session {
        private final Map<Channel, Socket> sockets;
        private final long started = System.currentTimeMillis();
        private final InputStream cmd;
        private volatile boolean ended, quiet;
        private volatile SecretKeySpec key;
        private volatile int fps = 30;

        Session(Map<Channel, Socket> sockets) throws IOException {
            this.sockets = sockets;
            cmd = sockets.get(Channel.CMD).getInputStream();
        }

        void run() {
            out.accept("SESSION_ACCEPTED");
            for (Channel channel : Channel.values())
                if (channel != Channel.CMD) thread(() -> read(channel), channel.name());
            String reason = "APP_CLOSED";
            try {
                handshake();
                while (!ended) command(next());
            } catch (IOException error) {
                if (!(error instanceof EOFException)) reason = "SESSION_FAILED " + error.getMessage();
            }
            end(reason);
        }

        private void handshake() throws IOException {
            Map<Integer, Object> hello = Protocol.parse(expect(0x18001));
            out.accept("HELLO version=" + Protocol.integer(hello, 1, -1) + "." + Protocol.integer(hello, 2, -1));
            if (options.earlyVideo) send(Channel.VIDEO, 0x20001, new SyntheticAvc(1280, 720).chunk(true));
            send(Channel.CMD, 0x10002, Protocol.fields(1, options.version));
            // MD_INFO: this host's name and system, and a vendor id drawn per session.
            String bSet = "LoopbackSource", model = System.getProperty("os.name") + " " + System.getProperty("os.arch");
            String vendor = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            send(Channel.CMD, 0x10004, Protocol.join(Protocol.text(4, bSet), Protocol.text(14, model), Protocol.text(20, vendor)));
            if (options.unknownCommand) send(Channel.CMD, 0x10099, new byte[0]);
            String challenge = Protocol.string(Protocol.parse(expect(0x18048)), 1);
            String nonce = challenge.substring(challenge.indexOf(';') + 1);
            String proof = md5("CARLIFE" + bSet + model + vendor + nonce + (options.wrongProof ? "?" : ""));
            send(Channel.CMD, 0x10049, Protocol.text(1, proof));
            out.accept("PROOF_RESULT " + Protocol.integer(Protocol.parse(expect(0x1804a)), 1, -1));
            Map<Integer, Object> identity = Protocol.parse(expect(0x18003));
            out.accept("APP_IDENTITY " + Protocol.string(identity, 4) + " " + Protocol.string(identity, 14)
                    + " sdk=" + Protocol.string(identity, 20));
            Map<Integer, Object> channel = Protocol.parse(expect(0x18027));
            out.accept("APP_CHANNEL " + Protocol.string(channel, 2) + " channel=" + Protocol.string(channel, 4));
            send(Channel.CMD, 0x1004b, Protocol.fields(1, options.auth));
            send(Channel.CMD, 0x10051, new byte[0]);
            out.accept("APP_FEATURES " + Protocol.integer(Protocol.parse(expect(0x18052)), 1, -1));
            send(Channel.CMD, 0x1006a, new byte[0]);
            String publicKey = Protocol.string(Protocol.parse(expect(0x1806b)), 1);
            // The AES key is the first 16 characters of a random UUID: hex digits and dashes.
            byte[] seed = UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.US_ASCII);
            send(Channel.CMD, 0x1006c, Protocol.text(1, Base64.getEncoder().encodeToString(rsa(publicKey, seed))));
            expect(0x1806d);
            key = new SecretKeySpec(seed, "AES");
            out.accept("SESSION_KEY_READY");
            send(Channel.CMD, 0x1006e, new byte[0]);
            Map<Integer, Object> request = Protocol.parse(expect(0x18007));
            int width = (int) Protocol.integer(request, 1, -1), height = (int) Protocol.integer(request, 2, -1);
            fps = (int) Protocol.integer(request, 3, -1);
            send(Channel.CMD, 0x10008, Protocol.fields(1, width, 2, height, 3, fps));
            out.accept("VIDEO_FORMAT " + width + "x" + height + "@" + fps);
            thread(this::media, "MEDIA-PCM");
            thread(this::tts, "TTS-PCM");
            expect(0x18009);
            out.accept("STREAMING");
            quiet = options.silent;
            if (options.micRequest) send(Channel.CMD, 0x10071, new byte[0]);
            if (options.close != null) {
                out.accept("CHANNEL_CLOSED " + options.close);
                sockets.get(options.close).shutdownOutput();
            } else thread(() -> video(width, height), "VIDEO-PUMP");
        }

        /** After the handshake: answers a frame-rate request, prints the rest. */
        private void command(Protocol.Frame frame) throws IOException {
            if (frame.id == 0x1800c) {
                fps = (int) Protocol.integer(Protocol.parse(frame.body), 1, fps);
                send(Channel.CMD, 0x1000d, Protocol.fields(1, fps));
            } else if (frame.id == 0x18072) out.accept("MICROPHONE_READY");
        }

        private Protocol.Frame next() throws IOException {
            Protocol.Frame frame = Protocol.read(cmd, Channel.CMD);
            if (frame == null) throw new EOFException("CMD closed by app");
            byte[] body = decrypt(frame.body);
            out.accept("CMD_RX " + Protocol.hex(frame.id) + " length=" + body.length);
            return new Protocol.Frame(frame.id, frame.timestamp, body);
        }

        private byte[] expect(int id) throws IOException {
            Protocol.Frame frame = next();
            if (frame.id != id) throw new IOException("expected " + Protocol.hex(id) + ", app sent " + Protocol.hex(frame.id));
            return frame.body;
        }

        /** Encrypts every non-empty body except raw MEDIA PCM once the key is on. */
        private void send(Channel channel, int id, byte[] body) throws IOException {
            if (quiet) return;
            byte[] wire = key == null || body.length == 0 || id == 0x30006 ? body : crypt(Cipher.ENCRYPT_MODE, body);
            long timestamp = channel == Channel.VIDEO ? (System.currentTimeMillis() - started) / 1000
                    : System.currentTimeMillis() - started;
            Socket socket = sockets.get(channel);
            socket.getOutputStream().write(Protocol.encode(channel, new Protocol.Frame(id, timestamp, wire)));
            socket.getOutputStream().flush();
            if (channel == Channel.CMD) out.accept("CMD_TX " + Protocol.hex(id) + " length=" + body.length);
        }

        private void video(int width, int height) {
            SyntheticAvc avc = new SyntheticAvc(width, height);
            long frames = 0;
            try {
                // An IDR (with SPS and PPS) first and then about once a second, P pictures between.
                while (!ended && frames != options.videoFrames) {
                    send(Channel.VIDEO, 0x20001, avc.chunk(frames % Math.max(1, fps) == 0));
                    if (++frames == 1) out.accept("VIDEO_STARTED " + width + "x" + height);
                    Thread.sleep(1000 / Math.max(1, fps));
                }
            } catch (IOException | InterruptedException error) {
                end("VIDEO " + error.getMessage());
            }
        }

        /** Music: 44.1 kHz stereo 16-bit, a 440 Hz tone in 20 ms packets, sent raw. */
        private void media() {
            try {
                send(Channel.MEDIA, 0x30001, Protocol.fields(1, 44100, 2, 2, 3, 16));
                for (long packet = 0; !ended; packet++) {
                    send(Channel.MEDIA, 0x30006, tone(44100, 2, 440, packet * 882, 882));
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException error) {
                end("MEDIA " + error.getMessage());
            }
        }

        /** Prompt: one half-second 16 kHz mono 880 Hz tone, encrypted, then END. */
        private void tts() {
            try {
                send(Channel.TTS, 0x40001, Protocol.fields(1, 16000, 2, 1, 3, 16));
                for (int packet = 0; packet < 25 && !ended; packet++) {
                    send(Channel.TTS, 0x40003, tone(16000, 1, 880, packet * 320L, 320));
                    Thread.sleep(20);
                }
                send(Channel.TTS, 0x40002, new byte[0]);
                out.accept("TTS_SENT");
            } catch (IOException | InterruptedException error) {
                end("TTS " + error.getMessage());
            }
        }

        /** Reads what the app sends on a data channel; its end of stream ends the session. */
        private void read(Channel channel) {
            try {
                InputStream in = sockets.get(channel).getInputStream();
                for (Protocol.Frame frame; (frame = Protocol.read(in, channel)) != null; ) {
                    byte[] body = decrypt(frame.body);
                    if (channel == Channel.TOUCH) out.accept("TOUCH_RX " + Protocol.hex(frame.id) + " " + touch(body));
                    else out.accept(channel + "_RX " + Protocol.hex(frame.id) + " length=" + body.length);
                }
                end("APP_CLOSED");
            } catch (IOException error) {
                end(channel + " " + error.getMessage());
            }
        }

        /**
         * Every channel is half-closed first so the app reads an orderly end; the readers go on
         * draining what the app sent before its own end, and the sockets close a second later.
         */
        synchronized void end(String reason) {
            if (ended) return;
            ended = true;
            for (Socket socket : sockets.values()) try { socket.shutdownOutput(); } catch (IOException ignored) { }
            out.accept("SESSION_ENDED " + reason);
            thread(() -> {
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                for (Socket socket : sockets.values()) closeQuietly(socket);
            }, "CLOSE");
        }

        private void thread(Runnable body, String name) {
            Thread thread = new Thread(body, "loopback-source-" + name);
            thread.setDaemon(true);
            thread.start();
        }

        private byte[] decrypt(byte[] body) throws IOException {
            return key == null || body.length == 0 ? body : crypt(Cipher.DECRYPT_MODE, body);
        }

        private byte[] crypt(int mode, byte[] data) throws IOException {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(mode, key);
                return cipher.doFinal(data);
            } catch (GeneralSecurityException error) {
                throw new IOException("AES failed", error);
            }
        }
    }

    /**
     * A decrypted TOUCH body in TouchPacket's layout: varint fields 1 action, 2/3 x/y of slot 0,
     * 4/5 x/y of slot 1 when two pointers are down; the low byte of a two-pointer action is 5
     * (pointer down) or 6 (pointer up) with the slot above it.
     */
    private static String touch(byte[] body) throws IOException {
        Map<Integer, Object> fields = Protocol.parse(body);
        int action = (int) Protocol.integer(fields, 1, -1);
        String[] names = {"DOWN", "UP", "MOVE", "CANCEL", "?", "POINTER_DOWN", "POINTER_UP"};
        String text = (action & 0xff) < names.length ? names[action & 0xff] : "action=" + action;
        if (action > 0xff) text += " slot=" + (action >>> 8);
        text += " x=" + Protocol.integer(fields, 2, -1) + " y=" + Protocol.integer(fields, 3, -1);
        if (fields.containsKey(4))
            text += " x1=" + Protocol.integer(fields, 4, -1) + " y1=" + Protocol.integer(fields, 5, -1);
        return text;
    }

    private static byte[] rsa(String publicKey, byte[] seed) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))), new SecureRandom());
            return cipher.doFinal(seed);
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new IOException("app's RSA key unusable", error);
        }
    }

    private static String md5(String input) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (GeneralSecurityException error) {
            throw new IOException("MD5 unavailable", error);
        }
    }

    /** 16-bit little-endian sine samples from sample index first on, the same on every channel. */
    private static byte[] tone(int rate, int channels, int hz, long first, int samples) {
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, p = 0; i < samples; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * hz * (first + i) / rate));
            for (int c = 0; c < channels; c++) { pcm[p++] = (byte) value; pcm[p++] = (byte) (value >> 8); }
        }
        return pcm;
    }

    /**
     * Options: --version=N, --wrong-proof, --auth=N, --early-video, --unknown-command,
     * --close=CHANNEL, --video-frames=N, --silent, --mic-request. Runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        Options options = new Options();
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("--version=")) options.version = Integer.parseInt(value);
            else if (arg.equals("--wrong-proof")) options.wrongProof = true;
            else if (arg.startsWith("--auth=")) options.auth = Integer.parseInt(value);
            else if (arg.equals("--early-video")) options.earlyVideo = true;
            else if (arg.equals("--unknown-command")) options.unknownCommand = true;
            else if (arg.startsWith("--close=")) options.close = Channel.valueOf(value);
            else if (arg.startsWith("--video-frames=")) options.videoFrames = Integer.parseInt(value);
            else if (arg.equals("--silent")) options.silent = true;
            else if (arg.equals("--mic-request")) options.micRequest = true;
            else throw new IllegalArgumentException("unknown option " + arg);
        }
        new LoopbackSource(options, System.out::println).start();
    }
}
