// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): no ad server is contacted and
// every load fails with "no fill". Only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
