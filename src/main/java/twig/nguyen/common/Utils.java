package twig.nguyen.common;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class Utils {
	/**
	 * The web service's base address comes from this system property, and defaults to this
	 * machine.
	 */
	private static final String SERVICE_PROPERTY = "finefood.service";
	private static final String SERVICE_DEFAULT = "http://localhost:8080";

	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	static {
		// loopj 1.4.4 runs every request of a client in its one HttpContext, where httpclient keeps
		// the request's connection; two requests at once can take each other's connection and fail.
		// So the shared client runs its requests one after another, on one thread.
		httpClient.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
	}

	/**
	 * The one client shared by the app's requests.
	 */
	public static AsyncHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * The shared client, keeping its cookies in the app's preferences.
	 */
	public static AsyncHttpClient getHttpClient(Context context) {
		httpClient.setCookieStore(new PersistentCookieStore(context));
		return httpClient;
	}

	/**
	 * The web service's address for path, e.g. "/fines/" gives "http://localhost:8080/fines/".
	 */
	public static String domainise(String path) {
		return System.getProperty(SERVICE_PROPERTY, SERVICE_DEFAULT) + path;
	}

	/**
	 * Shows the text as a link: underlined, in the theme's link colour.
	 */
	public static void makeTextViewHyperlink(TextView tv) {
		SpannableString text = new SpannableString(tv.getText());
		text.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(text);
		tv.setTextColor(tv.getLinkTextColors());
	}

	/**
	 * Makes a hidden view visible, fading it in after startOffset milliseconds.
	 */
	public static void viewFade(View v, int startOffset) {
		AlphaAnimation fade = new AlphaAnimation(0, 1);
		fade.setDuration(500);
		fade.setStartOffset(startOffset);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(fade);
	}
}
