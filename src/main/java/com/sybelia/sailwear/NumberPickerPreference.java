/*
 * Defines a dialog preference that stores a single int and edits it with a NumberPicker. XML
 * attributes supply the bounds and a unit; the unit selects both the label suffix and whether
 * distance conversion applies. The dialog view is built in onCreateDialogView, filled in
 * onBindDialogView and read back in onDialogClosed. DISTANCE values are kept in feet and shown in
 * meters whenever the distance-unit preference is not the nautical-mile abbreviation, being
 * converted back on a positive close. The GPS distance key caps the picker maximum at the boat's
 * length.
 */
package com.sybelia.sailwear;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.sybelia.sailwearlibrary.CoordinateFormatter;

public class NumberPickerPreference extends DialogPreference {
    /**
     * Reordering these constants changes which unit a given XML value selects.
     */
    private enum Unit {
        NONE,
        ANGLE,
        DISTANCE
    }

    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;
    /**
     * Persisted value; for DISTANCE it is always in feet, whatever the display unit.
     */
    private int value;
    private Unit unit = Unit.NONE;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

	public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * The unit attribute holds the Unit ordinal. Without attrs, min stays 0, max stays
     * Integer.MAX_VALUE and the unit stays NONE.
     */
    private void readAttributes(AttributeSet attrs) {
        Context context = getContext();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
            maxValue = a.getInt(R.styleable.NumberPickerPreference_pickerMax, Integer.MAX_VALUE);
            minValue = a.getInt(R.styleable.NumberPickerPreference_pickerMin, 0);
            int u = a.getInt(R.styleable.NumberPickerPreference_pickerUnit, 0);
            // An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException while the preference
            // is inflated.
            unit = Unit.values()[u];
            a.recycle();
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        // Every set persists immediately, including the one made in onSetInitialValue.
        persistInt(this.value);
    }

    @Override
    protected void onBindDialogView(View v) {
        // Conversion works on local copies, so the feet fields are untouched and each re-bind
        // converts from feet again rather than compounding.
        int min = minValue;
        int max = maxValue;
        super.onBindDialogView(v);
        Context context = getContext();
        // The boat's length is stored in feet, as the bounds are.
        int loa = SailWearPhoneApplication.getInstance().getPreferences().getInt(context.getString(R.string.pref_key_loa), maxValue);
        picker.setFormatter(new UnitFormatter(unit));
        
        // Any setting other than the nautical-mile abbreviation counts as metric; bounds and
        // length are then rounded to whole meters, matching what the picker shows.
        if (unit == Unit.DISTANCE && !SailWearPhoneApplication.getInstance().getPreferences().getString(context.getString(R.string.pref_key_units_dist), context.getString(R.string.nautical_mile_abbr)).equals(context.getString(R.string.nautical_mile_abbr))) {
            // pre-format distance in meters
            max = (int)Math.round(CoordinateFormatter.feetToMeters(maxValue));
            min = (int)Math.round(CoordinateFormatter.feetToMeters(minValue));
            loa = (int)Math.round(CoordinateFormatter.feetToMeters(loa));
        }

        picker.setMinValue(min);
        // Only the GPS distance preference is capped; every other key uses the attribute maximum.
        if (getKey().equals(context.getString(R.string.pref_key_gps_dist))) {
            // limit gps distance to loa
            picker.setMaxValue(loa);
        }
        else {
            picker.setMaxValue(max);
        }
        // With wrapping off, scrolling past the maximum stops rather than jumping back to the
        // minimum.
        picker.setWrapSelectorWheel(false);

        switch(unit) {
            case DISTANCE:
                if (!SailWearPhoneApplication.getInstance().getPreferences().getString(context.getString(R.string.pref_key_units_dist), context.getString(R.string.nautical_mile_abbr)).equals(context.getString(R.string.nautical_mile_abbr))) {
                    // show the stored feet as meters
                    picker.setValue((int)Math.round(CoordinateFormatter.feetToMeters(getValue())));
                }
                else {
                    picker.setValue(getValue());
                }
                break;

            case NONE:
            case ANGLE:
            default:
                // NumberPicker clamps a value outside the range just set to the nearest bound.
                picker.setValue(getValue());
                break;
        }
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        
        // The picker is kept in a field because onBindDialogView and onDialogClosed both use it,
        // so this method must run before either of them.
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            // Clearing focus commits any number typed into the picker's text field before getValue
            // reads it.
            picker.clearFocus();
            int newValue = picker.getValue();

            switch(unit) {
                case DISTANCE:
                    Context context = getContext();
                    if (!SailWearPhoneApplication.getInstance().getPreferences().getString(context.getString(R.string.pref_key_units_dist), context.getString(R.string.nautical_mile_abbr)).equals(context.getString(R.string.nautical_mile_abbr))) {                        
                        // adjust meters to feet
                        newValue = (int)Math.round(CoordinateFormatter.metersToFeet(newValue));
                    }
                    break;

                case NONE:
                case ANGLE:
                default:
                    break;
            }

            // A change listener can veto the new value, in which case nothing is stored.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default falls back to minValue.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, a value that was never persisted also falls back to minValue.
        int value = restoreValue ? getPersistedInt(minValue) : (Integer)defaultValue;
        setValue(value);
    }
    
    /**
     * Inner class so that it can use the outer preference's context; the distance label is decided
     * on each format call from the current unit setting, e.g. 12 gives "12ft" under nautical and
     * "12m" otherwise, and an ANGLE of 45 gives "45°".
     */
    public class UnitFormatter implements NumberPicker.Formatter {
        private Unit unit;

        public UnitFormatter(Unit unit) {
            this.unit = unit; 
        }

        @Override
        public String format(int value) {
            String format = Integer.toString(value);
            switch(unit) {
                case DISTANCE:
                    Context context = getContext();
                    if (SailWearPhoneApplication.getInstance().getPreferences().getString(context.getString(R.string.pref_key_units_dist), context.getString(R.string.nautical_mile_abbr)).equals(context.getString(R.string.nautical_mile_abbr))) {                        
                        format += "ft";
                    }
                    else {
                        format += "m";
                    }
                    break;

                case ANGLE:
                    format += "°";
                    break;

                case NONE:
                default:
                    break;
            }
            return format;
        }
    }
}
