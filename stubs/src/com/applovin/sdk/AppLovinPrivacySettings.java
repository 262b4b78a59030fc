// Stand-in for AppLovin MAX's AppLovinPrivacySettings (not served here): records the settings.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static boolean doNotSell, ageRestrictedUser, hasUserConsent;

    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }

    public static void setIsAgeRestrictedUser(boolean value, Context context) { ageRestrictedUser = value; }

    public static void setHasUserConsent(boolean value, Context context) { hasUserConsent = value; }

    /**
     * Not in AppLovin's class; clears all three recorded flags.
     */
    public static void reset() { doNotSell = ageRestrictedUser = hasUserConsent = false; }
}
