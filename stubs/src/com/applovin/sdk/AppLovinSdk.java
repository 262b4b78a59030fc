// Stand-in for AppLovin MAX's AppLovinSdk (not served here): initialising always succeeds.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) { return INSTANCE; }

    public void setMediationProvider(String provider) { }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        // Always reports success on the main thread, with an empty configuration.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }
}
