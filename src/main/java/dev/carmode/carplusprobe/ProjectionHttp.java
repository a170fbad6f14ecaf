/*
 * Serves HTTP/1.1 on a `ServerSocket` whose accept thread hands each connection to a fixed pool of
 * 4 workers with a queue of 8; a connection that finds the pool full is closed at once. Each
 * worker loops over requests on its socket. `read` parses and strictly validates every request
 * (exact Host, Origin and fetch-site checks, size limits). The `Handler` answers, and `write`
 * sends the reply with fixed security headers. A connection stays open only if the client did not
 * ask to close it, the response was marked with `keepAlive()`, and one of two shared keep-alive
 * slots is free. `close` shuts the listener, every tracked socket and the pool.
 */
package dev.carmode.carplusprobe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Minimal HTTP/1.1 server backed by a small worker pool. High load queues
 *  briefly and then refuses connections, and only a few connections may be
 *  kept alive at once. */
public final class ProjectionHttp implements AutoCloseable {
    /**
     * Any exception or `LinkageError` thrown here is turned into a 503 JSON reply by `serve`.
     */
    public interface Handler { Response handle(Request request) throws Exception; }

    /**
     * Built by `read`; `remoteAddress` is filled in afterwards by `serve`.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String localAddress;
        public final Map<String, String> headers;
        public final byte[] body;
        public String remoteAddress = "";
        Request(String method, String path, String localAddress, Map<String, String> headers, byte[] body) {
            this.method = method; this.path = path; this.localAddress = localAddress;
            this.headers = headers; this.body = body;
        }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * `reusable` starts false, so every response closes its connection unless `keepAlive()` was
     * called on it.
     */
    public static final class Response {
        final int code; final String type; final byte[] body; boolean reusable; String cookie;
        public Response(int code, String type, byte[] body) {
            this.code = code; this.type = type; this.body = body;
        }
        Response keepAlive() { reusable = true; return this; }
        /**
         * The value is inserted as given into a cookie restricted to the /compat/frame path.
         */
        Response imageCookie(String value) {
            cookie = "carmode_image=" + value + "; Path=/compat/frame; HttpOnly; SameSite=Strict";
            return this;
        }
        public static Response json(int code, String body) {
            return new Response(code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The request that reaches this count is answered with Connection: close.
     */
    private static final int REQUESTS_PER_SOCKET = 128;
    private static final int REQUEST_TIMEOUT_MS = 5000;
    private static final int KEEP_ALIVE_TIMEOUT_MS = 1000;

    private final Handler handler;
    private final ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Core and maximum are both 4, so the pool never grows. With 8 queued tasks, a 13th concurrent
     * connection is rejected in `accept`.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));
    private final Semaphore keepAliveSlots = new Semaphore(2);
    private volatile boolean closed;

    public ProjectionHttp(int port, Handler handler) throws IOException {
        this.handler = handler;
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Port 0 lets the system choose a port, which `port()` then reports.
        server.bind(new InetSocketAddress(port), 8);
        new Thread(this::accept, "projection-http").start();
    }

    public int port() { return server.getLocalPort(); }

