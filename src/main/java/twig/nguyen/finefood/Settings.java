/*
 * Loads and saves the app's persisted settings. Given FinesListActivity it uses that activity's
 * own preferences, and otherwise the shared file named "FinesListActivity". The constructor reads
 * the installed version name before loading, because loadSettings compares it with the stored last
 * version. The last map position is kept in G's static fields rather than in this object.
 */
package twig.nguyen.finefood;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.Time;

public class Settings {
	public boolean isFirstRun, isFirstRunAfterUpdate;
	public String lastVersion;
	public String jsonInitial = "";
	public int latestFineID = 0;
	public Time lastPingTime;
	public String version;
	
	public Settings(Context context) {
		try {
			// If the lookup fails, version stays null and the comparisons below then treat it as a
			// different version.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		loadSettings(context);
	}
	
	public void loadSettings(Context context) {
		SharedPreferences settings;
		if(context instanceof FinesListActivity)
			settings = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
		else			// via NewContentCheckService
			settings = context.getSharedPreferences("FinesListActivity", Context.MODE_PRIVATE);
		
		lastVersion = settings.getString("lastVersion", "1.0");
		isFirstRun = settings.getBoolean("isFirstRun", true);
		// For example, stored "1.0" with installed "1.1" on a later run gives true; on first run
		// it is always false.
		isFirstRunAfterUpdate = !isFirstRun && !lastVersion.equals(version);
		jsonInitial = settings.getString("jsonInitial", "");
		latestFineID = settings.getInt("latestFineID", 0);
		G.lastMapLat = settings.getFloat("lastMapLat", -33.86749f);
		G.lastMapLng = settings.getFloat("lastMapLng", 151.20699f);
		
		lastPingTime = new Time();
		// A stored value of 0 means no ping yet, so the daily check is due at once.
		lastPingTime.set(settings.getLong("lastPingTime", 0));
	}
	
	public void saveSettings(Context context) {
		SharedPreferences settings;
		if(context instanceof FinesListActivity)
			settings = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
		else			// via NewContentCheckService
			settings = context.getSharedPreferences("FinesListActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only false is ever written, so every load after the first save reads isFirstRun as
		// false.
		if(isFirstRun)
			editor.putBoolean("isFirstRun", false);
		if(!lastVersion.equals(version))
			editor.putString("lastVersion", version);
		editor.putString("jsonInitial", jsonInitial);
		editor.putInt("latestFineID", latestFineID);
		editor.putFloat("lastMapLat", G.lastMapLat);
		editor.putFloat("lastMapLng", G.lastMapLng);
		// toMillis(true) ignores the daylight-saving flag when converting.
		editor.putLong("lastPingTime", lastPingTime.toMillis(true));
		editor.commit();
	}
}
