/*
 * Launches the app while nothing listens at the service address and checks that the list screen
 * still builds, with its loading text and its ad view, and that the failed load ends in a toast.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestCase {
	@Test
	public void launchWithNoServiceShowsListScreenAndToasts() throws Exception {
		serviceUnreachable();

		FinesListActivity activity = launch();
		assertEquals("Loading ...", ((TextView) activity.findViewById(R.id.tvPage)).getText().toString());
		assertTrue(((LinearLayout) activity.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);

		// The toast appears only after the failed connection is reported back on the main looper,
		// so the test waits for it instead of checking at once.
		await(() -> "Unable to load fines.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
