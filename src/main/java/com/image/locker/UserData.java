/*
 * Holds the account email, PIN, activation code and activated flag, and converts them to and from
 * a JSONObject. The PIN is stored under the key "pwd".
 */
package com.image.locker;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public String email = "";
    public String pin = "";
    public String activationCode = "";
    Boolean activated = false;

    /**
     * Keys are read in order, and the first missing or mistyped one throws. The object is then
     * returned with the fields read so far. For example, if "activationCode" is missing,
     * activationCode stays "" and activated stays false.
     */
    public static UserData fromJSON(JSONObject json) {
        UserData data = new UserData();
        try {
            data.email = json.getString("email");
            data.pin = json.getString("pwd");
            data.activationCode = json.getString("activationCode");
            data.activated = json.getBoolean("activated");
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * The object is returned whether or not a put fails.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("email", email);
            o.put("pwd", pin);
            o.put("activationCode", activationCode);
            o.put("activated", activated);
            return o;
        } catch (JSONException e) {
            e.printStackTrace();
            return o;
        }
    }
}
