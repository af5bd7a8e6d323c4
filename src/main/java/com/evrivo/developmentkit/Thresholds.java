package com.evrivo.developmentkit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The RSSI at which a reader counts as near, per reader family (ARCS, ARC1S) and advertised
 * distance.
 */
public class Thresholds {
    private static final int[] DISTANCES_CM = {10, 20, 30, 50, 100};

    /** ARCS at 10, 20, 30, 50 and 100 cm, then ARC1S at the same distances. */
    private final int[] values = new int[10];

    public Thresholds() {
    }

    public int getARCS_10cm() { return values[0]; }
    public void setARCS_10cm(int value) { values[0] = value; }
    public int getARCS_20cm() { return values[1]; }
    public void setARCS_20cm(int value) { values[1] = value; }
    public int getARCS_30cm() { return values[2]; }
    public void setARCS_30cm(int value) { values[2] = value; }
    public int getARCS_50cm() { return values[3]; }
    public void setARCS_50cm(int value) { values[3] = value; }
    public int getARCS_100cm() { return values[4]; }
    public void setARCS_100cm(int value) { values[4] = value; }
    public int getARC1S_10cm() { return values[5]; }
    public void setARC1S_10cm(int value) { values[5] = value; }
    public int getARC1S_20cm() { return values[6]; }
    public void setARC1S_20cm(int value) { values[6] = value; }
    public int getARC1S_30cm() { return values[7]; }
    public void setARC1S_30cm(int value) { values[7] = value; }
    public int getARC1S_50cm() { return values[8]; }
    public void setARC1S_50cm(int value) { values[8] = value; }
    public int getARC1S_100cm() { return values[9]; }
    public void setARC1S_100cm(int value) { values[9] = value; }

    /**
     * The value for a reader of that name (ARC1S readers by name, all others as ARCS) at the
     * smallest listed distance that covers the advertised one; beyond 100 cm the 100 cm value.
     */
    int valueFor(String readerName, int distanceCm) {
        int column = 0;
        while (column < DISTANCES_CM.length - 1 && DISTANCES_CM[column] < distanceCm) {
            column++;
        }
        boolean arc1s = readerName != null && readerName.startsWith("ARC1S");
        return values[(arc1s ? DISTANCES_CM.length : 0) + column];
    }

    String toJson() {
        JSONArray array = new JSONArray();
        for (int value : values) {
            array.put(value);
        }
        return array.toString();
    }

    static Thresholds fromJson(String json) {
        Thresholds thresholds = new Thresholds();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < thresholds.values.length; i++) {
                thresholds.values[i] = array.optInt(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return thresholds;
    }
}
