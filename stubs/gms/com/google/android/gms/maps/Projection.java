// Stand-in for the Google Maps Projection: the visible region of a 512 x 768 px map view around
// the camera target, at 256 px a tile and 2^zoom tiles around the world.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
	private static final int WIDTH = 512, HEIGHT = 768;
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
		double halfLng = degreesPerPixel * WIDTH / 2;
		double halfLat = degreesPerPixel * HEIGHT / 2 * Math.cos(Math.toRadians(camera.target.latitude));
		LatLng t = camera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - halfLat, t.longitude - halfLng),
				new LatLng(t.latitude + halfLat, t.longitude + halfLng)));
	}
}
