/*
 * Drives MainGridActivity through its first-run dialogs and its grid. The tests depend on the
 * order of dialogs in ShadowDialog's shown list, with the EULA at index 1 and help at index 0.
 * They also depend on each choice being kept between starts, so a second or third start shows
 * which dialogs were remembered. ShadowDialog.reset clears that list between starts so that
 * indices count from 0 again.
 */
package com.sybelia.sailwear;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.sybelia.sailwear.tour.TourListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        TestSupport.setInstallTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
    }

    private MainGridActivity start() {
        // TestSupport.idle runs after setup, before any test looks at the dialogs.
        MainGridActivity activity = Robolectric.buildActivity(MainGridActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static AlertDialog dialog(int index) {
        return (AlertDialog) ShadowDialog.getShownDialogs().get(index);
    }

    @Test
    public void eulaIsAskedOnceAndTheGridOpensEachScreen() {
        MainGridActivity home = start();
        // The help dialog comes first, the EULA over it.
        AlertDialog eula = dialog(1);
        assertEquals(eula.getContext().getString(R.string.eula_string), ((android.widget.TextView) eula.findViewById(android.R.id.message)).getText().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(home.isFinishing());

        GridView grid = home.findViewById(R.id.gridView1);
        List<Class<?>> screens = Arrays.asList(RaceActivity.class, ChooseWaypointActivity.class, ChooseRouteActivity.class,
                ChooseRaceActivity.class, SettingsActivity.class, TourListActivity.class);
        // The grid must have exactly six entries, matched in order to screens. Clicking item i
        // must start screens[i], so reordering the grid means reordering this list.
        assertEquals(6, grid.getAdapter().getCount());
        for (int i = 0; i < screens.size(); i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            assertEquals(screens.get(i).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // Accepted for this version, the EULA is not asked again: only the help dialog shows.
        ShadowDialog.reset();
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog(0).findViewById(R.id.alert_checkbox) != null);
    }

    @Test
    public void cancellingTheEulaClosesTheApp() {
        MainGridActivity home = start();
        dialog(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void helpDialogButtonsAndDontShowAgain() {
        MainGridActivity home = start();
        // The EULA is accepted first, so later starts in this test show only the help dialog, at
        // index 0.
        dialog(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog help = dialog(0);
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The new start shows only the help dialog, because the EULA was accepted above.
        ShadowDialog.reset();
        home = start();
        help = dialog(0);
        ((CheckBox) help.findViewById(R.id.alert_checkbox)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent tours = shadowOf(home).getNextStartedActivity();
        assertEquals(TourListActivity.class.getName(), tours.getComponent().getClassName());

        ShadowDialog.reset();
        start();
        // A third start shows no dialog at all, which proves both the EULA acceptance and the help
        // choice were stored.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
