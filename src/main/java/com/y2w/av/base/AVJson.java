/*
 * Wraps an org.json object so that reads never throw. A nested object that is missing comes back
 * as an empty AVJson, and a list that is missing comes back empty.
 */
package com.y2w.av.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 对象的读取封装，缺少的键读作空串、0 或 false
 */
public class AVJson {

    private JSONObject json;

    public AVJson(String str) {
        // Whatever the JSONObject constructor throws, malformed text included, leaves an empty
        // object behind, so every getter falls back to its default.
        try {
            json = new JSONObject(str);
        } catch (Exception e) {
            json = new JSONObject();
        }
    }

    private AVJson(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public String getStr(String key) {
        return json.optString(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public boolean getBool(String key) {
        return json.optBoolean(key);
    }

    /**
     * The result is never null, so a chained read such as get("a").getStr("b") gives "" when "a"
     * is absent.
     */
    public AVJson get(String key) {
        return new AVJson(json.optJSONObject(key));
    }

    public List<AVJson> getList(String key) {
        List<AVJson> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // An element that is not an object becomes an empty AVJson rather than being skipped.
            // For example, [{"x":1}, 5] yields two entries, and the second reads every key as its
            // default.
            list.add(new AVJson(array.optJSONObject(i)));
        }
        return list;
    }
}
