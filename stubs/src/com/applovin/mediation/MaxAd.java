// Stand-in for AppLovin MAX's MaxAd (not served here): a loaded ad, nothing read from it.
package com.applovin.mediation;

public interface MaxAd { }
