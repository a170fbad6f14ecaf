/*
 * Gates browser access behind a single locally approved session. A browser calls request to open a
 * pending ticket, the local side calls decide to allow or deny it, and the browser then reads
 * state and grant using the ticket secret. Only one ticket can be pending and only one grant can
 * be active; valid and keep check and refresh that grant, and it lapses after IDLE_MS without a
 * keep. Every public call that reads deadlines runs expire first. reset bumps the generation, so
 * decisions tied to an earlier start are refused.
 */
package dev.carmode.carplusprobe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * A single browser session that must be approved locally.
 * The grant expires after sixty quiet seconds.
 */
public final class BrowserAccess {
    public static final long IDLE_MS = 60_000;
    public static final long REQUEST_MS = 120_000;

    /**
     * Each key may make at most MAX_BURST requests per RATE_MS window; separately, all keys
     * together may make at most MAX_MINUTE requests per sixty-second window.
     */
    private static final long RATE_MS = 30_000;
    private static final int MAX_BURST = 5;
    private static final int MAX_MINUTE = 20;
    /**
     * Caps on remembered tickets and rate buckets; when a map is full, its oldest inserted entry
     * is evicted.
     */
    private static final int MAX_TICKETS = 16;
    private static final int MAX_KEYS = 32;

    private final LongSupplier clock;
    private final SecureRandom random = new SecureRandom();
    private final LinkedHashMap<String, Ticket> tickets = new LinkedHashMap<>();
    /**
     * Per-key buckets holding the window start and the request count.
     */
    private final LinkedHashMap<String, long[]> rates = new LinkedHashMap<>();

    private boolean enabled;
    /**
     * Incremented by every reset; each ticket carries the value current when it was created.
     */
    private long generation;
    /**
     * The active grant, or empty when there is none; activeUntil holds its idle deadline.
     */
    private String active = "";
    private long activeUntil;
    private Ticket pending;
    /**
     * Start time and request count of the global sixty-second window.
     */
    private long window;
    private int requests;

    public static final class Ticket {
        public final String id;
        public final String secret;
        public final String label;
        public final String client;
        public final long generation;
        public final long expires;
        /**
         * Moves from pending to allowed, denied, cancelled or expired; grant is set only when
         * allowed.
         */
        private String state = "pending";
        private String grant = "";

        Ticket(String id, String secret, String label, String client, long generation, long expires) {
            this.id = id;
            this.secret = secret;
            this.label = label;
            this.client = client;
            this.generation = generation;
            this.expires = expires;
        }
    }

    BrowserAccess(LongSupplier clock) {
        this.clock = clock;
    }

    public BrowserAccess() {
        // Uses monotonic milliseconds, so changes to the wall clock do not shorten or stretch
        // deadlines.
        this(() -> System.nanoTime() / 1_000_000);
    }

    public synchronized void start() {
        reset();
        enabled = true;
    }

    public synchronized void reset() {
        generation++;
        enabled = false;
        active = "";
        activeUntil = 0;
        pending = null;
        tickets.clear();
        rates.clear();
        requests = 0;
        window = clock.getAsLong();
    }

    private String key() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    private void expire() {
        long now = clock.getAsLong();
        if (now >= activeUntil && !active.isEmpty()) active = "";
        if (pending != null && now >= pending.expires) {
            pending.state = "expired";
            pending = null;
        }
        Iterator<Ticket> iterator = tickets.values().iterator();
        while (iterator.hasNext()) {
            // Tickets are kept for five minutes past their expiry so state can still report them,
            // then dropped.
            if (now - iterator.next().expires > 300_000) iterator.remove();
        }
    }

