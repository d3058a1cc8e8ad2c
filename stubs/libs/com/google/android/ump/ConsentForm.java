// Stand-in for Google User Messaging Platform (UMP), which no registry serves: consent is never
// required, so no form is shown and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
