/*
 * Exports the LogBook zip into the public Downloads collection on a background thread and
 * publishes progress as an immutable State. start() claims the single running slot and spawns
 * write(), which inserts a pending MediaStore entry, streams the archive into it, then publishes
 * it. Callers poll state() and may mark a finished export unavailable.
 */
package dev.carmode.carplusprobe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogExport {
    public static final String DIRECTORY = "Download/CarPlusMVP/";
    private final ContentResolver resolver;
    private final LogBook logs;
    /**
     * Replaced whole rather than mutated, so a reader of the volatile field always sees a matching
     * running, uri, name and error.
     */
    private volatile State state = new State(false, null, "", "");

    public LogExport(Context context, LogBook logs) {
        this.resolver = context.getApplicationContext().getContentResolver();
        this.logs = logs;
    }

    public State state() { return state; }

    public synchronized boolean start() {
        // One export at a time; running stays true until write() stores its final state.
        if (state.running) return false;
        // Millisecond precision keeps the names of back-to-back exports distinct.
        String name = "CarPlus-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS",
            Locale.ROOT).format(new Date()) + ".zip";
        state = new State(true, null, name, "");
        new Thread(() -> write(name), "carmode-log-export").start();
        return true;
    }

    private void write(String name) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
            values.put(MediaStore.Downloads.RELATIVE_PATH, DIRECTORY);
            // IS_PENDING 1 hides the entry from other apps until the update below clears it.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Downloads insert returned no URI");
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) throw new IOException("Downloads stream unavailable");
                logs.exportZip(stream);
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            // Publishing must touch exactly one row; anything else counts as failure and goes
            // through the same cleanup.
            if (resolver.update(uri, values, null, null) != 1)
                throw new IOException("Downloads publish failed");
            logs.add("LOG_EXPORTED", name);
            state = new State(false, uri, name, "");
        } catch (Exception error) {
            // Removes the partial entry so no incomplete zip stays in Downloads; a cleanup failure
            // is logged and the original error is still reported.
            if (uri != null) try {
                resolver.delete(uri, null, null);
            } catch (Exception cleanup) {
                logs.add("EXPORT_CLEANUP_FAILED", cleanup.toString());
            }
            logs.add("EXPORT_FAILED", error.toString());
            state = new State(false, null, name, "导出失败，请重试");
        }
    }

    public synchronized void unavailable() {
        // Ignored while an export runs, so it cannot overwrite the state that write() is about to
        // set.
        if (!state.running)
            state = new State(false, null, "", "导出文件无法读取，请重新导出");
    }

    public static final class State {
        public final boolean running;
        public final Uri uri;
        public final String name;
        public final String error;
        private State(boolean running, Uri uri, String name, String error) {
            this.running = running;
            this.uri = uri;
            this.name = name;
            this.error = error;
        }
    }
}
