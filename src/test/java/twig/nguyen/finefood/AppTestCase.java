package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import finesservice.FinesService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts as a fresh process would, against the fines service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static FinesService service;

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
	}

	/** Starts the app as the launcher does. */
	protected static FinesListActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FinesListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FinesListActivity.class, intent).setup().get();
	}

	/** Runs the main looper until done, as responses arrive from other threads. */
	protected static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
