/*
 * One fine parsed from a JSON object; a missing or mistyped key makes the constructor throw
 * JSONException. Timestamps arrive in seconds and are multiplied by 1000 because Time.set takes
 * milliseconds.
 */
package twig.nguyen.finefood.data;

import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class Fine {
	public int id;
	public int store_id;
	public String storeName;
	public String storeSuburb;
	public String description;
	public int amount;
	public boolean visible;
	public boolean is_new;
	public Time dateUpdated;
	public String dateUpdatedStr;

	public Fine(JSONObject data) throws JSONException {
		id = data.getInt("id");
		dateUpdated = new Time();
		dateUpdated.set(data.getLong("date_updated") * 1000);
		dateUpdatedStr = timeToString(dateUpdated);
		store_id = data.getInt("store_id");
		amount = data.getInt("amount");
		storeName = data.getString("store");
		storeSuburb = data.getString("suburb");
		description = data.getString("description");

		visible = data.getBoolean("visible");
		is_new = data.getBoolean("is_new");
	}

	/**
	 * Time.month counts from 0, hence the +1; parts are not zero-padded, so the ninth of January
	 * gives "9/1/" and the year.
	 */
	protected String timeToString(Time time) {
		// Formats as day/month/year
		return time.monthDay + "/" + (time.month + 1) + "/" + time.year;
	}
}
