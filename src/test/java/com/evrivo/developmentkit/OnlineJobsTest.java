/*
 * Drives downloadVcard, getVcardList and the verifier's status answer through the page bridge,
 * with a fresh Host and a kept initP callback for each test. Events return as S11 on
 * ARCBlueMobilePlugin1: success, callback kept, OK, on initP's id.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** downloadVcard and the revoke check, through OnlineWorkerForScode. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.exec("initP", "[]");
    }

    @After
    public void stop() {
        // overrideExecutor changes static AsyncTask state, so it is reset here to keep queued
        // requests from reaching the next test.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void downloadRunsOneAtATimeAndEndsOnTheFailurePath() throws Exception {
        // The worker's requests wait until released.
        List<Runnable> requests = new ArrayList<>();
        // Requests are queued and not run, so the first download stays in progress while the
        // second call is made.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        assertEquals("[S11 ARCBlueMobilePlugin1 {\"event\":\"onVcardDownloadStart\"}, S01 ARCBlueMobilePlugin2 sOK]",
                host.exec("downloadVcard", "[\"SITE1\",\"12345\"]").toString());
        // A second call during a download gets only its own sOK, with no new start event and no
        // second queued request.
        assertEquals("[S01 ARCBlueMobilePlugin3 sOK]", host.exec("downloadVcard", "[\"SITE1\",\"12345\"]").toString());
        assertEquals(1, requests.size());

        requests.remove(0).run();
        // With no server answering in the test, running the request ends the download with
        // statusCode 1. Afterwards a new download may start.
        assertEquals("[S11 ARCBlueMobilePlugin1 {\"event\":\"onVcardDownloadEnd\",\"statusCode\":1}]", host.settle().toString());
        assertTrue(host.exec("downloadVcard", "[\"SITE1\",\"12345\"]").get(0).contains("onVcardDownloadStart"));
    }

    @Test
    public void vcardListRemovesRevokedCards() throws Exception {
        host.card(SettingsJobsTest.CARD);
        // The second card is stored, then marked revoked.
        host.card(SettingsJobsTest.CARD2.replace("}", ",\"Status\":" + Vcard.STATUS_REVOKED + "}"));
        List<String> out = host.exec("getVcardList", "[]");
        // Revoked cards leave the list, and onVcardsRevoked reaches the page before the list
        // answer does.
        assertEquals("S11 ARCBlueMobilePlugin1 {\"event\":\"onVcardsRevoked\"}", out.get(0));
        assertTrue(out.get(1).contains("0A0001F4"));
        assertFalse(out.get(1).contains("0B0002"));
    }

    @Test
    public void statusAnswerUpdatesStoredCardsOnly() throws Exception {
        host.card(SettingsJobsTest.CARD);
        // false marks a status answer, not a download: "0C" matches no stored card and is not
        // added, and the stored card's status changes while its other fields stay.
        new OnlineVerificationForScode(ArcBlue.getInstance(host.app), false).onServerResponseReceived(
                "[{\"Data\":\"0A0001F4\",\"Status\":" + Vcard.STATUS_INACTIVE + "},{\"Data\":\"0C\",\"Status\":0}]");
        List<Vcard> cards = ArcBlue.getInstance(host.app).getVcardList();
        assertEquals(1, cards.size());
        assertEquals(Vcard.STATUS_INACTIVE, cards.get(0).getStatus());
        assertEquals("Front door", cards.get(0).getConfName());
    }
}
