/*
 * Checks the map screen, which requests the stores inside the camera's bounds and places one
 * marker per store, coloured by that store's highest fine. Markers are kept in storeMarkers by
 * store id, and closing the screen writes the camera's centre to lastMapLat and lastMapLng. The
 * tests open the map from the list menu, from a fine's details, or directly on a store's location,
 * and also check recreation and repeated responses.
 */
package twig.nguyen.finefood.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import twig.nguyen.finefood.AppTestCase;
import twig.nguyen.finefood.G;
import twig.nguyen.finefood.R;

public class FinesMapActivityTest extends AppTestCase {
	/**
	 * Reaches the map through the fragment with id map.
	 */
	static GoogleMap map(FinesMapActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The map opened on a store, as from its fine's details; the camera shows 5 stores. */
	static ActivityController<FinesMapActivity> openOnStore() throws Exception {
		// The extras match what the details screen sends, so the camera starts on that store.
		Intent store = new Intent().putExtra("STORE_ID", 7).putExtra("LOCATION_LAT", -33.883).putExtra("LOCATION_LONG", 151.199);
		final ActivityController<FinesMapActivity> c = Robolectric.buildActivity(FinesMapActivity.class, store).setup();
		await(() -> "5 stores shown".equals(subtitle(c.get())));
		return c;
	}

	/**
	 * Reads the hue of a store's marker, looked up by store id.
	 */
	static float hue(FinesMapActivity a, int storeId) {
		return a.storeMarkers.get(storeId).marker.getIcon().hue;
	}

	@Test
	public void mapShowsStoresInViewColouredByHighestFine() throws Exception {
		tapMenu(launchLoaded(), "Map");
		ActivityController<FinesMapActivity> c = Robolectric.buildActivity(FinesMapActivity.class, nextStarted()).setup();
		final FinesMapActivity a = c.get();
		await(() -> "4 stores shown".equals(subtitle(a)));
		String request = service.requests.get(service.requests.size() - 1);
		// The request carries the view's north-east and south-west corners as URL-encoded lat,long
		// pairs; the pattern allows any trailing digits.
		assertTrue(request, request.matches("/map/\\?(?=.*ne=-33\\.85[0-9]*%2C151\\.21[0-9]*)(?=.*sw=-33\\.88[0-9]*%2C151\\.19[0-9]*).*"));
		assertEquals(4, a.storeMarkers.size());
		// The hue follows the highest fine: 1,500 gives 0, 770 gives 30 and 659 gives 60.
		assertEquals(0, hue(a, 1), 0); // 1,500
		assertEquals(60, hue(a, 2), 0); // 659
		assertEquals(30, hue(a, 3), 0); // 770
		assertEquals("Harbour Sushi Bar", a.storeMarkers.get(3).marker.getTitle());

		// Tapping a marker's info window opens the list filtered to that store's name.
		map(a).clickInfoWindow(a.storeMarkers.get(3).marker);
		assertEquals("Harbour Sushi Bar", nextStarted().getStringExtra("store"));

		// Moving the camera requests the new bounds; store 5's marker shows the answer arrived,
		// and closing the screen then saves the new centre.
		map(a).animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(-33.87, 151.19), 15)));
		await(() -> a.storeMarkers.get(5) != null);
		c.pause().stop().destroy();
		assertEquals(-33.87f, G.lastMapLat, 0);
		assertEquals(151.19f, G.lastMapLng, 0);
	}

	@Test
	public void mapFromDetailsCentresOnThatStore() throws Exception {
		tapMenu(FineDetailsActivityTest.openRow(1), "Find on map");
		final FinesMapActivity a = Robolectric.buildActivity(FinesMapActivity.class, nextStarted()).setup().get();
		LatLng target = map(a).getCameraPosition().target;
		assertEquals(-33.883, target.latitude, 1e-9);
		assertEquals(151.199, target.longitude, 1e-9);
		await(() -> "5 stores shown".equals(subtitle(a)));
		assertEquals(210, hue(a, 7), 0);
		assertEquals(5, a.storeMarkers.size());
	}

	@Test
	public void rotatedMapPlacesMarkersOnTheNewScreen() throws Exception {
		ActivityController<FinesMapActivity> c = openOnStore();
		c.recreate();
		final FinesMapActivity a = c.get();
		// Re-applying the current camera position runs the camera-change handling on the recreated
		// map, which requests the stores again.
		map(a).animateCamera(CameraUpdateFactory.newCameraPosition(map(a).getCameraPosition()));
		await(() -> "5 stores shown".equals(subtitle(a)));
		assertEquals(5, a.storeMarkers.size());
	}

	@Test
	public void overlappingResponsesPlaceEachStoreOnce() throws Exception {
		FinesMapActivity a = openOnStore().get();
		// A store missing from the earlier response, fed twice straight to the response handler.
		String stores = "{\"stores\":[{\"store_id\":99,\"name\":\"New Store\",\"max_fine\":700,\"latlong\":\"-33.88,151.2\"}]}";
		a.handler.onSuccess(stores);
		a.handler.onSuccess(stores);
		settle();
		// The map's own marker list is read by reflection, to show that the repeated response
		// added no second marker to the map itself as well as to storeMarkers.
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		assertEquals(6, a.storeMarkers.size());
		assertEquals(6, ((List<?>) markers.get(map(a))).size());
	}
}
