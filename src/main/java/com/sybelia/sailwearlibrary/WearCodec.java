/*
 * Flattens a parcelable with writeToParcel into a pooled Parcel and returns the marshalled bytes;
 * the finally block returns the Parcel to the pool even if writing throws.
 */
package com.sybelia.sailwearlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a parcelable (a target or a mark) into the bytes of a watch message; ParcelableUtils reads
 * them back.
 */
public final class WearCodec {

    private WearCodec() {
    }

    public static byte[] encode(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
