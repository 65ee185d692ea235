// Stand-in for Google Mobile Ads' AdSize: the banner size the app names, in dp.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
