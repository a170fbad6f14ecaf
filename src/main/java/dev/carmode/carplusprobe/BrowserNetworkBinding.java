/*
 * Decides whether the network route behind the browser page's URL still exists, given fresh
 * candidate lists from ProjectionAddresses. If some candidates match the page URL, only those
 * entries are compared; otherwise the whole list of distinct URLs is compared. observe reports a
 * first absence as MISSING and tolerates it for GRACE_MS. It returns REPLACED when the absence
 * lasts that long or when a different route appears.
 */
package dev.carmode.carplusprobe;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Tracks the stable local network route selected for the currently exposed browser page. */
final class BrowserNetworkBinding {
    enum Change { STABLE, MISSING, RECOVERED, REPLACED }

    private static final long GRACE_MS = 12_000;

    private final String localAddress;
    private final String url;
    private final Set<ProjectionAddresses.Entry> originalRoutes;
    private final List<String> fallbackUrls;
    private long missingSince = -1;

    BrowserNetworkBinding(String localAddress, int port,
            List<ProjectionAddresses.Entry> preferred) {
        this.localAddress = localAddress;
        // A null local address gives a null url that matches no candidate, which forces the
        // URL-list comparison.
        url = localAddress == null ? null : "http://" + localAddress + ":" + port;
        originalRoutes = matching(preferred);
        fallbackUrls = originalRoutes.isEmpty()
                ? ProjectionAddresses.urls(ProjectionAddresses.distinctUrls(preferred)) : null;
    }

    /**
     * With no fixed local address, any address is accepted.
     */
    boolean accepts(String localAddress) {
        return this.localAddress == null || this.localAddress.equals(localAddress);
    }

    boolean awaitingRoute() {
        return fallbackUrls == null && missingSince >= 0;
    }

    private Set<ProjectionAddresses.Entry> matching(List<ProjectionAddresses.Entry> candidates) {
        Set<ProjectionAddresses.Entry> found = new HashSet<>();
        for (ProjectionAddresses.Entry candidate : candidates) {
            if (candidate.url.equals(url)) found.add(candidate);
        }
        return found;
    }

    Change observe(List<ProjectionAddresses.Entry> candidates, long nowMs) {
        if (missingSince >= 0 && nowMs - missingSince >= GRACE_MS) return Change.REPLACED;

        boolean stable;
        if (fallbackUrls != null) {
            List<String> available = ProjectionAddresses.urls(
                    ProjectionAddresses.distinctUrls(candidates));
            stable = fallbackUrls.equals(available);
            // An empty candidate list counts as missing rather than replaced.
            if (!stable && !candidates.isEmpty()) return Change.REPLACED;
        } else {
            Set<ProjectionAddresses.Entry> current = matching(candidates);
            stable = originalRoutes.equals(current);
            if (!stable && !current.isEmpty()) {
                // A one-to-one change on the same interface index and name is treated as missing
                // rather than replaced, unless the observed entry has a nonzero networkHandle.
                if (current.size() != 1 || originalRoutes.size() != 1) return Change.REPLACED;
                ProjectionAddresses.Entry original = originalRoutes.iterator().next();
                ProjectionAddresses.Entry observed = current.iterator().next();
                if (observed.networkHandle != 0
                        || original.interfaceIndex != observed.interfaceIndex
                        || !original.interfaceName.equals(observed.interfaceName)) {
                    return Change.REPLACED;
                }
            }
        }

        if (stable) {
            boolean recovered = missingSince >= 0;
            missingSince = -1;
            return recovered ? Change.RECOVERED : Change.STABLE;
        }
        // Example: a route first seen missing at 1000 ms returns MISSING, calls up to 12999 ms
        // return STABLE, and the call at 13000 ms returns REPLACED at the top.
        if (missingSince < 0) {
            missingSince = nowMs;
            return Change.MISSING;
        }
        return Change.STABLE;
    }
}
