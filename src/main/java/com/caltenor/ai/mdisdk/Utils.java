/*
 * Small static helpers for filling string-keyed maps, reading the clock, turning maps into JSON
 * and joining strings.
 */
package com.caltenor.ai.mdisdk;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    public static synchronized void putObject(Object key, Object value, Map<String, Object> map) {
        // Skipped only when both are null; a null key becomes "null", keys are trimmed, and a
        // blank key is dropped.
        if (key != null || value != null) {
            try {
                String k = String.valueOf(key).trim();
                if (!k.isEmpty()) {
                    map.put(k, value);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized void put(Object key, Object value, Map<String, String> map) {
        if (key != null || value != null) {
            try {
                String k = String.valueOf(key).trim();
                // A null value throws here; the exception is swallowed and nothing is stored.
                String v = value.toString().trim();
                if (!k.isEmpty()) {
                    map.put(k, v);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static Long currentTime() {
        // Wall-clock time in milliseconds since the epoch.
        return Calendar.getInstance().getTime().getTime();
    }

    public static JSONObject toJson(Map<String, String> map) {
        try {
            return new JSONObject(map);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Each entry becomes a two-item array in the map's iteration order, so {"a":"1"} gives
     * [["a","1"]].
     */
    public static JSONArray toJsonArray(Map<String, String> map) {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            JSONArray item = new JSONArray();
            item.put(entry.getKey());
            item.put(entry.getValue());
            items.put(item);
        }
        return items;
    }

    public static String joinString(String delim, List<String> arr) {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between items: ["a","b"] with "," gives "a,b", and an empty list
        // gives "".
        for (int i=0; i<arr.size(); i++) {
            sb.append(arr.get(i));
            if (i != arr.size()-1) {
                sb.append(delim);
            }
        }
        return sb.toString();
    }
}
