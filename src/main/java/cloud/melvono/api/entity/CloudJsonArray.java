/*
 * JSONArray that parses text without throwing and hands back its elements as CloudJsonObject
 * values.
 */
package cloud.melvono.api.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudJsonArray extends JSONArray {
    public CloudJsonArray() {
    }

    private CloudJsonArray(String json) throws JSONException {
        super(json);
    }

    /**
     * Null input and malformed text both give null.
     */
    public static CloudJsonArray Parse(String json) {
        if (json == null) return null;
        try {
            return new CloudJsonArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CloudJsonObject getJSONObject(int index) {
        try {
            // The element is turned into text and parsed again, so the result is a new object; an
            // element that is not an object gives the error result from CloudJsonObject.Parse
            // rather than null.
            return CloudJsonObject.Parse(super.getString(index));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
