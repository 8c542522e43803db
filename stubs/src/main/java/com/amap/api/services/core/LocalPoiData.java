/*
 * Not part of AMap's API: the stand-ins for PoiSearch and GeocodeSearch (AMap's search servers can't
 * be had here) search this small POI file, the resource amap-poi.txt. One POI a line, tab-separated:
 * name, address, type ("category;subcategory"), latitude, longitude, province, city, city code.
 * Lines starting with '#' are comments.
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalPoiData {

	/** Result code of a successful search, as the callers check it. */
	public static final int CODE_OK = 1000;

	public static class Entry {
		public final PoiItem item;
		public final String type;
		public final String province;
		public final String city;
		public final String cityCode;

		Entry(PoiItem item, String type, String province, String city, String cityCode) {
			this.item = item;
			this.type = type;
			this.province = province;
			this.city = city;
			this.cityCode = cityCode;
		}
	}

	private static List<Entry> sEntries;

	public static synchronized List<Entry> entries() {
		if (sEntries == null) {
			List<Entry> list = new ArrayList<Entry>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					LocalPoiData.class.getClassLoader().getResourceAsStream("amap-poi.txt"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().isEmpty() || line.startsWith("#")) {
						continue;
					}
					String[] f = line.split("\t");
					LatLonPoint point = new LatLonPoint(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
					list.add(new Entry(new PoiItem("P" + (list.size() + 1), point, f[0], f[1]), f[2], f[5], f[6], f[7]));
				}
			} catch (IOException e) {
				throw new IllegalStateException("amap-poi.txt can't be read", e);
			}
			sEntries = Collections.unmodifiableList(list);
		}
		return sEntries;
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
