/*
 * Carries one playback position through a Parcel as a single int, so it can sit in fragment
 * arguments or saved state and come back as a new object.
 */
package com.velralio.dao;

import android.os.Parcel;
import android.os.Parcelable;

/** Where playback of a video stands, so that it goes on from there when the player is made anew. */
public class VideoDAO implements Parcelable {
	/** Playback position in milliseconds. */
	public int position;

	public static final Parcelable.Creator<VideoDAO> CREATOR = new Parcelable.Creator<VideoDAO>() {
		public VideoDAO createFromParcel(Parcel in) {
			VideoDAO video = new VideoDAO();
			// Reads back in the same order writeToParcel writes: the one int.
			video.position = in.readInt();
			return video;
		}

		public VideoDAO[] newArray(int size) {
			return new VideoDAO[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(position);
	}
}
