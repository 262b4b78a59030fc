// Stand-in for AppLovin MAX's MaxError (not served here): never produced, loads always fill.
package com.applovin.mediation;

public interface MaxError { }
