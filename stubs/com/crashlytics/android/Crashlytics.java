// Stand-in for the Crashlytics crash-reporting service: a logged exception goes to the Android
// log only; nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
