package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The bundle's table of contents, zipped as its manifest file. */
public class Manifest {

    public int version;
    public String id;
    public List<Stream> files;
    /** The user attributes; written by toJsonObject, as Gson does not know JSONObject. */
    public transient JSONObject attrs;
    public String no_video_reason;
    /** Length of the movie in ms. */
    public long time;

    public JSONObject toJsonObject() {
        try {
            return JsonUtils.toJsonObject(this).putOpt("attrs", attrs);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
