/*
 * Reads a data set item's key and value from one JSON node.
 */
package com.oracle.iot.cwservice.data;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConverter<K, V> {
    K getKey(JSONObject node) throws JSONException;

    V getValue(JSONObject node) throws JSONException;
}
