/*
 * Stand-in for the Crashlytics crash reporter: logged exceptions go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
