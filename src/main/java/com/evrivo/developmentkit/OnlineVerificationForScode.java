package com.evrivo.developmentkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;
import java.util.List;

/**
 * Takes the card server's answers. An answer is a card, or an array of cards, in JSON; each is
 * merged into the stored card with the same Data. A download also stores a new card; a status
 * check only updates stored ones, then removes the revoked ones.
 */
class OnlineVerificationForScode {
    static final int DOWNLOAD_OK = 0;
    static final int DOWNLOAD_FAILED = 1;

    private final ArcBlue arcBlue;
    private final boolean download;

    OnlineVerificationForScode(ArcBlue arcBlue, boolean download) {
        this.arcBlue = arcBlue;
        this.download = download;
    }

    /**
     * "" is what the worker gives for every failure: a download then ends with DOWNLOAD_FAILED,
     * a status check changes nothing.
     */
    void onServerResponseReceived(String response) {
        OnVcardOnlineEvent listener = arcBlue.onlineListener;
        try {
            Object answer = new JSONTokener(response).nextValue();
            JSONArray answers = answer instanceof JSONArray ? (JSONArray) answer : new JSONArray().put(answer);
            List<Vcard> cards = arcBlue.getVcardList();
            for (int i = 0; i < answers.length(); i++) {
                merge(cards, answers.getJSONObject(i));
            }
            arcBlue.saveCards(cards);
            if (!download) {
                arcBlue.removeRevoked();
            } else if (listener != null) {
                listener.onVcardDownloadEnd(DOWNLOAD_OK);
            }
        } catch (JSONException e) {
            if (download && listener != null) {
                listener.onVcardDownloadEnd(DOWNLOAD_FAILED);
            }
        }
    }

    private void merge(List<Vcard> cards, JSONObject answer) throws JSONException {
        String data = answer.getString("Data");
        for (Vcard card : cards) {
            if (card.getDataBytesOnly().equals(data)) {
                for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    card.json.put(key, answer.get(key));
                }
                return;
            }
        }
        if (download) {
            cards.add(new Vcard(answer));
        }
    }
}
