/*
 * Imports waypoints and routes from a GPX file, given as a file or content URI or as a raw
 * resource, into the bound route and waypoint service. A URI is first checked for a .gpx name and
 * confirmed by the user, and parsing waits until the service is bound. ImportTask reads and parses
 * the stream on a worker thread, and onPostExecute posts message 1 or 2 to the handler.
 * processParsedData then stores loose waypoints and then routes, collecting those whose names
 * clash. Dialogs then walk the clashing waypoints and then the clashing routes one at a time,
 * offering to replace or skip each, and the activity finishes when both lists are empty.
 */
package com.sybelia.sailwear.rte_wpt_service;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sybelia.sailwear.R;
import com.sybelia.sailwearlibrary.GpxFile;
import com.sybelia.sailwearlibrary.Route;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.SailwearApp;
import com.sybelia.sailwearlibrary.Waypoint;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GpxImportDialogActivity extends ServiceBindingActivity 
{
    
    /**
     * Set only by loadImportUri once the name passes its checks; it stays null for raw-resource
     * imports and for rejected URIs.
     */
    private Uri importUri;
    /**
     * -1 means there is no raw resource; doInBackground needs a value above zero and then uses it
     * in preference to importUri.
     */
    private int rawResourceId = -1;
    private TextView progressText;
    private FirebaseAnalytics analytics;
    /**
     * Assigned in onPostExecute before message 1 is sent, so processParsedData always finds it
     * set.
     */
    private GpxFile importedData;
    /**
     * These lists stay null when the file has none of that kind; the resolve methods treat null as
     * empty. The dialogs always consume them from index 0.
     */
    private List<Waypoint> duplicateWaypoints; /* list of imported WPs that duplicate current WPs */
    private List<Route> duplicateRoutes;       /* list of imported RTEs that duplicate current RTEs */
    /**
     * Reset for each route by importRoute and set by addWaypoint when one of that route's
     * waypoints had to be renamed.
     */
    private boolean nameConflict;
    
    
    /**
     * Non-null once parsing has started; onWaypointsChanged relies on this to start only one
     * parse.
     */
    private ImportTask importTask;
    /** Set when the user confirms a URI import, so a confirmation made before binding still runs. */
    private boolean importConfirmed;
    
    private final Handler handler = new ImportHandler(this);
    
    /**
     * Holds the activity only through a weak reference, so a message that arrives after the
     * activity has been collected is dropped.
     */
    private static class ImportHandler extends Handler
    {
        private final WeakReference<GpxImportDialogActivity> activityRef;
        
        public ImportHandler(GpxImportDialogActivity a)
        {
            activityRef = new WeakReference<GpxImportDialogActivity>(a);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            GpxImportDialogActivity activity = activityRef.get();
            if(activity != null)
            {
                // Codes 1 and 2 come from ImportTask.onPostExecute.
                switch(msg.what)
                {
                    case 1:
                        // complete with data
                        activity.processParsedData();
                        break;
                    case 2:
                        // complete with error
                        activity.showParseError();
                        break;
                }
            }
        }
    }
    
    /**
     * Adds the waypoints of an imported route to the repository.
     * A waypoint whose name conflicts with a different existing
     * waypoint is renamed with a leading underscore.
     * 
     * @param r The route to import
     */
    private void addRouteWaypoints (Route r)
    {
        // add each waypoint to the repo
        for(RouteWaypoint rwp : r.getWaypoints())
        {
            // Any rename is applied to the route's own waypoint object, so the route added later
            // refers to the new name.
            addWaypoint(rwp);

        }
    }
    
    /**
     * Adds a copy built from the route waypoint. On a clash that syncWithWaypoints reports, it
     * prefixes an underscore and retries until the name is free, so "Buoy" becomes "_Buoy", then
     * "__Buoy". The rename is made on rwp itself, so the route added afterwards carries the new
     * name. A clash that is not a conflict adds nothing and leaves the existing waypoint in place.
     */
    private void addWaypoint (RouteWaypoint rwp)
    {
        try 
        {
            // A new Waypoint is built from rwp, so the object stored by the service is separate
            // from the route's waypoint.
            getService().addWaypoint( new Waypoint (rwp));
        } 
        catch (DuplicateNameException ex) 
        {
            if (getService().syncWithWaypoints(rwp))
            {
                nameConflict = true;
                rwp.setName("_" + rwp.getName());
                // Recursion adds one more underscore on each clash until the service accepts the
                // name.
                addWaypoint(rwp);
            }
        }
    }
    /**
     * Loose waypoints are added before routes, so route waypoints are also checked against the
     * ones just imported. Clashing loose waypoints and routes are queued rather than stored, and
     * the last step starts the duplicate dialogs.
     */
    private void processParsedData()
    {
        // first add any loose waypoints to the repository
        List<Waypoint> waypoints = importedData.getWaypoints();
        // A loose waypoint whose name is taken is not stored; it is kept for the replace-or-skip
        // dialog.
        if (waypoints != null && waypoints.size() > 0)
        {
            duplicateWaypoints = new ArrayList<Waypoint>();
            for (Waypoint w : waypoints)
            {
                try 
                {
                    getService().addWaypoint(w);
                } 
                catch (DuplicateNameException ex) 
                {
                    duplicateWaypoints.add (w);
                }
            }
        }
        
        // add waypoints and routes to repository
        List<Route> routes = importedData.getRoutes();
        if (routes != null && routes.size() > 0)
        {
            // Created before the loop because importRoute appends clashing routes to it.
            duplicateRoutes = new ArrayList<Route>();
            for (Route r : routes)
            {
                importRoute(r);
            }
        }
        // Starts the chain: duplicate waypoints first, then duplicate routes, then finish.
        resolveDuplicateWaypoints();
    }
    
    private void resolveDuplicateRoutes()
    {
        if (duplicateRoutes != null && duplicateRoutes.size() > 0)
        {
            showDuplicateRouteDialog();
        }
        else
        {
            finish();
        }
    }
    
    private void resolveDuplicateWaypoints()
    {
        if (duplicateWaypoints != null && duplicateWaypoints.size() > 0)
        {
            showDuplicateWaypointDialog();
        }
        else
        {
            resolveDuplicateRoutes();
        }
    }
    
    /**
     * Works out a display name from the URI: the last path segment for file URIs and the
     * DISPLAY_NAME column for content URIs. Only names ending in .gpx, in any letter case, are
     * accepted. A content URI without a name is accepted under a placeholder name. A rejected URI
     * shows a toast and ends the activity; an accepted one asks the user to confirm.
     */
    private void loadImportUri (Uri uri)
    {
        String name = null;
        String scheme = uri.getScheme();
        if (scheme.equals("file"))
        {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 0)
            {
                name = segments.get(segments.size() - 1);
            }
        }
        else if (scheme.equals("content"))
        {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, 
                    null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int colNdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (colNdx >= 0)
                    {
                        name = cursor.getString(colNdx);
                    }
                }
                cursor.close();
            }
        }
        if (name != null)
        {
            // only accept names with a .gpx suffix
            int suffixPeriod = name.lastIndexOf(".");
            // Only the text from the last period on is compared, so "trip.v2.GPX" passes while
            // "notes.txt" or a name with no period ("gpx") fails.
            if (suffixPeriod != -1 && name.substring(suffixPeriod).equalsIgnoreCase(".gpx"))
            {
                importUri = uri;
            }
        }
        // name null if not file or content
        else if (scheme.equals("content"))
        {
            name = getString(R.string.import_unknown_name);
            importUri = uri;
        }
        
        // importUri stays null for a non-.gpx name and for any scheme other than file or content.
        if (importUri == null)
        {
            Toast.makeText(this, 
                    getString(R.string.import_failed_uri_msg, (name == null? 
                            getString(R.string.import_unknown_name) : name)), Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            // prompt to confirm import
            Builder dialog = new Builder(this);
            dialog.setIcon(R.mipmap.ic_launcher).setTitle(R.string.import_uri_title).
                setMessage(getString(R.string.import_gpx_uri_msg, name)).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Parsing needs the bound service to store its results, so it starts only
                        // when the service is bound; otherwise the first waypoint callback starts it.
                        importConfirmed = true;
                        if (isBound())
                        {
                            startParsing();
                        }
                    }

                }).
                setNegativeButton(R.string.no, 
                        new DialogInterface.OnClickListener() 
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        finish();
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        
                    }
                });
            AlertDialog importDialog = dialog.create();
            importDialog.show();
        }
    }
    /**
     * Adds the route's waypoints before the route itself, so renamed waypoints are already stored
     * when the route arrives. A route whose name is taken is queued for the later dialog, but its
     * waypoints remain stored. If any waypoint was renamed, a warning names the route.
     */
    private void importRoute (Route rte)
    {
        // Cleared here so the warning reflects only this route's waypoints.
        nameConflict = false;
        addRouteWaypoints(rte);
        try 
        {
            getService().addRoute(rte);
        } 
        catch (DuplicateNameException ex) 
        {
            duplicateRoutes.add(rte);
        }
        if (nameConflict)
        {
            // display a warning
            Builder b = new Builder (this).setTitle(R.string.rte_conflict_title).
                    setMessage(getString(R.string.rte_conflict_msg, rte.getName())).
                    setPositiveButton(android.R.string.ok,  
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    
                                }
                            }).
                      setIcon(android.R.drawable.ic_dialog_alert);
            b.show();
       
           
            } 
    }
    
    /**
     * Precondition: the list is not empty. Removes the route just handled and shows the next, or
     * ends the activity when none remain.
     */
    private void dropRouteAndContinue()
    {
        duplicateRoutes.remove(0); // prune top entry
        if (duplicateRoutes.size()> 0)
        {
            showDuplicateRouteDialog();
        }
        else
        {
            finish(); // get back to main app
        }
    }
    /**
     * Precondition: the list is not empty. After the last waypoint, control moves on to the
     * duplicate routes.
     */
    private void dropWaypointAndContinue()
    {
        duplicateWaypoints.remove(0); // prune top entry
        if (duplicateWaypoints.size()> 0)
        {
            showDuplicateWaypointDialog();
        }
        else
        {
            resolveDuplicateRoutes();
        }
    }
    
    private void startParsing()
    {
            importTask = new ImportTask();
            importTask.execute();
           
        
    }
    
    private class ImportTask extends AsyncTask<Void, Void, GpxFile>
    {

        @Override
        protected void onPreExecute() 
        {
           
        }

        @Override
        protected GpxFile doInBackground(Void ... params) 
        {
            GpxFile data = null;
            InputStream inputStream = null;
            try 
            {
                // A raw resource takes priority; otherwise the confirmed URI is opened through the
                // content resolver.
                if (rawResourceId > 0)
                {
                    inputStream = getResources().openRawResource(rawResourceId);
                }
                else if (importUri != null)
                {
                    inputStream = GpxImportDialogActivity.this.
                            getContentResolver().openInputStream(importUri);
                }
                
            } 
            catch (IOException ex) 
            {
                
            }
            // A task cancelled by onDestroy skips parsing but still closes the stream below.
            if (inputStream != null && !isCancelled())
            {
                data = new GpxFile();
                try 
                {
                    data.parseStream(inputStream);
                } 
                catch (Exception e) 
                {
                    // Any parse failure is recorded and turned into a null result, which leads to
                    // the error dialog.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    data = null;
                }
            }
            try 
            {
                // The stream is closed whether or not parsing succeeded.
                if (inputStream != null) inputStream.close();
            } 
            catch (IOException ex) 
            {
                
            }
            return data; /* this is null for parse error, 
                            failure to create stream
                            and user request to cancel */
        }

        @Override
        protected void onProgressUpdate(Void... values) 
        {
            
        }

        /**
         * Runs on the main thread; AsyncTask does not call it for a cancelled task. A null result
         * also covers a stream that could not be opened, so that case shows the parsing error too.
         */
        @Override
        protected void onPostExecute(GpxFile result) 
        {
            if (result == null)
            {
                // bad data - parse error
                handler.sendEmptyMessage(2);
            }
            else
            {
                importedData = result;
                handler.sendEmptyMessage(1);
            }
            
                        
        }
        
    }
    
    /**
     * Always deals with the route at index 0. Yes replaces the stored route of that name; if that
     * fails, a toast is shown and the failure recorded. Either answer then moves to the next
     * route, and the dialog cannot be cancelled, so a choice is required.
     */
    private void showDuplicateRouteDialog()
    {
        Builder newPtDialog = new Builder (this);
        newPtDialog.setTitle(R.string.duplicate_rte_title).
         setMessage(getString(R.string.duplicate_alert_msg, duplicateRoutes.get(0).getName())).
         setCancelable(false).
         setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
         {

            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // overwrite existing route of that name
                Route newRte = duplicateRoutes.get(0);
                try 
                {
                    // replaceRoute can fail with either exception; both are handled alike and the
                    // route is skipped.
                    getService().replaceRoute(newRte);
                } 
                catch (DuplicateNameException | NameNotFoundException ex) 
                {
                    
                    Toast.makeText(GpxImportDialogActivity.this, 
                                R.string.duplicate_route_replace_error, 
                                Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                dropRouteAndContinue();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
        {

            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dropRouteAndContinue();
            }
        }).
        setIcon(android.R.drawable.ic_dialog_alert);
        newPtDialog.show();
        

    }
    /**
     * Same flow as the route dialog, for the waypoint at index 0; after the last waypoint it
     * continues with the routes.
     */
    private void showDuplicateWaypointDialog()
    {
        Builder newPtDialog = new Builder (this);
        newPtDialog.setTitle(R.string.duplicate_wpt_title).
         setMessage(getString(R.string.duplicate_alert_msg, duplicateWaypoints.get(0).getName())).
         setCancelable(false).
         setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
         {

            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // overwrite existing wpt of that name
                Waypoint newWpt = duplicateWaypoints.get(0);
                try 
                {
                    getService().replaceWaypoint(newWpt);
                } 
                catch (DuplicateNameException | NameNotFoundException ex) 
                {
                    
                    Toast.makeText(GpxImportDialogActivity.this, 
                                R.string.duplicate_wpt_replace_error, 
                                Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(ex);

                }
                dropWaypointAndContinue();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
        {

            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dropWaypointAndContinue();
            }
        }).
        setIcon(android.R.drawable.ic_dialog_alert);
        newPtDialog.show();
        

    }
    
    /**
     * Shown for any null parse result. OK, back or a touch outside all end the activity.
     */
    private void showParseError()
    {
        // display parse error, terminate
        Builder errorDialog = new Builder (this);
        errorDialog.setTitle(R.string.importing_gpx).
                setMessage(R.string.import_gpx_parsing_error).
                setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() 
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        GpxImportDialogActivity.this.finish();
                    }
                }).
                // Back or a touch outside closes the screen as OK does.
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                
        errorDialog.create().show();

    }

    // event callbacks

    @Override
    public void onRoutesChanged(List<Route> activeRoutes) 
    {
        
    }

    @Override
    public void onWaypointsChanged(List<Waypoint> activeWaypoints) 
    {
        // Raw-resource imports have no confirm dialog and start on the first waypoint callback
        // from the service, as does a URI import confirmed before binding. The importTask check
        // keeps later callbacks from starting a second parse.
        if ((importUri == null || importConfirmed) && importTask == null)
        {
            startParsing();
        }
        // implied else do nothing
        
    }
    /*************************************************************
     * Activity life cycle methods
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // no action on change
        
    }

    /**
     * Chooses the import source from the intent: ACTION_VIEW data, a "GpxPath" URI extra, or a
     * "RawResource" id. Parsing does not start here; it waits for the service callback or the
     * confirmation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.file_import);
        analytics = FirebaseAnalytics.getInstance(this);
        ProgressBar progressBar = this.findViewById(R.id.import_progress);
        progressText = findViewById(R.id.import_progress_text);
        progressText.setText(R.string.importing_gpx);
        // Stops a touch outside the window from closing the import screen while it is running.
        this.setFinishOnTouchOutside(false);
        
        Intent intent = this.getIntent();
        if (intent != null)
        {
            if(Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                loadImportUri(intent.getData());
            }
            else if (intent.hasExtra("GpxPath"))
            {
                Uri uri = intent.getParcelableExtra("GpxPath");
                loadImportUri(uri);
            }
            else if (intent.hasExtra("RawResource"))
            {
                rawResourceId = intent.getIntExtra("RawResource", -1);
            }
        }
        
        // Logged only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null && SailwearApp.isReady())
        {
            // log initial startup of Activity
            Bundle data = new Bundle();
            // ACTION_VIEW is logged even when its URI was rejected; importUri being set here means
            // a "GpxPath" URI was accepted.
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                data.putString("import_type", "ACTION_VIEW");
            }
            else if (importUri != null)
            {
                data.putString("import_type", "Uri");
            }
            else if (rawResourceId > 0)
            {
                data.putString("import_type", "Res");
            }
            else
            {
                data.putString("import_type", "None");
            }
            analytics.logEvent("gpx_import", data);

        }
        
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Cancels a parse that is still running, so the worker skips parsing and onPostExecute
        // does not run after the activity is destroyed.
        if (importTask != null && importTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            importTask.cancel(true);
        }
        
    }

    
    /**
     * Suppress backkey
     * 
     */
    @Override 
    public void onBackPressed()
    {
        // no implementation
    }

}
