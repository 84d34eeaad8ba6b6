/*
 * Shows a non-cancelable licence dialog once per app version code and records acceptance as a
 * boolean in the default shared preferences, under a key made of the prefix plus the version code.
 * While the dialog is up the activity is locked to portrait. Accepting stores the flag, and either
 * button returns the orientation to sensor; cancel also finishes the activity. Links in the
 * message are made clickable after the dialog is shown.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 *  Show the end user licence agreement if it has not yet been accepted for this version of the app
 */
public class EulaChecker {
    private Activity activity;
    private String eulaPrefix = "appeula";

    public EulaChecker(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Returns null when the lookup throws, after printing the exception and reporting it to
     * Crashlytics.
     */
    private PackageInfo getPackageInfo2() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return packageInfo;
    }

    /**
     * Displays the eula if it has not yet been accepted for this version.
     */
    public void showEula() {
        PackageInfo packageInfo = getPackageInfo2();
        // A new version code gives a new key, e.g. version code 12 reads appeula12, so each
        // upgrade asks again while keys from earlier versions stay in place.
        final String key = eulaPrefix + packageInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (!prefs.getBoolean(key, false)) {
            String title = activity.getString(R.string.app_name) + " v" + packageInfo.versionName;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(R.string.eula_string);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(key, true);
                    // commit writes synchronously, so the flag is stored before the dialog closes.
                    editor.commit();
                    dialog.dismiss();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            });
            AlertDialog dialog = builder.create();
            // show must run first, because the message TextView is looked up on the shown dialog
            // to make its links clickable.
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
