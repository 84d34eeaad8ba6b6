/*
 * Loads and saves the route list as a gzip-compressed GPX file in app-private storage, with the
 * class lock keeping reads and saves from overlapping. Loading reads the current file if it exists
 * and the old-named file otherwise. Saving runs on a new thread, writes the current file and then
 * removes the old one. An empty list removes both files instead.
 */
package com.sybelia.sailwear.rte_wpt_service;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Route;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class RouteStorage {

    public static List<Route> loadRoutes(final Context context) {
        GpxFile gpxFile = new GpxFile();
        synchronized (RouteStorage.class) {
            File currentRouteFile = new File(context.getFilesDir(), context.getString(R.string.rte_filename));
            File oldRouteFile =
                    new File(context.getFilesDir(), context.getString(R.string.rte_filename_old));
            // When the current file is absent, the old file is passed even if it does not exist
            // either.
            gpxFile.readFile(currentRouteFile.exists() ? currentRouteFile : oldRouteFile);
        }
        return gpxFile.getRoutes();
    }

    /**
     * Returns at once; the list is not copied here, so the saver thread reads the caller's list
     * later.
     */
    public static void saveRoutes(final Context context, final List<Route> routes) {
        class  RouteSaver implements Runnable {
            @Override
            public void run() {
                synchronized (RouteStorage.class) {
                    if (routes.size() > 0) {
                        GZIPOutputStream stream;
                        BufferedWriter writer;
                        try {
                            stream = new GZIPOutputStream(context.openFileOutput(context.getString(R.string.rte_filename), Context.MODE_PRIVATE));
                            writer = new BufferedWriter(new OutputStreamWriter(stream));
                            try {
                                GpxFile.writeRoutes(writer, routes);
                            } finally {
                                // Closed on a failed write too, so the file is not left open.
                                writer.close();
                            }
                            // Reached only after writing and closing succeed, so a failed save
                            // skips deleting the old file.
                            deleteFile(context, context.getString(R.string.rte_filename_old));
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        // With no routes both files are deleted, so no stored routes remain.
                        deleteFile(context, context.getString(R.string.rte_filename));
                        deleteFile(context, context.getString(R.string.rte_filename_old));
                    }
                }
            }

            private void deleteFile(Context context, String filename) {
                File file = new File(context.getFilesDir(), filename);
                if (file.exists())
                    file.delete();
            }
        }
        // Each save starts its own thread; the class lock makes overlapping saves run one after
        // another.
        Thread rs = new Thread(new RouteSaver());
        rs.start();
    }

}
