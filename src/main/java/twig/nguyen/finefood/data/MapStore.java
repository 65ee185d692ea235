/*
 * A store shown on the map. It is built either from Intent extras or from one entry of the map
 * endpoint's "stores" array. The marker is created on first request and cached in the marker
 * field, so repeated calls reuse it until the field is set to null. The marker colour follows the
 * store's largest fine, using the same bounds as the list rows.
 */
package twig.nguyen.finefood.data;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MapStore {
	public int id;
	public String name;
	public int max_fine;
	public double lat;
	public double lng;

	public Marker marker;
	
	/**
	 * Bundle getters give 0 or null for keys that are absent rather than throwing.
	 */
	public MapStore(Bundle data){
		id = data.getInt("STORE_ID");
		name = data.getString("STORE_NAME");
		max_fine = data.getInt("FINE_AMOUNT");
		lat = data.getDouble("LOCATION_LAT");
		lng = data.getDouble("LOCATION_LONG");
	}

	public MapStore(JSONObject data) throws JSONException {
		id = data.getInt("store_id");
		name = data.getString("name");
		max_fine = data.getInt("max_fine");

		// "latlong" must hold "lat,lng"; with no comma, latlong[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] latlong = data.getString("latlong").split(",");
		lat = Double.valueOf(latlong[0]);
		lng = Double.valueOf(latlong[1]);
	}
	
	/**
	 * Returns the cached marker when it exists, so a store is drawn at most once per map while the
	 * field stays set.
	 */
	public Marker createMarker(GoogleMap gm){
		if(marker != null)
			return marker;
		
		LatLng center = new LatLng(lat, lng);
		marker = gm.addMarker(new MarkerOptions().position(center).title(name)
				.snippet(String.format("Max fine: $%s", max_fine)));

		float colour;
		// 600 gives yellow, 700 orange and 900 red.
		if (max_fine < 660)
			colour = BitmapDescriptorFactory.HUE_YELLOW;
		else if (max_fine > 880)
			colour = BitmapDescriptorFactory.HUE_RED;
		else
			colour = BitmapDescriptorFactory.HUE_ORANGE;
		marker.setIcon(BitmapDescriptorFactory.defaultMarker(colour));

		return marker;
	}
}
