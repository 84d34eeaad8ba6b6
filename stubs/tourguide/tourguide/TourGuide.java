// Stand-in for the tour-guide overlay library (package tourguide.tourguide), which no registry
// serves. A step is a tooltip and an overlay set on the view given to playOn. playInSequence shows
// the first step of a sequence: a shade over the whole screen in the overlay's colour, with the
// tooltip's title and text placed over the step's view by the tooltip's gravity. A tap on the
// shade goes to the overlay's click listener (with OVERLAY, straight on to the next step);
// cleanUp, on the guide that plays the sequence, takes the step away and shows the next one,
// and after the last step the tour is over.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private View target;

    private Sequence sequence;
    private int current = -1;
    private FrameLayout shown;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /** Records the step's view; a step shows only as part of a sequence. */
    public TourGuide playOn(View target) {
        this.target = target;
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        this.sequence = sequence;
        current = -1;
        showNext();
        return this;
    }

    /** Takes the shown step away and shows the next one, if any. */
    public void cleanUp() {
        if (shown != null) {
            ((ViewGroup) shown.getParent()).removeView(shown);
            shown = null;
        }
        if (sequence != null) {
            showNext();
        }
    }

    private void showNext() {
        current++;
        if (current >= sequence.steps.size()) {
            sequence = null;
            return;
        }
        TourGuide step = sequence.steps.get(current);
        Overlay stepOverlay = step.overlay != null ? step.overlay : sequence.defaultOverlay;
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        shown = new FrameLayout(activity);
        // The shade has no cut-out, so the step's view is covered too; the library's overlay
        // leaves a hole around the view in the chosen style.
        shown.setBackgroundColor(stepOverlay.backgroundColor);
        shown.setClickable(true);
        shown.setOnClickListener(v -> {
            if (sequence.continueMethod == Sequence.ContinueMethod.OVERLAY) {
                cleanUp();
            } else if (stepOverlay.onClickListener != null) {
                stepOverlay.onClickListener.onClick(v);
            }
        });

        // The tooltip sits inside the step view's rectangle, placed by its gravity.
        Rect rect = new Rect();
        if (step.target != null && step.target.getWidth() > 0) {
            step.target.getGlobalVisibleRect(rect);
            int[] rootOrigin = new int[2];
            root.getLocationInWindow(rootOrigin);
            rect.offset(-rootOrigin[0], -rootOrigin[1]);
        }
        FrameLayout area = new FrameLayout(activity);
        FrameLayout.LayoutParams areaParams = rect.isEmpty()
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(rect.width(), rect.height());
        areaParams.leftMargin = rect.left;
        areaParams.topMargin = rect.top;
        shown.addView(area, areaParams);

        LinearLayout tip = new LinearLayout(activity);
        tip.setOrientation(LinearLayout.VERTICAL);
        tip.setBackgroundColor(Color.rgb(33, 33, 33));
        tip.setPadding(24, 16, 24, 16);
        ToolTip stepTip = step.toolTip != null ? step.toolTip : new ToolTip();
        TextView title = new TextView(activity);
        title.setText(stepTip.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        TextView description = new TextView(activity);
        description.setText(stepTip.description);
        description.setTextColor(Color.WHITE);
        tip.addView(title);
        tip.addView(description);
        // Here the gravity places the tooltip within the view's own bounds, whereas the library
        // places it beside the view on that side.
        area.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, stepTip.gravity));

        root.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (stepOverlay.enterAnimation != null) {
            shown.startAnimation(stepOverlay.enterAnimation);
        }
    }
}
