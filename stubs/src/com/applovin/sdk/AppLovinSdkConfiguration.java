// Stand-in for AppLovin MAX's AppLovinSdkConfiguration (not served here): no settings.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() { }
}
