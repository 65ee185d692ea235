/*
 * One page of a paged fine listing: the paging flags and counts, plus the fines on that page in
 * server order.
 */
package twig.nguyen.finefood.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fines {
	public List<Fine> fines;
	public boolean hasNext = false;
	public boolean hasBack = false;
	public int pages_total;
	public int page_current;
	public int total_fines;
	public int start_index;

	public Fines(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		this.hasNext = json.getBoolean("has_next");
		this.hasBack = json.getBoolean("has_back");
		this.pages_total = json.getInt("pages_total");
		this.page_current = json.getInt("page_current");
		this.total_fines = json.getInt("total_fines");
		this.start_index = json.getInt("start_index");

		// 30 is only the starting capacity; the list grows to fit the page.
		fines = new ArrayList<Fine>(30);

		JSONArray objs = json.getJSONArray("fines");
		// A single malformed fine makes the whole page fail with JSONException.
		for (int i = 0; i < objs.length(); i++)
			fines.add(new Fine(objs.getJSONObject(i)));
	}
}
