/*
 * Shows a paged list of fines fetched from the /fines/ endpoint, filtered by suburb, store and
 * fine severity. The filter comes from intent extras or from the search dialog. Every list request
 * goes through createSearchHandler, whose success callback replaces data and calls populateData to
 * rebind the list, subtitle and page label; data and filter are the shared state carried across
 * rotation by onRotateSave and onRotateLoad. An activity opened without filter extras is the root:
 * on its first load it also pings /ping/, which may prompt for an update, and when it is destroyed
 * it starts NewContentCheckService. Back in a filtered root activity resets the search instead of
 * leaving. The search dialog needs G.SUBURBS and G.STORE_NAMES; when either is missing, it fetches
 * /init/ and waits on a background task before opening again.
 */
package twig.nguyen.finefood;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.common.Utils;
import twig.nguyen.common.activities.RotateActivity;
import twig.nguyen.finefood.activities.FineDetailsActivity;
import twig.nguyen.finefood.activities.FinesMapActivity;
import twig.nguyen.finefood.adaptors.FineListAdaptor;
import twig.nguyen.finefood.data.Fine;
import twig.nguyen.finefood.data.Fines;
import twig.nguyen.finefood.data.Suburb;

/**
 * In onCreate the steps run in order: settings load, notification handling, initControls (which
 * builds filter from the intent), loadRotateData, then either an immediate rebind or a first
 * request.
 */
public class FinesListActivity extends RotateActivity {
	/**
	 * These three keys serve both as intent extra names, when opening a filtered activity, and as
	 * query parameter names sent to /fines/.
	 */
	public static final String FILTER_KEY_SUBURB = "suburb";
	public static final String FILTER_KEY_STORE = "store";	
	public static final String FILTER_KEY_FINE = "fine";
	
	/**
	 * Created in initControls and reloaded with a fresh AdRequest on every page change and search,
	 * so lifecycle methods null-check it.
	 */
	private AdView ad;
	
