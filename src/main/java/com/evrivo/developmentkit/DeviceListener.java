package com.evrivo.developmentkit;

/**
 * Readers heard by the scan, and the link to them.
 */
public interface DeviceListener {
    void onNewDeviceFound(BleDevice device);

    void onUpdateDeviceFound(BleDevice device);

    void onDeviceConnect(BleDevice device);

    void onDeviceDisconnect(BleDevice device);

    void onStatusUpdate(int statusFlags);

    void onOPcodeRead(BleDevice device, byte op);
}
