/*
 * Converts Vcard and Thresholds objects to JSON text using org.json, and reads Thresholds back
 * from JSON. vcardToJsonStr derives a display Id from the card's hex data. For 3i-protocol cards
 * it splits the ID into a prefix and a number, and for BCD-encoded IDs of some types it converts
 * the ID to decimal through Util. It then writes that Id next to the card's other fields.
 * vcardLisToJsonStr joins those objects into a JSON array. Thresholds are written and read under
 * the same ten keys, and JSON errors come back as null rather than as exceptions.
 */
package uk.d2.arcbluemobile;

import android.util.Log;

import com.evrivo.developmentkit.Thresholds;
import com.evrivo.developmentkit.Vcard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * These are the exact key names in each card object. Some keys, such as index and type, are
     * lower case while others are capitalised, so anything reading the JSON has to match each
     * spelling as written here.
     */
    private static final String VCARD_ID = "Id";
    private static final String VCARD_CONFNAME = "ConfName";
    private static final String VCARD_SITECODE = "SiteCode";
    private static final String VCARD_NAME = "Name";
    private static final String VCARD_DATA = "Data";
    private static final String VCARD_UUID = "UUID";
    private static final String VCARD_INDEX = "index";
    private static final String VCARD_TYPE = "type";
    private static final String VCARD_OPTIONS = "Options";
    private static final String VCARD_KEY_TYPE = "key_type";
    /**
     * These ten keys are shared by thresholdsToJsonStr and jsonStrToThresholds, so renaming one
     * changes both the written name and the name that is read back.
     */
    private static final String THRESH_ARCS_10CM = "ARCS_10cm";
    private static final String THRESH_ARCS_20CM = "ARCS_20cm";
    private static final String THRESH_ARCS_30CM = "ARCS_30cm";
    private static final String THRESH_ARCS_50CM = "ARCS_50cm";
    private static final String THRESH_ARCS_100CM = "ARCS_100cm";
    private static final String THRESH_ARC1S_10CM = "ARC1S_10cm";
    private static final String THRESH_ARC1S_20CM = "ARC1S_20cm";
    private static final String THRESH_ARC1S_30CM = "ARC1S_30cm";
    private static final String THRESH_ARC1S_50CM = "ARC1S_50cm";
    private static final String THRESH_ARC1S_100CM = "ARC1S_100cm";

    private static final String TAG = "JsonUtils";

    // for supplying the value for a given index
    // if passing a inIndex of 3, if inValue (ID) is 2, outValue will return
    // "002"
    private static String formatPidTo3iProtocol(String inValue, int inIndex) {
        String outValue = inValue;

        // The loop counts inIndex down against the length of the unchanged inValue, so it prepends
        // exactly inIndex minus that length zeros. For example, "5" with 5 gives "00005". A value
        // already at or above inIndex is returned as it is.
        if (outValue.length() < inIndex) {
            while (inIndex > inValue.length()) {
                outValue = "0" + outValue;
                inIndex--;
            }
        }

        return outValue;
    }

    /**
     * Returns one card as a JSON object string, or null if org.json rejects a value. Id holds the
     * derived identifier, while Data always holds the unmodified hex, so the two differ whenever
     * reformatting applies.
     */
    public static String vcardToJsonStr(Vcard vcard) {
        try {
            JSONObject jObject = new JSONObject();
            // This stays empty when the card's data may not be shown. The empty value then skips
            // the 3i branch and is written as Id, because converting "" also gives "".
            String rawCode = "";

            if (vcard.canDisplayVcardData()) {
                Log.d(TAG, "canDisplayVcardData...");
                rawCode = vcard.getDataBytesOnly();
            }

            // data is displayed and is less than 24 bytes (48 hex characters)
            // and this is a 3i protocol
            if (vcard.isProtocol3i()
                    && (vcard.getDataBytesOnly().length() < 48)
                    && !rawCode.equals("")) {
                // The length test reads the raw data even when rawCode is empty, so only the empty
                // check keeps undisplayable cards out of this branch.
                Log.d(TAG, "ID.equals...");
                // calculate the prefix of the ID from the first byte
                String prefix = formatPidTo3iProtocol(Util
                        .SafeHexToDec(rawCode.substring(0, 2)), 3);
                // calculate the rest of the ID from the remaining bytes
                String number = formatPidTo3iProtocol(Util
                        .SafeHexToDec(rawCode.substring(2, rawCode.length())), 5);

                // Example: rawCode "0A0001F4" gives prefix "010" and number "00500", so Id
                // becomes "010-00500". A zero byte converts to "" and the padding turns it into
                // "000". An unparsable part yields the error text, which is longer than the
                // padding and kept whole.
                rawCode = prefix + "-" + number;
            }

            // for types 0 and 3, display in decimal representation only
            // when the initial ID was BCD encoded
            if (((vcard.getType() == 0) || (vcard.getType() == 3))) {
                // Only types 0 and 3 with a BCD-encoded ID outside the 3i protocol are converted
                // to decimal. For example, "1234" becomes "4660". Every other case keeps rawCode
                // unchanged, including an Id already in 3i prefix-number form.
                if (vcard.isPidBCDEncoded() && !vcard.isProtocol3i())
                    rawCode = Util.SafeHexToDec(rawCode);
            } else {
                Util.SafeHexToDec(rawCode);
            }

            jObject.put(VCARD_ID, rawCode);
            Log.d(TAG, "vcardToJsonStr, id: " + rawCode);
            jObject.put(VCARD_CONFNAME, vcard.getConfNameASCII());
            jObject.put(VCARD_NAME, vcard.getNameASCII());
            jObject.put(VCARD_DATA, vcard.getDataBytesOnly());
            jObject.put(VCARD_SITECODE, vcard.getSiteCode());
            jObject.put(VCARD_UUID, vcard.getUUID());
            jObject.put(VCARD_INDEX, vcard.getIndex());
            jObject.put(VCARD_TYPE, vcard.getType());
            return jObject.toString();

        } catch (JSONException ex) {
            return null;
        }
    }

    public static String vcardLisToJsonStr(List<Vcard> vcardList) {
        // The array is built by hand from each object's string, so an empty list gives "[]".
        StringBuilder jsonStr = new StringBuilder();

        // add opening array bracket
        jsonStr.append("[");

        // add the children
        int vcardSize = vcardList.size();
        for (int i = 0; i < vcardSize; i++) {
            // A null returned for a card is appended as the text null, which is still a valid JSON
            // array element.
            jsonStr.append(vcardToJsonStr(vcardList.get(i)));
            // A comma follows every element except the last, so three cards give "[a,b,c]".
            if (i < (vcardSize - 1))
                jsonStr.append(",");
        }

        // add closing array bracket
        jsonStr.append("]");

        String s = jsonStr.toString();
        Log.d(TAG, "vcardLisToJsonStr, " + s);
        return s;
    }

    /**
     * Writes all ten values under the keys that jsonStrToThresholds reads, so its output parses
     * back into equal values.
     */
    public static String thresholdsToJsonStr(Thresholds thresholds) {
        try {
            JSONObject jObject = new JSONObject();

            jObject.put(THRESH_ARCS_10CM, thresholds.getARCS_10cm());
            jObject.put(THRESH_ARCS_20CM, thresholds.getARCS_20cm());
            jObject.put(THRESH_ARCS_30CM, thresholds.getARCS_30cm());
            jObject.put(THRESH_ARCS_50CM, thresholds.getARCS_50cm());
            jObject.put(THRESH_ARCS_100CM, thresholds.getARCS_100cm());

            jObject.put(THRESH_ARC1S_10CM, thresholds.getARC1S_10cm());
            jObject.put(THRESH_ARC1S_20CM, thresholds.getARC1S_20cm());
            jObject.put(THRESH_ARC1S_30CM, thresholds.getARC1S_30cm());
            jObject.put(THRESH_ARC1S_50CM, thresholds.getARC1S_50cm());
            jObject.put(THRESH_ARC1S_100CM, thresholds.getARC1S_100cm());

            return jObject.toString();

        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Returns null when jsonCmd is not a valid JSON object.
     */
    public static Thresholds jsonStrToThresholds(String jsonCmd) {
        try {
            Thresholds thresholds = new Thresholds();

            JSONObject jObject = new JSONObject(jsonCmd);

            // optInt puts 0 in place of any key that is absent or cannot be converted to an int. A
            // partial object therefore still yields a complete Thresholds, with zeros in the gaps.
            thresholds.setARCS_10cm(jObject.optInt(THRESH_ARCS_10CM, 0));
            thresholds.setARCS_20cm(jObject.optInt(THRESH_ARCS_20CM, 0));
            thresholds.setARCS_30cm(jObject.optInt(THRESH_ARCS_30CM, 0));
            thresholds.setARCS_50cm(jObject.optInt(THRESH_ARCS_50CM, 0));
            thresholds.setARCS_100cm(jObject.optInt(THRESH_ARCS_100CM, 0));

            thresholds.setARC1S_10cm(jObject.optInt(THRESH_ARC1S_10CM, 0));
            thresholds.setARC1S_20cm(jObject.optInt(THRESH_ARC1S_20CM, 0));
            thresholds.setARC1S_30cm(jObject.optInt(THRESH_ARC1S_30CM, 0));
            thresholds.setARC1S_50cm(jObject.optInt(THRESH_ARC1S_50CM, 0));
            thresholds.setARC1S_100cm(jObject.optInt(THRESH_ARC1S_100CM, 0));

            jObject.put(THRESH_ARCS_10CM, thresholds.getARCS_10cm());
            jObject.put(THRESH_ARCS_20CM, thresholds.getARCS_20cm());
            jObject.put(THRESH_ARCS_30CM, thresholds.getARCS_30cm());
            jObject.put(THRESH_ARCS_50CM, thresholds.getARCS_50cm());
            jObject.put(THRESH_ARCS_100CM, thresholds.getARCS_100cm());

            jObject.put(THRESH_ARC1S_10CM, thresholds.getARC1S_10cm());
            jObject.put(THRESH_ARC1S_20CM, thresholds.getARC1S_20cm());
            jObject.put(THRESH_ARC1S_30CM, thresholds.getARC1S_30cm());
            jObject.put(THRESH_ARC1S_50CM, thresholds.getARC1S_50cm());
            jObject.put(THRESH_ARC1S_100CM, thresholds.getARC1S_100cm());

            return thresholds;

        } catch (JSONException ex) {
            return null;
        }
    }

}
