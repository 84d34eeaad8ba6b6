/*
 * Wraps what a boat is heading for: either a single mark or a start or finish line. mType tells
 * which of the two payload fields is set, and the other stays null. Equality, display text and
 * parceling all switch on that type.
 */
package com.sybelia.sailwearlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Target implements Parcelable{
    public static final Parcelable.Creator<Target> CREATOR = new Parcelable.Creator<Target>() {
        public Target createFromParcel(Parcel in) {
            return new Target(in);
        }

        public Target[] newArray(int size) {
            return new Target[size];
        }
    };
    private TargetType mType;
    private RouteWaypoint mMark;
    private StartFinishLine mStartFinishLine;

    public Target(RouteWaypoint mark){
        mMark = mark;
        mType = TargetType.MARK;
    }

    public Target(StartFinishLine line, TargetType type){
        // Only the line types are accepted here; MARK targets come from the mark constructor.
        if ((type == TargetType.STARTLINE) || (type == TargetType.FINISHLINE)) {
            mStartFinishLine = line;
            mType = type;
        }
        else {
            throw new IllegalArgumentException("type must be STARTLINE or FINISHLINE.");
        }
    }

    protected Target(Parcel in) {
        int tmpMType = in.readInt();
        // -1 stands for a null type; after the type's ordinal comes only the payload for that
        // type, mirroring writeToParcel.
        mType = tmpMType == -1 ? null : TargetType.values()[tmpMType];
        if (mType == TargetType.MARK) {
            mMark = in.readParcelable(RouteWaypoint.class.getClassLoader());
        }
        else if ((mType == TargetType.STARTLINE) || (mType == TargetType.FINISHLINE)){
            mStartFinishLine = in.readParcelable(StartFinishLine.class.getClassLoader());
        }
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this){
            return true;
        }
        if (!(obj instanceof Target)){
            return false;
        }
        Target o = (Target) obj;
        // The types must match before payloads are compared, and then only the field belonging to
        // that type is checked.
        if (mType != o.mType){
            return false;
        }
        switch (mType){
            case MARK:
                return mMark.equals(o.mMark);
            case STARTLINE:
            case FINISHLINE:
                return mStartFinishLine.equals(o.mStartFinishLine);
            default:
                return false;
        }
    }

    public RouteWaypoint getMark() {
        return mMark;
    }

    public StartFinishLine getStartFinishLine() {
        return mStartFinishLine;
    }

    public TargetType getType() {
        return mType;
    }

    @Override
    public int hashCode()
    {
        // The unused payload field is null and hashes as such, so hashing all three fields stays
        // consistent with equals.
        return Objects.hash(mType, mMark, mStartFinishLine);
    }

    @Override
    public String toString(){
        switch (mType){
            case MARK:
                return mMark.toString();
            case STARTLINE:
            case FINISHLINE:
                return mStartFinishLine.toString();
        }
        return "?";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        if (mType == TargetType.MARK) {
            dest.writeParcelable(mMark, flags);
        }
        else if ((mType == TargetType.STARTLINE) || (mType == TargetType.FINISHLINE)){
            dest.writeParcelable(mStartFinishLine, flags);
        }
    }

    /**
     * Ordinals are written to parcels, so reordering these constants changes how stored targets
     * decode.
     */
    public enum TargetType
    {
        STARTLINE,
        FINISHLINE,
        MARK
    }
}
