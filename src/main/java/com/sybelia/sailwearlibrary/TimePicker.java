/*
 * Lays out three NumberPicker wheels side by side for hour, minute and second, each holding a
 * plain integer from 0 to its maximum. The 12-hour view only swaps the hour wheel's formatter, so
 * getCurrentHour returns 0-23 whatever label is shown, and setCurrentHour takes the same range.
 */
package com.sybelia.sailwearlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * A time of day with seconds: hour, minute and second wheels. In 12-hour view the hour wheel
 * shows 1-12 with AM/PM and still holds 0-23.
 */
public class TimePicker extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
        // Minutes and seconds always show two digits, so 5 reads "05".
        NumberPicker.Formatter twoDigits = value -> String.format(Locale.US, "%02d", value);
        minutePicker.setFormatter(twoDigits);
        secondPicker.setFormatter(twoDigits);
        setIs24HourView(true);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    public void setIs24HourView(boolean is24Hour) {
        // A null formatter shows the raw value, 0-23. Otherwise (value + 11) % 12 + 1 maps 0 to 12
        // AM, 11 to 11 AM, 12 to 12 PM and 13 to 1 PM.
        hourPicker.setFormatter(is24Hour ? null
                : value -> String.format(Locale.US, "%d %s", (value + 11) % 12 + 1, value < 12 ? "AM" : "PM"));
        // Redraws the wheel so the new labels appear without waiting for a value change.
        hourPicker.invalidate();
    }

    public void setCurrentHour(int hour) {
        hourPicker.setValue(hour);
    }

    public void setCurrentMinute(int minute) {
        minutePicker.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        secondPicker.setValue(second);
    }

    public int getCurrentHour() {
        return hourPicker.getValue();
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSeconds() {
        return secondPicker.getValue();
    }
}
