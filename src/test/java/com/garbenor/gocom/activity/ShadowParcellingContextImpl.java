package com.garbenor.gocom.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands a started service its intent as the system does: written to a parcel at the call and read
 * back, so that what the caller changes afterwards in the objects it put in (the chat clears its
 * list of call members) does not reach the service.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowParcellingContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		Parcel parcel = Parcel.obtain();
		try {
			service.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return super.startService(Intent.CREATOR.createFromParcel(parcel));
		} finally {
			parcel.recycle();
		}
	}
}
