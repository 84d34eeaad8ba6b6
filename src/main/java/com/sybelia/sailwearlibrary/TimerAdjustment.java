/*
 * Carries one long timer adjustment between Android components by parcelling it. writeToParcel and
 * the Parcel constructor must write and read that one long in the same order.
 */
package com.sybelia.sailwearlibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class TimerAdjustment implements Parcelable {

    /**
     * Public and mutable, and the only value written to the parcel.
     */
    public long mTimerAdj;

    public TimerAdjustment(long timerAdj) {
        mTimerAdj = timerAdj;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mTimerAdj);
    }

    public static final Parcelable.Creator<TimerAdjustment> CREATOR
            = new Parcelable.Creator<TimerAdjustment>() {
        public TimerAdjustment createFromParcel(Parcel in) {
            return new TimerAdjustment(in);
        }

        public TimerAdjustment[] newArray(int size) {
            return new TimerAdjustment[size];
        }
    };

    protected TimerAdjustment(Parcel in) {
        mTimerAdj = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
