/*
 * Describes an action target read from a JSON object: key name, url, type, op, cloud, remark,
 * result id and a string map of params. loadJson copies each key through AData's quiet getters, so
 * absent keys leave null or 0 and an unknown type falls back to APP.
 */
package cloud.fenrelia.android.entity;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AURL {

    private String keyName;
    private String url;
    private String op;
    private TYPE type = TYPE.APP;
    private Map<String, String> params = new HashMap<>();
    private String remark;
    private int resultId;
    private String cloud;

    public AURL(){

    }

    /**
     * json must not be null, since Parse then returns null and loadJson dereferences it. Malformed
     * text gives the JsonError object, so remark takes its message and the other fields stay null
     * or 0.
     */
    public AURL(Context context, String json) {
        this.loadJson(context, AData.Parse(json));
    }

    public AURL(Context context, AData data) {
        this.loadJson(context, data);
    }

    private void loadJson(Context context, AData data) {
        keyName = data.getString("key_name");
        setUrl(context, data.getString("url"));

        type = TYPE.getValue(data.getString("type"));

        op = data.getString("op");
        cloud = data.getString("cloud");

        remark = data.getString("remark");
        resultId = data.getInteger("result_id", 0);

        // Each param value passes through getString, so numbers and booleans are stored as their
        // text, for example 5 becomes "5".
        AData json = data.getJSONObject("params");
        if(json!=null){
            Iterator<String> it = json.keys();
            while(it.hasNext()){
                String name = it.next();
                putParam(name, json.getString(name));
            }
        }
    }

    public String getRemark(){
        return remark;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null url keeps the current value.
     */
    public void setUrl(Context context, String url) {
        if(url==null){
            return;
        }
        this.url = url;
    }

    public TYPE getType() {
        return type;
    }

    public String getOp() {
        return op;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void putParam(String name, String value) {
        params.put(name, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public int getResultId() {
        return resultId;
    }

    public String getCloud() {
        return cloud;
    }

    public String toJson() {
        return null;
    }

    public enum TYPE{
        APP, HTTP, LBS, FILE, PAGE, BLE;

        /**
         * valueOf is case-sensitive and throws on null or unknown names; both fall back to APP, so
         * "http" gives APP, not HTTP.
         */
        public static TYPE getValue(String value){
            try{
                return TYPE.valueOf(value);
            }catch (Exception e){
                return TYPE.APP;
            }
        }
    }
}
