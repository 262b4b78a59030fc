// Stand-in for Google UMP's ConsentInformation (no form server here): every update succeeds, and
// ads may be requested from then on (kept in the app's default SharedPreferences). The privacy
// options entry point is NOT_REQUIRED unless a test sets privacyOptionsRequired.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static boolean privacyOptionsRequired;

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            prefs.edit().putBoolean("UMP_CAN_REQUEST_ADS", true).apply();
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() { return prefs.getBoolean("UMP_CAN_REQUEST_ADS", false); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequired ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public static void reset() { privacyOptionsRequired = false; }
}
