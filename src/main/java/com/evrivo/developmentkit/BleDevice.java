package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;

/**
 * A reader as its advertisement shows it. Readers put their manufacturer data under
 * MANUFACTURER_ID: a flags byte (bit 0: TapTap), the distance in cm, then the site code in ASCII.
 */
public class BleDevice {
    public static final int MANUFACTURER_ID = 0x04D2;
    private static final int FLAG_TAPTAP = 1;

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final int flags;
    private final int distanceCm;
    private final String siteCode;
    final long seenAt = System.currentTimeMillis();

    private BleDevice(BluetoothDevice device, String name, int rssi, byte[] data) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.flags = data[0];
        this.distanceCm = data[1] & 0xFF;
        this.siteCode = new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);
    }

    /** Null for an advertisement that is not a reader's. */
    static BleDevice from(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data == null || data.length < 2) {
            return null;
        }
        return new BleDevice(result.getDevice(), record.getDeviceName(), result.getRssi(), data);
    }

    BluetoothDevice getDevice() { return device; }
    public String getAddress() { return device.getAddress(); }
    public String getName() { return name; }
    public int getRssi() { return rssi; }
    public int getDistance() { return distanceCm; }
    public String getSiteCode() { return siteCode; }
    public boolean hasTaptap() { return (flags & FLAG_TAPTAP) != 0; }
}
