/*
 * Replaces Toast.makeText under Robolectric so every text toast gets a TextView that holds its
 * text, which lets a test read a toast's message from the toast's view.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toasts as a device gives them to an app that targets SDK 29, as the manifest does:
 * a text toast carries its text view (Robolectric's own makeText gives none).
 */
@Implements(Toast.class)
public class TargetSdk29ToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The superclass's makeText still builds the toast and keeps its text, so the only change
        // is the view set afterwards.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
