/*
 * A compound table view that shows a minutes value and a two-digit seconds value and changes them
 * through six step buttons: plus or minus 1 minute, 1 second and 5 seconds. Each button goes
 * through adjustMinutes or adjustSeconds. These keep minutes in 0..99 and seconds in 0..59, carry
 * between the two fields, update the text views and report the change they actually applied to the
 * UpdateListener. Taps on the digits and on the play/pause button go to the ControlListener
 * instead. Both values are kept across instance state save and restore in a Bundle.
 */
package com.sybelia.sailwearlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 *
 * Custom view that lets the user pick a minutes and seconds timer value
 */
public class TimerPicker extends TableLayout {

    /**
     * Cached by initViews so updates need no lookups. minutesView also receives taps delegated
     * from the whole digit area in onLayout.
     */
    private TextView minutesView, secondsView, separatorView;
    private ImageButton playPauseButton;
    private Button minutesIncButton, secondsIncButton, secondsIncFiveButton;
    private Button minutesDecButton, secondsDecButton, secondsDecFiveButton;
    private OnClickListener playPauseClickListener;
    private OnClickListener minutesClickListener;
    /**
     * Colour applied to the text and the play/pause icon. It is set only when attrs is non-null;
     * otherwise it stays 0 and nothing is recoloured.
     */
    private int tintColor;
    private TouchDelegate touchDelegate;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a value saved under
     * one key is only found if the other uses the same key.
     */
    private static String superStateKey = "superstate";
    private static String minutesKey = "minutes";
    private static String secondsKey = "seconds";

    /**
     * Pads seconds to two digits, so 5 shows as "05"; minutes are shown unpadded by setMinutes.
     */
    NumberFormat secondsFormat = new DecimalFormat("00");

    /**
     * Chooses which icon setPlayPauseState puts on the play/pause button.
     */
    public enum PlayState {
        PLAY,
        PAUSE
    };

    // The values of this timer
    private int minutes = 0;
    /**
     * Kept in step with the text of minutesView and secondsView through setMinutes and setSeconds;
     * initViews reads the starting values back from the inflated text.
     */
    private int seconds = 0;

    // listener to which we send updates
    private TimerPicker.UpdateListener updateListener = null;

    /**
     * Stays null until setOnClickListeners is called; the notify methods do nothing while it is
     * null.
     */
    private TimerPicker.ControlListener controlListener = null;

