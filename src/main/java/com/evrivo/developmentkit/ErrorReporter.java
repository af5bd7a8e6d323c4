/*
 * Writes the numeric error code and the app's package name to the Android error log under the
 * ArcBlue tag.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Log;

final class ErrorReporter {
    private ErrorReporter() {
    }

    static void report(Context context, int code) {
        Log.e("ArcBlue", "error " + code + " in " + context.getPackageName());
    }
}
