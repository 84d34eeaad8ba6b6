/*
 * Holds a millisecond offset from one of four race or track baselines and turns it into an index
 * into a race's track by adding the offset to the baseline time. It is Parcelable, writing the
 * baseline ordinal then the offset.
 */
package com.sybelia.sailwear;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.sailwearlibrary.Race;

public class TimeFilter implements Parcelable {
    
    public enum Baseline { TRACK_START, TRACK_FINISH, RACE_START, RACE_FINISH };

    private Baseline mBaseline;
    
    private long mMillis;

    public TimeFilter(long millis, Baseline baseline) {

        mBaseline = baseline;
        mMillis = millis;
    }
    
    public Baseline getBaseline() { return mBaseline; }
    
    public int getFilteredTrackIndex(Race race) {

        switch (mBaseline) {

            case RACE_START:

                // With no separate start time this case falls through, having no break, to the
                // race-mode start. Example: offset 30,000 ms and a separate start at S look up S +
                // 30,000.
                if (race.hasSeparateStartTime()) return race.getTrack().getIndexForTime(race.getStartTime() + mMillis);

            case TRACK_START:

                return race.getTrack().getIndexForTime(race.getRaceModeStartTime() + mMillis);

            case RACE_FINISH:
            // Both finish baselines use the race's finish time.
            case TRACK_FINISH:

                return race.getTrack().getIndexForTime(race.getFinishTime() + mMillis);

            default:
                return -1;
        }
    }

    public long getMillis() { return mMillis; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Null becomes -1; the Parcel constructor reads the ordinal then millis in this order, and
        // ordinals follow the enum's declaration order.
        dest.writeInt(mBaseline == null ? -1 : mBaseline.ordinal());
        dest.writeLong(mMillis);

    }

    public static final Parcelable.Creator<TimeFilter> CREATOR = new Parcelable.Creator<TimeFilter>() {
        public TimeFilter createFromParcel(Parcel in) {
            return new TimeFilter(in);
        }

        public TimeFilter[] newArray(int size) {
            return new TimeFilter[size];
        }
    };

    protected TimeFilter(Parcel in) {

        int ordinal = in.readInt();

        mBaseline = (ordinal == -1) ? null : Baseline.values()[ordinal];

        mMillis = in.readLong();
    }
}