    /**
     * The socket is tracked before `execute`, so queued connections are also closed by `close`.
     * Failing to configure an accepted socket closes only that socket. Any other IOException in
     * this loop, including the one raised when the listener closes, shuts the whole server.
     */
    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                try {
                    socket.setSoTimeout(REQUEST_TIMEOUT_MS);
                    socket.setTcpNoDelay(true);
                } catch (IOException reset) {
                    try { socket.close(); } catch (IOException ignored) {}
                    continue;
                }
                sockets.add(socket);
                try {
                    pool.execute(() -> serve(socket));
                } catch (RejectedExecutionException refused) {
                    sockets.remove(socket); socket.close();
                }
            } catch (IOException e) { if (!closed) close(); }
        }
    }

    private void serve(Socket socket) {
        boolean keepAliveSlotHeld = false;
        // Try-with-resources on the existing socket closes it on every exit from the request loop.
        try (socket) {
            BufferedInputStream readable = new BufferedInputStream(socket.getInputStream());
            OutputStream writable = socket.getOutputStream();
            String local = socket.getLocalAddress().getHostAddress();
            String remote = socket.getInetAddress().getHostAddress();
            for (int served = 1; !closed && served <= REQUESTS_PER_SOCKET; served++) {
                // HTTP/1.1 persistent connections are useful, but an idle
                // or single keep-alive connection must not monopolize the
                // small pool.  The first request keeps its longer parsing
                // timeout; only a reusable, slot-holding connection drops to
                // the idle timeout before peeking at its next request.
                socket.setSoTimeout(keepAliveSlotHeld ? KEEP_ALIVE_TIMEOUT_MS : REQUEST_TIMEOUT_MS);
                // Peeks one byte so that a clean end of stream between requests ends the loop
                // quietly. A timeout while waiting escapes to the outer catch and closes the
                // connection.
                readable.mark(1);
                if (readable.read() == -1) break;
                readable.reset();
                // Once a request has begun, it always gets the full 5 s to arrive, even on a
                // connection holding a keep-alive slot.
                socket.setSoTimeout(REQUEST_TIMEOUT_MS);
                Response response;
                Request request = null;
                // Read the complete request first, then keep Handler
                // exceptions separate from input validation failures.
                boolean wantKeepAlive = false;
                try {
                    request = read(readable, local, socket.getLocalPort());
                    request.remoteAddress = remote;
                    wantKeepAlive = !closeRequested(request.headers.get("connection"));
                    response = handler.handle(request);
                } catch (BadRequest rejected) {
                    response = Response.json(rejected.code, "{\"error\":\"请求格式不正确\"}");
                } catch (SocketTimeoutException idle) {
                    break;
                } catch (Exception | LinkageError startingApi) {
                    response = Response.json(503, "{\"error\":\"投屏服务暂不可用，请查看手机状态\"}");
                }
                // Example: on request 128, `served < REQUESTS_PER_SOCKET` is false, so the reply
                // closes even a reusable connection.
                boolean keepAlive = wantKeepAlive && response.reusable
                        && served < REQUESTS_PER_SOCKET;
                // A slot is taken at most once per connection and held until it ends. If both
                // slots are busy, the reply says close.
                if (keepAlive && !keepAliveSlotHeld) {
                    keepAliveSlotHeld = keepAliveSlots.tryAcquire();
                    keepAlive = keepAliveSlotHeld;
                }
                write(writable, response, keepAlive);
                if (!keepAlive) break;
            }
        } catch (IOException ignored) {
        } finally {
            if (keepAliveSlotHeld) keepAliveSlots.release();
            sockets.remove(socket);
        }
    }

    /**
     * Matches comma-separated tokens without regard to case, so "keep-alive, Close" returns true.
     * A missing header means the connection stays open, as HTTP/1.1 expects.
     */
    private static boolean closeRequested(String header) {
        if (header == null) return false;
        for (String part : header.split(",")) if (part.trim().equalsIgnoreCase("close")) return true;
        return false;
    }

    /**
     * The reason phrase is always "Response". Keep-Alive advertises timeout=1 (1000 ms / 1000).
     * Headers are encoded as US-ASCII.
     */
    private static void write(OutputStream writable, Response response, boolean keepAlive) throws IOException {
        String connection = keepAlive
                ? "keep-alive\r\nKeep-Alive: timeout=" + (KEEP_ALIVE_TIMEOUT_MS / 1000) : "close";
        StringBuilder header = new StringBuilder().append("HTTP/1.1 ").append(response.code)
                .append(" Response\r\nContent-Type: ").append(response.type)
                .append("\r\nContent-Length: ").append(response.body.length)
                .append("\r\nConnection: ").append(connection)
                .append("\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n"
                        + "X-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\n"
                        + "Content-Security-Policy: default-src 'self'; script-src 'self'; "
                        + "style-src 'self'; connect-src 'self'; media-src 'self' blob:; "
                        + "object-src 'none'; frame-ancestors 'none'\r\n");
        if (response.cookie != null) header.append("Set-Cookie: ").append(response.cookie).append("\r\n");
        header.append("\r\n");
        writable.write(header.toString().getBytes(StandardCharsets.US_ASCII));
        writable.write(response.body);
        writable.flush();
    }

    /**
     * Extends IOException so it can pass through `line` and `read`, carrying the status code that
     * `serve` returns.
     */
    static final class BadRequest extends IOException {
        final int code;
        BadRequest(int code) { this.code = code; }
    }

    static Request read(InputStream in, String localAddress) throws IOException {
        // Uses 8787 as the port in the Host check.
        return read(in, localAddress, 8787);
    }

    static Request read(InputStream in, String localAddress, int port) throws IOException {
        // Splitting on single spaces with limit -1 keeps empty tokens. "GET / HTTP/1.1" gives 3
        // tokens, while a doubled space gives 4 and is rejected.
        String[] tokens = line(in, 4096).split(" ", -1);
        if (tokens.length != 3 || !tokens[2].equals("HTTP/1.1") || !tokens[1].startsWith("/")) {
            throw new BadRequest(400);
        }
        Map<String, String> headers = new HashMap<>();
        int headerBytes = 0;
        while (true) {
            String value = line(in, 8192);
            // The +2 counts the CRLF. The running total includes the blank terminating line and is
            // capped at 16 KiB.
            headerBytes += value.length() + 2;
            if (headerBytes > 16 * 1024) throw new BadRequest(431);
            if (value.isEmpty()) break;
            int colon = value.indexOf(':');
            if (colon < 1) throw new BadRequest(400);
            String key = value.substring(0, colon).toLowerCase(Locale.ROOT);
            // Names are lowercased and values trimmed. A name that repeats, such as a second
            // Cookie line, is rejected.
            if (headers.put(key, value.substring(colon + 1).trim()) != null) throw new BadRequest(400);
        }
        String host = headers.get("host");
        String origin = headers.get("origin");
        if (host == null || !host.matches("[a-zA-Z0-9.\\[\\]:_-]+")
                || headers.containsKey("transfer-encoding")) throw new BadRequest(400);
        String normalizedLocal = localAddress.contains(":") ? "[" + localAddress + "]" : localAddress;
        if (!(normalizedLocal + ":" + port).equals(host) && !sameIpv6Host(host, localAddress, port)) {
            throw new BadRequest(403);
        }
        // POST requires an Origin header, except for /compat/ paths that
        // carry the x-carmode-compat marker.  A supplied Origin must match
        // the Host.
        if (tokens[0].equals("POST") && origin == null
                && !(tokens[1].startsWith("/compat/")
                && "1".equals(headers.get("x-carmode-compat")))) throw new BadRequest(403);
        if (origin != null && !origin.equals("http://" + host)) throw new BadRequest(403);
        if ("cross-site".equals(headers.get("sec-fetch-site"))) throw new BadRequest(403);
        if (headers.containsKey("content-length")) {
            // This separate parse turns a non-numeric Content-Length into 400 rather than letting
            // a NumberFormatException reach the 503 handler.
            try {
                Integer.parseInt(headers.get("content-length"));
            } catch (NumberFormatException malformedContentLength) {
                throw new BadRequest(400);
            }
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        // The size is checked before the media type, so an oversized POST gets 413 even with the
        // wrong Content-Type.
        if (length < 0 || length > 128 * 1024) throw new BadRequest(413);
        if (tokens[0].equals("POST") && !headers.getOrDefault("content-type", "").startsWith("application/json")) {
            throw new BadRequest(415);
        }
        byte[] body = new byte[length];
        // A short read is retried until the declared length arrives. End of stream first gives
        // 400.
        for (int offset = 0; offset < length; ) {
            int read = in.read(body, offset, length - offset);
            if (read < 0) throw new BadRequest(400);
            offset += read;
        }
        return new Request(tokens[0], tokens[1], localAddress, headers, body);
    }

    /**
     * Compares a bracketed IPv6 Host with the local address by value, ignoring text form and
     * the local scope suffix. Bracketed literals are parsed without any name lookup.
     */
    private static boolean sameIpv6Host(String host, String localAddress, int port) {
        String suffix = "]:" + port;
        if (!localAddress.contains(":") || !host.startsWith("[") || !host.endsWith(suffix)) return false;
        int scope = localAddress.indexOf('%');
        String local = scope < 0 ? localAddress : localAddress.substring(0, scope);
        try {
            byte[] mine = InetAddress.getByName("[" + local + "]").getAddress();
            String literal = host.substring(0, host.length() - suffix.length() + 1);
            return Arrays.equals(mine, InetAddress.getByName(literal).getAddress());
        } catch (UnknownHostException malformed) {
            return false;
        }
    }

    /**
     * Reads single bytes up to LF, so nothing beyond the current line is consumed. More than `max`
     * bytes before the LF gives 431, and end of stream gives 400. The line must end in CRLF:
     * "\r\n" returns "", while a bare "\n" is rejected.
     */
    private static String line(InputStream in, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int value = in.read();
            if (value < 0) throw new BadRequest(400);
            if (value == '\n') break;
            if (output.size() >= max) throw new BadRequest(431);
            output.write(value);
        }
        byte[] bytes = output.toByteArray();
        if (bytes.length == 0 || bytes[bytes.length - 1] != '\r') throw new BadRequest(400);
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
    }

    /**
     * Closing the listener ends the accept loop, and closing the tracked sockets unblocks workers
     * stuck in reads. `shutdownNow` drops tasks still queued; their sockets were already closed
     * through the set.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }
}
