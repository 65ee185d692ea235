// Stand-in for the Google Maps Marker: kept in the stand-in GoogleMap's markers until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private final List<Marker> map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}
}
