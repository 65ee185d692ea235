/*
 * A spannable builder whose append applies spans to just the text added, returning itself so calls
 * can be chained.
 */
package twig.nguyen.finefood.adaptors;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;
import android.widget.TextView.BufferType;

public class MultispanString extends SpannableStringBuilder {
	/**
	 * Each span covers only the new text; passing a span object already in use moves it here.
	 */
	public MultispanString append(CharSequence text, Object... what) {
		int start = length();
		append(text);
		int end = length();
		for (Object o : what)
			setSpan(o, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}

	public void setTextViewText(TextView tv) {
		tv.setText(this, BufferType.SPANNABLE);
	}
}
