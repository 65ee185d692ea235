/*
 * Holds app-wide state in static fields and turns the server's initial JSON into suburb and
 * store-name lists. shouldParseInitial decides from SETTINGS whether a fresh parse is needed, and
 * parseInitial then fills SUBURBS, STORE_NAMES and the stored fine ID. Both read SETTINGS, so it
 * must be assigned before either is called.
 */
package twig.nguyen.finefood;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.finefood.data.Suburb;

public class G {

	public static float lastMapLat, lastMapLng;
	public static Settings SETTINGS;
	public static boolean hasUpdate = false;
	public static List<Suburb> SUBURBS;
	public static List<String> STORE_NAMES;
	
	public static final String ADMOB_ID = "YOUR_ADMOB_AD_UNIT_ID";

	/**
	 * Returns true on first run or when no fine ID is stored. Otherwise it returns true only when
	 * the given ID differs, and it stores that ID. For example, with 40 stored, 41 is stored and
	 * gives true, while 40 gives false.
	 */
	public static boolean shouldParseInitial(int latestFineID) {
		boolean ans = true;
		
		if(!SETTINGS.isFirstRun && SETTINGS.latestFineID != 0) {
			// not first run and a fine ID is already known
			if(SETTINGS.latestFineID != latestFineID)
				SETTINGS.latestFineID = latestFineID;
			else
				ans = false;
		}
		return ans;
	}
	
	/**
	 * Returns false on empty input or any JSON error. The lists are swapped in only after both
	 * arrays parse fully.
	 */
	public static boolean parseInitial(String initial) {
		boolean parsed = false;
		
		if(initial.length() != 0) {
			try {
				JSONObject json = new JSONObject(initial);
				
				// Suburbs
				JSONArray list = json.getJSONArray("suburbs");
				List<Suburb> subs = new ArrayList<Suburb>(list.length());
				for(int i = 0; i < list.length(); i++) {
					JSONObject row = list.getJSONObject(i);
					// A suburb without a readable postcode keeps 0 instead of failing the whole
					// parse.
					int postcode = 0;
					try {
						postcode = row.getInt("postcode");
					} catch(JSONException e) {}
					subs.add(new Suburb(row.getString("suburb"), postcode));
				}
				
				// Store names
				list = json.getJSONArray("stores");
				List<String> stores = new ArrayList<String>(list.length());
				for(int i = 0; i < list.length(); i++) {
					stores.add(list.getString(i));
				}
				
				SUBURBS = subs;
				STORE_NAMES = stores;
				SETTINGS.latestFineID = json.getInt("latest_fine_id");
				parsed = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return parsed;
	}	
}
