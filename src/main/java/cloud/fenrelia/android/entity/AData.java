/*
 * Wraps the JSONObject from org.json so that reads of missing or mistyped keys give null, 0 or
 * false instead of throwing, and writes swallow JSONException. Nested objects and arrays come back
 * as a new AData or AList parsed from the value's text, so edits to them don't reach the parent.
 * Static helpers build reply objects holding an id code and a remark, and Java serialization goes
 * through the JSON text.
 */
package cloud.fenrelia.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @entity AData
 * @entity.label 通用数据Bean
 * @entity.desc 基于JSONObject，支持对空数据输出的Json
 */
public class AData extends JSONObject implements Serializable {

    public AData() {
    }

    private AData(String json) throws JSONException {
        super(json);
    }

    // JSONObject is not Serializable, so its keys and values are written as JSON text.
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.writeObject(toString());
    }

    /**
     * Refills the map key by key through super.put, which, unlike the overridden put, lets a
     * JSONException reach the catch and become an InvalidObjectException.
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

    /**
     * 解析Json生成数据Bean
     * @param json 数据内容
     * @return 解析得到的数据Bean，json为null时返回null，解析失败时返回错误结果
     */
    public static AData Parse(String json){
        if(json==null){
            return null;
        }
        try {
            return new AData(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // Bad text yields the JsonError object, id 403 from ACode.UNKNOWN_ACTION, rather than
            // null, so a null check won't catch it.
            return AData.JsonError();
        }
    }


    public static AData JsonError(){
        return JsonResult(ACode.UNKNOWN_ACTION, "网络数据读取失败");
    }

    public static AData JsonResult(int code){
        return AData.JsonResult(code, "操作成功");
    }

    public static AData JsonResult(int code,  String remark) {
        try {
            // The code is formatted inside quotes, so 200 gives {"id":"200", ...}; the remark goes
            // in unescaped, and text that breaks the JSON lands in the catch and returns null. The
            // key is id, not code.
            return new AData(String.format("{\"id\":\"%s\", \"remark\":\"%s\"}", code, remark));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject put(String name, int value)  {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getString(String name) {
        if(!super.has(name)){
            return null;
        }
        try {
            return super.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getInt(String name) {
        if(!super.has(name)){
            return 0;
        }
        try {
            return super.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public Integer getInteger(String name) {
        return getInteger(name, null);
    }

    /**
     * Tells a missing key, giving defaultValue, from a present one; a present but non-numeric
     * value still gives 0 from getInt, not defaultValue.
     */
    public Integer getInteger(String name, Integer defaultValue) {
        if(!super.has(name)){
            return defaultValue;
        }
        return getInt(name);
    }

    @Override
    public boolean getBoolean(String name) {
        if(!super.has(name)){
            return false;
        }
        try {
            return super.getBoolean(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the value as text, where a nested object prints as its JSON, and Parse builds a new
     * AData from it; a value that isn't a JSON object gives the JsonError result, not null.
     */
    @Override
    public AData getJSONObject(String name) {
        if(!super.has(name)){
            return null;
        }
        try {
            String data = super.getString(name);
            return AData.Parse(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public AList getJSONArray(String name) {
        if(!super.has(name)){
            return null;
        }
        try {
            return AList.Parse(super.getString(name));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns this even when the put fails, while put(String, int) returns null then; an Integer
     * argument picks this overload.
     */
    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
