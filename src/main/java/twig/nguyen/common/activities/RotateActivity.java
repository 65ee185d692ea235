package twig.nguyen.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

import twig.nguyen.common.Utils;

/**
 * This class is used to aid in activity rotation
 * 
 */
public abstract class RotateActivity extends SherlockActivity {

	protected static final String ROTATE_HANDLER = "ROTATE_HANDLER";

	protected static final String ROTATE_ITEMS = "ROTATE_ITEMS";

	/**
	 * @see {@link SherlockActivity#onCreate(Bundle)}
	 * @param savedInstanceState
	 *            {@link Bundle}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Add an indeterminate progress indicator to the action bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Window features must be requested before any content is added, so this stays ahead of
		// super.onCreate and any setContentView in subclasses.
		super.onCreate(savedInstanceState);

		// Display an up button on the left
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 * @param item
	 *            {@link MenuItem}
	 * @return <code>true</code> if processed internally, otherwise the result
	 *         of the super class method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		if (item.getItemId() == android.R.id.home) {
			// Peform the back action manually to give the navigation hierarchy
			// priority over back animations
			finish();
			returnValue = true;
		}
		// The parent should still handle the menu action
		else
			returnValue = super.onOptionsItemSelected(item);

		return returnValue;
	}

	/**
	 * @see {@link Activity#onRetainNonConfigurationInstance()}
	 * @return {@link Object}
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// A map is always returned, even when onRotateSave adds nothing, so after a rotation
		// loadRotateData gets an empty map rather than null.
		HashMap<String, Object> list = new HashMap<String, Object>();
		onRotateSave(list);
		return list;
	}

	/**
	 * Used to load the data from the non-configuration instance
	 * <code>HashMap</code>. Used to find intent, dialogs, progress.
	 */
	protected void loadRotateData() {
		// The cast holds only while onRetainNonConfigurationInstance returns this HashMap. An
		// override returning another type fails here with a ClassCastException.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> rotateData = (HashMap<String, Object>) getLastNonConfigurationInstance();
		// Null when the activity was not recreated by a configuration change, such as on first
		// launch, so onRotateLoad is skipped then.
		if (rotateData != null)
			onRotateLoad(rotateData);
	}

	/**
	 * Called to save configuration HashMap. Used to store intent, dialogs,
	 * progress.
	 * 
	 * @param data
	 *            {@link HashMap<String, Object>} data to store
	 */
	protected abstract void onRotateSave(HashMap<String, Object> data);

	/**
	 * Called when getting configuration HashMap. Used to load intent, dialogs,
	 * progress
	 * 
	 * @param data
	 *            {@link HashMap<String, Object>} loaded data
	 */
	protected abstract void onRotateLoad(HashMap<String, Object> data);

	/**
	 * Used to get data from other activities
	 */
	protected abstract void populateData();

	/**
	 * Used to initialise view controls, listeners, etc.
	 */
	protected abstract void initControls();

	/**
	 * Shows a debug dialog that has a webview
	 * 
	 * @param contents
	 *            {@link String}
	 */
	protected void showDebugWebview(String contents) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		// Relative links in contents resolve against this base URL, and scripts in contents run
		// because JavaScript is enabled.
		wv.loadDataWithBaseURL(Utils.domainise(""), contents, "text/html",
				"utf-8", "");
		alertDialog.setView(wv);
		alertDialog.show();
	}

	/**
	 * Display a toast message on the UI thread
	 * 
	 * @param message
	 *            {@link String}
	 * @param duration
	 *            {@link Integer}
	 */
	public void showToast(final String message, final int duration) {
		// Kept as a local because inside the Runnable "this" refers to the Runnable, not the
		// activity.
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, duration).show();
			}
		});
	}

	/**
	 * @param visible
	 *            {@link Boolean}
	 */
	public void setIndeterminateVisibility(boolean visible) {
		setSupportProgressBarIndeterminateVisibility(visible);
	}

}
