// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the callback of a shown
// full-screen ad, every callback empty. The stand-in never shows an ad, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
