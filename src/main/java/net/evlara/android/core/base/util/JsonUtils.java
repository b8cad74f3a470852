/*
 * Reads JSON without throwing: parsing returns null instead of failing, and the getters return the
 * default for a null object or a missing key.
 */
package net.evlara.android.core.base.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    // the JSONObject of the text, or null when it is empty or malformed
    public static JSONObject toJsonObject(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        // optInt also converts numeric strings, so "20" gives 20.
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        return json == null ? defaultValue : json.optString(key, defaultValue);
    }
}
