// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a banner view that layouts
// can hold. Its loads fail with "no fill" on the main thread and it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    // The native ad loader's "no fill" serves the banner too, handed to the listener set at delivery.
    private final AdLoader adLoader = new AdLoader.Builder(null, null).withAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(loadAdError);
            }
        }
    }).build();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adLoader.loadAd(adRequest);
    }

    public boolean isLoading() {
        return adLoader.isLoading();
    }

    /**
     * pause, resume and destroy do nothing here, whereas the SDK's banner pauses, resumes or
     * releases its ad on these calls.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
