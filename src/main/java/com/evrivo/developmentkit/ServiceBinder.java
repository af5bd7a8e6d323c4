package com.evrivo.developmentkit;

final class ServiceBinder {
    private ServiceBinder() {
    }

    /**
     * Hands the running service to the SDK, which passes TapTap setting changes on to it.
     */
    static void bind(TaptapService service, ArcBlue arcBlue) {
        arcBlue.service = service;
    }
}
