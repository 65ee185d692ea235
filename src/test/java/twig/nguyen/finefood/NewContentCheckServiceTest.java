/*
 * Exercises the check that runs after the list screen closes. Destroying the list starts
 * NewContentCheckService, which pings the service when the last ping is old enough and posts a
 * notification of new fines. Opening the list from that notification stops the service, and
 * destroying the service clears the notification. The last ping time is shared through the
 * preferences named after the list activity, under the key lastPingTime, which the second test
 * writes directly.
 */
package twig.nguyen.finefood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class NewContentCheckServiceTest extends AppTestCase {
	/**
	 * One hour in milliseconds, used to put the stored ping time just under a day back.
	 */
	static final long HOUR = 3600000;

	@Test
	public void closedAppChecksDailyAndNotifiesOfNewFines() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		launchLoaded();
		// Closing the launched list is what starts the check service, so the test reads the intent
		// the list started instead of building its own.
		launched.pause().stop().destroy();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NewContentCheckService.class.getName(), start.getComponent().getClassName());

		// the app pinged on NOW, over a day before the service runs
		ServiceController<NewContentCheckService> check = Robolectric.buildService(NewContentCheckService.class, start)
				.create().startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New fines", shadowOf(notification).getContentTitle());

		// Opening the list from the notification's saved intent, as a tap would, must stop the
		// check service.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(FinesListActivity.class, open).setup();
		assertEquals(NewContentCheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		check.destroy();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void checksAtMostOnceADay() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FinesListActivity", 0);
		// Uses System.currentTimeMillis(), the clock the app's own code reads, so 23 hours back is
		// still within a day; the service must send no ping and leave the stored time as it was.
		long pinged = System.currentTimeMillis() - 23 * HOUR;
		prefs.edit().putLong("lastPingTime", pinged).commit();
		Robolectric.buildService(NewContentCheckService.class).create().startCommand(0, 1);
		settle();
		assertFalse(service.requests.contains("/ping/"));
		assertEquals(pinged, prefs.getLong("lastPingTime", 0));
	}
}
