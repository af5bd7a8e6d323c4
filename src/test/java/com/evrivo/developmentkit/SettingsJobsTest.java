/*
 * Checks the settings jobs the page calls: init with its permission request, starting the
 * foreground service, listing stored cards, and storing thresholds, TapTap and NFC settings.
 * Persistence is tested by building a second Host within the same test; its constructor clears the
 * SDK's static fields but keeps the same Robolectric application. Values written earlier are
 * therefore read back from storage, not from memory.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core jobs, through the plugin as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * CARD's Options 1 sets the display-data bit; CARD2 has no Options, so the bit is off. Other
     * test classes reuse both.
     */
    static final String CARD = "{\"Id\":\"1\",\"ConfName\":\"Front door\",\"Name\":\"Staff\",\"Data\":\"0A0001F4\",\"SiteCode\":\"SITE1\",\"UUID\":\"u-1\",\"index\":0,\"type\":0,\"Options\":1}";
    static final String CARD2 = "{\"Id\":\"2\",\"ConfName\":\"Car park\",\"Name\":\"Staff\",\"Data\":\"0B0002\",\"SiteCode\":\"SITE2\",\"UUID\":\"u-2\",\"index\":1,\"type\":0}";

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
    }

    @Test
    public void initAsksForPermissionsThenActivatesAndKeepsItsCallback() throws Exception {
        // Without granted permissions, initP answers with a kept callback and asks for
        // PERMISSIONS, and no service is started.
        assertEquals("[S11 ARCBlueMobilePlugin1 sOK]", host.exec("initP", "[]").toString());
        assertArrayEquals(Host.PERMISSIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertNull(host.service);

        host.grant();
        List<String> out = host.exec("initP", "[]");
        // Index 0 holds the call's own sOK; the service's notification follows once settle has
        // started it.
        assertEquals("notification: Security: Looking for door readers nearby", out.get(1));
        assertTrue(TaptapService.isRunning());
        // The start event arrives on id 2, the second initP, so the most recent init's callback
        // carries events.
        assertTrue(host.exec("downloadVcard", "[\"SITE1\",\"1\"]").contains("S11 ARCBlueMobilePlugin2 {\"event\":\"onVcardDownloadStart\"}"));
    }

    @Test
    public void activateStartsTheServiceInTheForeground() throws Exception {
        // activate answers S01, a callback not kept, and starts the service in one call.
        assertEquals("[S01 ARCBlueMobilePlugin1 sOK, notification: Security: Looking for door readers nearby]",
                host.exec("activate", "[]").toString());
        assertTrue(TaptapService.isRunning());
    }

    @Test
    public void theServiceStopsCleanlyOnAPhoneWithoutBluetoothLe() throws Exception {
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.exec("activate", "[]");
        // The service still starts without Bluetooth LE, and destroying it clears the running
        // flag.
        host.service.destroy();
        assertFalse(TaptapService.isRunning());
    }

    @Test
    public void vcardListShowsTheStoredCards() throws Exception {
        host.exec("initP", "[]");
        // vCardList is a string holding JSON, so card fields below appear with escaped quotes.
        assertTrue(host.exec("getVcardList", "[]").contains("S01 ARCBlueMobilePlugin2 {\"vCardList\":\"[]\"}"));
        host.card(CARD);
        host.card(CARD2);
        String list = host.exec("getVcardList", "[]").get(0);
        assertTrue(list, list.contains("\\\"Data\\\":\\\"0A0001F4\\\"") && list.contains("\\\"Data\\\":\\\"0B0002\\\""));
        // Options bit 0 shows the card's data as its Id; the second card hides it.
        assertTrue(list, list.contains("\\\"Id\\\":\\\"0A0001F4\\\"") && list.contains("\\\"Id\\\":\\\"\\\""));
    }

    @Test
    public void thresholdsRoundTripAndPersist() throws Exception {
        // Before any thresholds are set, getThresholds answers with an error.
        assertTrue(host.exec("getThresholds", "[]").get(0).contains("Error sending result"));
        assertTrue(host.exec("setThresholds", "[\"{not json\"]").get(0).contains("Failed to deserialize threshold"));

        String values = "{\"ARCS_10cm\":-40,\"ARCS_20cm\":-45,\"ARCS_30cm\":-50,\"ARCS_50cm\":-55,\"ARCS_100cm\":-60,"
                + "\"ARC1S_10cm\":-41,\"ARC1S_20cm\":-46,\"ARC1S_30cm\":-51,\"ARC1S_50cm\":-56,\"ARC1S_100cm\":-61}";
        // JSONObject.quote turns the object into one JSON string argument.
        host.exec("setThresholds", "[" + org.json.JSONObject.quote(values) + "]");
        host = new Host();
        String got = host.exec("getThresholds", "[]").get(0);
        // The stored text must match exactly, so key order and every value survive the restart.
        assertEquals(values, new org.json.JSONObject(got.substring(got.indexOf('{'))).getString("thresholds"));
    }

    @Test
    public void taptapAndNfcSettingsRoundTripAndPersist() throws Exception {
        assertTrue(host.exec("isTaptapEnabled", "[]").get(0).endsWith("{\"isEnabled\":false}"));
        // Defaults before any change: TapTap off, sensitivity 4.
        assertTrue(host.exec("getTaptapSensitivityLevel", "[]").get(0).endsWith("{\"level\":4}"));
        host.exec("turnTaptapOn", "[]");
        host.exec("setTaptapSensitivityLevel", "[7]");
        host.exec("turnNfcFeatureOn", "[]");

        host = new Host();
        assertTrue(host.exec("isTaptapEnabled", "[]").get(0).endsWith("{\"isEnabled\":true}"));
        assertTrue(host.exec("getTaptapSensitivityLevel", "[]").get(0).endsWith("{\"level\":7}"));
        assertTrue(host.exec("isNfcEnabled", "[]").get(0).endsWith("{\"isEnabled\":true}"));

        host.exec("turnTaptapOff", "[]");
        host.exec("turnNfcFeatureOff", "[]");
        assertTrue(host.exec("isTaptapEnabled", "[]").get(0).endsWith("{\"isEnabled\":false}"));
        assertTrue(host.exec("isNfcEnabled", "[]").get(0).endsWith("{\"isEnabled\":false}"));
        // The SDK's own getter agrees with what the page was told.
        assertFalse(ArcBlue.getInstance(host.app).isNfcEnabled());
    }
}
