/*
 * Fills one list row per Fine with the description, the amount and the date. The amount is shown
 * with thousands separators on a background coloured by severity. The store name line uses the
 * same colour, with the suburb in grey and an optional "*new!*" prefix. Severity is grey for
 * hidden fines; otherwise yellow below 660, red above 880 and orange from 660 to 880, the same
 * bounds MapStore uses for markers.
 */
package twig.nguyen.finefood.adaptors;

import android.content.Context;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Formatter;
import java.util.List;

import twig.nguyen.finefood.R;
import twig.nguyen.finefood.data.Fine;

public class FineListAdaptor extends ArrayAdapter<Fine> {
	// Styles
	private ForegroundColorSpan styleGrey = new ForegroundColorSpan(Color.parseColor("#83847f"));
	private ForegroundColorSpan styleBad = new ForegroundColorSpan(Color.parseColor("#ff0000"));
	private ForegroundColorSpan styleModerate = new ForegroundColorSpan(Color.parseColor("#ff9900"));
	private ForegroundColorSpan styleMild = new ForegroundColorSpan(Color.parseColor("#F6CF07"));

	public FineListAdaptor(Context context, List<Fine> objects) {
		// The store name view id is the text view ArrayAdapter would fill, but getView below
		// builds each row itself.
		super(context, R.layout.listview_item_fine, R.id.tvStoreName, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Fine fine = getItem(position);

		View v;
		// A recycled row is reused as it is; every field is set again below, so no stale values
		// remain.
		if (convertView != null) {
			v = convertView;
		} else {
			LinearLayout layout = new LinearLayout(parent.getContext());
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.listview_item_fine, layout);
			v = layout;
		}

		// Format number
		Formatter formatter = new Formatter();
		// Grouping follows the default locale, for example 12345 becomes "12,345".
		formatter.format("%,d", fine.amount);
		String amountStr = formatter.toString();
		formatter.close();

		((TextView) v.findViewById(R.id.tvDescription)).setText(fine.description);
		((TextView) v.findViewById(R.id.tvAmount)).setText("$" + amountStr);

		//---------------- Set styles ----------------//
		ForegroundColorSpan styleSeverity;
		// Bounds traced: 659 is mild, 660 and 880 are moderate, 881 is bad.
		if (!fine.visible)
			styleSeverity = styleGrey;
		else if (fine.amount < 660)
			styleSeverity = styleMild;
		else if (fine.amount > 880)
			styleSeverity = styleBad;
		else
			styleSeverity = styleModerate;

		v.findViewById(R.id.layoutAmount).setBackgroundColor(styleSeverity.getForegroundColor());

		StringBuilder sb = new StringBuilder(" (");
		sb.append(fine.storeSuburb).append(")");

		MultispanString mss = new MultispanString();
		if (fine.is_new)
			mss.append("*new!* ", styleBad);
		// A span object covers one range only, so the store name gets its own copy of the style,
		// which "*new!*" or the suburb may use too.
		mss.append(fine.storeName, new ForegroundColorSpan(styleSeverity.getForegroundColor())).append(sb.toString(), styleGrey).setTextViewText(
				(TextView) v.findViewById(R.id.tvStoreName));

		((TextView) v.findViewById(R.id.tvDateUpdated)).setText(fine.dateUpdatedStr);

		// The row carries its Fine so click handlers can read it from the view.
		v.setTag(fine);
		return v;
	}
}
