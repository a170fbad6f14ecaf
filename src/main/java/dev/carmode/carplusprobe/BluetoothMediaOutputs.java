/*
 * Filters a list of audio outputs so that Bluetooth media outputs survive only when their address
 * is connected on a matching Bluetooth profile proxy, while every other output type passes through
 * untouched. Each connectedOnly call first asks every Profile to obtain its proxy if it lacks one.
 * It then reads connected addresses from the ready proxies and matches candidates by profile and
 * upper-cased address. Profile callbacks arrive asynchronously and lock the outer object, so proxy
 * state changes, close and filtering never interleave. A one-line summary is logged only when it
 * differs from the previous call.
 */
package dev.carmode.carplusprobe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Filters Bluetooth media outputs down to devices connected on a ready profile; other outputs pass through. */
final class BluetoothMediaOutputs implements AutoCloseable {
    static final String CONNECT_PERMISSION = "android.permission.BLUETOOTH_CONNECT";

    /**
     * Minimum gap between proxy requests for one profile, so a failed or disconnected profile is
     * asked for again at most once every ten seconds.
     */
    private static final long PROXY_RETRY_MS = 10_000;

    private final Context context;
    private final AudioPlayback.Events events;
    private final BluetoothAdapter adapter;
    private final Profile[] profiles = {
            new Profile(BluetoothProfile.A2DP),
            new Profile(BluetoothProfile.LE_AUDIO),
            new Profile(BluetoothProfile.HEARING_AID),
    };

    /**
     * Once true, filtering reports closed and proxies that connect afterwards are closed on
     * arrival.
     */
    private boolean closed;
    /**
     * Last logged summary; it starts empty, so the first call always logs.
     */
    private String lastStatus = "";

    BluetoothMediaOutputs(Context context, AudioPlayback.Events events) {
        this.context = context.getApplicationContext();
        this.events = events;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
    }

    static boolean isMedia(AudioDeviceInfo device) {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    /**
     * When no profile is ready or any check fails, readyProfiles stays empty, so every Bluetooth
     * media candidate is dropped and only non-Bluetooth outputs come back.
     */
    synchronized AudioDeviceInfo[] connectedOnly(AudioDeviceInfo[] candidates) {
        String status;
        Map<Integer, Set<String>> readyProfiles = new HashMap<>();
        int readyCount = 0;
        int connectedCount = 0;
        try {
            status = "ready";
            if (closed) {
                status = "closed";
            } else if (context.checkSelfPermission(CONNECT_PERMISSION)
                    != PackageManager.PERMISSION_GRANTED) {
                status = "permission-missing";
            } else if (adapter == null || !adapter.isEnabled()) {
                status = "bluetooth-off";
            } else {
                long nowMs = SystemClock.elapsedRealtime();
                for (Profile entry : profiles) {
                    entry.ensure(nowMs);
                    // A proxy that has disconnected keeps its reference but is not ready, so it
                    // contributes nothing until it is requested again.
                    if (entry.proxy == null || !entry.ready) continue;
                    Set<String> addresses = new HashSet<>();
                    try {
                        for (BluetoothDevice device : entry.proxy.getConnectedDevices()) {
                            String address = device.getAddress();
                            if (address != null && !address.isEmpty()) {
                                // Addresses are upper-cased here and for candidates, so a case
                                // difference between the Bluetooth and audio APIs does not drop a
                                // connected device.
                                addresses.add(address.toUpperCase(Locale.ROOT));
                            }
                        }
                        readyProfiles.put(entry.id, addresses);
                        readyCount++;
                        connectedCount += addresses.size();
                    } catch (RuntimeException ignored) {
                        // Profiles whose query fails are skipped.
                    }
                }
                if (readyCount == 0) status = "profiles-pending";
            }
        } catch (RuntimeException ignored) {
            status = "service-unavailable";
            readyProfiles.clear();
            readyCount = 0;
            connectedCount = 0;
        }

        List<AudioDeviceInfo> connectedDevices = new ArrayList<>();
        int ignored = 0;
        for (AudioDeviceInfo candidate : candidates) {
            if (!isMedia(candidate)) {
                connectedDevices.add(candidate);
                continue;
            }
            // A candidate is kept only if its own profile is ready and lists its address; a
            // profile with no entry or a null address counts it as ignored.
            Set<String> connected = readyProfiles.get(profileFor(candidate));
            String address = candidate.getAddress();
            if (connected != null && address != null && connected.contains(address.toUpperCase(Locale.ROOT))) {
                connectedDevices.add(candidate);
            } else {
                ignored++;
            }
        }

        String next = "state=" + status + " readyProfiles=" + readyCount
                + " connectedMediaDevices=" + connectedCount
                + " ignoredBluetoothPorts=" + ignored;
        // Logging only on change keeps repeated calls with the same outcome from flooding the
        // event log.
        if (!next.equals(lastStatus)) {
            lastStatus = next;
            events.log("AUDIO_BLUETOOTH_STATE", next + "; no Bluetooth settings changed");
        }
        return connectedDevices.toArray(new AudioDeviceInfo[0]);
    }

    private int profileFor(AudioDeviceInfo device) {
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return BluetoothProfile.A2DP;
        if (type == AudioDeviceInfo.TYPE_HEARING_AID) return BluetoothProfile.HEARING_AID;
        // BLE headset and BLE speaker outputs both map to LE Audio; isMedia has already excluded
        // every other type.
        return BluetoothProfile.LE_AUDIO;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (Profile entry : profiles) entry.release();
    }

    private final class Profile implements BluetoothProfile.ServiceListener {
        final int id;
        BluetoothProfile proxy;
        boolean ready;
        boolean pending;
        /**
         * Starts one retry gap in the past so the first ensure call passes the gap check: with
         * nowMs 0, 0 minus -10000 equals the 10000 limit.
         */
        long requestedAt = -PROXY_RETRY_MS;

        Profile(int id) {
            this.id = id;
        }

        void ensure(long nowMs) {
            // Skips while a proxy is usable or a request is outstanding; after a disconnect, the
            // stale proxy is released below before asking again.
            if (ready || pending) return;
            if (nowMs - requestedAt < PROXY_RETRY_MS) return;
            if (proxy != null) release();
            requestedAt = nowMs;
            pending = true;
            try {
                // A false return or an exception clears pending, so the next attempt waits only
                // for the retry gap.
                if (!adapter.getProfileProxy(context, this, id)) pending = false;
            } catch (RuntimeException ignored) {
                pending = false;
            }
        }

        void release() {
            BluetoothProfile current = proxy;
            proxy = null;
            ready = false;
            pending = false;
            if (current != null) {
                try { adapter.closeProfileProxy(id, current); } catch (RuntimeException ignored) {}
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile service) {
            synchronized (BluetoothMediaOutputs.this) {
                // Proxies delivered after close, or for a different profile, are closed at once
                // rather than stored.
                if (closed || profile != id) {
                    try { adapter.closeProfileProxy(profile, service); } catch (RuntimeException ignored) {}
                    return;
                }
                if (proxy != null && proxy != service) release();
                proxy = service;
                ready = true;
                pending = false;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            synchronized (BluetoothMediaOutputs.this) {
                // The proxy is kept but marked unusable; the next ensure after the retry gap
                // releases it and requests a new one.
                ready = false;
                pending = false;
            }
        }
    }
}
