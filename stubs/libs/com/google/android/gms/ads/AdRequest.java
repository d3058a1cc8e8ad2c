// Stand-in for the Google Mobile Ads SDK, which no registry serves: initialisation completes and
// every ad load answers "no fill", so no ad ever exists.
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
