package com.evrivo.developmentkit;

/**
 * Why a running scan was restarted.
 */
public enum AutoRestartMode {
    SCREEN_OFF,
    SCREEN_ON
}