    public synchronized Ticket request(String key, String client, String label) {
        expire();
        if (!enabled) throw new IllegalStateException("stopped");
        if (client == null || !client.matches("[a-f0-9]{32,64}")) {
            throw new IllegalArgumentException("client");
        }
        if (pending != null) {
            // A repeat from the same client with the same label gets the existing ticket back and
            // is not counted against the limits.
            if (pending.client.equals(client) && pending.label.equals(label)) return pending;
            throw new IllegalStateException("busy");
        }

        long now = clock.getAsLong();
        if (now - window >= 60_000) {
            window = now;
            requests = 0;
        }
        // The global count is raised before the per-key check, so a request refused by its key's
        // burst limit still uses up the minute budget.
        if (++requests > MAX_MINUTE) throw new IllegalStateException("limited");

        long[] bucket = rates.get(key);
        if (bucket == null) {
            if (rates.size() >= MAX_KEYS) rates.remove(rates.keySet().iterator().next());
            bucket = new long[]{now, 0};
            rates.put(key, bucket);
        }
        // Example: a key's sixth request within thirty seconds of its bucket start throws limited;
        // once thirty seconds have passed, the count restarts.
        if (now - bucket[0] >= RATE_MS) {
            bucket[0] = now;
            bucket[1] = 0;
        }
        if (++bucket[1] > MAX_BURST) throw new IllegalStateException("limited");

        if (tickets.size() >= MAX_TICKETS) tickets.remove(tickets.keySet().iterator().next());
        // The id and the secret are separate random keys, and the secret is needed to read state
        // or grant.
        pending = new Ticket(key(), key(), label, client, generation, now + REQUEST_MS);
        tickets.put(pending.id, pending);
        return pending;
    }

    public synchronized Ticket pending() {
        expire();
        return pending;
    }

    /** Requests a ticket and approves it right away, returning the grant. */
    public synchronized String claim(String key, String client, String label) {
        expire();
        // Refuses while a grant is active, then runs request and decide on the same ticket under
        // this lock.
        if (authorized()) throw new IllegalStateException("occupied");
        Ticket ticket = request(key, client, label);
        if (!decide(ticket.id, ticket.generation, true)) throw new IllegalStateException("stopped");
        return grant(ticket.id, ticket.secret);
    }

    public synchronized boolean decide(String id, long generation, boolean allow) {
        expire();
        // A generation that differs from the ticket's, as after a reset, refuses the decision.
        if (!enabled || pending == null || pending.generation != generation || !equal(pending.id, id)) {
            return false;
        }
        Ticket target = pending;
        pending = null;
        target.state = allow ? "allowed" : "denied";
        if (allow) {
            // Each approval issues a fresh grant and replaces any earlier one.
            active = key();
            activeUntil = clock.getAsLong() + IDLE_MS;
            target.grant = active;
        }
        return true;
    }

    public synchronized String state(String id, String secret) {
        expire();
        Ticket ticket = tickets.get(id);
        if (!enabled || ticket == null || !equal(ticket.secret, secret)) return "expired";
        // An allowed ticket whose grant is no longer active, for example after revoke, a later
        // approval or idle expiry, reads as revoked.
        if (ticket.state.equals("allowed") && !valid(ticket.grant)) return "revoked";
        return ticket.state;
    }

    public synchronized String grant(String id, String secret) {
        return state(id, secret).equals("allowed") ? tickets.get(id).grant : "";
    }

    public synchronized boolean valid(String grant) {
        expire();
        return enabled && !active.isEmpty() && equal(active, grant);
    }

    public synchronized boolean keep(String grant) {
        if (!valid(grant)) return false;
        // Each keep moves the idle deadline to sixty seconds from now.
        activeUntil = clock.getAsLong() + IDLE_MS;
        return true;
    }

    public synchronized boolean authorized() {
        expire();
        return enabled && !active.isEmpty();
    }

    public synchronized void revoke() {
        active = "";
        activeUntil = 0;
        if (pending != null) {
            pending.state = "cancelled";
            pending = null;
        }
    }

    public synchronized void cancel(String id, String secret) {
        Ticket ticket = tickets.get(id);
        // Only the currently pending ticket can be cancelled, and only with its secret.
        if (ticket != null && equal(ticket.secret, secret) && ticket == pending) {
            ticket.state = "cancelled";
            pending = null;
        }
    }

    static boolean equal(String left, String right) {
        // Null on either side compares unequal; MessageDigest.isEqual compares the whole byte
        // arrays rather than stopping at the first differing byte.
        return left != null && right != null
                && MessageDigest.isEqual(
                        left.getBytes(StandardCharsets.UTF_8),
                        right.getBytes(StandardCharsets.UTF_8));
    }
}
