// Stand-in for the User Messaging Platform (consent), which no registry here serves: no consent
// is needed here, so no form is shown.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
