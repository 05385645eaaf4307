// Stand-in for the consent service's form: showing it records consent and dismisses it with no error.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        consentInformation.formsShown++;
        onDismissed.onConsentFormDismissed(null);
    }
}
