// Part of the stand-in for the tour-guide overlay library (package tourguide.tourguide), which no
// registry serves; see TourGuide.
package tourguide.tourguide;

import android.view.Gravity;

/** The title and text shown for a step, and where they sit over the step's view. */
public class ToolTip {

    String title = "";
    String description = "";
    int gravity = Gravity.CENTER;

    public ToolTip setTitle(String title) { this.title = title; return this; }

    public ToolTip setDescription(String description) { this.description = description; return this; }

    public ToolTip setGravity(int gravity) { this.gravity = gravity; return this; }
}
