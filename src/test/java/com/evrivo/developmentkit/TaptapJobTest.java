/*
 * Checks TapTap through simulated accelerometer samples: a double tap near a TapTap reader shows
 * the last result as a toast. Setup runs the service with TapTap on and hears a TapTap reader,
 * waits 11 s, then presses a button that finds no reader, so RESULT_NO_DEVICE is the result to
 * show. sensing() and scans() read Robolectric shadows to see whether the accelerometer listener
 * and the Bluetooth scan are registered.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.hardware.SensorManager;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TapTap: with a TapTap reader near, a double tap shows the last result. */
@RunWith(RobolectricTestRunner.class)
public class TaptapJobTest {
    private Host host;

    /**
     * The service runs, TapTap is on, a TapTap reader was heard, and the remote press found no reader.
     * The sensitivity is the stored one: sensing has to set its levels when it starts.
     */
    @Before
    public void start() throws Exception {
        host = new Host();
        host.exec("initP", "[]");
        host.card(SettingsJobsTest.CARD);
        host.exec("turnTaptapOn", "[]");
        host.exec("activate", "[]");
        host.near("ARCS-LOBBY", "SITE1", 30, -55, true);
        host.pause(11);
        host.exec("clickLeft", "[\"0A0001F4\"]");
        assertEquals(ArcBlue.RESULT_NO_DEVICE, ArcBlue.getInstance(host.app).getLastResult());
    }

    private boolean sensing() {
        // Sensing means at least one listener registered with the sensor manager.
        return !shadowOf((SensorManager) host.app.getSystemService(SensorManager.class)).getListeners().isEmpty();
    }

    @Test
    public void doubleTapShowsTheLastResultAtMostOnceInTwoSeconds() throws Exception {
        // The toast text is the last result; see setup.
        assertEquals("[toast: No reader nearby]", host.tap(2).toString());
        host.exec("clickLeft", "[\"0A0001F4\"]");
        // Each tap(2) spans 60 samples of 20 ms, or 1.2 s, so this double tap comes about 1.2 s
        // after the first and shows nothing.
        assertEquals("[]", host.tap(2).toString());
    }

    @Test
    public void singleOrSlowTapsShowNothing() throws Exception {
        assertEquals("[]", host.tap(1).toString());
        // The second tap comes after the hold timeout.
        host.tap(1);
        assertEquals("[]", host.tap(1).toString());
    }

    @Test
    public void levelZeroStillDetectsADoubleTap() throws Exception {
        // Level 0 still detects the jolt of 30 above rest.
        host.exec("setTaptapSensitivityLevel", "[0]");
        assertEquals("[toast: No reader nearby]", host.tap(2).toString());
    }

    @Test
    public void sensingStopsWhenTurnedOffOrAfterThirtyQuietSeconds() throws Exception {
        assertTrue(sensing());
        host.exec("turnTaptapOff", "[]");
        // Turning TapTap off removes the listener at once.
        assertFalse(sensing());

        host.exec("turnTaptapOn", "[]");
        host.near("ARCS-LOBBY", "SITE1", 30, -55, true);
        // Turning it on and hearing the reader again restarts sensing.
        assertTrue(sensing());
        host.pause(29);
        assertTrue(sensing());
        host.pause(2);
        // Sensing still runs after 29 s and stops by 31 s, so it ends on the 30 s limit.
        assertFalse(sensing());
    }

    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void bluetoothAndScreenChangesStopAndRestartTheScan() throws Exception {
        ScanCallback scan = scans().iterator().next();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertEquals(1, scans().size());
        // Screen off leaves one scan but with a new callback, so the scan was stopped and
        // restarted.
        assertNotSame(scan, scans().iterator().next());

        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.settle();
        // Bluetooth off removes the scan, and Bluetooth on brings exactly one back.
        assertTrue(scans().isEmpty());
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.settle();
        assertEquals(1, scans().size());
    }
}
