package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

final class FeatureChecker {
    private FeatureChecker() {
    }

    static boolean hasBluetoothFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Clears the last result once a TapTap gesture has shown it.
     */
    static void cleanUp(Context context) {
        ArcBlue.getInstance(context).lastResult = ArcBlue.RESULT_NONE;
    }
}
