/*
 * Adds the detail fields of a single fine to those Fine parses. The "latlong" text is split into
 * two coordinates, and an empty string leaves both as null, which is why they are boxed Doubles.
 * Three more second-based timestamps become Times and day/month/year strings in the same way as
 * dateUpdated. Any missing key throws JSONException.
 */
package twig.nguyen.finefood.data;

import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class FineFull extends Fine {
	public long penalty_id;
	public String address;
	public String location_latlong;
	public Double location_lat;
	public Double location_long;
	public String personFined;
	public int offenceID;
	public String offenceDescription;
	public String issuedBy;
	public String council;
	public String notes;
	public Time dateOffence;
	public String dateOffenceStr;
	public Time dateFined;
	public String dateFinedStr;
	public Time datePublished;
	public String datePublishedStr;

	public FineFull(JSONObject data) throws JSONException {
		super(data);

		penalty_id = data.getLong("penalty_id");
		address = data.getString("address");
		location_latlong = data.getString("latlong");

		// "-33.9,151.2" gives -33.9 and 151.2. A non-empty value without a comma throws
		// ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
		if (location_latlong.length() > 0) {
			location_lat = Double.valueOf(location_latlong.split(",")[0]);
			location_long = Double.valueOf(location_latlong.split(",")[1]);
		}

		personFined = data.getString("personFined");
		offenceID = data.getInt("offenceID");
		offenceDescription = data.getString("offenceDescription");
		issuedBy = data.getString("issuedBy");
		notes = data.getString("notes");
		council = data.getString("council");

		dateOffence = new Time();
		dateOffence.set(data.getLong("date_offence") * 1000);
		dateOffenceStr = timeToString(dateOffence);

		dateFined = new Time();
		dateFined.set(data.getLong("date_fined") * 1000);
		dateFinedStr = timeToString(dateFined);

		datePublished = new Time();
		datePublished.set(data.getLong("date_published") * 1000);
		datePublishedStr = timeToString(datePublished);
	}
}
