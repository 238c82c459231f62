/*
 * Maps an update kind to a DataSet operation through a JsonConverter: PUT reads both key and value
 * from the node, DELETE reads only the key.
 */
package com.oracle.iot.cwservice.data;

import org.json.JSONException;
import org.json.JSONObject;

public enum UpdateOperation {

    PUT {
        @Override
        public <K, V> DataSet.Operation<K, V> asDataSetOperation(
            final JsonConverter<K, V> converter,
            final JSONObject node)
            throws JSONException
        {

            // Key and value are parsed separately; a JSONException from either propagates.
            return new DataSet.Put<>(converter.getKey(node), converter.getValue(node));

        }
    },

    DELETE {
        @Override
        public <K, V> DataSet.Operation<K, V> asDataSetOperation(
            final JsonConverter<K, V> converter,
            final JSONObject node)
            throws JSONException
        {

            return new DataSet.Delete<>(converter.getKey(node));

        }
    };

    public abstract <K, V> DataSet.Operation<K, V> asDataSetOperation(
        JsonConverter<K, V> converter,
        JSONObject node)
        throws JSONException;

}
