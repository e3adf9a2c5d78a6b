// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): interstitial ads. load fails
// with "no fill" on the main thread, so no InterstitialAd instance ever exists.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    /**
     * context and adUnitId go only to the loader, which ignores them. onAdLoaded is never called,
     * unlike the SDK, which requests an ad.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        // The native ad loader's "no fill", delivered on the main thread as the real SDK does.
        new AdLoader.Builder(context, adUnitId).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                loadCallback.onAdFailedToLoad(loadAdError);
            }
        }).build().loadAd(adRequest);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void show(Activity activity);
}
