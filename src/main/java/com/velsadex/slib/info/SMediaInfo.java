/*
 * Holds one media entry's kind, content uri, name, relative path, MIME type, dates and
 * orientation, and passes it between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, since a parcel holds no field names.
 */
package com.velsadex.slib.info;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velsadex.slib.android.SBuild;

@SuppressWarnings("unused")
public class SMediaInfo implements Parcelable {
    private static final boolean DEBUG = false;
    static final String TAG = "SMediaInfo";

    public enum Type {IMAGE, VIDEO, AUDIO}

    /**
     * Set once at construction and written first to the parcel, so it survives the round trip.
     */
    private final long mRawId;

    public Type type;
    public Uri uri;
    public String name;
    public String relativePath;
    public String mimeType;
    public long dateModified;
    public int orientation;
    public long dateTaken;

    public SMediaInfo(long rawId) {
        mRawId = rawId;
    }

    public long getRawId() {
        return mRawId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mRawId);
        // type must be set before parceling, since its enum name is written here and rebuilt with
        // Type.valueOf when read.
        parcel.writeString(type.toString());
        parcel.writeParcelable(uri, i);
        parcel.writeString(name);
        parcel.writeString(relativePath);
        parcel.writeString(mimeType);
        parcel.writeLong(dateModified);
        parcel.writeInt(orientation);
        parcel.writeLong(dateTaken);
    }

    /**
     * Android uses this to rebuild instances from a parcel; it calls the Parcel constructor.
     */
    public static final Parcelable.Creator<SMediaInfo> CREATOR = new Parcelable.Creator<SMediaInfo>() {
        @Override
        public SMediaInfo createFromParcel(Parcel parcel) {
            return new SMediaInfo(parcel);
        }

        @Override
        public SMediaInfo[] newArray(int size) {
            return new SMediaInfo[size];
        }
    };

    public SMediaInfo(Parcel parcel) {
        mRawId = parcel.readLong();
        // Throws if the stored name matches no Type constant.
        type = Type.valueOf(parcel.readString());
        // The typed readParcelable overload is only used from Tiramisu on; older releases use the
        // untyped form.
        if (SBuild.isTiramisu()) {
            uri = parcel.readParcelable(Uri.class.getClassLoader(), android.net.Uri.class);
        } else {
            uri = parcel.readParcelable(Uri.class.getClassLoader());
        }
        name = parcel.readString();
        relativePath = parcel.readString();
        mimeType = parcel.readString();
        dateModified = parcel.readLong();
        orientation = parcel.readInt();
        dateTaken = parcel.readLong();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
