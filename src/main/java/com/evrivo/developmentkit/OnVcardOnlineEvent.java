package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Events of the online side: the service start, card downloads, status checks and revocations.
 */
public interface OnVcardOnlineEvent {
    void OnServiceStartError(Context context);

    void onVcardDownloadStart();

    void onVcardDownloadEnd(int status);

    void onVcardVerificationStart();

    void onVCardVerificationEnded(int status);

    void onVcardsRevoked();

    void onUUIDReceived(int code, String uuid, String info, boolean flag);
}
