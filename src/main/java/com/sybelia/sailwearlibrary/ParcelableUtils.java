/*
 * Turns marshalled bytes back into an object through its Creator, using a pooled Parcel that is
 * recycled even when reading throws.
 */
package com.sybelia.sailwearlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a parcelable back from the bytes of a watch message (see WearCodec).
 */
public final class ParcelableUtils {

    private ParcelableUtils() {
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset before
            // reading.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
