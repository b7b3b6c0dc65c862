/*
 * A reply object: code and remark live as JSON keys, set at construction with 200 and an empty
 * remark by default, while the data object and rows array sit in fields and enter the JSON only
 * when toString runs. event and path are plain fields that never appear in the JSON.
 */
package cloud.fenrelia.android.entity;

/**
 * @entity AResult
 * @entity.label 响应数据Bean
 * @entity.desc 响应数据Bean
 */
public class AResult extends AData {

    private ResultEvent event = ResultEvent.Data;

    private AData data = new AData();
    private AList rows = new AList();

    private String path;

    public AResult(){
        init(ACode.SUCCESS, "");
    }

    public AResult(Integer code) {
        init(code, "");
    }

    public AResult(Integer code, String remark) {
        init(code, remark);
    }

    private void init(Integer code, String remark) {
        put("code", code);
        put("remark", remark);
    }

    public Integer getCode(){
        return getInteger("code");
    }

    public void setCode(Integer code){
        put("code", code);
    }

    public void setRemark(String remark){
        put("remark", remark);
    }

    public String getRemark(){
        return getString("remark");
    }

    public void setData(AData data){
        this.data = data;
    }

    /**
     * Recreates data when setData(null) cleared it, so putData always has an object to write into.
     */
    public void putData(String key, Object value) {
        if(data==null){
            data = new AData();
        }
        data.put(key, value);
    }

    public AData getData(){
        return data;
    }

    public AList getRows(){
        return rows;
    }

    public void setRows(AList rows) {
        this.rows = rows;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ResultEvent getEvent() {
        return event;
    }

    public void setEvent(ResultEvent event) {
        this.event = event;
    }

    public void setResultId(int resultId) {
        put("result_id", resultId);
    }

    /**
     * Copies the current data and rows into this object before printing, so output shows later
     * changes; a null data or rows removes that key, because org.json's put with a null value
     * removes the name.
     */
    @Override
    public String toString() {
        this.put("data", data);
        this.put("rows", rows);
        return super.toString();
    }

    public enum ResultEvent{
        Data, Json, Forword, Redirect
    }
}
