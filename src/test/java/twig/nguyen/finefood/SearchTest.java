/*
 * Covers the search dialog, the row context menu and Back on the list screen. Tapping Search first
 * shows a loading dialog while /init/ fetches suburbs and store names, then a dialog with suburb
 * and store suggestions and a severity spinner. Its positive button reloads the list with the
 * chosen filter, which the action bar subtitle shows with its count. Context menu items filter by
 * one row's store or suburb alone, or open that row's fine, and Back or Home clears a filter
 * before Back closes the screen.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twig.nguyen.finefood.activities.FineDetailsActivity;

public class SearchTest extends AppTestCase {
	/** Taps Search and waits for the search dialog. */
	static AlertDialog openSearch(FinesListActivity activity) throws Exception {
		tapMenu(activity, "Search");
		await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actvSuburb) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void searchLoadsSuggestionsThenListsMatchingFines() throws Exception {
		final FinesListActivity activity = launchLoaded();
		tapMenu(activity, "Search");
		assertEquals("Fetching details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AlertDialog d = openSearch(activity);
		assertTrue(service.requests.contains("/init/"));

		AutoCompleteTextView suburb = (AutoCompleteTextView) d.findViewById(R.id.actvSuburb);
		AutoCompleteTextView store = (AutoCompleteTextView) d.findViewById(R.id.txtStoreName);
		Spinner severity = (Spinner) d.findViewById(R.id.spinnerSeverity);
		assertEquals(5, suburb.getAdapter().getCount());
		assertEquals(8, store.getAdapter().getCount());
		assertEquals("Severe", severity.getAdapter().getItem(3));
		suburb.setText("Surry Hills");
		// The trailing space is trimmed: neither the subtitle nor the request shows it.
		store.setText("Crown Street Kebabs ");
		// Position 3 of the spinner is Severe, sent as fine=severe.
		severity.setSelection(3);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		await(() -> "Suburb: Surry Hills, Store: Crown Street Kebabs, Fine: severe (2)".equals(subtitle(activity)));
		String request = service.requests.get(service.requests.size() - 1);
		// The lookaheads accept the three parameters in any order, with spaces encoded as plus
		// signs.
		assertTrue(request, request.matches("/fines/\\?(?=.*suburb=Surry\\+Hills)(?=.*store=Crown\\+Street\\+Kebabs&?)(?=.*fine=severe).*"));
	}

	@Test
	public void failedSearchDetailsCloseTheLoadingDialog() throws Exception {
		FinesListActivity activity = launchLoaded();
		// Only the search details request goes to the dead port, since the list has already
		// loaded.
		serviceUnreachable();
		tapMenu(activity, "Search");
		final AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> !loading.isShowing());
		assertEquals("Unable to load search information", ShadowToast.getTextOfLatestToast());
		// A failed load opens no search dialog, so the loading dialog is still the latest one.
		assertEquals(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchDialogShowsCurrentFilterAndBlankGivesRecentFines() throws Exception {
		final FinesListActivity activity = launchLoaded();
		tapContextMenu((ListView) activity.findViewById(R.id.lvFines), 1, "Other fines in Ultimo");
		await(() -> "Suburb: Ultimo (8)".equals(subtitle(activity)));

		AlertDialog d = openSearch(activity);
		AutoCompleteTextView suburb = (AutoCompleteTextView) d.findViewById(R.id.actvSuburb);
		// The dialog starts from the current filter: Ultimo from the context menu, a blank store
		// and the first severity.
		assertEquals("Ultimo", suburb.getText().toString());
		assertEquals("", ((AutoCompleteTextView) d.findViewById(R.id.txtStoreName)).getText().toString());
		assertEquals(0, ((Spinner) d.findViewById(R.id.spinnerSeverity)).getSelectedItemPosition());
		// A suburb of only a space is trimmed to blank, which leaves no filter and gives the
		// recent fines again.
		suburb.setText(" ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> "Recent fines (32)".equals(subtitle(activity)));
	}

	@Test
	public void contextMenuListsStoreOrSuburbAlone() throws Exception {
		final FinesListActivity activity = launchLoaded();
		final ListView lv = (ListView) activity.findViewById(R.id.lvFines);
		tapContextMenu(lv, 1, "All fines for Ultimo Noodle House");
		await(() -> "Store: Ultimo Noodle House (4)".equals(subtitle(activity)));

		tapContextMenu(lv, 2, "Other fines in Ultimo");
		await(() -> "Suburb: Ultimo (8)".equals(subtitle(activity)));
	}

	@Test
	public void backResetsTheRootSearchAndClosesOtherwise() throws Exception {
		final FinesListActivity activity = launchLoaded();
		tapContextMenu((ListView) activity.findViewById(R.id.lvFines), 0, "Other fines in Surry Hills");
		await(() -> "Suburb: Surry Hills (9)".equals(subtitle(activity)));

		// A full press, down then up, reaches the Back handling; with a filter set it resets the
		// search instead of finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Search reset.", ShadowToast.getTextOfLatestToast());
		await(() -> "Recent fines (32)".equals(subtitle(activity)));
		assertFalse(activity.isFinishing());

		tapContextMenu((ListView) activity.findViewById(R.id.lvFines), 0, "All fines for Corner Deli");
		await(() -> "Store: Corner Deli (4)".equals(subtitle(activity)));
		ShadowToast.reset();
		// The action bar's Home item resets the search the same way.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("Search reset.", ShadowToast.getTextOfLatestToast());
		await(() -> "Recent fines (32)".equals(subtitle(activity)));

		// With no filter left, Back finishes the launched list.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A list opened with its own store filter is not reset by Back; Back finishes it at once.
		Intent filtered = new Intent(activity, FinesListActivity.class).putExtra("store", "Corner Deli");
		FinesListActivity other = Robolectric.buildActivity(FinesListActivity.class, filtered).setup().get();
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void rowTapOrContextMenuOpensFineDetails() throws Exception {
		FinesListActivity activity = launchLoaded();
		ListView lv = (ListView) activity.findViewById(R.id.lvFines);
		// Rows are newest first, so row 0 holds fine 32 and row 1 fine 31; a tap and the context
		// menu each pass their row's id.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent details = nextStarted();
		assertEquals(FineDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(32, details.getIntExtra("fine_id", 0));

		tapContextMenu(lv, 1, "Fine details");
		assertEquals(31, nextStarted().getIntExtra("fine_id", 0));
	}
}
