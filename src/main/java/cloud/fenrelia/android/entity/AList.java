/*
 * JSONArray that parses quietly: Parse gives null for null or malformed text, and getJSONObject
 * re-parses an element's text into a new AData, giving null when the index is out of range.
 */
package cloud.fenrelia.android.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class AList extends JSONArray {

    public AList(){

    }

    private AList(String json) throws JSONException {
        super(json);
    }

    public static AList Parse(String json){
        if(json==null){
            return null;
        }
        try {
            return new AList(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public AData getJSONObject(int index) {
        try {
            String data = super.getString(index);
            return AData.Parse(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
