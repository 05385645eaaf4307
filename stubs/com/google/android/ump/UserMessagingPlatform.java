// Stand-in for the consent service (User Messaging Platform), which can't run here:
// one consent state for the app, and a form that loads at once.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static ConsentInformation consentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context application = context.getApplicationContext();
        if (consentInformation == null || consentInformation.application != application) {
            consentInformation = new ConsentInformation(application);
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onLoaded,
                                       OnConsentFormLoadFailureListener onFailure) {
        onLoaded.onConsentFormLoadSuccess(new ConsentForm());
    }
}
