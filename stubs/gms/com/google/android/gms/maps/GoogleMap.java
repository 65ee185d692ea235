// Stand-in for the Google Maps renderer's GoogleMap: it draws nothing, but keeps the camera and the
// markers, works out the visible region from the camera, and calls the listeners as a map would.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnInfoWindowClickListener infoWindowListener;
	private final List<Marker> markers = new ArrayList<Marker>();

	/**
	 * Moves the camera at once; the listener hears of it later on the main thread, as from a real
	 * map once the animation ends.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null)
					cameraListener.onCameraChange(camera);
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowListener = listener;
	}

	/**
	 * The user taps the info window of a marker on this map.
	 */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowListener != null && markers.contains(marker))
			infoWindowListener.onInfoWindowClick(marker);
	}
}
