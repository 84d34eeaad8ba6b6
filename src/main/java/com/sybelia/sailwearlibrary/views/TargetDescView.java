package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sybelia.sailwearlibrary.CoordinateFormatter;
import com.sybelia.sailwearlibrary.R;
import com.sybelia.sailwearlibrary.RouteWaypoint;
import com.sybelia.sailwearlibrary.StartFinishLine;
import com.sybelia.sailwearlibrary.StyleableResources;
import com.sybelia.sailwearlibrary.Target;
import com.sybelia.sailwearlibrary.ViewResources;

/**
 * LinearLayout containing a text view describing the current target, and ImageViews for the target
 * and optional auxiliary icon.
 */
public class TargetDescView extends LinearLayout {
    private AutoFitTextView descText;

    // This is either a mark's icon or a line's pin icon
    private ImageView primaryImage;
    // This is the auxiliary line icon
    private ImageView secondaryImage;

    private String targetText;
    private String noTargetText;
    private String separator;
    private String title;

    private boolean showIcons;
    private boolean showLineImages;
    private boolean showDistance;

    /**
     * Defaults are set before readAttributes so that XML attributes can override them. The layout
     * must be inflated first because readAttributes looks up its child views.
     */
    public TargetDescView(Context context, AttributeSet attrs) {
        super(context, attrs);

        separator = " ";
        showIcons = true;
        showLineImages = true;
        showDistance = false;

        // Inflate this view, adding it as a child of TargetDesc view
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ViewResources.targetDescLayout, this);

        readAttributes(attrs);
    }

    /**
     * Joins name, rounding and distance with the current separator. With separator " ", a mark
     * with no rounding and no location gives just the name.
     */
    private String buildMarkText(Location ownLocation, RouteWaypoint mark) {
        StringBuilder sb = new StringBuilder();

        sb.append(mark.getName());

        // If rounding is set, show that
        if (mark.getRounding() != RouteWaypoint.Rounding.NONE) {
            sb.append(separator);
            sb.append(mark.getRounding().toString());
        }

        // Distance is left out when there is no own fix, even if showDistance is set.
        if (showDistance && (ownLocation != null)) {
            sb.append(separator);
            sb.append(CoordinateFormatter.formatDistance(ownLocation.distanceTo(mark.getLocation())));
        }

        return sb.toString();
    }

    /**
     * A null AttributeSet keeps the constructor defaults. The TypedArray is recycled once all
     * values are read, so every read must come before recycle().
     */
    private void readAttributes(AttributeSet attrs) {
        descText = findViewById(R.id.text);
        primaryImage = findViewById(R.id.image1);
        secondaryImage = findViewById(R.id.image2);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableResources.targetDescViewAttrs);

            title = a.getString(StyleableResources.title);
            noTargetText = a.getString(StyleableResources.noTargetText);
            showIcons = a.getBoolean(StyleableResources.showIcons, true);
            showLineImages = a.getBoolean(StyleableResources.showLineImages, true);
            showDistance = a.getBoolean(StyleableResources.showDistance, false);

            a.recycle();
        }

        // StringBuilder.append of a null String writes "null". This fallback keeps that out of the
        // display when the attribute is absent.
        if (noTargetText == null) {
            noTargetText = "--";
        }
    }

    // Rebuild the text
    private void updateText() {
        StringBuilder sb = new StringBuilder();

        if (title != null) {
            sb.append(title);
            sb.append(separator);
        }

        // If there's a target, show it...
        if (targetText != null) {
            sb.append(targetText);
        }
        else {
            // ...otherwise show the no-target text
            sb.append(noTargetText);
        }

        descText.setText(sb.toString());
    }

    // Marks just show the main icon in the first image view
    private void setMarkImages(RouteWaypoint mark) {
        if (showIcons) {
            primaryImage.setImageResource(mark.getIconRes());
        }
        else {
            primaryImage.setImageDrawable(null);
        }

        // Always cleared so a line icon from an earlier line target does not stay beside a mark.
        secondaryImage.setImageDrawable(null);
    }

    // Start lines show a custom icon for the pin in the first image view, and a line
    // icon in the second image view
    private void setStartFinishLineImages(StartFinishLine line) {
        if (showLineImages) {
            primaryImage.setImageResource(line.getPin().getIconRes());

            Bitmap combinedImg = BitmapFactory.decodeResource(getResources(), R.drawable.start_line_combined);

            // Integer division. A 100 px wide image gives slice 33 and a crop from x=33 that is 34
            // px wide, so the middle piece takes the leftover pixel.
            int slice = (combinedImg.getWidth()/3);

            // The combined image is three icons stitched together. The middle third
            // is cut out as a new image and we set it
            secondaryImage.setImageBitmap(Bitmap.createBitmap(
                    combinedImg,
                    slice,
                    0,
                    combinedImg.getWidth()-(slice*2),
                    combinedImg.getHeight()));
        }
        else {
            primaryImage.setImageDrawable(null);
            secondaryImage.setImageDrawable(null);
        }
    }

    /**
     * Set the target this view is to display
     *
     * @param ownLocation Own ship location
     * @param target Target
     */
    public void setTarget(Location ownLocation, Target target) {
        if (target != null) {
            // Visual representation on this target depends on what it is
            switch (target.getType()) {
                case MARK:
                    RouteWaypoint mark = target.getMark();
                    targetText = buildMarkText(ownLocation, mark);

                    setMarkImages(mark);
                    break;

                case STARTLINE:
                    // The separator is baked into targetText here. A separator change in onMeasure
                    // reaches this part only on the next setTarget.
                    targetText = String.format("%s%s%s", getResources().getString(R.string.start_line_label), separator, getResources().getString(R.string.line_suffix));
                    setStartFinishLineImages(target.getStartFinishLine());
                    break;

                case FINISHLINE:
                    targetText = String.format("%s%s%s", getResources().getString(R.string.finish_label), separator, getResources().getString(R.string.line_suffix));
                    setStartFinishLineImages(target.getStartFinishLine());
                    break;
            }
        }
        else {
            // Edge case. Make sure we clear the images
            primaryImage.setImageDrawable(null);
            secondaryImage.setImageDrawable(null);
            targetText = null;
        }

        // Runs on every path, including null target, so the no-target text replaces stale text.
        this.updateText();
    }

    /**
     * <p>Switches the separator between the parts of the text depending on the
     * ratio of the view's height to its width.</p>
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the height to width ratio is above about 1/3, use a newline between the
        // parts of the text. Otherwise use a space
        if ((float)(getMeasuredHeight())/getMeasuredWidth() > 0.333333f) {
            // Only a real change rebuilds the text, so repeated measure passes do not keep calling
            // setText.
            if (!separator.equals("\n")) {
                separator = "\n";
                updateText();
            }
        }
        else {
            if (!separator.equals(" ")) {
                separator = " ";
                updateText();
            }
        }
    }

    /**
     * Toggle anti-aliasing and show of icons.
     *
     * @param enabled true for drawing with AA and icons
     */
    public void setAntiAlias(boolean enabled) {
        // The icon flags are read only inside setTarget. Images already shown stay until the next
        // setTarget.
        descText.getPaint().setAntiAlias(enabled);
        showIcons = enabled;
        showLineImages = enabled;
    }

    /**
     * Construction-time access to set the default string when no target is set.
     *
     * @param newDefault String to display when no target has been set.
     */
    public void setNoTargetString(String newDefault) {
        // Takes effect the next time the text is rebuilt.
        this.noTargetText = newDefault;
    }
}
