/*
 * Shows one fine's details, fetched as JSON from /fines/<id>/ where the id comes from the
 * launching intent's "fine_id" extra. onCreate builds the hidden layout and an ad banner, then
 * restores any fine saved across a rotation. It either shows that fine at once or starts the
 * request, whose handler parses a FineFull and calls populateData. populateData fills the text
 * views, colours the amount header and rebuilds the menu, whose Options submenu opens the map or a
 * filtered fines list. The fine held in data drives all of this; the header and menu code run only
 * once it is set.
 */
package twig.nguyen.finefood.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.common.Utils;
import twig.nguyen.common.activities.RotateActivity;
import twig.nguyen.finefood.FinesListActivity;
import twig.nguyen.finefood.G;
import twig.nguyen.finefood.R;
import twig.nguyen.finefood.data.FineFull;

public class FineDetailsActivity extends RotateActivity {
	/**
	 * Key under which the loaded fine is kept across a rotation.
	 */
	private final static String ROTATE_FINE = "fine";
	
	private AdView ad; 
	protected FineFull data;
	private MenuItem menuMap;
	protected AsyncHttpResponseHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fine_details);
		initControls();
		loadRotateData();
		
		// A handler is restored only with its data (see onRotateSave), so a rotation during the
		// request makes a new one. populateData shows nothing while data is null.
		if(data != null)
			populateData();
		else if (handler != null)
			populateData();
		else {
			handler = new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					setIndeterminateVisibility(true);
				}
				@Override
				public void onFinish() {
					setIndeterminateVisibility(false);
				}
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					try {
						data = new FineFull(new JSONObject(response));
						populateData();
					} catch (JSONException e) {
						// A body that is not valid JSON is shown in a debug web view instead of
						// the details.
						showDebugWebview(response);
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					showToast("Unable to load fine.", Toast.LENGTH_LONG);
				}
			};
			
			// With no "fine_id" extra the id is 0. For example, id 123 requests
			// domainise("/fines/") followed by "123/".
			Utils.getHttpClient().get(this, new StringBuilder(Utils.domainise("/fines/")).append(getIntent().getIntExtra("fine_id", 0)).append("/").toString(), handler);
		}
	}
	
	@Override
	protected void onRotateSave(HashMap<String, Object> map) {
		// A handler still waiting would answer this instance, not the new one.
		map.put(ROTATE_HANDLER, data != null ? handler : null);
		map.put(ROTATE_FINE, data);
	}
	
	@Override
	protected void onRotateLoad(HashMap<String, Object> map) {
		handler = (AsyncHttpResponseHandler) map.get(ROTATE_HANDLER);
		data = (FineFull) map.get(ROTATE_FINE);
	}
	
	@Override
	protected void initControls() {
		// The details and header start hidden, and populateData fades them in once data arrives.
		View v = findViewById(R.id.layoutDetails);
		v.setVisibility(View.GONE);
		
		v = findViewById(R.id.layoutDetailsHeader);
		v.setVisibility(View.GONE);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutAd);
        ad = new AdView(this);
        ad.setAdSize(AdSize.BANNER);
        
        ad.setAdUnitId(G.ADMOB_ID);
        layout.addView(ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
        
        getSupportActionBar().setTitle("Fine Details");
	}
	
	@Override
	protected void onPause() {
		// Pause, resume and destroy are forwarded to the banner so it follows the activity's
		// lifecycle.
		if (ad != null)
			ad.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (ad != null)
			ad.resume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (ad != null)
			ad.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void populateData() {
		if(data != null) {
			TextView tv = (TextView) findViewById(R.id.tvStoreName);
			tv.setText(data.storeName);
			tv = (TextView) findViewById(R.id.tvAddress);
			tv.setText(data.address);
			tv = (TextView) findViewById(R.id.tvManager);
			tv.setText(data.personFined);
			tv = (TextView) findViewById(R.id.tvOffenceID);
			// The offence ID is appended to the label text already in the layout rather than
			// replacing it.
			StringBuilder sb = new StringBuilder( tv.getText());
			sb.append(data.offenceID);
			tv.setText(sb.toString());
			
			getSupportActionBar().setSubtitle("PenaltyID: " + data.penalty_id);
			
			tv = (TextView) findViewById(R.id.tvOffence);
			tv.setText(data.offenceDescription);
			tv = (TextView) findViewById(R.id.tvDescription);
			tv.setText(data.description);
			tv = (TextView) findViewById(R.id.tvIssuedBy);
			tv.setText(data.issuedBy);
			tv = (TextView) findViewById(R.id.tvCouncil);
			tv.setText(data.council);
			
			// The notes block stays hidden from the layout unless the fine has notes.
			if(data.notes.length() > 0) {
				findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.tvNotes);
				tv.setText(data.notes);
			}
			tv = (TextView) findViewById(R.id.tvDateFined);
			tv.setText(data.dateFinedStr);
			tv = (TextView) findViewById(R.id.tvDatePublished);
			tv.setText(data.datePublishedStr);
			
			// The updated date is shown only when its string differs from the published one.
			if(!data.dateUpdatedStr.equals(data.datePublishedStr)) {
				View block = findViewById(R.id.layoutDateUpdated);
				block.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.tvDateUpdated);
				tv.setText(data.dateUpdatedStr);
			}
			
			setIndeterminateVisibility(false);
			// The menu is built again, now with data, once the main thread gets to it.
			supportInvalidateOptionsMenu();
			populateAmount();
			View v = findViewById(R.id.layoutDetails);
			Utils.viewFade(v, 0);
			
			Utils.viewFade(findViewById(R.id.layoutDetailsHeader), 0);
		}		
	}
	
	void populateAmount() {
		// Inflated anew on each call and installed as the action bar's custom view.
		View customHeader = LayoutInflater.from(this).inflate(R.layout.actionbar_fine_details_header, null);
		TextView tv = (TextView) customHeader.findViewById(R.id.tvAmount);
		LinearLayout block = (LinearLayout) tv.getParent();
		tv.setText("$" + data.amount);
		// The bands are grey for hidden fines, yellow under 660, red over 880 and orange
		// otherwise. For example, 660 and 880 are orange, 659 is yellow and 881 is red.
		if(!data.visible)
			block.setBackgroundColor(Color.parseColor("#83847f"));
		else if(data.amount < 660)
			block.setBackgroundColor(Color.parseColor("#F6CF07"));
		else if(data.amount > 880)
			block.setBackgroundColor(Color.parseColor("#ff0000"));
		else
			block.setBackgroundColor(Color.parseColor("#ff9900"));
		
		final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		// Pins the amount block to the right of the action bar, centred vertically.
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		getSupportActionBar().setCustomView(customHeader, lp);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While data is null the menu is left empty, and true is still returned.
		if(data != null) {
			final SubMenu menuOptions = menu.addSubMenu("Options");
			
			// Enabled only when the fine has a location.
			menuMap = menuOptions.add("Find on map")
					.setIcon(R.drawable.ic_menu_mapmode)
					.setEnabled(data.location_latlong.length() > 0)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(FineDetailsActivity.this, FinesMapActivity.class);
							// Passes the store, amount and coordinates so the map can show this
							// fine's location.
							intent.putExtra("STORE_ID", data.store_id);
							intent.putExtra("STORE_NAME", data.storeName);
							intent.putExtra("FINE_AMOUNT", data.amount);
							intent.putExtra("LOCATION_LAT", data.location_lat);
							intent.putExtra("LOCATION_LONG", data.location_long);
							startActivity(intent);
							return true;
						}
					});
			menuOptions.add("All fines for " + data.storeName)
				.setIcon(R.drawable.ic_menu_clear_playlist)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(FineDetailsActivity.this, FinesListActivity.class);
						i.putExtra("store", data.storeName);
						startActivity(i);
						return true;
					}
				});
			menuOptions.add("Other fines in " + data.storeSuburb)
				.setIcon(R.drawable.ic_menu_paste_holo_light)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(FineDetailsActivity.this, FinesListActivity.class);
						i.putExtra("suburb", data.storeSuburb);
						startActivity(i);
						return true;
					}
				});
			
			// The submenu's own item stays visible in the action bar as an overflow icon.
			MenuItem mi = menuOptions.getItem();
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		}
		
		return true;
	}
	
}
