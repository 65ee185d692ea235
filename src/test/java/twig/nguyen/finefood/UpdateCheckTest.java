/*
 * Checks the ping that runs at launch. When the service reports a newer version, an update dialog
 * leads to the store page and the ping time is recorded. When the service's latest fine id is
 * above the saved one, the saved suburb and store lists are dropped, so the next search fetches
 * them again.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTestCase {
	@Test
	public void newerVersionOffersTheUpdate() throws Exception {
		service.latestVersion = "1.3";
		launch();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update available", shadowOf(update).getTitle());
		click(update, AlertDialog.BUTTON_POSITIVE);
		assertEquals(OptionsTest.STORE_PAGE, nextStarted().getDataString());
		long pinged = G.SETTINGS.lastPingTime.toMillis(true);
		assertTrue(pinged >= NOW - 1000 && pinged < NOW + 60000);
	}

	@Test
	public void newFineDropsTheCachedSearchLists() throws Exception {
		// The saved state has fine 31 as latest, with one-suburb search data; the service's latest
		// is 32, so the ping must discard it.
		RuntimeEnvironment.getApplication().getSharedPreferences("FinesListActivity", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstRun", false).putInt("latestFineID", 31)
				.putString("jsonInitial", "{\"suburbs\":[{\"suburb\":\"Sydney\",\"postcode\":2000}],\"stores\":[\"Sunny Bakery\"],\"latest_fine_id\":31}")
				.commit();
		FinesListActivity activity = launch();
		await(() -> G.SETTINGS.latestFineID == 32);
		assertNull(G.SUBURBS);
		assertNull(G.STORE_NAMES);
		SearchTest.openSearch(activity);
		assertTrue(service.requests.contains("/init/"));
		assertEquals(5, G.SUBURBS.size());
	}
}
