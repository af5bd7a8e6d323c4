/*
 * Wraps one card's JSON object from the card server and reads each field on demand, so nothing is
 * parsed or checked when the card is built. Missing text fields read as empty strings and missing
 * numbers as 0. Options is a bit set with one flag per getter, the two ASCII getters drop
 * non-printable characters, and dataBytes turns the hex Data string into raw bytes.
 */
package com.evrivo.developmentkit;

import org.json.JSONObject;

/**
 * A virtual card as the card server sends it: Id, ConfName, Name, Data (hex), SiteCode, UUID,
 * index, type, Options (bits) and Status.
 */
public class Vcard {
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_INACTIVE = 1;
    public static final int STATUS_REVOKED = 2;

    private static final int OPTION_DISPLAY_DATA = 1;
    private static final int OPTION_PROTOCOL_3I = 2;
    private static final int OPTION_PID_BCD = 4;

    /**
     * Kept as the reference the constructor was given, so getters see any later change to this
     * object.
     */
    final JSONObject json;

    Vcard(JSONObject json) {
        this.json = json;
    }

    public String getId() { return json.optString("Id"); }
    public String getConfName() { return json.optString("ConfName"); }
    public String getConfNameASCII() { return printable(getConfName()); }
    public String getNameASCII() { return printable(json.optString("Name")); }
    public String getDataBytesOnly() { return json.optString("Data"); }
    public String getSiteCode() { return json.optString("SiteCode"); }
    public String getUUID() { return json.optString("UUID"); }
    public int getIndex() { return json.optInt("index"); }
    public int getType() { return json.optInt("type"); }
    /**
     * An absent Status reads as STATUS_ACTIVE, so a card the server sent without a status counts
     * as active.
     */
    public int getStatus() { return json.optInt("Status", STATUS_ACTIVE); }

    /**
     * Each flag tests one bit of Options, and an absent Options reads as 0 with every flag off;
     * Options 5, for example, sets display-data and BCD but not 3i.
     */
    public boolean canDisplayVcardData() { return (json.optInt("Options") & OPTION_DISPLAY_DATA) != 0; }
    public boolean isProtocol3i() { return (json.optInt("Options") & OPTION_PROTOCOL_3I) != 0; }
    public boolean isPidBCDEncoded() { return (json.optInt("Options") & OPTION_PID_BCD) != 0; }

    private static String printable(String text) {
        // Keeps only space through tilde, so tabs, line breaks and accented letters vanish, and an
        // empty name stays empty.
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }

    /** Data as bytes, two hex digits each. */
    byte[] dataBytes() {
        String hex = getDataBytesOnly();
        // Odd-length hex loses its last digit, since "0A0" gives one byte, and absent Data gives
        // an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps values above 127, so "F4" is 244 and becomes -12; a non-hex pair
            // throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
