// Stand-in for AppLovin MAX's MaxAdView banner (not served here): an empty FrameLayout;
// loadAd only sets the public flag loaded.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {
    public boolean loaded;

    public MaxAdView(Context context) { super(context); }

    public MaxAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadAd() { loaded = true; }

    public void destroy() { }
}
