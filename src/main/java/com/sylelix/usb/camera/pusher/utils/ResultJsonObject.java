package com.sylelix.usb.camera.pusher.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the answers handed to JS: callbacks get {code, msg, data} with code 0 on success, and
 * events carry their result under "data".
 */
public class ResultJsonObject {
    public JSONObject returnSuccess(Map data, String msg) {
        return returnFailed(0, data, msg);
    }

    public JSONObject returnFailed(int code, Map data, String msg) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return json;
    }

    public Map returnEventData(Object result) {
        Map<String, Object> map = new HashMap<>();
        map.put("data", result);
        return map;
    }
}
