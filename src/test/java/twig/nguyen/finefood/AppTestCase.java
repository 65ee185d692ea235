package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import finesservice.FinesService;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts as a fresh process would, against the fines service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final long NOW = 1796083200000L; // 2026-12-01
	protected static FinesService service;
	/** The last launched list, to close it. */
	protected static ActivityController<FinesListActivity> launched;

	@Before
	public void freshApp() throws Exception {
		if (service == null)
			service = new FinesService(0, "stubs/service/fines.tsv", "1.2");
		service.latestVersion = "1.2";
		service.requests.clear();
		System.setProperty("finefood.service", "http://127.0.0.1:" + service.port());
		G.SETTINGS = null;
		G.SUBURBS = null;
		G.STORE_NAMES = null;
		// Robolectric's clock, which the framework reads, starts at 1970. It is set to a day before
		// this test's; System.currentTimeMillis() in the app's own code gives the real time.
		SystemClock.setCurrentTimeMillis(NOW);
	}

	/** Points the app at a port where no service listens. */
	protected static void serviceUnreachable() throws IOException {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("finefood.service", "http://127.0.0.1:" + closed.getLocalPort());
	}

	/** Starts the app as the launcher does. */
	protected static FinesListActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FinesListActivity.class.getName(), intent.getComponent().getClassName());
		launched = Robolectric.buildActivity(FinesListActivity.class, intent).setup();
		return launched.get();
	}

	/** Launches the app and waits for its first page and its update check. */
	protected static FinesListActivity launchLoaded() throws Exception {
		final FinesListActivity activity = launch();
		await(() -> text(activity, R.id.tvPage).equals("Page 1 of 4") && G.SETTINGS.lastPingTime.toMillis(true) > 0);
		return activity;
	}

	/** Runs the main looper until done, as responses arrive from other threads. */
	protected static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Runs the main looper for a while, for what should not happen. */
	protected static void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String subtitle(Activity activity) {
		CharSequence subtitle = activity.getActionBar().getSubtitle();
		return subtitle == null ? null : subtitle.toString();
	}

	/** The options menu item with that title, from the menu the activity builds now. */
	protected static MenuItem menuItem(Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return find(menu, title);
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = title.equals(item.getTitle().toString()) ? item
					: item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps an options menu item, as the menu does. */
	protected static void tapMenu(Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(title, menu.performItemAction(find(menu, title), 0));
	}

	/** Long-presses a list row and taps the context menu item with that title. */
	protected static void tapContextMenu(ListView lv, int position, String title) {
		lv.showContextMenuForChild(lv.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no context menu item " + title);
	}

	/** Taps a dialog button; its listener runs from the main looper. */
	protected static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
