// Stand-in for the Google Maps BitmapDescriptorFactory: default markers by hue, in degrees.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0;
	public static final float HUE_ORANGE = 30;
	public static final float HUE_YELLOW = 60;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
