package com.garbenor.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads values from the application's meta-data in AndroidManifest.xml.
 */
public class MetaDataResolver {

	/**
	 * The string meta-data under key, or defValue when the manifest has none.
	 */
	public static String resolveString(Context context, String key, String defValue) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.containsKey(key)) {
				Object value = metaData.get(key);
				return value == null ? defValue : value.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Exceptions.printStackTrace(e);
		}
		return defValue;
	}
}