	/**
	 * Most recent parsed page. It is null until the first /fines/ response unless a rotation
	 * restores it, and the paging buttons do nothing while it is null.
	 */
	private Fines data;
	/**
	 * Current query parameters. search replaces the whole map rather than merging into it, and its
	 * size decides the up button, the subtitle and back behaviour.
	 */
	private Map<String,String> filter;
	// loopj 1.4.4 keeps only a weak reference to a handler while its response waits for the main
	// thread, so the latest handler of each request is held here.
	private AsyncHttpResponseHandler handler, pingHandler;
	// Null again once the /init/ request has finished, so the search dialog stops waiting for it.
	private volatile AsyncHttpResponseHandler initialHandler;
	
	
	// whether this is activity that is launched fresh from outside the app or just a filtered activity from this app
	private boolean isRootActivity = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_fines_list);
		
		// load app wide configs
		if (G.SETTINGS == null) {
			// Settings are created once per process; if a previous /init/ response was cached, it
			// is parsed now so the search dialog can open without a network call.
			G.SETTINGS = new Settings(this);
			if (G.SETTINGS.jsonInitial.length() > 0) {
				G.parseInitial(G.SETTINGS.jsonInitial);
			}
		}
		
		
		// incoming stuff
		if (getIntent().getIntExtra("twig.nguyen.finefood.notifyID", 0) > 0) {
			// A launch from the new-content notification carries a positive id, and the check
			// service is stopped while the app is open; onDestroy starts it again for root
			// activities.
			this.stopService(new Intent(this, NewContentCheckService.class));
		}
		
		initControls();
		
		loadRotateData();
		
		// When a rotation restored a page, it is rebound from memory and no request is made, so
		// rotating does not refetch or ping.
		if (data != null) {
			populateData();
		} 
		else {
			// first time loading of fines
			if (isRootActivity) {
				Utils.getHttpClient(this);
				
				// Only the root activity pings; filtered activities opened from the context menu
				// skip it.
				pingService();				
			}
			
			// No page parameter is sent, so this requests the first page for the current filter,
			// which may be empty.
			Utils.getHttpClient().get(this, Utils.domainise("/fines/"), new RequestParams(filter), createSearchHandler());		
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search action always stays in the action bar, and the other actions sit in the
		// Options submenu, whose own item is pinned to the bar at the end.
		MenuItem mi = menu.add("Search");
		mi.setIcon(R.drawable.ic_menu_search_holo_light).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				dialogSearch();
				return true;
			}
		});
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		SubMenu menuOptions = menu.addSubMenu("Options");

		
		menuOptions.add("Map").setIcon(R.drawable.ic_menu_mapmode).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(FinesListActivity.this, FinesMapActivity.class);
				startActivity(i);
				return true;
			}
		});
		
		
		MenuItem miFeedback = menuOptions.add("Feedback");
		miFeedback.setIcon(R.drawable.ic_menu_start_conversation);
		miFeedback.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					// The message/rfc822 type limits the chooser to email apps; when no app can
					// take the intent, startActivity throws and the catch shows the address in a
					// toast instead.
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// some users don't have emailing set up, ui feedback
					showToast("You don't seem to have an email client installed.\nPlease email feedback@developer.example to provide feedback.", Toast.LENGTH_LONG);
				}
				
				return true;
			}
		});
		
		
		menuOptions.add("About").setIcon(R.drawable.ic_menu_info_details).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				dialogAbout();
				return true;
			}
		});
		
		menuOptions.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuOptions.getItem().setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		
		return true;
	}
	
	@Override
	protected void onRotateSave(HashMap<String, Object> map) {
		// Both values are restored and cast back in onRotateLoad under the same keys, so the two
		// methods must agree on the key strings.
		map.put("FINES_LIST", data);
		map.put("FILTER", filter);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRotateLoad(HashMap<String, Object> map) {
		data = (Fines) map.get("FINES_LIST");
		filter = (Map<String, String>) map.get("FILTER");
	}
	

	@Override
	protected void initControls() {
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.layoutAd);
		ad = new AdView(this);
		ad.setAdSize(AdSize.BANNER);
		ad.setAdUnitId("YOUR_AD_UNIT_ID"); // unique ad unit id

		layout.addView(ad);		
		AdRequest adRequest = new AdRequest.Builder().build();
		ad.loadAd(adRequest); 

		
		
		Intent i = getIntent();
				
		// Only the three known keys are copied from the extras; with none present the map stays
		// empty and the activity counts as root.
		filter = new HashMap<String,String>();
		for (String key : new String[] {FILTER_KEY_SUBURB, FILTER_KEY_STORE, FILTER_KEY_FINE}) {
			if (i.hasExtra(key)) { filter.put(key, i.getExtras().getString(key)); }			
		}
		
		// isRootActivity is assigned only here, so a root activity stays root even after the user
		// runs a search, which is what lets onBack reset it.
		isRootActivity = filter.size() == 0;
		boolean isFiltered = filter.size() > 0;
		ActionBar ab = this.getSupportActionBar();	
		ab.setHomeButtonEnabled(isFiltered);
		ab.setDisplayHomeAsUpEnabled(isFiltered);
		
		((TextView)this.findViewById(R.id.tvPage)).setText("Loading ...");
		
		
		
		// The progress indicator stays off until a request's onStart turns it on.
		this.setIndeterminateVisibility(false);

		
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// hasBack guards page 1; from page 3 this sends page=2 with the same filter, and
				// the reply replaces data through the usual search handler.
				if (data != null && data.hasBack) {
					
					RequestParams rp = new RequestParams(filter);
					rp.put("page", String.valueOf(data.page_current - 1));
					Utils.getHttpClient().get(FinesListActivity.this, Utils.domainise("/fines/"), rp, createSearchHandler());
					
					AdRequest adRequest = new AdRequest.Builder().build();
					ad.loadAd(adRequest); 

				}
			}
		});
		
		
		Button btnNext = (Button) this.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Mirror of the back button: from page 3 of 7 this sends page=4, and hasNext stops
				// it on the last page.
				if (data != null && data.hasNext) {
					
					RequestParams rp = new RequestParams(filter);
					rp.put("page", String.valueOf(data.page_current + 1));
					Utils.getHttpClient().get(FinesListActivity.this, Utils.domainise("/fines/"), rp, createSearchHandler());
					
					AdRequest adRequest = new AdRequest.Builder().build();
					ad.loadAd(adRequest); 

				}
			}
		});
		
		ListView lv = (ListView) this.findViewById(R.id.lvFines);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fine is read from the row view's tag, while the context menu reads it from
				// the adapter position instead.
				Fine fine = (Fine) view.getTag();
				activityFineDetails(fine);	
			}
		});
	}

	
	@Override
	protected void populateData() {
		if (data != null) {
			ListView lv = (ListView) this.findViewById(R.id.lvFines);
			// A new adapter is built for each page rather than updating the old one in place.
			lv.setAdapter(new FineListAdaptor(this, data.fines));
			
			// update the UI
			ActionBar ab = this.getSupportActionBar();
			ab.setSubtitle(buildSubtitleText());
			
			((TextView)this.findViewById(R.id.tvPage)).setText("Page " + data.page_current + " of " + data.pages_total);
		}
	}
	
	
	/**
	 * Parts always appear in the order suburb, store, fine whatever the map order, with a comma
	 * only after an earlier part. Filter {suburb: Newtown, fine: severe} with 12 fines gives
	 * "Suburb: Newtown, Fine: severe (12)", and an empty filter gives "Recent fines (12)". It
	 * reads data.total_fines, so it is only called after populateData's null check.
	 */
	private String buildSubtitleText() {
		StringBuilder sb = new StringBuilder();
		if (filter.size() == 0) {
			sb.append("Recent fines");
		}
		else {
			if (filter.containsKey(FILTER_KEY_SUBURB) && filter.get(FILTER_KEY_SUBURB) != null) {
				sb.append("Suburb: ");
				sb.append(filter.get(FILTER_KEY_SUBURB));
			}
			
			if (filter.containsKey(FILTER_KEY_STORE) && filter.get(FILTER_KEY_STORE) != null) {				
				if (sb.length() > 0) { sb.append(", "); }
				sb.append("Store: ");
				sb.append(filter.get(FILTER_KEY_STORE));
			}
			
			if (filter.containsKey(FILTER_KEY_FINE) && filter.get(FILTER_KEY_FINE) != null) {
				if (sb.length() > 0) { sb.append(", "); }
				sb.append("Fine: ");
				sb.append(filter.get(FILTER_KEY_FINE));				
			}
		}
		
		sb.append(" (");
		sb.append(data.total_fines);
		sb.append(")");
		
		return sb.toString();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each menu action replaces the filter with a single key taken from the long-pressed fine,
		// dropping any other filters in force.
		if (v.getId() == R.id.lvFines) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final Fine fine = (Fine) lv.getItemAtPosition(acmi.position);
			

			android.view.MenuItem miDetail = menu.add("Fine details");
			miDetail.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					activityFineDetails(fine);
					return true;
				}
			});
			
			android.view.MenuItem miFines = menu.add("All fines for " + fine.storeName);
			miFines.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					Map<String, String> map = new HashMap<String,String>();
					map.put(FILTER_KEY_STORE, fine.storeName);
					search(map);
					return true;
				}
			});
			
			android.view.MenuItem miOther = menu.add("Other fines in " + fine.storeSuburb);
			miOther.setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem item) {
					Map<String, String> map = new HashMap<String,String>();
					map.put(FILTER_KEY_SUBURB, fine.storeSuburb);
					search(map);
					return true;
				}
			});
		}
	}
	
	
	private void activityFineDetails(Fine fine) {
		Intent i = new Intent(FinesListActivity.this, FineDetailsActivity.class);
		// Only the id is passed, so the details screen has to resolve the fine from it.
		i.putExtra("fine_id", fine.id);
		startActivity(i);
	}
	

	
	/**
	 * There are two paths. With both lists loaded, the dialog is built and shown. Otherwise /init/
	 * is requested, a loading dialog waits for it, and this method is called again once both lists
	 * are present.
	 */
	private void dialogSearch() {
		// build the search dialog		
		if (G.SUBURBS != null && G.STORE_NAMES != null) {
			View layout = LayoutInflater.from(this.getSupportActionBar().getThemedContext()).inflate(R.layout.dialog_search, null);

			
		    // The item is rendered as the suburb's name instead of whatever the default adapter
		    // view would show for a Suburb.
		    ArrayAdapter<Suburb> adapterSuburbs = new ArrayAdapter<Suburb>(this.getSupportActionBar().getThemedContext(), android.R.layout.select_dialog_item, G.SUBURBS) {
		        @Override
		        public View getView(int position, View convertView, ViewGroup parent) {
		            TextView tv = (TextView) super.getView(position, convertView, parent);
		            Suburb s = this.getItem(position);
		            tv.setText(s.name);

		            return tv;
		        }
		    };
		    final AutoCompleteTextView tvSuburbs = (AutoCompleteTextView) layout.findViewById(R.id.actvSuburb);
		    tvSuburbs.setAdapter(adapterSuburbs);		        
		    tvSuburbs.setTextColor(Color.BLACK);
		    tvSuburbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter is detached while the chosen name is written, so that setting
					// the text does not start a new filter pass and reopen the dropdown, and then
					// reattached for later typing.
					Suburb s = (Suburb) tvSuburbs.getAdapter().getItem(position);
					ArrayAdapter<Suburb> a = (ArrayAdapter<Suburb>) tvSuburbs.getAdapter();
					tvSuburbs.setAdapter(null);
					tvSuburbs.setText(s.name);
					tvSuburbs.setAdapter(a);
				}
		    });
		    // Fields are prefilled from the current filter, so reopening the dialog shows the
		    // search already in force.
		    if (filter.containsKey(FILTER_KEY_SUBURB)) {
		    	tvSuburbs.setText(filter.get(FILTER_KEY_SUBURB));
		    }
		    
		                	
			List<String> stores = (G.STORE_NAMES != null) ? G.STORE_NAMES : new ArrayList<String>();
			
			ArrayAdapter<String> adapterStores = new ArrayAdapter<String>(this.getSupportActionBar().getThemedContext(), android.R.layout.select_dialog_item, stores);
			final AutoCompleteTextView tvStores = (AutoCompleteTextView) layout.findViewById(R.id.txtStoreName);
			tvStores.setAdapter(adapterStores);
			tvStores.setTextColor(Color.BLACK);
			
			if (filter.containsKey(FILTER_KEY_STORE)) {
				tvStores.setText(filter.get(FILTER_KEY_STORE));
			}
			
			
			final Spinner spinSeverity = (Spinner) layout.findViewById(R.id.spinnerSeverity);
			
			// Only the dropdown rows are coloured, by position: 1 Minor yellow, 2 Average orange,
			// 3 Severe red, and 0 Any black.
			ArrayAdapter<String> adapterSeverity = new ArrayAdapter<String>(this.getSupportActionBar().getThemedContext(),	android.R.layout.simple_spinner_item) {
				@Override
			    public View getDropDownView(int position, View convertView, ViewGroup parent) {
			        CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);

			        switch (position) {
			        	case 1: view.setTextColor(Color.parseColor("#F6CF07")); break;
			        	case 2: view.setTextColor(Color.parseColor("#ff9900")); break;
			        	case 3: view.setTextColor(Color.RED); break;
			        	default: view.setTextColor(Color.BLACK); break;
			        }

			        return view;
			    }
			};
			adapterSeverity.add("Any");
			adapterSeverity.add("Minor");
			adapterSeverity.add("Average");
			adapterSeverity.add("Severe");			
			adapterSeverity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			spinSeverity.setAdapter(adapterSeverity);
			
			// Maps the stored lowercase value back to a spinner position, for example "average" to
			// 2; an unknown value falls back to 0, which is Any.
			if (filter.containsKey(FILTER_KEY_FINE)) {
				String fine_severity = filter.get(FILTER_KEY_FINE);
				int pos = 0;
				if (fine_severity.equals("severe")) { pos = 3; }
				else if (fine_severity.equals("average")) { pos = 2; }
				else if (fine_severity.equals("minor")) { pos = 1; }
				spinSeverity.setSelection(pos);
			}
			
			
			
			AlertDialog.Builder b = new AlertDialog.Builder(this.getSupportActionBar().getThemedContext());
			b.setInverseBackgroundForced(true);	
			b.setNegativeButton("Cancel", null);
			b.setTitle("Search fines");
			b.setView(layout);
			
			final AlertDialog d = b.create();
			
			
			// make keyboard play nice
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			
			// Empty fields and the Any position leave their key out. A chosen label is lowercased,
			// so "Severe" is sent as "severe", which matches the mapping used to preselect the
			// spinner above.
			d.setButton(AlertDialog.BUTTON_POSITIVE, "Search", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> filters = new HashMap<String,String>();
					String suburb = tvSuburbs.getText().toString().trim();
					String store = tvStores.getEditableText().toString().trim();
					
					if (store.length() > 0) { filters.put(FILTER_KEY_STORE, store); }
					if (suburb.length() > 0) { filters.put(FILTER_KEY_SUBURB, suburb); }
					
					int pos = spinSeverity.getSelectedItemPosition();
					if (pos > 0) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> a = (ArrayAdapter<String>) spinSeverity.getAdapter();
						filters.put(FILTER_KEY_FINE, a.getItem(spinSeverity.getSelectedItemPosition()).toLowerCase());
					}
					
					search(filters);
					d.dismiss();
				}
			});
			
			d.show();
		} // end data check	
		else {
			// fetchInitial starts a request only while a list is missing. initialHandler is then
			// non-null until that request finishes, which ends the wait loop below.
			fetchInitial();			
			
			// build the modal loading dialog
			View layout = LayoutInflater.from(this.getSupportActionBar().getThemedContext()).inflate(R.layout.dialog_loading, null);
			
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			
			final AlertDialog tempDialog = b.setView(layout).setTitle("Fetching details").create();
			
		
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					tempDialog.show();
				}
				
				
				@Override
				protected Void doInBackground(Void... params) {
					// Polls every 200 ms off the UI thread until fetchInitial, or a cached /init/
					// parse, has filled both lists, or the /init/ request has finished without
					// them. Only with both lists does onPostExecute reopen the dialog, which takes
					// the branch above.
					while ((G.SUBURBS == null || G.STORE_NAMES == null) && initialHandler != null) {
						// wait for stuff to load, yes I know this bad
						try { Thread.sleep(200); } catch (InterruptedException e) {}					
					}
							
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// The loading dialog always closes. If /init/ failed or parsed badly, the
					// lists stay null, the search dialog is not reopened, and only the toast from
					// fetchInitial remains.
					tempDialog.dismiss();
					
					if (G.SUBURBS != null && G.STORE_NAMES != null)
						dialogSearch();
				}
			};
			
			task.execute();
		}
		
	}
	
	
	/**
	 * Requests the first page, since there is no page parameter. data is replaced only when the
	 * response succeeds, so the old page stays on screen until then.
	 */
	private void search(Map<String,String> filters) {
		// the main search function
		
		filter = filters;
		Utils.getHttpClient().get(FinesListActivity.this, Utils.domainise("/fines/"), new RequestParams(filter), createSearchHandler());		
		
		AdRequest adRequest = new AdRequest.Builder().build();
		ad.loadAd(adRequest);
	}
	
	
	
	private AsyncHttpResponseHandler createSearchHandler() {
		// Each call overwrites the handler field with a new instance.
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {								
				FinesListActivity.this.setIndeterminateVisibility(true);

				// The up arrow is shown only while a filter is in force, and it is refreshed here
				// because search can change the filter after initControls.
				FinesListActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(filter.size() > 0);
			}
			
			@Override
			public void onFinish() {
				FinesListActivity.this.setIndeterminateVisibility(false);				
			}
			
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				
				try {
					// If the body is not valid JSON, data keeps its previous value and the raw
					// body is shown for inspection.
					data = new Fines(response);
					populateData();
				} catch (JSONException e) {
					showDebugWebview(response);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				showToast("Unable to load fines.", Toast.LENGTH_LONG);
				
				// The body is shown only when the server sent a non-empty one.
				if (content != null && content.length() > 0) { showDebugWebview(content); }
			}
		};
		
		
		return handler;
	}
	
	
	private void dialogAbout() {
		StringBuilder sb = new StringBuilder();
		sb.append("About Fine Food v");				
		AlertDialog.Builder b = new AlertDialog.Builder(this.getSupportActionBar().getThemedContext());
		// If the package lookup fails, the title reads "About Fine Food v?.x".
		try { sb.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); } catch (PackageManager.NameNotFoundException e) {sb.append("?.x");}
		
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
		
		// Keyed by view id so that one loop can find each credit TextView and bind its link.
		final SparseArray<String> credits = new SparseArray<String>();
		credits.put(R.id.tvIcon, "http://www.iconspedia.com/icon/food-14616.html");
		credits.put(R.id.tvFinesSource, "http://www.foodauthority.nsw.gov.au/penalty-notices/default.aspx");
		credits.put(R.id.tvAsyncHttp, "http://loopj.com/android-async-http/");
		credits.put(R.id.tvActionbarSherlock, "http://actionbarsherlock.com");
		credits.put(R.id.tvGmaps, "http://maps.google.com.au");
		
	
		for (int i=0; i < credits.size(); i++) {
			// A final copy of the loop index is captured so each click listener opens its own
			// link, not the last one.
			final int index = i;
			TextView tv = (TextView) layout.findViewById(credits.keyAt(index));
			
			Utils.makeTextViewHyperlink(tv);
			tv.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(credits.valueAt(index)));
					
					startActivity(intent);
				}
			});
		}

		
		
		b.setInverseBackgroundForced(true);		
		b.setNegativeButton("Close", null);
		
		b.setTitle(sb.toString());
		b.setView(layout);
		
		b.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openPlayStore();
			}
		});
	
		b.show();
	}
	
	
	@Override
	protected void onPause() {
		// The banner is paused before the activity pauses and resumed before it resumes; it is
		// null only if initControls has not run.
		if (ad != null)	{ ad.pause(); }		
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		if (ad != null) { ad.resume(); }		
		super.onResume();
	}

	
	@Override
	public void onDestroy() {
		if (ad != null) { ad.destroy(); }
		
		// Writes back G.SETTINGS, whose jsonInitial and lastPingTime this activity updates in
		// fetchInitial and pingService.
		G.SETTINGS.saveSettings(this);
		
		// The daily check for new fines runs while the app is closed; opening the app from its
		// notification stops it.
		if (isRootActivity) { startService(new Intent(this, NewContentCheckService.class)); }
		
		super.onDestroy();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow shares the back logic, so in a root activity it resets the
		// search; when it is not consumed, the default handling applies.
		if (item.getItemId() == android.R.id.home) {
			// handle back button click on action bar
			
			if (onBack()) { return true; }
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count check lets a held back key act once rather than on every repeat event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // handle backbutton click on device
            if (onBack()) { return true; }
            
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onBackPressed() {
		// called when the back button is clicked.
		if (!onBack()) {
			finish();
		}
	}
	
	
	/**
	 * Only a root activity with a filter resets, to an empty filter, and returns true. A filtered
	 * activity opened from the context menu returns false and closes, going back to the list that
	 * opened it.
	 */
	private boolean onBack() {
		// handle back presses here, return true if consumed
		if (isRootActivity && filter.size() > 0) {
			// set filters back to default			
			showToast("Search reset.", Toast.LENGTH_SHORT);
			search(new HashMap<String,String>());
			return true;
		}
		
		return false;
	}

	
	
	private void pingService() {
		// The handler is kept in pingHandler, as the field comment requires, while the request is
		// pending.
		Utils.getHttpClient().get(this, Utils.domainise("/ping/"), pingHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int latestFineID = json.getInt("latestFineID");
					// Versions are compared as numbers, so a stored "1.2" against a latest "1.3"
					// raises the update prompt.
					boolean newUpdate = Double.valueOf(G.SETTINGS.version) < Double.valueOf(json.getString("latestVersion"));
					
					
					if (G.shouldParseInitial(latestFineID)) {
						// server has more fine info, grab that as well (when possible)
						G.SUBURBS = null;
						G.STORE_NAMES = null;
					}
					
					// there is a new update to the app, do something about it 
					if (newUpdate) {				
						AlertDialog.Builder b = new AlertDialog.Builder(FinesListActivity.this.getSupportActionBar().getThemedContext());
						b.setTitle("Update available");
						b.setMessage("There is an update for Fine Food available.\nPlease update it when possible.");
						
						b.setNegativeButton("Not now", null);
						b.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openPlayStore();
							}
						});						
						b.show();
					}
					
					// The ping time is recorded only after the whole response has been read
					// without a JSON error.
					G.SETTINGS.lastPingTime.setToNow();
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("Ping error.", Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	
	private void fetchInitial() {
		// grab initial data
		if (G.SUBURBS == null || G.STORE_NAMES == null) {
			// initialHandler is volatile because doInBackground reads it on a worker thread while
			// onFinish clears it on the main thread.
			Utils.getHttpClient().get(this, Utils.domainise("/init/"), initialHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					// The raw response is cached only when it parses, so a bad reply never
					// replaces a good cached copy.
					if (G.parseInitial(response)) {
						G.SETTINGS.jsonInitial = response;													
					}
					else {
						showToast("Unable to load search information", Toast.LENGTH_SHORT);
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					showToast("Unable to load search information", Toast.LENGTH_SHORT);
				}
				@Override
				public void onFinish() {
					// onFinish runs after either success or failure, so the dialog's wait loop
					// always ends once the request completes.
					initialHandler = null;
				}
			});
		}
	}
	
	
	private void openPlayStore() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens the store listing for this package through ACTION_VIEW; both the Rate App button
		// and the update prompt use it.
		i.setData(Uri.parse("https://play.google.com/store/apps/details?id=twig.nguyen.finefood"));
		startActivity(i);	
	}
	
	

}
