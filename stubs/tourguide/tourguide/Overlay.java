// Part of the stand-in for the tour-guide overlay library (package tourguide.tourguide), which no
// registry serves; see TourGuide.
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

/** The shade laid over the screen during a step; a tap on it goes to its click listener. */
public class Overlay {

    public enum Style { RECTANGLE }

    int backgroundColor = 0xddffffff;
    Animation enterAnimation;
    View.OnClickListener onClickListener;

    public Overlay setBackgroundColor(int color) { backgroundColor = color; return this; }

    public Overlay setEnterAnimation(Animation animation) { enterAnimation = animation; return this; }

    /**
     * The exit animation and style are ignored here, though the library's Overlay keeps both.
     */
    public Overlay setExitAnimation(Animation animation) { return this; }

    public Overlay setStyle(Style style) { return this; }

    public Overlay setOnClickListener(View.OnClickListener listener) { onClickListener = listener; return this; }
}
