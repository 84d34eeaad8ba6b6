/*
 * Exercises the settings screen's paid gates, unit conversion and charts warning, along with the
 * subscription, permission and web page screens. settings builds the settings activity and hands
 * back its preference fragment, while started reads the next activity it launched as class name
 * plus FeatureUse, which is how each gate's redirect is checked. Tests start unpaid with install
 * time now, and subscribe only when they need access; tearDown clears purchases so none carry
 * over.
 */
package com.sybelia.sailwear;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.sybelia.sailwear.map_tiles.NoaaChartsCatalogActivity;
import com.sybelia.sailwearlibrary.PermissionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPurchaseTest {

    private SailWearPhoneApplication app;

    @Before
    public void setUp() {
        app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        // Install time of now means install-date gates grant nothing; tests subscribe explicitly
        // when they need access.
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        BillingClient.clearPurchasesForTest();
    }

    /**
     * The fragment sits in android.R.id.content; the activity goes back through holder so tests
     * can inspect the activities it starts.
     */
    private PreferenceFragment settings(SettingsActivity[] holder) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        holder[0] = activity;
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Joins class name and FeatureUse with a colon, so the charts purchase reads as
        // PurchaseDialogActivity's name plus :Charts, or gives null when nothing was started; each
        // call consumes one started intent.
        return next == null ? null : next.getComponent().getClassName() + ":" + next.getStringExtra("FeatureUse");
    }

    @Test
    public void gatesSendUnpaidUsersToTheSubscriptionScreen() {
        SettingsActivity[] holder = new SettingsActivity[1];
        PreferenceFragment fragment = settings(holder);
        assertEquals("1.0", fragment.findPreference(app.getString(R.string.pref_key_about_version)).getSummary());
        CheckBoxPreference timerAudio = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.pref_key_race_timer_audio));
        // Unpaid, clicking timer audio leaves the box unchecked, stores nothing and opens the
        // purchase screen tagged Audio Timer.
        timerAudio.performClick(fragment.getPreferenceScreen());
        assertFalse(timerAudio.isChecked());
        assertFalse(app.getPreferences().getBoolean(app.getString(R.string.pref_key_race_timer_audio), false));
        assertEquals(PurchaseDialogActivity.class.getName() + ":Audio Timer", started(holder[0]));

        CheckBoxPreference tackAudio = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.pref_key_race_tack_angle_audio));
        tackAudio.performClick(fragment.getPreferenceScreen());
        assertEquals(PurchaseDialogActivity.class.getName() + ":Audio Tacking Angle", started(holder[0]));

        ListPreference mapType = (ListPreference) fragment.findPreference(app.getString(R.string.pref_key_map_type));
        // Unpaid, value 5 is refused: the listener returns false, the value stays 1 and the Charts
        // purchase screen opens, while value 2 passes with no gate.
        assertFalse(mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, "5"));
        assertEquals("1", mapType.getValue());
        assertEquals(PurchaseDialogActivity.class.getName() + ":Charts", started(holder[0]));
        assertTrue(mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, "2"));
    }

    @Test
    public void subscribersPassTheGatesAndSeeTheChartsWarningOnce() throws Exception {
        TestSupport.subscribe(app);
        SettingsActivity[] holder = new SettingsActivity[1];
        PreferenceFragment fragment = settings(holder);
        CheckBoxPreference timerAudio = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.pref_key_race_timer_audio));
        timerAudio.performClick(fragment.getPreferenceScreen());
        // Subscribed, the click stores true and starts no other activity.
        assertTrue(app.getPreferences().getBoolean(app.getString(R.string.pref_key_race_timer_audio), false));
        assertNull(started(holder[0]));

        ListPreference mapType = (ListPreference) fragment.findPreference(app.getString(R.string.pref_key_map_type));
        // Online metadata stays disabled until the charts choice has been confirmed.
        assertFalse(fragment.findPreference(app.getString(R.string.pref_key_chart_online_metadata)).isEnabled());
        assertTrue(mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, "5"));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the warning opens the charts catalog screen with no FeatureUse, hence :null,
        // and enables online metadata.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(NoaaChartsCatalogActivity.class.getName() + ":null", started(holder[0]));
        assertTrue(fragment.findPreference(app.getString(R.string.pref_key_chart_online_metadata)).isEnabled());

        // The second charts choice is accepted and opens the catalog directly, with no dialog
        // button pressed.
        assertTrue(mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, "5"));
        assertEquals(NoaaChartsCatalogActivity.class.getName() + ":null", started(holder[0]));
    }

    @Test
    public void distancesPickedInMetresAreStoredInFeet() throws Exception {
        // Kilometre units make the distance pickers work in metres while the stored values stay in
        // feet.
        app.getPreferences().edit().putString(app.getString(R.string.pref_key_units_dist), "km").commit();
        SettingsActivity[] holder = new SettingsActivity[1];
        PreferenceFragment fragment = settings(holder);
        NumberPickerPreference skip = (NumberPickerPreference) fragment.findPreference(app.getString(R.string.pref_key_race_skip_dist));
        // The stored skip distance is 100 ft.
        assertEquals(100, skip.getValue());
        skip.performClick(fragment.getPreferenceScreen());
        Field field = NumberPickerPreference.class.getDeclaredField("picker");
        field.setAccessible(true);
        NumberPicker picker = (NumberPicker) field.get(skip);
        // Shown in metres: 100 ft × 0.3048 ≈ 30 m; the 305 m maximum is 1000 ft × 0.3048 = 304.8
        // m, rounded.
        assertEquals(30, picker.getValue());
        assertEquals(305, picker.getMaxValue());
        // Picking 50 m and pressing OK stores 50 / 0.3048 ≈ 164 ft.
        picker.setValue(50);
        ((android.app.AlertDialog) skip.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(164, app.getPreferences().getInt(app.getString(R.string.pref_key_race_skip_dist), 0));

        // The GPS distance goes up to the boat's length: 49 ft is 15 m.
        app.getPreferences().edit().putInt(app.getString(R.string.pref_key_loa), 49).commit();
        NumberPickerPreference gps = (NumberPickerPreference) fragment.findPreference(app.getString(R.string.pref_key_gps_dist));
        gps.performClick(fragment.getPreferenceScreen());
        assertEquals(15, ((NumberPicker) field.get(gps)).getMaxValue());
    }

    @Test
    public void subscriptionScreenAsksUnpaidUsersAndShowsTheOrderToSubscribers() throws Exception {
        PurchaseDialogActivity ask = Robolectric.buildActivity(PurchaseDialogActivity.class,
                new Intent(app, PurchaseDialogActivity.class).putExtra("FeatureUse", "Charts")).setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, ask.findViewById(R.id.screen_ask).getVisibility());
        String question = ((TextView) ask.findViewById(R.id.upgrade_question)).getText().toString();
        // The ask screen's question has to name both the price and the trial length.
        assertTrue(question, question.contains("$9.99") && question.contains("7 days"));
        // OK alone completes no purchase here, so access stays off and the ask screen remains.
        ask.onOk(null);
        TestSupport.idle();
        assertFalse(app.hasCoreAccess());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.screen_ask).getVisibility());

        TestSupport.subscribe(app);
        PurchaseDialogActivity info = Robolectric.buildActivity(PurchaseDialogActivity.class).setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, info.findViewById(R.id.screen_info).getVisibility());
        // With a subscription the info screen shows the order details, including an order id
        // starting GPA.1.
        assertTrue(((TextView) info.findViewById(R.id.subscription_info)).getText().toString().contains("GPA.1"));
    }

    @Test
    public void permissionScreenReturnsTheResultsItWasGiven() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        String[] asked = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent(app, PermissionsActivity.class).putExtra("Perms", asked)).setup().get();
        // INTERNET was granted beforehand, so only fine location is requested.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The result lists every permission asked, in order, with granted for the already-held
        // INTERNET and the denial from the callback, and is RESULT_OK even though one was denied.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertArrayEquals(asked, result.getStringArrayExtra("Perms"));
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
                result.getIntArrayExtra("PermResults"));
    }

    @Test
    public void webPageScreenLoadsItsData() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/help"))).setup().get();
        // The web view loads the URI given as the intent's data.
        assertEquals("https://example.org/help", shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
