/*
 * Shows the settings screen and gates paid options on the subscription state held by
 * SailWearPhoneApplication. The activity reads the package version name into a static field and
 * then installs SettingsFragment, whose onCreate puts that value on the version preference, so the
 * field is set before the fragment is added. The fragment loads the preference XML, resets audio
 * and map-type choices the user has no access to once purchases are loaded, and attaches listeners
 * that refuse the same choices on later clicks and open the purchase screen. Map types 1 to 4 are
 * free; any other type needs chart access and opens the charts catalog behind a one-time warning.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sybelia.sailwear.map_tiles.NoaaChartsCatalogActivity;

public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Set in onCreate; the map-type helpers read and write through it.
         */
        private ListPreference mapTypePref;

        /**
         * True once billing has delivered purchases; before that the access checks report false.
         */
        private boolean isPurchaseLoaded() { return SailWearPhoneApplication.getInstance().hasPurchases(); }

        private void openChartsCatalog() {

            Intent intent = new Intent(getActivity(), NoaaChartsCatalogActivity.class);
            startActivity(intent);
        }

        private void showPurchaseDialog(String feature) {

            Intent intent = new Intent(getActivity(), PurchaseDialogActivity.class);
            intent.putExtra("FeatureUse", feature);
            startActivity(intent);
        }

        private int getMapTypeValue() {

            // Stored as a string with a default of "1"; a stored value that is not an integer
            // makes parseInt throw NumberFormatException.
            return Integer.parseInt(mapTypePref.getSharedPreferences().getString(getString(R.string.pref_key_map_type), Integer.toString(1)));
        }

        private void setMapType(int mapType) {

            saveMapType(mapType);
            updateOnlineMetadataPref(mapType);
        }

        /**
         * Writes the shared preference and then selects the matching list entry, so the list shows
         * the stored value.
         */
        private void saveMapType(int mapType) {

            String value = Integer.toString(mapType);

            mapTypePref.getSharedPreferences().edit().putString(getString(R.string.pref_key_map_type), value).apply();

            int i = mapTypePref.findIndexOfValue(value);

            mapTypePref.setValueIndex(i);
        }

        private boolean hasChartPermission() { return SailWearPhoneApplication.getInstance().hasChartAccess(); }

        private boolean hasAudioPermission() {

            return SailWearPhoneApplication.getInstance().hasAudioAccess();
        }

        // Determine if current map type is a selectable online map.

        private boolean isOnlineChartType(int mapType) {

            // Example: 1 and 4 return true, 0 and 5 return false.
            return mapType >= 1 && mapType <= 4;
        }

        // Enable or disable Online Map Info setting as necessary.

        private void updateOnlineMetadataPref(int mapType) {

            // Disabled for types 1 to 4, enabled for every other type.
            Preference p = findPreference(getString(R.string.pref_key_chart_online_metadata));

            if (isOnlineChartType(mapType)) {

                p.setEnabled(false);
                p.setSelectable(false);

            } else {

                p.setEnabled(true);
                p.setSelectable(true);
            }
        }

        private void showChartsWarning(final int mapType) {

            final Activity activity = getActivity();
            // Read while the change is still pending, so it holds the previous type; declining or
            // cancelling restores it.
            final int currentType = getMapTypeValue();
            // The warning flag lives in the activity's private preferences, not in the file the
            // preference screen uses.
            final SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
            boolean show = prefs.getBoolean(getString(R.string.pref_key_settings_show_map_warning), true);

            if (show) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.charts_warning_title);

                builder.setMessage(R.string.charts_warning_message);

                // Accepting applies the new type's metadata state, opens the catalog and turns the
                // warning off for later selections.
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Ensure pref reflects current type.

                        updateOnlineMetadataPref(mapType);

                        openChartsCatalog();

                        // Don't show this dialog the next time.

                        prefs.edit().putBoolean(getString(R.string.pref_key_settings_show_map_warning), false).apply();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The change listener has already accepted the new type, so this writes
                        // the previous one back over it.
                        setMapType(currentType);
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        setMapType(currentType);
                    }
                });

                builder.show();

            } else {

                openChartsCatalog();

                // Ensure pref reflects current type.

                updateOnlineMetadataPref(mapType);
            }
        }

        @Override public void onCreate(Bundle savePereferencesState) {

            super.onCreate(savePereferencesState);

            addPreferencesFromResource(R.xml.preferences);

            // Place version name as summary text for version preference item.

            Preference p = findPreference(getString(R.string.pref_key_about_version));
            // appVersion was filled by SettingsActivity.onCreate before this fragment was added.
            p.setSummary(appVersion);

            // Get audio preference objects.

            final CheckBoxPreference checkboxTimerAudio = (CheckBoxPreference) findPreference(getString(R.string.pref_key_race_timer_audio));

            final CheckBoxPreference checkboxTackingAngleAudio = (CheckBoxPreference) findPreference(getString(R.string.pref_key_race_tack_angle_audio));

            mapTypePref = (ListPreference) findPreference(getString(R.string.pref_key_map_type));

            // Disallow online maps or audio if app not purchased.

            if (isPurchaseLoaded()) {

                if (!hasAudioPermission()) {

                    // Turn off audio timer, if set.

                    if (checkboxTimerAudio.isChecked()) checkboxTimerAudio.setChecked(false);

                    if (checkboxTackingAngleAudio.isChecked()) checkboxTackingAngleAudio.setChecked(false);
                }

                if (!hasChartPermission()) {

                    // Set map type to default, if current type selects online map.

                    if (!isOnlineChartType(getMapTypeValue())) {

                        saveMapType(1);
                    }
                }
            }

            // Runs after any reset so the metadata setting matches the stored type.
            updateOnlineMetadataPref(getMapTypeValue());

            // Intercept timer audio option. If not purchased, deny option and display purchase dialog.

            checkboxTimerAudio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {

                    if (!hasAudioPermission()) {

                        ((CheckBoxPreference) preference).setChecked(false);

                        showPurchaseDialog("Audio Timer");

                        // Return True if click is handled. In this case, return True must be returned
                        // so the checkbox isn't checked.

                        return true;

                    } else {

                        // If user has already purchased the app, allow
                        // the click action to go uninterrupted.
                        
                        return false;
                    }
                }
            });

            checkboxTackingAngleAudio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {

                    if (!hasAudioPermission()) {

                        ((CheckBoxPreference) preference).setChecked(false);

                        showPurchaseDialog("Audio Tacking Angle");

                        // Return True if click is handled. In this case, return True must be returned
                        // so the checkbox isn't checked.

                        return true;

                    } else {

                        // If user has already purchased the app, allow
                        // the click action to go uninterrupted.

                        return false;
                    }
                }
            });

            // Set chart type preference; chart types other than the built-in maps require a purchase.

            mapTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    final int mapType = Integer.parseInt((String) newValue);

                    // Returning false rejects the change, so the stored type stays as it was.
                    if (!isOnlineChartType(mapType) && !hasChartPermission()) {

                        showPurchaseDialog("Charts");

                        return false;

                    } else {

                        // Only types outside 1 to 4 go through the warning and catalog.
                        if (!isOnlineChartType(mapType)) {

                            // Show online chart responsibility pop-up on first use.

                            showChartsWarning(mapType);

                        } else {

                            updateOnlineMetadataPref(mapType);
                        }

                        return true;
                    }
                }

            });
        }
    }

    /**
     * Static so the nested fragment can read it; each activity creation sets it again.
     */
    private static String appVersion;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PackageManager pm = this.getPackageManager();
        PackageInfo pi;

        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            appVersion = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            // Falls back to the "unknown" string when the package info cannot be read.
            appVersion = getString(R.string.unknown);
        }

        // The fragment replaces the content view; the activity sets no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
