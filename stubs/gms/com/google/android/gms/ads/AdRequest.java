// Stand-in for Google Mobile Ads' AdRequest: built and handed to the stand-in AdView, which
// loads nothing.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
