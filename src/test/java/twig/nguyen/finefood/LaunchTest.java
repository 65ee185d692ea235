package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestCase {
	@Test
	public void launchWithNoServiceShowsListScreenAndToasts() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("finefood.service", "http://127.0.0.1:" + closed.getLocalPort());

		FinesListActivity activity = launch();
		assertEquals("Loading ...", ((TextView) activity.findViewById(R.id.tvPage)).getText().toString());
		assertTrue(((LinearLayout) activity.findViewById(R.id.layoutAd)).getChildAt(0) instanceof AdView);

		await(() -> "Unable to load fines.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
