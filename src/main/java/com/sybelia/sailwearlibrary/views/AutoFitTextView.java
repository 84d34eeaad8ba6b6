/*
 * Takes the text size set at construction as the largest size and refits after every text or size
 * change. It lowers the paint's size one pixel at a time until the widest line fits between the
 * paddings, then applies that size.
 */
package com.sybelia.sailwearlibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shrinks its text size, from the size it was given, until its longest line fits
 * its width.
 */
public class AutoFitTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_PX = 8.0f;

    private float maxTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w);
    }

    private void fit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted until onSizeChanged brings a real
        // width.
        if (available <= 0 || maxTextSize == 0) {
            return;
        }
        float size = maxTextSize;
        getPaint().setTextSize(size);
        // Stops once the size is 8 px or less, even if the text still overflows; a start of 8.5 px
        // goes one step to 7.5.
        while (size > MIN_TEXT_SIZE_PX && widestLine() > available) {
            size -= 1.0f;
            getPaint().setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private float widestLine() {
        float widest = 0;
        // Each line is measured on its own, because measuring the whole text at once would add the
        // widths of all lines together.
        for (String line : getText().toString().split("\n")) {
            widest = Math.max(widest, getPaint().measureText(line));
        }
        return widest;
    }
}
