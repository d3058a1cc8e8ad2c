// Stand-in for the Google Mobile Ads SDK, which no registry serves: initialisation completes and
// every ad load answers "no fill", so no ad ever exists.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
