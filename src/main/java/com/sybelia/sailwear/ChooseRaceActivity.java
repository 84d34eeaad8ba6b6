/*
 * Lists the race track files (.gpx or .gpz) kept in the app's private race directory, newest
 * first, and lets the user open or delete one. onCreate attaches an initially empty
 * RaceFileAdapter to the list and starts LoadRacesTask, which lists and sorts the files on a
 * background thread and adds them to the adapter on the UI thread. A tap either returns the file
 * path to a caller that started this activity for a result or opens RacePlaybackActivity on it. A
 * long press opens an action mode whose delete item confirms in a dialog before removing the file
 * from disk and from the list.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.SailwearApp;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChooseRaceActivity extends AppCompatActivity {

    private View selectedView;
    /**
     * Set on long press together with selectedView and not reset when the action mode ends, so the
     * delete dialog, which is answered after the mode has finished, still finds the chosen row.
     */
    private int selectedPosition;
    private ListView raceList;
    private RaceFileAdapter raceAdapter;
    /**
     * Non-null only while the action mode is open: set by the long-press listener, reset in
     * onDestroyActionMode, and checked so a second long press does not open another mode.
     */
    private ActionMode actionMode;
    private FirebaseAnalytics analytics;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Delete selected race
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    Matcher matcher = selectedRaceMatcher();
                    String delMessage;
                    // Names that fit the race scheme show the race name and the time from the
                    // numeric prefix, read as milliseconds. For example, "1500_Harbour.gpx" gives
                    // "Harbour" and the time 1500 ms.
                    if (matcher.matches()) {
                        delMessage = getString(R.string.choose_race_delete_msg,
                                matcher.group(2),
                                DateUtils.formatSameDayTime(
                                        Long.parseLong(matcher.group(1)),
                                        System.currentTimeMillis(),
                                        DateFormat.MEDIUM, DateFormat.MEDIUM));
                    } else {
                        // Files whose names miss the scheme, such as "notes.gpx", are shown by
                        // their plain file name.
                        delMessage = getString(R.string.delete_item_msg,
                                raceAdapter.getItem(selectedPosition).getName());
                    }
                    // The dialog is built on the context of the long-pressed row's view.
                    AlertDialog.Builder delDialog = new AlertDialog.Builder(selectedView.getContext());
                    delDialog.setTitle(R.string.delete_race);
                    delDialog.setMessage(delMessage);
                    delDialog.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // The file is deleted before the row is removed. Both lookups
                                    // use selectedPosition, so removing the row first would make
                                    // the second getItem return the row that moved up into that
                                    // slot.
                                    raceAdapter.getItem(selectedPosition).delete();
                                    raceAdapter.remove(raceAdapter.getItem(
                                            selectedPosition));
                                    // Deletions are logged to analytics only when
                                    // SailwearApp.isReady() returns true.
                                    if (SailwearApp.isReady()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("content_type", "Race");
                                        bundle.putString("item_id", "delete-race");
                                        bundle.putString("item_name", "Race Delete");
                                        analytics.logEvent("select_content", bundle);
                                    }
                                }
                            });
                    delDialog.setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            });
                    delDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    delDialog.show();

                    // Ends the action mode as soon as the dialog is shown, not when it is
                    // answered. The dialog still works because selectedPosition outlives the mode.
                    mode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.choose_race, menu);
            // Passes false to the adapter's setItemsEnabled while the mode is open and redraws the
            // list so the change shows. onDestroyActionMode passes true again.
            raceAdapter.setItemsEnabled(false);
            raceAdapter.notifyDataSetChanged();
            return true;
        }

        // Called when the user exits the action mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes the gray selector that the long-press listener set.
            raceList.setSelector(new ColorDrawable(
                    Color.TRANSPARENT));
            raceAdapter.setItemsEnabled(true);
            raceAdapter.notifyDataSetChanged();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }
    };

    /**
     * Sorts race files newest first by their timestamp prefix; files that don't follow the
     * race naming scheme go last.
     */
    private Comparator<File> fileComparator = new Comparator<File>() {


        // Example: "200_a.gpx" against "100_b.GPZ" both match, and -Long.compare(200, 100) gives
        // -1, so the newer 200 file comes first. A matching name against "notes.gpx" gives -1. Two
        // names that do not match give 0, and Arrays.sort on objects is stable, so such files keep
        // the order listFiles returned them in.
        @Override
        public int compare(File f1, File f2) {

            // matches() needs the whole name to fit: leading digits, an underscore, the shortest
            // possible name, then ".gpx" or ".gpz". The (?i) flag applies only from its position
            // onward, so only the extension is case-insensitive. A name such as "abc_1.gpx" does
            // not fit.
            Pattern p = Pattern.compile("(\\d+)_(.*?)\\.(?i)gp(x|z)");
            Matcher m1 = p.matcher(f1.getName());
            Matcher m2 = p.matcher(f2.getName());

            boolean f1Race = m1.matches();
            boolean f2Race = m2.matches();

            int result;
            if (f1Race && f2Race) {

                long f1RaceTime = Long.parseLong(m1.group(1));
                long f2RaceTime = Long.parseLong(m2.group(1));

                result = -Long.compare(f1RaceTime, f2RaceTime);
            } else if (f1Race) {
                result = -1;
            } else if (f2Race) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    };

    /**
     * Uses the same pattern as the sort, applied to the selected file's name. The caller must call
     * matches() before reading any groups.
     */
    private Matcher selectedRaceMatcher() {
        String selectedFile = raceAdapter.getItem(selectedPosition).getName();
        Pattern p = Pattern.compile("(\\d+)_(.*?)\\.(?i)gp(x|z)");
        return p.matcher(selectedFile);
    }

    private File[] listRaceFiles(File raceDir) {
        // The filter lower-cases each name so ".GPX" also passes. It can accept names that fail
        // the race pattern; the sort places those last. listFiles returns null if the directory
        // cannot be listed.
        return raceDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                String lowerName = filename.toLowerCase();
                return lowerName.endsWith(".gpx") || lowerName.endsWith(".gpz");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_list);
        analytics = FirebaseAnalytics.getInstance(this);

        raceAdapter = new RaceFileAdapter(this, android.R.layout.simple_list_item_2,
                new ArrayList<File>());
        raceList = findViewById(R.id.race_list);

        raceList.setAdapter(raceAdapter);
        // The empty view shows whenever the adapter has no items, including while the load is
        // still running.
        raceList.setEmptyView(findViewById(R.id.empty));

        raceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final File selected = raceAdapter.getItem(position);
                // Non-null only when this activity was started with startActivityForResult.
                if (getCallingActivity() != null) {
                    // Called through startActivityForResult, so return result and
                    // finish()
                    Intent data = new Intent();
                    // Both branches pass the file path under the same "RacePath" key.
                    data.putExtra("RacePath", selected.getPath());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    // Not called for a result, so start race playback
                    Intent raceIntent = new Intent(getApplicationContext(),
                            RacePlaybackActivity.class);
                    raceIntent.putExtra("RacePath", selected.getPath());
                    ChooseRaceActivity.this.startActivity(raceIntent);
                }
            }
        });

        raceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // While a mode is open, the long press is not consumed and the earlier selection
                // stays.
                if (actionMode != null) return false;
                actionMode = startActionMode(actionModeCallback);
                // The gray selector marks the pressed row until onDestroyActionMode clears it.
                raceList.setSelector(new ColorDrawable(Color.GRAY));
                view.setSelected(true);
                selectedPosition = position;
                selectedView = view;
                return true;
            }
        });

        new LoadRacesTask(this).execute();
    }

    private class LoadRacesTask extends AsyncTask<Void, Void, Void> {

        /**
         * The dialog is created in the constructor, is not cancelable, and covers the screen until
         * onPostExecute.
         */
        ProgressDialog progressDialog;
        List<File> loadedFiles;

        public LoadRacesTask(Activity activity) {
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.loading_races));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Context.getDir creates the private directory if it does not exist yet.
            File raceDir = ChooseRaceActivity.this.getDir(getString(R.string.race_dir),
                    Context.MODE_PRIVATE);
            // Newest races first
            File[] raceFiles = listRaceFiles(raceDir);
            loadedFiles = new ArrayList<>();
            // If listing fails, loadedFiles stays empty and the list shows its empty view.
            if (raceFiles != null) {
                // Sorting runs here, off the UI thread, together with the file listing.
                Arrays.sort(raceFiles, fileComparator);
                loadedFiles.addAll(Arrays.asList(raceFiles));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
                // Dismisses the dialog only if it is still shown, then adds the files on the UI
                // thread after doInBackground has filled loadedFiles.
                if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            raceAdapter.addAll(loadedFiles);
        }
    }
}
