/*
 * Persists the waypoint list the same way routes are stored: as a gzip-compressed GPX file in
 * app-private storage, guarded by the class lock. Loading prefers the current file and falls back
 * to the old-named one. Saving runs on a fresh thread, writes the current file and then deletes
 * the old one. An empty list deletes both files instead, so no stored waypoints remain.
 */
package com.sybelia.sailwear.rte_wpt_service;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Waypoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class WaypointStorage {

    public static List<Waypoint> loadWaypoints(final Context context)  {
        GpxFile gpxFile = new GpxFile();
        synchronized (WaypointStorage.class) {
            File currentWaypointFile = new File(context.getFilesDir(), context.getString(R.string.wpt_filename));
            File oldWaypointFile =
                    new File(context.getFilesDir(), context.getString(R.string.wpt_filename_old));
            // If the current file is absent, the old file is read whether or not it exists.
            gpxFile.readFile(currentWaypointFile.exists() ? currentWaypointFile : oldWaypointFile);
        }
        return gpxFile.getWaypoints();
    }

    /**
     * Returns before anything is written; the caller's list is not copied and is read later by the
     * saver thread.
     */
    public static void saveWaypoints(final Context context, final List<Waypoint> waypoints) {
        class  WaypointSaver implements Runnable {
            @Override
            public void run() {
                synchronized (WaypointStorage.class) {
                    if (waypoints.size() > 0) {
                        GZIPOutputStream stream;
                        BufferedWriter writer;
                        try {
                            stream = new GZIPOutputStream(context.openFileOutput(context.getString(R.string.wpt_filename), Context.MODE_PRIVATE));
                            writer = new BufferedWriter(new OutputStreamWriter(stream));
                            try {
                                GpxFile.writeWaypoints(writer, waypoints);
                            } finally {
                                // Closed on a failed write too, so the file is not left open.
                                writer.close();
                            }
                            // Reached only after writing and closing succeed, so an error leaves
                            // the old file in place.
                            deleteFile(context, context.getString(R.string.wpt_filename_old));
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        // With an empty list nothing is written; both files are removed.
                        deleteFile(context, context.getString(R.string.wpt_filename));
                        deleteFile(context, context.getString(R.string.wpt_filename_old));
                    }
                }
            }
            private void deleteFile(Context context, String filename) {
                File file = new File(context.getFilesDir(), filename);
                if (file.exists())
                    file.delete();
            }
        }
        // One thread per save; the shared class lock orders it with loads and other saves.
        Thread ws = new Thread(new WaypointSaver());
        ws.start();
    }
}
