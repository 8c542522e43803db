/* Stand-in for AMap's point of interest (the AMap search SDK is not served): an entry of the stand-in's POI file. */
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only an id, point, title and address, written to a Parcel in that order and read back the
 * same way by CREATOR.
 */
public class PoiItem implements Parcelable {

	private final String mId;
	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public PoiItem(String id, LatLonPoint point, String title, String snippet) {
		mId = id;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	/** The address. */
	public String getSnippet() {
		return mSnippet;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeParcelable(mPoint, flags);
		dest.writeString(mTitle);
		dest.writeString(mSnippet);
	}

	public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>() {
		@Override
		public PoiItem createFromParcel(Parcel source) {
			return new PoiItem(source.readString(),
					(LatLonPoint) source.readParcelable(LatLonPoint.class.getClassLoader()),
					source.readString(), source.readString());
		}

		@Override
		public PoiItem[] newArray(int size) {
			return new PoiItem[size];
		}
	};
}
