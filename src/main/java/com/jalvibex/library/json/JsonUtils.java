package com.jalvibex.library.json;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /** Reads and writes the SDK's stored files and JSON streams. */
    public static final Gson GSON = new Gson();

    public static String toJsonString(JSONObject jsonObject) {
        return jsonObject.toString();
    }

    /** A Map or plain object as JSON; null stays null. */
    public static JSONObject toJsonObject(Object object) throws JSONException {
        return object == null ? null : new JSONObject(GSON.toJson(object));
    }
}
