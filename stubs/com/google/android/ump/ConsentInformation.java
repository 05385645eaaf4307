// Stand-in for the consent service's consent information: the update succeeds at once;
// the status is NOT_REQUIRED and no form is available unless a test sets them.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Context application;
    public int consentStatus = ConsentStatus.NOT_REQUIRED;
    public boolean consentFormAvailable;
    public int formsShown;

    ConsentInformation(Context application) {
        this.application = application;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // This stub ignores the activity and params and never calls onFailure. The real service
        // reports request errors through that listener.
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
