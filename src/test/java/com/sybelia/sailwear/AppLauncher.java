/*
 * Runs the app's startup inside a Robolectric test so it can be driven from the command line. It
 * prepares the application and its services, picks an activity and brings it to the resumed state,
 * then lays out the visible window, prints its texts and saves a picture of it. The output is
 * stdout and a PNG file, with no assertions.
 */
package com.sybelia.sailwear;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not part of the test suite: the README's start
 * command runs it). It opens the launcher activity, or the activity named by -Dactivity=CLASS,
 * prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        SailWearPhoneApplication app = (SailWearPhoneApplication) RuntimeEnvironment.getApplication();
        TestSupport.setInstallTime(app, System.currentTimeMillis());
        TestSupport.startChartService(app);
        TestSupport.service(app, com.sybelia.sailwear.rte_wpt_service.RouteAndWaypointService.class);
        TestSupport.service(app, GpsForegroundService.class);
        String name = System.getProperty("activity", "");
        Intent intent;
        // With no activity property set, the first launcher activity that the package manager
        // resolves for this package is used.
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                System.out.println("The application started; the manifest declares no launcher activity yet.");
                return;
            }
            name = found.get(0).activityInfo.name;
        }
        // A manifest-style name that begins with a dot is made absolute with the package name, so
        // ".Main" in package p becomes "p.Main"; other names are used as given.
        intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        // setup drives the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Runs work posted to the main looper during startup, so the screen is read in its settled
        // state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A showing dialog is measured, printed and drawn in place of the activity beneath it.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        }
        // Measures and lays out again at the window's current size, so every view has bounds
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Screen of " + name + ":");
        printTexts(root);
        // createBitmap rejects a zero width or height, so a window with no size still gets a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist
        // because FileOutputStream does not create folders.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so only visible
        // texts are printed, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
