/*
 * Plain holder pairing a Long id with a JSON string of personal info; the two-argument constructor
 * or the setters fill both fields, and nothing here parses the JSON.
 */
package galtezo.com.bean;

public class UserInfo {
    //id
    private Long _id;
    //个人信息，json
    private String infoJson;

    public UserInfo() {
    }

    public UserInfo(Long _id, String infoJson) {
        this._id = _id;
        this.infoJson = infoJson;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getInfoJson() {
        return infoJson;
    }

    public void setInfoJson(String infoJson) {
        this.infoJson = infoJson;
    }
}
