/*
 * Keeps the app's diagnostic log: each add() call is filtered by LogPolicy, written as one JSON
 * line to diagnostics.jsonl, mirrored to current-session.jsonl for the open connection, kept in an
 * in-memory ring for snapshot(), and echoed to Logcat. begin() and finish() bracket a connection
 * with SESSION_BEGIN and SESSION_SUMMARY, which drive session-file rotation, the per-session dedup
 * set and the session-active marker. The CarPlay methods feed state into the ConnectionTrace
 * between those two calls. All mutating methods share one monitor, so log writes, clear() and
 * exports never interleave. At startup, a crash trace or an unfinished session left on disk
 * becomes a header prepended to every snapshot.
 */
package dev.carmode.carplusprobe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class LogBook {
    /**
     * Cap on the in-memory ring; older lines are dropped from the front, while the files on disk
     * keep them.
     */
    private static final int MAX_LINES = 2000;
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private final Set<String> seen = new HashSet<>(); // dedup of first occurrence per stage+tts-bit, reset per session
    /**
     * Count of lines dropped by LogPolicy since construction or the last clear(); reported in the
     * exported info.txt.
     */
    private long suppressed;
    /**
     * Volatile so detailed() can read it without the lock; writes go through the synchronized
     * setter.
     */
    private volatile boolean detailed = true;
    /**
     * file is the rolling all-sessions log, directory holds every log file, and active is a marker
     * that exists from SESSION_BEGIN until the open connection's SESSION_SUMMARY.
     */
    private final File file, directory, active;
    private final File current; // complete current session, mirrored from SESSION_BEGIN
    /**
     * Text prepended to every snapshot, built once in the constructor from what the last run left
     * on disk; only clear() empties it.
     */
    private String previous = "";
    /**
     * The trace opened by the latest begin(); lines from any other trace bypass dedup and are not
     * mirrored to the current-session file.
     */
    private ConnectionTrace connection;
    private boolean sessionStarted; // until the first SESSION_BEGIN nothing is mirrored to current-session.jsonl
    /**
     * Package version code, or -1 when the lookup fails; stamped on every JSON line.
     */
    final long versionCode;
    private final Context context;

    public LogBook(Context context) {
        this.context = context;
        long version = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.getLongVersionCode();
        } catch (Exception ignored) {
        }
        versionCode = version;
        directory = new File(context.getFilesDir(), "logs-v1");
        directory.mkdirs();
        file = new File(directory, "diagnostics.jsonl");
        current = new File(directory, "current-session.jsonl");
        active = new File(directory, "session-active");
        // Uses the same 64 KiB limit that crash() writes, so the whole stored trace is shown;
        // reading happens before any logging, so the files are seen as the last run left them.
        String crash = readTail(new File(directory, "last-crash.txt"), 65536);
        if (!crash.isEmpty())
            previous += "════ 上次记录的异常堆栈 ════\n" + crash + "\n";
        if (active.exists()) // previous session ended without SESSION_SUMMARY
            previous += "════ 上次会话未记录正常结束（原因未知） ════\n"
                + readTail(current, 32768) + "\n";
        // The closing header is added only when earlier text exists, so a clean start gives an
        // empty prefix.
        if (!previous.isEmpty())
            previous += "════ 本次日志 ════\n";
    }

    synchronized ConnectionTrace begin(String output, String detail) {
        // Replaces connection before logging SESSION_BEGIN, so that line counts as the current
        // connection's and is mirrored into the fresh session file.
        connection = new ConnectionTrace(output, SystemClock.elapsedRealtime());
        add(connection, "SESSION_BEGIN",
            detail + " output=" + output);
        return connection;
    }
    synchronized void fault(ConnectionTrace trace, String reason) {
        trace.fault(reason, SystemClock.elapsedRealtime());
    }
    synchronized void carPlay(ConnectionTrace trace, long attempt,
                              String phase, String state, String faultStage) {
        long elapsed = SystemClock.elapsedRealtime();
        // A fault named CARPLAY_ plus faultStage is recorded only when carPlayState returns true
        // and a stage was given; both calls share one elapsed timestamp.
        if (trace.carPlayState(attempt, phase, state, elapsed) && faultStage != null)
            trace.fault("CARPLAY_" + faultStage, elapsed);
    }
    synchronized void carPlayScreen(ConnectionTrace trace, long attempt, String screen) {
        trace.carPlayScreen(attempt, screen);
    }
    synchronized void carPlayBluetooth(ConnectionTrace trace, long attempt, String state) {
        trace.carPlayBluetooth(attempt, state);
    }
    synchronized void carPlayEvent(ConnectionTrace trace, long attempt, String event) {
        trace.carPlayEvent(attempt, event, SystemClock.elapsedRealtime());
    }
    synchronized void finish(ConnectionTrace trace, String result) {
        long elapsed = SystemClock.elapsedRealtime();
        // Results starting with USER_ and the three listed names end the trace without a fault;
        // any other result is first recorded as a fault under its own name.
        if (!result.startsWith("USER_") && !Arrays.asList(
            "TASK_REMOVED", "SERVICE_DESTROYED", "VIDEO_SIZE_COMPATIBILITY").contains(result))
            trace.fault(result, elapsed);
        trace.finish(result, elapsed);
        // The summary is logged while connection still equals trace, so the line reaches
        // current-session.jsonl and deletes the session-active marker; clearing connection first
        // would skip both.
        add(trace, "SESSION_SUMMARY", trace.summary(SystemClock.elapsedRealtime()));
        // Only the open connection is cleared; finishing an older trace leaves a newer one in
        // place.
        if (connection == trace) connection = null;
    }

    public void add(String stage, String message) {
        add(null, stage, message);
    }

    synchronized void add(ConnectionTrace trace, String stage, String message) {
        long elapsed = SystemClock.elapsedRealtime();
        if (trace != null) trace.observe(stage, elapsed);
        // Clearing before the dedup check makes each session start with every stage unseen.
        if (stage.equals("SESSION_BEGIN")) seen.clear();
        // First occurrence per stage is tracked per session, with audio split into TTS and media.
        String dedup = stage.equals("AUDIO_TIMING") || stage.equals("AUDIO_OUTPUT")
            ? stage + (message.contains("TTS ") ? "_TTS" : "_MEDIA") : stage;
        // && binds tighter than ||, so lines from a trace other than connection count as first
        // without touching seen; otherwise seen.add is true only the first time a key appears.
        // Example: two AUDIO_OUTPUT lines containing "TTS " in one session both map to
        // AUDIO_OUTPUT_TTS; the first is kept, the second is dropped unless detailed is on.
        boolean first = trace != null && trace != connection || seen.add(dedup);
        if (!LogPolicy.keep(stage, detailed, first)) {
            // Suppressed lines reach neither the files, the ring nor Logcat.
            suppressed++;
            return;
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                Locale.ROOT).format(new Date());
            JSONObject json = new JSONObject()
                .put("time", time)
                .put("elapsedMs", elapsed)
                .put("versionCode", versionCode)
                .put("stage", stage)
                .put("message", message);
            if (trace != null) json.put("connectionId", trace.id);
            String line = json.toString() + "\n";
            // Rotation, pruning and the marker happen before this line is appended, so the new
            // current-session file starts with SESSION_BEGIN.
            if (stage.equals("SESSION_BEGIN")) {
                // Rotate *before* starting the new current snapshot to avoid overwriting it immediately.
                if (current.exists()) {
                    current.renameTo(new File(directory, "session-" + System.currentTimeMillis() + ".jsonl"));
                }
                // Keep only the newest five history sessions.
                File[] history = directory.listFiles((folder, name) -> name.startsWith("session-") && name.endsWith(".jsonl"));
                if (history != null) {
                    // Names embed currentTimeMillis, so while those values have equal length, name
                    // order is age order; with seven files, indexes 0 and 1 are deleted and five
                    // remain.
                    Arrays.sort(history, Comparator.comparing(File::getName));
                    for (int index = 0; index < history.length - 5; index++)
                        history[index].delete();
                }
                sessionStarted = true;
                // Appends one byte, creating the marker if absent; its existence is what the
                // constructor checks.
                append(active, new byte[] {1});
            }
            // Only the open connection's summary ends the session on disk; a summary for an older
            // trace leaves the marker.
            if (stage.equals("SESSION_SUMMARY") && trace == connection) active.delete();
            // Checked before appending, so the file can pass 2 MiB by one line; one earlier
            // generation is kept, and it is deleted first so the rename has a free target.
            if (file.length() > 2L * 1024L * 1024L) {
                File old = new File(directory, "diagnostics.previous.jsonl");
                old.delete();
                file.renameTo(old);
            }
            byte[] bytes = line.getBytes("UTF-8");
            append(file, bytes);
            // Mirroring starts after the first SESSION_BEGIN and takes untraced lines plus the
            // open connection's lines.
            if (sessionStarted && (trace == null || trace == connection)) {
                // Unlike diagnostics.jsonl, this file is truncated rather than rotated when it
                // passes 2 MiB.
                if (current.length() > 2L * 1024L * 1024L) current.delete();
                append(current, bytes);
            }
            // Characters 11 to 22 of the timestamp are HH:mm:ss.SSS, so ring lines read time,
            // stage, message; snapshot() relies on the spaces around the stage.
            recent.addLast(time.substring(11, 23) + " " + stage + " " + message);
            while (recent.size() > MAX_LINES) recent.removeFirst();
            Log.i("CarPlusMVP", stage + " " + message);
        } catch (Exception exception) {
            Log.e("CarPlusMVP", "diagnostic file failure", exception);
        }
    }

    public boolean detailed() { return detailed; }
    public synchronized void detailed(boolean enabled) {
        detailed = enabled;
        // LOG_POLICY is not a telemetry stage, so this line is kept whatever the new setting.
        add("LOG_POLICY", "detailed=" + enabled + "; essential events and first telemetry per stage/session retained; applies to own files/panel/Logcat only; saved across launches");
    }
    private static void append(File target, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target, true)) {
            stream.write(bytes);
        }
    }

    public synchronized String snapshot() {
        return snapshot(true);
    }

    public synchronized String snapshot(boolean complete) {
        List<String> lines = new ArrayList<>(recent);
        // Example: with 1000 ring lines the bound starts at index 600; if complete is false and
        // the last SESSION_BEGIN is at 900, output starts there, but at 500 it stays at 600, as it
        // does with no SESSION_BEGIN.
        int start = Math.max(0, lines.size() - 400); // show at most the last 400 lines
        if (!complete) // start at the most recent SESSION_BEGIN within that bound
            for (int index = lines.size() - 1; index >= 0; index--)
                if (lines.get(index).contains(" SESSION_BEGIN ")) { start = Math.max(start, index); break; }
        StringBuilder builder = new StringBuilder(previous);
        for (int index = start; index < lines.size(); index++)
            builder.append(lines.get(index)).append('\n');
        return builder.toString();
    }
    public synchronized void clear() {
        recent.clear();
        previous = "";
        seen.clear();
        suppressed = 0;
        // Every file except the session-active marker is deleted, including history, crash trace
        // and current-session file, so an open session still reads as unfinished if the app dies;
        // LOG_CLEARED then starts a new diagnostics.jsonl.
        File[] existing = directory.listFiles();
        if (existing != null)
            for (File item : existing) if (!item.equals(active)) item.delete();
        add("LOG_CLEARED",
            "existing logs removed by user; recording policy and active session retained");
    }

    /**
     * Returns the last maximum bytes of target decoded as UTF-8, or an empty string if it is
     * missing or unreadable; the int cast is bounded by maximum.
     */
    private static String readTail(File target, int maximum) {
        if (!target.isFile()) return "";
        try (RandomAccessFile reader = new RandomAccessFile(target, "r")) {
            int size = (int) Math.min(reader.length(), maximum);
            byte[] bytes = new byte[size];
            reader.seek(reader.length() - size);
            reader.readFully(bytes);
            return new String(bytes, "UTF-8");
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Overwrites last-crash.txt with at most 64 KiB of the stack trace for the next constructor to
     * show; any error is ignored.
     */
    public synchronized void crash(Throwable throwable) {
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            byte[] bytes = writer.toString().getBytes("UTF-8");
            try (FileOutputStream stream = new FileOutputStream(new File(directory, "last-crash.txt"))) {
                stream.write(bytes, 0, Math.min(bytes.length, 65536));
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized void export(OutputStream output) throws IOException {
        // The older generation is written first, giving one oldest-first JSONL stream; missing
        // files are skipped.
        for (String name : new String[] {"diagnostics.previous.jsonl", "diagnostics.jsonl"}) {
            File item = new File(directory, name);
            if (item.exists()) copy(item, output);
        }
    }

    /**
     * Holds the lock for the whole archive, so add() from other threads waits until the export
     * finishes and the copied files cannot change mid-copy.
     */
    public synchronized void exportZip(OutputStream output) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("info.txt"));
            String versionName = "unknown";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            String note = "package=" + context.getPackageName() +
                "\nversion=" + versionName + "\nversionCode=" + versionCode +
                "\ndevice=" + Build.MANUFACTURER + " " + Build.MODEL +
                "\nSDK=" + Build.VERSION.SDK_INT +
                "\nsource=" + ((ProbeApplication) context.getApplicationContext()).selectedSource() +
                "\ndetailedLogs=" + detailed +
                "\nsuppressedRepeatedTelemetry=" + suppressed + "\n" +
                "Source is the native car component; logs/counters do not establish visual/audio acceptance.\n" +
                "No session keys or PCM/video payload are exported.\n";
            zip.write(note.getBytes("UTF-8"));
            zip.closeEntry();
            // Include currently live state even though its file has not been completed by SESSION_SUMMARY.
            if (connection != null) {
                zip.putNextEntry(new ZipEntry("active-connection.txt"));
                LoopbackSession live = ((ProbeApplication) context.getApplicationContext()).session;
                // Audio snapshots are added only when the application's live session belongs to
                // this connection; otherwise just the trace summary is written.
                String audioTiming = live != null && live.connectionTrace == connection ?
                    live.audio.timingSnapshot() : "";
                if (live != null && live.connectionTrace == connection && live.carPlayAudio != null)
                    audioTiming += "\n" + live.carPlayAudio.mediaSnapshot();
                String status = "connectionId=" + connection.id + " " +
                    connection.summary(SystemClock.elapsedRealtime()) + "\n" +
                    audioTiming + "\n";
                zip.write(status.getBytes("UTF-8"));
                zip.closeEntry();
            }
            // Every regular file in the log directory is stored under its own name, in name order;
            // subdirectories are skipped.
            File[] files = directory.listFiles();
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File item : files) {
                    if (!item.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(item.getName()));
                    copy(item, zip);
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Streams in 8 KiB chunks until read returns -1; output is left open for the caller.
     */
    private static void copy(File source, OutputStream output) throws IOException {
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) >= 0;)
                output.write(buffer, 0, count);
        }
    }
}
