/*
 * Shows stores with fines on a Google Map and loads the stores inside the visible area each time
 * the camera moves. Each camera change sends the visible corners to the "/map/" endpoint. The
 * shared handler passes a successful body to placeMarkers, which parses it in the background and
 * adds markers on the UI thread. storeMarkers, keyed by store id, is shared by marker placement,
 * info-window clicks and onDestroy. onDestroy saves the camera centre into G so the next fresh
 * start can reopen there.
 */
package twig.nguyen.finefood.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.common.Utils;
import twig.nguyen.common.activities.RotateFragmentActivity;
import twig.nguyen.finefood.FinesListActivity;
import twig.nguyen.finefood.G;
import twig.nguyen.finefood.R;
import twig.nguyen.finefood.data.MapStore;

public class FinesMapActivity extends RotateFragmentActivity {
	private GoogleMap gm;
	protected boolean cameFromDetails = false;
	/**
	 * Store id to MapStore, which also holds the store's marker; an id already present is never
	 * placed again.
	 */
	protected SparseArray<MapStore> storeMarkers;
	/**
	 * Read by the camera listener each time it fires, so the assignment near the end of onCreate
	 * is picked up by later callbacks.
	 */
	protected AsyncHttpResponseHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIndeterminateVisibility(false);
		setContentView(R.layout.activity_map);

		// When Play Services is missing, an error dialog is shown and onCreate returns before gm
		// is set; onDestroy checks for that null.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.show();
			return;
		}

		// Getting reference to the SupportMapFragment of activity_map.xml
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		initControls();

		gm = supportMapFragment.getMap();
		storeMarkers = new SparseArray<MapStore>();

		// The camera is set up only on a fresh start. The retained fragment keeps its map across
		// rotation, so the listeners are set again for this instance.
		if (savedInstanceState == null) {
			// This is a fresh start
			supportMapFragment.setRetainInstance(true);

			// Restore saved position if possible
			LatLng center;
			Bundle extras = getIntent().getExtras();
			// Opened with a single store's extras: that store is marked and centred, and its
			// marker is given a fixed hue in place of the severity colour createMarker chose.
			if (extras != null && extras.containsKey("LOCATION_LAT")) {
				cameFromDetails = true;
				MapStore ms = new MapStore(extras);
				center = new LatLng(ms.lat, ms.lng);

				Marker marker = ms.createMarker(gm);
				marker.setIcon(BitmapDescriptorFactory.defaultMarker(210));

				// Storing it here makes later map responses skip this id, so its special icon is
				// kept, and lets its info window open the list.
				storeMarkers.put(ms.id, ms);
			} else {
				// Otherwise the centre saved by the last onDestroy is used.
				center = new LatLng(G.lastMapLat, G.lastMapLng);
			}

			CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(15).build();
			gm.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

		// Set up event listeners
		gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition pos) {
				LatLngBounds bounds = gm.getProjection().getVisibleRegion().latLngBounds;
				Map<String, String> coordinates = new HashMap<String, String>();
				// Each corner is sent as "lat,lng" text, for example "-33.86,151.21".
				coordinates.put("ne", "" + bounds.northeast.latitude + "," + bounds.northeast.longitude);
				coordinates.put("sw", "" + bounds.southwest.latitude + "," + bounds.southwest.longitude);
				Utils.getHttpClient().get(FinesMapActivity.this, Utils.domainise("/map/"),
						new RequestParams(coordinates), handler);
			}
		});
		gm.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker clicked) {
				// Linear search by marker identity; a match opens the fine list filtered by the
				// store's name, and the first match ends the search.
				for (int i = 0; i < storeMarkers.size(); i++) {
					MapStore ms = storeMarkers.valueAt(i);
					if (clicked.equals(ms.marker)) {
						Intent intent = new Intent(FinesMapActivity.this, FinesListActivity.class);
						intent.putExtra("store", ms.name);
						startActivity(intent);
						break;
					}
				}
			}
		});

		// Shows the progress indicator for the life of each request; on failure a non-empty body
		// is also shown in the debug web view.
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				setIndeterminateVisibility(true);
			}

			@Override
			public void onFinish() {
				setIndeterminateVisibility(false);
			}

			@Override
			public void onSuccess(String response) {
				placeMarkers(response);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				showToast("Unable to load fines.", Toast.LENGTH_LONG);
				if (content != null && content.length() > 0)
					showDebugWebview(content);
			}
		};
	}

	@Override
	protected void initControls() {
		getSupportActionBar().setTitle("Store Fine-der");
	}

	@Override
	protected void populateData() {
	}

	@Override
	protected void onDestroy() {
		// Without Play Services onCreate returned early, and there is no map.
		if (gm != null) {
			// Save camera position
			LatLng pos = gm.getCameraPosition().target;
			// Stored as float, so the restored centre can differ slightly from the one saved.
			G.lastMapLat = (float) pos.latitude;
			G.lastMapLng = (float) pos.longitude;

			// Remove the markers
			for(int i=0; i<storeMarkers.size(); i++){
				MapStore ms = storeMarkers.valueAt(i);
				ms.marker.remove();
				ms.marker = null;
			}
			storeMarkers.clear();
		}
		super.onDestroy();
	}

	/**
	 * Parses the body off the UI thread and sends each store back with publishProgress for
	 * placement. The count of stores is returned, or null when the JSON does not parse. Stores
	 * published before a parse error stay on the map.
	 */
	private void placeMarkers(final String response) {
		new AsyncTask<String, MapStore, Integer>() {
			@Override
			protected Integer doInBackground(String... ignore) {
				JSONArray stores;
				try {
					stores = new JSONObject(response).getJSONArray("stores");
					for (int i = 0; i < stores.length(); i++) {
						JSONObject obj = (JSONObject) stores.get(i);

						// storeMarkers is read and written on the UI thread alone, in
						// onProgressUpdate.
						publishProgress(new MapStore(obj));
					}
					// Counts every store in the response, including ones skipped as already
					// placed.
					return stores.length();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(MapStore[] values) {
				// publishProgress is called with one store at a time, so only the first element is
				// used.
				MapStore ms = values[0];
				// An earlier response, parsed while this one was, may have placed the store.
				if (storeMarkers.indexOfKey(ms.id) < 0) {
					ms.createMarker(gm);
					storeMarkers.put(ms.id, ms);
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A response that does not parse is shown in the debug web view, on the UI thread.
				if (result == null)
					showDebugWebview(response);
				else
					getSupportActionBar().setSubtitle(result + " stores shown");
			}
		}.execute(response);
	}
}
