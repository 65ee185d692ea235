/*
 * Checks the fine details screen, opened from a tapped list row through the intent the list
 * starts. It shows the fine's fields and hides the notes and updated-date sections when those are
 * absent. The amount sits in a coloured action bar header, and the menu offers the store's other
 * fines and, only when the fine has a location, the map.
 */
package twig.nguyen.finefood.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import twig.nguyen.finefood.AppTestCase;
import twig.nguyen.finefood.FinesListActivity;
import twig.nguyen.finefood.R;

public class FineDetailsActivityTest extends AppTestCase {
	/** Taps a row of the launched list and opens the details screen it asks for. */
	static FineDetailsActivity openRow(int position) throws Exception {
		ListView lv = (ListView) launchLoaded().findViewById(R.id.lvFines);
		lv.performItemClick(lv.getChildAt(position), position, 0);
		final FineDetailsActivity details = Robolectric.buildActivity(FineDetailsActivity.class, nextStarted()).setup().get();
		await(() -> details.data != null);
		return details;
	}

	@Test
	public void detailsShowTheFineWithoutLocation() throws Exception {
		FineDetailsActivity a = openRow(0);
		assertEquals("PenaltyID: 3012000544", subtitle(a));
		assertEquals("Corner Deli", text(a, R.id.tvStoreName));
		assertEquals("12 Foveaux Street, Surry Hills", text(a, R.id.tvAddress));
		assertEquals("Corner Deli Pty Ltd", text(a, R.id.tvManager));
		assertEquals("Offence ID: 11341", text(a, R.id.tvOffenceID));
		assertEquals("Fail to keep the premises free of pests", text(a, R.id.tvOffence));
		assertEquals("Evidence of pests", text(a, R.id.tvDescription));
		assertEquals("City of Sydney", text(a, R.id.tvIssuedBy));
		assertEquals("Pest control ordered.", text(a, R.id.tvNotes));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNotes).getVisibility());
		assertEquals("15/8/2013", text(a, R.id.tvDateFined));
		assertEquals("29/8/2013", text(a, R.id.tvDatePublished));
		// This fine was never updated, so the updated-date row is hidden rather than left blank.
		assertEquals(View.GONE, a.findViewById(R.id.layoutDateUpdated).getVisibility());

		View header = a.getActionBar().getCustomView();
		// The header shows the amount without a thousands separator, unlike the list row's $1,320.
		assertEquals("$1320", text(header, R.id.tvAmount));
		assertEquals(0xffff0000, ((ColorDrawable) ((View) header.findViewById(R.id.tvAmount).getParent()).getBackground()).getColor());

		// Without a location the map item is still built, but disabled, so menuItem checks it
		// instead of tapping it.
		assertFalse(menuItem(a, "Find on map").isEnabled());
		tapMenu(a, "All fines for Corner Deli");
		Intent list = nextStarted();
		assertEquals(FinesListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("Corner Deli", list.getStringExtra("store"));
	}

	@Test
	public void fineWithLocationOpensTheMap() throws Exception {
		FineDetailsActivity a = openRow(1);
		// Row 1's fine has no notes but does have an updated date, the reverse of row 0.
		assertEquals(View.GONE, a.findViewById(R.id.layoutNotes).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDateUpdated).getVisibility());
		assertEquals("27/8/2013", text(a, R.id.tvDateUpdated));

		assertTrue(menuItem(a, "Find on map").isEnabled());
		tapMenu(a, "Find on map");
		Intent map = nextStarted();
		assertEquals(FinesMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Ultimo Noodle House", map.getStringExtra("STORE_NAME"));
		// The location travels as separate latitude and longitude doubles, next to the store name.
		assertEquals(-33.883, map.getExtras().getDouble("LOCATION_LAT"), 1e-9);
	}

	@Test
	public void unknownFineToasts() throws Exception {
		// An id the service does not know makes the load fail with a toast.
		Robolectric.buildActivity(FineDetailsActivity.class, new Intent().putExtra("fine_id", 999)).setup();
		await(() -> "Unable to load fine.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
