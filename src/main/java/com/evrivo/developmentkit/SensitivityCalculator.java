package com.evrivo.developmentkit;

/**
 * TapTap timing and levels from a sensitivity level. Levels run from 1 (firm taps) to 10 (light
 * taps); any other value is brought into that range, so 0 acts as 1.
 */
final class SensitivityCalculator {
    private SensitivityCalculator() {
    }

    private static int clamp(int sensitivity) {
        return Math.max(1, Math.min(10, sensitivity));
    }

    /** ms allowed for the quiet gap after the first tap and for the second tap to settle. */
    static long holdTimeout(int sensitivity) {
        return 300 + 50 * clamp(sensitivity);
    }

    /** ms allowed for a tap to go quiet again. */
    static long tapTimeout(int sensitivity) {
        return 150 + 25 * clamp(sensitivity);
    }

    static float startLevel(int sensitivity) {
        return 6f / (clamp(sensitivity) + 2);
    }

    static float holdLevel(int sensitivity) {
        return startLevel(sensitivity) / 4;
    }

    static float releaseLevel(int sensitivity) {
        return startLevel(sensitivity);
    }

    static float finishLevel(int sensitivity) {
        return holdLevel(sensitivity);
    }
}
