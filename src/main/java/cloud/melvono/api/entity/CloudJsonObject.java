/*
 * JSONObject whose getters and puts catch JSONException, print it and return a fallback (null, 0,
 * false, a default or an error object) instead of throwing. Nested objects and arrays are read by
 * turning the stored value into text and parsing it again as the Cloud types. Static factories
 * build small result objects that hold an id and a remark. Java serialization stores the whole
 * object as its JSON text.
 */
package cloud.melvono.api.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudJsonObject extends JSONObject implements Serializable {
    public CloudJsonObject() {
    }

    private CloudJsonObject(String json) throws JSONException {
        super(json);
    }

    // JSONObject is not Serializable, so its keys and values are written as JSON text.
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.writeObject(toString());
    }

    /**
     * The JSONObject part is built by its own no-argument constructor, so the entries are refilled
     * from the stored text one by one.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            JSONObject json = new JSONObject((String) in.readObject());
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                super.put(key, json.get(key));
            }
        } catch (JSONException e) {
            throw new java.io.InvalidObjectException(e.getMessage());
        }
    }

    public static CloudJsonObject Parse(String json) {
        // Null input gives null, while malformed text gives the 403 error result rather than null.
        if (json == null) return null;
        try {
            return new CloudJsonObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return CloudJsonObject.JsonError();
        }
    }

    public static CloudJsonObject JsonError() {
        return CloudJsonObject.JsonResult(403, "网络数据读取失败");
    }

    public static CloudJsonObject JsonResult(int id) {
        return JsonResult(id, "操作成功");
    }

    public static CloudJsonObject JsonResult(int id, String remark) {
        try {
            // The id is written as a JSON string, so 403 becomes "403", which getInt still reads
            // as a number; the remark is inserted unescaped, so a quote or backslash in it makes
            // the text invalid and null is returned.
            return new CloudJsonObject(String.format("{\"id\":\"%s\", \"remark\":\"%s\"}", id, remark));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject put(String name, int value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null comes back only when the put fails, unlike the Object overload, which always
        // returns this.
        return null;
    }

    public String getString(String name) {
        if (!super.has(name)) return null;
        try {
            return super.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getInt(String name) {
        // A missing key and a value that cannot be read as an int both give 0.
        if (!super.has(name)) return 0;
        int value = 0;
        try {
            value = super.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public Integer getInteger(String name, Integer defaultValue) {
        // The default covers only a missing key; a value that is present but unreadable still
        // gives 0.
        if (!super.has(name)) return defaultValue;
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        if (!super.has(name)) return false;
        boolean value = false;
        try {
            value = super.getBoolean(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public CloudJsonObject getJSONObject(String name) {
        if (!super.has(name)) return null;
        try {
            // The value is parsed again from its text, so the result is a separate copy; a value
            // that is not object text gives the error result from Parse.
            return Parse(super.getString(name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public CloudJsonArray getJSONArray(String name) {
        if (!super.has(name)) return null;
        try {
            return CloudJsonArray.Parse(super.getString(name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
