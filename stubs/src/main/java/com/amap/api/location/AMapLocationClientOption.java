/* Stand-in for AMap's location options (the AMap location SDK is not served): the stand-in client always asks GPS and network. */
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}
}
