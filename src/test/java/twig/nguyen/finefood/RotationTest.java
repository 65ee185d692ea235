/*
 * Checks that the list and details screens keep what they loaded when recreated. The first test
 * fills both screens, recreates them and counts the service's requests to show nothing is fetched
 * again. The second recreates the details screen while its request is still held up, and the new
 * screen must still show the fine.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import twig.nguyen.finefood.activities.FineDetailsActivity;

public class RotationTest extends AppTestCase {
	@Test
	public void listAndDetailsSurviveRotationWithoutANewRequest() throws Exception {
		// The fine extra filters the list to minor fines, 13 of them over two pages.
		ActivityController<FinesListActivity> list = Robolectric.buildActivity(FinesListActivity.class,
				new Intent().putExtra("fine", "minor")).setup();
		await(() -> text(list.get(), R.id.tvPage).equals("Page 1 of 2"));
		list.get().findViewById(R.id.btnNext).performClick();
		await(() -> text(list.get(), R.id.tvPage).equals("Page 2 of 2"));

		ActivityController<FineDetailsActivity> details = Robolectric.buildActivity(FineDetailsActivity.class,
				new Intent().putExtra("fine_id", 32)).setup();
		await(() -> "PenaltyID: 3012000544".equals(subtitle(details.get())));

		int requests = service.requests.size();
		list.recreate();
		details.recreate();
		settle();
		assertEquals("Page 2 of 2", text(list.get(), R.id.tvPage));
		assertEquals("Fine: minor (13)", subtitle(list.get()));
		assertEquals("Corner Deli", text(details.get(), R.id.tvStoreName));
		assertEquals("PenaltyID: 3012000544", subtitle(details.get()));
		assertEquals(requests, service.requests.size());
	}

	@Test
	public void detailsRotatedWhileLoadingShowTheFine() throws Exception {
		final ActivityController<FineDetailsActivity> details;
		// the service waits on its request log while this holds it
		synchronized (service.requests) {
			details = Robolectric.buildActivity(FineDetailsActivity.class, new Intent().putExtra("fine_id", 32)).setup();
			details.recreate();
		}
		await(() -> "Corner Deli".equals(text(details.get(), R.id.tvStoreName)));
	}
}
