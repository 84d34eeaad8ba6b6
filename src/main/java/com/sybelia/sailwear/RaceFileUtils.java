package com.sybelia.sailwear;

import android.content.Context;

import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Race;

import java.io.File;
import java.io.IOException;

/**
 * Routines for saving and loading race files of the .gpz type.
 */
public class RaceFileUtils {

    /**
     * Build a standard filename for a race file.  The filename will be based on the start time of
     * the race, followed by a "_" and then the name of the associated route, if any.  The
     * extension will be ".gpz".
     *
     * @return String containing the standard filename
     */
    private static String buildRaceFileName(Context context, Race race) {
        // A start time of 0 means the race has no recorded start, so the time of the first track
        // point is used; the name then still begins with a millisecond timestamp and saving and
        // deleting build the same name.
        long time = race.getStartTime();
        if (time == 0 && race.getTrack() != null && race.getTrack().size() > 0)
            time = race.getTrack().getTrackPoints().get(0).getTime();
        // Fallback name for a race with no route; a route's name replaces it.
        String name = context.getString(R.string.default_race_name);
        if (race.getRoute() != null) {
            name = race.getRoute().getName();
        }
        // Example: start time 1000 with route "Harbour" gives "1000_Harbour.gpz".
        return Long.toString(time) + "_" + name + ".gpz";
    }

    /**
     * Delete a race file for race.
     * @param context Context for this activity.
     * @param race The race to be deleted.
     * @return true if file was deleted.
     */
    public static boolean deleteRaceFile(Context context, Race race) {
        String raceDirName = context.getString(R.string.race_dir);
        File raceDir = context.getDir(raceDirName, Context.MODE_PRIVATE);
        // The file is found by rebuilding its name from the race, so start time and route name
        // must match what they were when it was saved.
        File file = new File(raceDir, buildRaceFileName(context, race));
        return file.delete();
    }

    /**
     * Load a race from the file specified by <code>path</code>.
     *
     * @param path String containing path to file.
     * @return new Race object containing the data parsed from the file or null if there was an error.
     */
    public static Race loadRace(String path) {
        GpxFile gpxFile = new GpxFile();
        if (gpxFile.readFile(new File(path))) {
            Race race = gpxFile.getRace();
            // If the file yields no race but has both route and track lists, a race is built from
            // the first route and the first track.
            if (race == null && gpxFile.getRoutes() != null && gpxFile.getTracks() != null) {
                race = new Race(gpxFile.getRoutes().get(0), gpxFile.getTracks().get(0));
            }
            return race;
        }
        return null;
    }

    /**
     * Saves a race using the standard filename format.
     *
     * @param context Application context
     * @param race   Race object with race data to be saved.
     *
     * @throws IOException Thrown if the file could not be written.
     */
    public static void saveRace(Context context, Race race) throws IOException {
        // Only save the file if we have at least some track information.
        if (race.getTrack() != null) {
            // Uses the same race_dir name and file name that deleteRaceFile looks up.
            GpxFile.saveRace(context, context.getString(R.string.race_dir),
                             buildRaceFileName(context, race), race, true);
        }
    }
}
