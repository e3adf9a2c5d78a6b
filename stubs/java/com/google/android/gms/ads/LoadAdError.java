// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the error a failed load
// delivers. Every load of the stand-in delivers one with code AdRequest.ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
