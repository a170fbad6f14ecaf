/*
 * Turns a device's interface addresses into the URLs a car browser can open, tagged with the kind
 * of network they sit on. select runs each candidate through classify, keeps only private or
 * link-local IPv4 addresses on interfaces that are not blocked, sorts them by kind and then by
 * URL, and drops repeated URLs. display and urls format the result for the screen or as a plain
 * sorted list; allowsEasyConnInterface reuses the same classification for a separate yes-or-no
 * check.
 */
package dev.carmode.carplusprobe;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ProjectionAddresses {
    private ProjectionAddresses() {}

    /**
     * Declaration order is also the sort priority in routes, so Wi-Fi addresses come first;
     * BLOCKED never reaches an Entry because routes drops it.
     */
    public enum Kind {
        WIFI("Wi-Fi 地址"),
        HOTSPOT("手机热点地址"),
        ETHERNET("有线网络地址"),
        LAN("局域网地址"),
        BLOCKED("");
        public final String label;
        Kind(String label) { this.label = label; }
    }

    public static final class Candidate {
        final String name;
        final InetAddress address;
        final int interfaceIndex;
        final long networkHandle;

        Candidate(String name, InetAddress address, int interfaceIndex, long networkHandle) {
            this.name = name; this.address = address; this.interfaceIndex = interfaceIndex; this.networkHandle = networkHandle;
        }

        public Candidate(String name, InetAddress address) { this(name, address, 0, 0L); }
    }

    public static final class Entry {
        public final Kind kind;
        public final String url;
        final String interfaceName;
        final int interfaceIndex;
        final long networkHandle;

        Entry(Kind kind, String url, String interfaceName, int interfaceIndex, long networkHandle) {
            this.kind = kind; this.url = url; this.interfaceName = interfaceName;
            this.interfaceIndex = interfaceIndex; this.networkHandle = networkHandle;
        }

        public Entry(Kind kind, String url) { this(kind, url, "", 0, 0L); }

        /**
         * Equality ignores kind, so two entries with the same URL and interface details are equal
         * even when they are classified differently.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Entry)) return false;
            Entry entry = (Entry) other;
            return url.equals(entry.url) && interfaceName.equals(entry.interfaceName) &&
                    interfaceIndex == entry.interfaceIndex && networkHandle == entry.networkHandle;
        }

        @Override public int hashCode() { return Objects.hash(url, interfaceName, interfaceIndex, networkHandle); }
    }

    static Kind classify(String name, Kind network) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The name checks come first, so a blocked prefix such as "rmnet0" is rejected even when
        // the network hint says Wi-Fi or Ethernet.
        if (network == Kind.BLOCKED || lower.startsWith("ccmni") || lower.startsWith("rmnet") ||
                lower.startsWith("pdp") || lower.startsWith("wwan") || lower.startsWith("tun") ||
                lower.startsWith("tap") || lower.startsWith("vti") || lower.startsWith("ipsec") ||
                lower.startsWith("p2p")) return Kind.BLOCKED;
        if (network == Kind.ETHERNET) return Kind.ETHERNET;
        // Hotspot names are checked before the Wi-Fi hint, so "ap0" stays HOTSPOT even when the
        // network reports Wi-Fi.
        if (lower.matches("(?:ap|softap|swlan|wlan_ap|wifi_ap)\\d+")) return Kind.HOTSPOT;
        if (network == Kind.WIFI) return Kind.WIFI;
        if (lower.equals("wlan0") || lower.equals("wifi0")) return Kind.WIFI;
        // Without a hint, "wlan0" counts as WIFI (checked just above) but "wlan1" falls to LAN;
        // unknown names end as BLOCKED.
        if (lower.matches("(?:wlan|wifi)\\d+")) return Kind.LAN;
        if (lower.matches("(?:eth|en|usb|rndis)\\d+")) return Kind.ETHERNET;
        return Kind.BLOCKED;
    }

    static boolean allowsEasyConnInterface(String name, boolean wifiNetwork, boolean allowLocal) {
        if (name == null || name.isEmpty()) return false;
        Kind kind = classify(name, wifiNetwork ? Kind.WIFI : null);
        // When the network is Wi-Fi, only a WIFI result passes, so a hotspot-named interface is
        // refused; otherwise allowLocal must be set and the kind must be HOTSPOT, WIFI or LAN.
        if (wifiNetwork) return kind == Kind.WIFI;
        return allowLocal && (kind == Kind.HOTSPOT || kind == Kind.WIFI || kind == Kind.LAN);
    }

    static List<Entry> routes(List<Candidate> values, Map<String, Kind> networks, int port) {
        List<Entry> result = new ArrayList<>();
        for (Candidate value : values) {
            InetAddress address = value.address;
            // A missing map entry gives a null hint, which leaves the decision to the interface
            // name alone.
            Kind kind = classify(value.name, networks.get(value.name));
            if (kind != Kind.BLOCKED && address instanceof Inet4Address && !address.isLoopbackAddress() &&
                    (address.isSiteLocalAddress() || address.isLinkLocalAddress())) {
                result.add(new Entry(kind, "http://" + address.getHostAddress() + ":" + port, value.name,
                        value.interfaceIndex, value.networkHandle));
            }
        }
        result.sort((left, right) -> {
            int order = Integer.compare(left.kind.ordinal(), right.kind.ordinal());
            return order == 0 ? left.url.compareTo(right.url) : order;
        });
        return result;
    }

    static List<Entry> distinctUrls(List<Entry> values) {
        List<Entry> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Keeps the first entry for each URL; after the sort in routes, that is the one with the
        // highest-priority kind.
        for (Entry value : values) if (seen.add(value.url)) result.add(value);
        return result;
    }

    public static List<Entry> select(List<Candidate> values, Map<String, Kind> networks, int port) {
        return distinctUrls(routes(values, networks, port));
    }

    public static List<String> urls(List<Entry> values) {
        List<String> result = new ArrayList<>();
        for (Entry value : values) result.add(value.url);
        // The result is re-sorted alphabetically, so the kind order from routes is lost here.
        Collections.sort(result);
        return result;
    }

    public static String display(List<Entry> values) {
        StringBuilder result = new StringBuilder();
        for (Entry value : values) {
            // A blank line separates entries, and each entry shows its kind label above its URL.
            if (result.length() > 0) result.append("\n\n");
            result.append(value.kind.label).append('\n').append(value.url);
        }
        return result.toString();
    }
}
