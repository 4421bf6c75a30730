package com.velralio.dao;

import android.os.Parcel;
import android.os.Parcelable;

/** A video of the service. */
public class VideoDAO implements Parcelable {
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}
}
