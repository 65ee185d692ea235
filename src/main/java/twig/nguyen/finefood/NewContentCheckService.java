/*
 * A started service that asks the server's /ping/ endpoint for the latest fine ID at most once a
 * day, and posts a notification when that ID differs from the stored one. onCreate loads Settings
 * and the notification manager. onStartCommand runs the daily gate and then the asynchronous
 * request, and onDestroy cancels the notification. The new ID is kept only in the in-memory
 * Settings, while the ping time goes straight to shared preferences.
 */
package twig.nguyen.finefood;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.common.Utils;

public class NewContentCheckService extends Service {
	private NotificationManager notificationManager;
	
	/**
	 * Reusing one fixed ID means each new notification replaces the last one, and onDestroy can
	 * cancel it.
	 */
	private final int NOTIFICATION_ID = R.string.app_name;
	private Settings settings;
	// loopj 1.4.4 keeps only a weak reference to the handler while its response waits.
	private AsyncHttpResponseHandler handler;
	
	public NewContentCheckService() {
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		settings = new Settings(this);
		
        if (notificationManager == null)
        	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(shouldCheckForUpdates()) {
			checkForUpdates();
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}
	
	/** Checks at most once per day; records the ping time when a check is due.
	 */
	protected boolean shouldCheckForUpdates() {
		boolean shouldCheck = true;
		// check if 1 day has passed
		long now = System.currentTimeMillis();
		// Integer division by one day in milliseconds: 23 hours elapsed gives 0 and skips, 25
		// hours gives 1 and checks. With no stored time the value read is 0, so the first call
		// checks.
		if( (now - settings.lastPingTime.toMillis(true)) / (1000*60*60*24) >= 1 ) {
			// This is the same preference file that Settings reads outside FinesListActivity, so
			// later loads see the new time.
			SharedPreferences prefs = this.getSharedPreferences("FinesListActivity", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastPingTime", now);
			editor.commit();
			settings.lastPingTime.set(now);

		} else { 			// don't check if not over 1 day
			shouldCheck = false;
		}
		
		return shouldCheck;
	}
	
    @Override
    public void onDestroy() {
	    notificationManager.cancel(NOTIFICATION_ID);
	    notificationManager = null;
	    super.onDestroy();
    }

	private void checkForUpdates() {
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setCookieStore(new PersistentCookieStore(this));
		
		httpClient.get(this, Utils.domainise("/ping/"), handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int latestFineID = json.getInt("latestFineID");
					// Notifies only on a change since load. Because the new ID is kept in memory,
					// a second ping returning the same ID stays silent.
					if(settings.latestFineID != latestFineID) {
						settings.latestFineID = latestFineID;
						showNotification();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void showNotification() {
		Intent intent = new Intent(this, FinesListActivity.class);
		intent.putExtra("twig.nguyen.finefood.notifyID", NOTIFICATION_ID);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_ONE_SHOT lets this pending intent fire once; the extra hands the notification ID to
		// FinesListActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		Notification notification = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker("Fines list updated")
			.setContentTitle("New fines")
			.setContentText("Food outlets #NameAndShame list updated.")
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.getNotification();
		
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
}
