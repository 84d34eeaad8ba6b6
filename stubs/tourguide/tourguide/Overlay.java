// Part of the stand-in for the tour-guide overlay library (package tourguide.tourguide), which no
// registry serves; see TourGuide.
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

/** The shade laid over the screen during a step; a tap on it goes to its click listener. */
public class Overlay {

    public enum Style { RECTANGLE, CIRCLE }

    int backgroundColor = 0xddffffff;
    Animation enterAnimation;
    Animation exitAnimation;
    Style style = Style.RECTANGLE;
    View.OnClickListener onClickListener;

    public Overlay setBackgroundColor(int color) { backgroundColor = color; return this; }

    public Overlay setEnterAnimation(Animation animation) { enterAnimation = animation; return this; }

    public Overlay setExitAnimation(Animation animation) { exitAnimation = animation; return this; }

    public Overlay setStyle(Style style) { this.style = style; return this; }

    public Overlay setOnClickListener(View.OnClickListener listener) { onClickListener = listener; return this; }
}
