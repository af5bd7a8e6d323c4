package com.evrivo.developmentkit;

import android.content.Context;

/**
 * The screen going off or on restarts a running scan, which the system may have throttled.
 */
final class ScreenStateHandler {
    private ScreenStateHandler() {
    }

    static void onScreenOff(Context context) {
        ArcBlue.getInstance(context).restartScan(AutoRestartMode.SCREEN_OFF);
    }

    static void onScreenOn(Context context) {
        ArcBlue.getInstance(context).restartScan(AutoRestartMode.SCREEN_ON);
    }
}
