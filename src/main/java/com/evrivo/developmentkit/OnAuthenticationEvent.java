package com.evrivo.developmentkit;

import java.util.List;

/**
 * A reader came within its threshold, and an authentication with a reader ended.
 */
public interface OnAuthenticationEvent {
    void onAuthenticationEventDetected(List<Vcard> vCardList, int mode);

    void onAuthenticationCompleted(String confName, int rssi, int statusCode);
}
