/*
 * Drives the list screen's paging and its error display against the fines service. The first
 * launch shows page 1 of 4 for 32 recent fines, ten rows per page, with each row's amount panel
 * coloured by the fine. Next and Back request one page at a time and send nothing past either end.
 * Failed responses, and bodies that are not the expected data, are shown in a dialog's web view,
 * read back through debugWebViewData.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecentFinesTest extends AppTestCase {
	@Test
	public void launchShowsFirstPageOfRecentFines() throws Exception {
		FinesListActivity activity = launchLoaded();
		assertEquals("Recent fines (32)", subtitle(activity));

		ListView lv = (ListView) activity.findViewById(R.id.lvFines);
		assertEquals(10, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// The first row is the newest fine, marked new, with its suburb after the store name.
		assertEquals("*new!* Corner Deli (Surry Hills)", text(row, R.id.tvStoreName));
		assertEquals("Evidence of pests", text(row, R.id.tvDescription));
		assertEquals("$1,320", text(row, R.id.tvAmount));
		assertEquals("29/8/2013", text(row, R.id.tvDateUpdated));
		// The amount panel's colour depends on the fine: rows 2 and 8 hold 330 and 880 and get
		// different colours, and row 7, a hidden fine, gets another.
		assertEquals(0xffff0000, amountColour(lv, 0));
		assertEquals(0xfff6cf07, amountColour(lv, 2)); // 330
		assertEquals(0xffff9900, amountColour(lv, 8)); // 880
		assertEquals(0xff83847f, amountColour(lv, 7)); // hidden
	}

	/**
	 * Builds a fresh row view for the position, so the colour check does not depend on which rows
	 * the list has laid out.
	 */
	private static int amountColour(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		return ((ColorDrawable) row.findViewById(R.id.layoutAmount).getBackground()).getColor();
	}

	@Test
	public void nextAndBackMoveOnePageWithinBounds() throws Exception {
		final FinesListActivity activity = launchLoaded();
		View next = activity.findViewById(R.id.btnNext), back = activity.findViewById(R.id.btnBack);
		// Request counts show that Back on page 1 sends nothing; the screen text alone could not
		// tell.
		int requests = service.requests.size();
		back.performClick();
		settle();
		assertEquals(requests, service.requests.size());

		for (int page = 2; page <= 4; page++) {
			next.performClick();
			final String shown = "Page " + page + " of 4";
			await(() -> text(activity, R.id.tvPage).equals(shown));
		}
		assertTrue(service.requests.get(service.requests.size() - 1).endsWith("page=4"));
		requests = service.requests.size();
		next.performClick();
		settle();
		assertEquals(requests, service.requests.size());

		back.performClick();
		await(() -> text(activity, R.id.tvPage).equals("Page 3 of 4"));
	}

	@Test
	public void failedAndUnreadableResponsesShowTheirBody() throws Exception {
		// A path prefix the service does not serve makes the fines request fail, with a body
		// naming the missing path.
		System.setProperty("finefood.service", "http://127.0.0.1:" + service.port() + "/gone");
		launch();
		await(() -> "Unable to load fines.".equals(ShadowToast.getTextOfLatestToast())
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(debugWebViewData().contains("Not found: /gone/fines/"));

		// This second server answers every path with HTML and status 200, so the response succeeds
		// but cannot be read as fines; its body must reach the dialog unchanged.
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		html.createContext("/", exchange -> {
			byte[] body = "<p>Down for maintenance</p>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		html.start();
		try {
			// Clearing the recorded dialogs keeps the first launch's dialog from satisfying the
			// next wait.
			ShadowAlertDialog.reset();
			System.setProperty("finefood.service", "http://127.0.0.1:" + html.getAddress().getPort());
			launch();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("<p>Down for maintenance</p>", debugWebViewData());
		} finally {
			html.stop(0);
		}
	}

	private static String debugWebViewData() {
		WebView wv = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}
}
