/*
 * Turns objects into JSON and back with one shared Gson instance. It also flattens the top level
 * of a JSONObject into a map.
 */
package com.ixrilia.bipaopao.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /**
     * Gson keeps no per-call state, so one instance serves every call.
     */
    private static final Gson GSON = new Gson();

    public static <T> T json2Bean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String parseObj2Json(Object object) {
        return GSON.toJson(object);
    }

    public static String list2Json(List<?> list) {
        return GSON.toJson(list);
    }

    /** Each value as text; no object gives an empty map. */
    public static Map<String, String> json2Map(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns numbers, booleans and nested objects into text, so {"a":1} maps a to
            // "1".
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }

    public static Map<String, Object> parseJson2Map(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values keep their org.json types: nested objects stay JSONObject and numbers stay
            // numbers. Malformed text throws JSONException from the constructor.
            map.put(key, jsonObject.get(key));
        }
        return map;
    }
}
