/*
 * Checks that settings saved when the list is destroyed come back at a launch that starts as a new
 * process would: the suburb and store lists, the latest fine id, the first-run flag, the last map
 * position and the ping time.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestCase {
	@Test
	public void settingsAreSavedOnCloseAndLoadedAtTheNextLaunch() throws Exception {
		// Opening search fetches /init/, so there is search data to save.
		SearchTest.openSearch(launchLoaded()).dismiss();
		G.lastMapLat = -33.9f;
		G.lastMapLng = 151.1f;
		long pinged = G.SETTINGS.lastPingTime.toMillis(true);
		launched.pause().stop().destroy();
		assertEquals(pinged, RuntimeEnvironment.getApplication().getSharedPreferences("FinesListActivity", 0).getLong("lastPingTime", 0));

		// the next launch, an hour later, is a new process
		SystemClock.setCurrentTimeMillis(NOW + 3600000);
		// Clearing these static fields as freshApp does means only the saved preferences can
		// supply the values checked below.
		G.SETTINGS = null;
		G.SUBURBS = null;
		G.STORE_NAMES = null;
		G.lastMapLat = G.lastMapLng = 0;
		service.requests.clear();
		FinesListActivity activity = launch();
		assertEquals(5, G.SUBURBS.size());
		assertEquals(32, G.SETTINGS.latestFineID);
		assertFalse(G.SETTINGS.isFirstRun);
		assertEquals(-33.9f, G.lastMapLat, 0);
		assertEquals(151.1f, G.lastMapLng, 0);

		// The launch an hour later still pings; the saved search data means opening search sends
		// no /init/.
		await(() -> G.SETTINGS.lastPingTime.toMillis(true) > pinged);
		SearchTest.openSearch(activity);
		assertFalse(service.requests.contains("/init/"));
	}
}