    public TimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root attaches the layout's children to this table, so it
        // must run before initViews looks them up with findViewById.
        LayoutInflater.from(context).inflate(R.layout.timer_picker, this);

        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {

        // Get a reference to our child views so we can quickly access them
        // to update their display
        minutesView = this.findViewById(R.id.minutes);
        secondsView = this.findViewById(R.id.seconds);
        separatorView = this.findViewById(R.id.separator);

        minutesClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMinutesClicked();
            }
        };

        minutesIncButton = this.findViewById(R.id.minutes_inc);
        secondsIncButton = this.findViewById(R.id.seconds_inc);
        secondsIncFiveButton = this.findViewById(R.id.seconds_inc_five);
        minutesDecButton = this.findViewById(R.id.minutes_dec);
        secondsDecButton = this.findViewById(R.id.seconds_dec);
        secondsDecFiveButton = this.findViewById(R.id.seconds_dec_five);

        playPauseButton = this.findViewById(R.id.play_pause);

        playPauseClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyPlayPauseClicked();
            }
        };

        playPauseButton.setOnClickListener(playPauseClickListener);

        if (attrs != null) {
            // Process custom attributes set on the layout item
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.attrsMapStyleable);

            // The stateOff boolean shows the play/pause button when true and hides it with GONE
            // when false or absent. Without attrs the layout's own visibility is kept.
            boolean isEnabled = typedArray.getBoolean(R.styleable.attrsMapStyleable_stateOff, false);

            if (isEnabled) {
                playPauseButton.setVisibility(View.VISIBLE);
            } else {
                playPauseButton.setVisibility(View.GONE);
            }

            int id = R.styleable.attrsMapStyleable_stateOn;

            // The stateOn colour, when present, tints all text and buttons; the fallback passed to
            // getColor is the current minutes text colour.
            if (typedArray.hasValue(id)) {
                tintColor = typedArray.getColor(id, minutesView.getTextColors().getDefaultColor());

                minutesView.setTextColor(tintColor);
                secondsView.setTextColor(tintColor);
                separatorView.setTextColor(tintColor);

                minutesIncButton.setTextColor(tintColor);
                secondsIncButton.setTextColor(tintColor);
                secondsIncFiveButton.setTextColor(tintColor);
                minutesDecButton.setTextColor(tintColor);
                secondsDecButton.setTextColor(tintColor);
                secondsDecFiveButton.setTextColor(tintColor);

                playPauseButton.setColorFilter(tintColor);
            } else {
                // Without the attribute only the play/pause icon is filtered, so it matches the
                // minutes text colour.
                tintColor = minutesView.getTextColors().getDefaultColor();

                playPauseButton.setColorFilter(tintColor);
            }

            // Clean up
            typedArray.recycle();
        }

        // Starting values come from the inflated text. If either text is not a number, both values
        // fall back to 0, even if minutes had already parsed.
        try {
            minutes = Integer.parseInt(minutesView.getText().toString());
            seconds = Integer.parseInt(secondsView.getText().toString());
        } catch (NumberFormatException e) {
            minutes = 0;
            seconds = 0;
        }

        // Tapping the minutes digits goes to ControlListener.onMinutesClicked and does not change
        // the value.
        minutesView.setOnClickListener(minutesClickListener);

        minutesIncButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustMinutes(1);
            }
        });

        secondsIncButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSeconds(1);
            }
        });

        // The five-second buttons reuse adjustSeconds, so the same carry and clamping apply.
        secondsIncFiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSeconds(5);
            }
        });

        minutesDecButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustMinutes(-1);
            }
        });

        secondsDecButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSeconds(-1);
            }
        });

        secondsDecFiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSeconds(-5);
            }
        });
    }

    /**
     * Hands the button itself to the listener.
     */
    private void notifyPlayPauseClicked() {

        if (controlListener != null) {
            controlListener.onPlayPauseClicked(playPauseButton);
        }
    }

    private void notifyMinutesClicked() {

        if (controlListener != null) {
            controlListener.onMinutesClicked();
        }
    }

    /**
     * Adjust the minutes, clamped to the range 0..99
     * @param adjustment The number of minutes to add
     */
    public void adjustMinutes(int adjustment) {

        // Clamped to 0..99. For example, with minutes at 98, adjusting by 5 gives 103, which
        // becomes 99.
        int m = minutes + adjustment;

        if (m > 99) {
            m = 99;
        } else if (m < 0) {
            m = 0;
        }

        // The applied change, not the requested one. In the example above it is 99 - 98 = 1, and
        // that is what the listener receives.
        int minutesAdjusted = m - minutes;

        setMinutes(m);

        // update any listener
        if (updateListener != null) {
            updateListener.onMinutesChanged(minutesAdjusted);
        }
    }

    /**
     * Adjust the seconds, carrying over into the minutes where possible
     * @param adjustment The number of seconds to add
     */
    public void adjustSeconds(int adjustment) {

        // Overflow borrows a minute and underflow lends one. Either way adjustMinutes runs, and
        // reports to the listener, before the seconds are set.
        int s = seconds + adjustment;

        // Carry example: seconds 58 plus 5 gives 63, then s becomes 3 and s / 60 is now 0, so
        // minutes go up by 1. At 99 minutes there is nothing to carry into, so seconds stop at 59.
        if (s > 59) {

            if (minutes < 99) {
                s = s % 60;
                adjustMinutes((s / 60) + 1);
            } else {
                s = 59;
            }
        } else if (s < 0) {

            // Borrow example: seconds 2 minus 5 gives -3. Integer division truncates toward zero,
            // so -3 / 60 is 0 and minutes go down by 1. Then h is 3 and s becomes 57. At 0
            // minutes, seconds stop at 0.
            if (minutes > 0) {

                adjustMinutes((s / 60) - 1);

                int h = -s % 60;

                s = 60 - h;

            } else {
                s = 0;
            }
        }

        // Measured against the old seconds, so during a carry it can have the opposite sign to the
        // adjustment: 58 to 3 reports -55 alongside the +1 minute.
        int secondsAdjusted = s - seconds;

        setSeconds(s);

        // update any listener
        if (updateListener != null) {
            updateListener.onSecondsChanged(secondsAdjusted);
        }
    }

    /**
     * @return The minutes value of this timer
     */
    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() { return seconds; }

    /**
     * Rebuilt on every layout pass so it follows size changes. The rectangle runs from the left,
     * top and bottom edges of the minutes view to the right edge of the seconds view. Installed on
     * the minutes view's parent, it sends taps anywhere across the digits to minutesView and its
     * click listener.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Rect delegateArea = new Rect(minutesView.getLeft(), minutesView.getTop(),
                                     secondsView.getRight(), minutesView.getBottom());

        touchDelegate = new TouchDelegate(delegateArea, minutesView);

        // getParent returns a ViewParent, which need not be a View; only a View can hold a touch
        // delegate.
        if (minutesView.getParent() instanceof View) {
            ((View) minutesView.getParent()).setTouchDelegate(touchDelegate);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not the Bundle built by onSaveInstanceState is passed to super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // The setters refresh the text but neither clamp nor notify the UpdateListener.
            setMinutes(bundle.getInt(minutesKey));
            setSeconds(bundle.getInt(secondsKey));

            // Super expects the state it saved itself, so the wrapped state is unwrapped before
            // the super call.
            state = bundle.getParcelable(superStateKey);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        // The parent's state is nested under its own key, so onRestoreInstanceState can hand it
        // back.
        bundle.putParcelable(superStateKey, super.onSaveInstanceState());
        bundle.putInt(minutesKey, getMinutes());
        bundle.putInt(secondsKey, getSeconds());

        return bundle;
    }

    /**
     * Sets the value and text as given, with no clamping and no listener call; only adjustMinutes
     * enforces 0..99.
     */
    public void setMinutes(int m) {

        minutes = m;

        minutesView.setText(Integer.toString(m));
    }

    /**
     * Replaces any earlier listener; passing null stops the minutes and play/pause callbacks.
     */
    public void setOnClickListeners(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setOnUpdateListener(TimerPicker.UpdateListener listener) {
        updateListener = listener;
    }

    public void setPlayPauseEnabled(boolean enable) {
        playPauseButton.setEnabled(enable);
    }

    /**
     * Only swaps the icon; it does not change the button's click behaviour.
     */
    public void setPlayPauseState(PlayState state) {

        switch(state) {
            case PLAY:
                playPauseButton.setImageResource(R.drawable.ic_play);
                break;
            case PAUSE:
                playPauseButton.setImageResource(R.drawable.ic_pause);
                break;
        }
    }

    /**
     * Like setMinutes, this applies no range check and makes no listener call.
     */
    public void setSeconds(int s) {

        seconds = s;

        secondsView.setText(secondsFormat.format(s));
    }

    /**
     * Receives taps that do not change the timer: the minutes digits and the play/pause button.
     */
    public interface ControlListener {
        void onMinutesClicked();
        void onPlayPauseClicked(ImageButton button);
    }

    /**
     * Arguments are the applied changes, not the new values. A carry produces one call of each
     * kind, minutes first.
     */
    public interface UpdateListener {
        void onMinutesChanged(int adjustment);
        void onSecondsChanged(int adjustment);
    }
}
