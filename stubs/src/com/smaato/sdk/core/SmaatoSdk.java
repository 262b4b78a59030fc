// Stand-in for Smaato's SmaatoSdk (not served here): records the publisher id.
package com.smaato.sdk.core;

import android.content.Context;

public class SmaatoSdk {
    public static String publisherId;

    public static void init(Context context, String publisherId) { SmaatoSdk.publisherId = publisherId; }

    public static void reset() { publisherId = null; }
}
