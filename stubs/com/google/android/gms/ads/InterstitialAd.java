// Stand-in for the interstitial ad MainActivity shows on back in the app list. Ads are not
// rebuilt: show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void show() {
	}
}
