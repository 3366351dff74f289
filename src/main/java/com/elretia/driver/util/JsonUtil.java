/*
 * Parses a JSON object string into a flat Map, and a JSON array of objects into a list of such
 * maps; a parse error gives an empty result instead of an exception.
 */
package com.elretia.driver.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * json 解析
 * 嵌套的对象、数组原样保留 (toString() 仍是 json, 可再次解析), json null 转为 null
 */
public class JsonUtil {

    public static Map<String, Object> Json2Map(String json) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = obj.get(key);
                // HashMap does not keep the key order of the JSON text.
                map.put(key, value == JSONObject.NULL ? null : value);
            }
        } catch (Exception e) {
            // 不是 json: 返回空 map
        }
        return map;
    }

    public static List<Map<String, Object>> GetMapList(String json) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // optString gives each element's JSON text so Json2Map can parse it again; an
                // element that is not an object yields an empty map and the loop goes on.
                list.add(Json2Map(array.optString(i)));
            }
        } catch (Exception e) {
            // 不是 json 数组: 返回空 list
        }
        return list;
    }
}
