package twig.nguyen.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import twig.nguyen.common.Utils;

/**
 * Base fragment activity with an up button, a progress indicator and UI
 * helpers
 * 
 */
public abstract class RotateFragmentActivity extends SherlockFragmentActivity {

	/**
	 * @see {@link SherlockFragmentActivity#onCreate(Bundle)}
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
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 * @param item
	 *            {@link MenuItem}
	 * @return <code>true</code> if processed internally, otherwise the result
	 *         of the super class method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		// The up button finishes this activity, so the user returns to whatever activity is below
		// it in the back stack.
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
		// Kept as a local because inside the Runnable "this" refers to the Runnable.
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
