/*
 * A single Runnable on a Handler bound to the main looper drives the revoke check. Each run posts
 * itself again, so the chain continues until stop removes it. ready turns true after the first run
 * and nothing here resets it.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

/**
 * Runs the revoke check when started and again every hour until stopped.
 */
final class SecurityGuard {
    static final long INTERVAL_MS = 60 * 60 * 1000;

    private final ArcBlue arcBlue;
    private final Handler handler;
    private boolean ready;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            arcBlue.forceRunRevoke();
            ready = true;
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    SecurityGuard(ArcBlue arcBlue, Context context) {
        this.arcBlue = arcBlue;
        this.handler = new Handler(context.getMainLooper());
    }

    void start() {
        // Removing any pending run first keeps a repeated start from leaving two hourly chains
        // going.
        handler.removeCallbacks(check);
        check.run();
    }

    void stop() {
        handler.removeCallbacks(check);
    }

    boolean isReady() {
        return ready;
    }
}
