/*
 * Carries a label and a URL across Android component boundaries as a Parcelable; the CREATOR
 * rebuilds an instance by reading both strings back in the order writeToParcel wrote them.
 */
package com.syvelor.vue.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentDescriptor implements Parcelable {
	public static final Creator<ContentDescriptor> CREATOR = new Creator<ContentDescriptor>() {
		
		@Override
		public ContentDescriptor[] newArray(int size) {
			return new ContentDescriptor[size];
		}
		
		@Override
		public ContentDescriptor createFromParcel(Parcel parcel) {
			return new ContentDescriptor(parcel);
		}
	};
	
	
	private String		mLabel;
	private String		mURL;
	
	private Integer		mOffset = 0;
	
	/**
	 * Reads in write order, label then URL; swapping either side would mix up the two values.
	 */
	private ContentDescriptor(Parcel parcel) {
		mLabel		= parcel.readString();
		mURL		= parcel.readString();
	}
	
	public String getLabel() {
		return mLabel;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mLabel);
		parcel.writeString(mURL);
	}

}
