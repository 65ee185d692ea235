/*
 * Checks the list screen's Feedback and About menu items through the intents they start. Feedback
 * sends a mail intent, or toasts when no activity can take it. About shows a dialog whose credit
 * links each open a view intent, and whose positive button opens the app's store page.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OptionsTest extends AppTestCase {
	/**
	 * The page that both the About dialog's positive button and the update dialog open;
	 * UpdateCheckTest reuses it.
	 */
	static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=twig.nguyen.finefood";

	@Test
	public void feedbackSendsAnEmailOrSaysThereIsNoEmailApp() throws Exception {
		FinesListActivity activity = launchLoaded();
		tapMenu(activity, "Feedback");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@developer.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// With activity checking on, the mail intent finds no handler, which takes the toast
		// branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapMenu(activity, "Feedback");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't seem to have an email client installed."));
	}

	@Test
	public void aboutShowsVersionCreditLinksAndRate() throws Exception {
		tapMenu(launchLoaded(), "About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Fine Food v1.2", shadowOf(about).getTitle());
		int[] credits = { R.id.tvIcon, R.id.tvFinesSource, R.id.tvAsyncHttp, R.id.tvActionbarSherlock, R.id.tvGmaps };
		String[] hosts = { "www.iconspedia.com", "www.foodauthority.nsw.gov.au", "loopj.com", "actionbarsherlock.com", "maps.google.com.au" };
		// credits and hosts are parallel arrays: the i-th credit view must open a link to the i-th
		// host.
		for (int i = 0; i < credits.length; i++) {
			about.findViewById(credits[i]).performClick();
			Intent link = nextStarted();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(hosts[i], link.getData().getHost());
		}
		click(about, AlertDialog.BUTTON_POSITIVE);
		assertEquals(STORE_PAGE, nextStarted().getDataString());
	}
}
