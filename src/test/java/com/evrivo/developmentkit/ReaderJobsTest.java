/*
 * Puts the reader jobs against simulated readers: each near call advertises twice and returns what
 * reached the page and the reader. Setup stores an active SITE1 card, an inactive SITE1 card and
 * an active SITE2 card, and sets only the 30 cm thresholds for the two reader families. The tests
 * then check which signal strengths count as near, which cards each job sends, and which reader
 * the buttons reach.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import accessreader.AccessReader;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scan, detection, authenticate, the remote buttons and the transfer, with the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private static final String SITE1_CARD = "{\"Data\":\"0A0001F4\",\"SiteCode\":\"SITE1\",\"ConfName\":\"Front door\"}";
    /**
     * S11 means success with the callback kept, on id 1, the setup's initP call, so every SDK
     * event comes back on that callback.
     */
    private static final String EVENT = "S11 ARCBlueMobilePlugin1 ";

    private Host host;

    /** Two cards of SITE1, the second inactive, one of SITE2; near means -70 for ARCS, -65 for ARC1S at 30 cm. */
    @Before
    public void start() throws Exception {
        host = new Host();
        host.exec("initP", "[]");
        host.card(SITE1_CARD);
        host.card("{\"Data\":\"0D\",\"SiteCode\":\"SITE1\",\"Status\":" + Vcard.STATUS_INACTIVE + "}");
        host.card(SettingsJobsTest.CARD2);
        // The single argument is a JSON string holding a JSON object, hence the doubled escaping.
        host.exec("setThresholds", "[\"{\\\"ARCS_30cm\\\":-70,\\\"ARC1S_30cm\\\":-65}\"]");
    }

    private int lastResult() {
        return ArcBlue.getInstance(host.app).getLastResult();
    }

    @Test
    public void readerWithinItsThresholdGetsTheSiteCards() throws Exception {
        host.exec("startScan", "[]");
        // -60 is stronger than the -70 set for ARCS at 30 cm, so the reader is detected. Only the
        // active SITE1 card is sent, leaving out the inactive 0D and the SITE2 card.
        List<String> out = host.near("ARCS-1", "SITE1", 30, -60, false, "0A0001F4");
        assertEquals(EVENT + "{\"event\":\"onAuthenticationCompleted\",\"cardConfigurationName\":\"Front door\",\"rssi\":-60,\"statusCode\":0}", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith(EVENT + "{\"event\":\"onAuthenticationEventDetected\",\"vCardList\":[{\"Id\":\"\",\"ConfName\":\"Front door\""));
        assertTrue(out.get(1), out.get(1).endsWith("}],\"mode\":0}"));
        assertEquals("reader ARCS-1: authenticate mode 0 cards [0A0001F4]", out.get(2));
        // Staying near detects nothing more.
        assertEquals("[]", host.near("ARCS-1", "SITE1", 30, -58, false).toString());
    }

    @Test
    public void thresholdDependsOnFamilyAndDistanceAndSite() throws Exception {
        host.exec("startScan", "[]");
        // -68 misses the -65 threshold for ARC1S at 30 cm.
        assertEquals("[]", host.near("ARC1S-1", "SITE1", 30, -68, false).toString());
        // At 100 cm, where no threshold was set, -68 is not detected, though at 30 cm it would
        // pass -70.
        assertEquals("[]", host.near("ARCS-2", "SITE1", 100, -68, false).toString());
        // A strong reader of a site with no stored card sends nothing to the page but records
        // RESULT_NO_SITE_CARD.
        assertEquals("[]", host.near("ARCS-3", "SITE9", 30, -50, false).toString());
        assertEquals(ArcBlue.RESULT_NO_SITE_CARD, lastResult());

        host.exec("stopScan", "[]");
        // After stopScan even -50 goes unheard.
        assertEquals("[]", host.near("ARCS-4", "SITE1", 30, -50, false).toString());
    }

    @Test
    public void authenticateSendsTheCardsAndReportsTheReadersStatus() throws Exception {
        host.exec("startScan", "[]");
        // -80 is too weak for automatic detection, but the reader is heard and later targeted by
        // the explicit authenticate.
        host.near("ARCS-1", "SITE2", 30, -80, false, "0B0002");
        // The first argument is a string holding a JSON array of card data; the second is the
        // mode, passed on to the reader.
        List<String> out = host.exec("authenticate", "[\"[\\\"0A0001F4\\\",\\\"0B0002\\\"]\", 1]");
        assertEquals(EVENT + "{\"event\":\"onAuthenticationCompleted\",\"cardConfigurationName\":\"Front door\",\"rssi\":-80,\"statusCode\":0}", out.get(0));
        assertEquals("reader ARCS-1: authenticate mode 1 cards [0A0001F4, 0B0002]", out.get(2));
        out = host.exec("authenticate", "[\"[\\\"0A0001F4\\\"]\", 1]");
        // The reader allows only 0B0002, so sending 0A0001F4 alone returns the reader's REFUSED
        // code as statusCode.
        assertTrue(out.get(0), out.get(0).endsWith("\"statusCode\":" + AccessReader.REFUSED + "}"));
        assertTrue(host.exec("authenticate", "[\"not json\", 1]").get(0).contains("Failed to read the cards"));
    }

    @Test
    public void remoteButtonsReachTheNearestReader() throws Exception {
        host.exec("clickLeft", "[\"0A0001F4\"]");
        // Before any scan no reader is known.
        assertEquals(ArcBlue.RESULT_NO_DEVICE, lastResult());

        host.exec("startScan", "[]");
        host.near("ARCS-FAR", "SITE2", 30, -90, false);
        // ARCS-1 at -80 is stronger than ARCS-FAR at -90, so the buttons go to ARCS-1.
        host.near("ARCS-1", "SITE2", 30, -80, false, "0B0002");
        // Left is button 0 and right is button 1. The reader's answer, GRANTED or REFUSED, becomes
        // the last result.
        assertEquals("reader ARCS-1: remote button 0 card 0B0002", host.exec("clickLeft", "[\"0B0002\"]").get(1));
        assertEquals(AccessReader.GRANTED, lastResult());
        assertEquals("reader ARCS-1: remote button 1 card 0A0001F4", host.exec("clickRight", "[\"0A0001F4\"]").get(1));
        assertEquals(AccessReader.REFUSED, lastResult());
        // "FF" matches no stored card, so only the call's own sOK returns and nothing reaches the
        // reader; the id is 7 after six earlier exec calls.
        assertEquals("[S01 ARCBlueMobilePlugin7 sOK]", host.exec("clickLeft", "[\"FF\"]").toString());

        BluetoothAdapter.getDefaultAdapter().disable();
        host.exec("clickLeft", "[\"0B0002\"]");
        assertEquals(ArcBlue.RESULT_BLUETOOTH_OFF, lastResult());
    }

    @Test
    public void transferHandsTheActiveCardsToTheReader() throws Exception {
        host.exec("startScan", "[]");
        host.near("ARCS-1", "SITE2", 30, -80, false);
        // Transfer sends the active cards of every site, even to a SITE2 reader, while the
        // inactive 0D stays behind.
        assertEquals("reader ARCS-1: transfer cards [0A0001F4, 0B0002]", host.exec("transferCards", "[]").get(1));
    }
}
