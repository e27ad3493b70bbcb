/*
 * Puts strings or nested objects into a JSONObject. Both public helpers go through one private
 * put, which logs a JSONException under JsonUtils instead of throwing it.
 */
package com.cyretro.unity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    private static final String TAG = "JsonUtils";

    public static void putString(final JSONObject jsonObject, final String key, final String value)
    {
        put( jsonObject, key, value );
    }

    public static void putJSONObject(final JSONObject jsonObject, final String key, final JSONObject value)
    {
        put( jsonObject, key, value );
    }

    private static void put(final JSONObject jsonObject, final String key, final Object value)
    {
        try
        {
            // When a put fails, the key and exception are logged and the caller carries on, so the
            // object just lacks that key.
            jsonObject.put( key, value );
        }
        catch ( JSONException ex )
        {
            Log.e( TAG, "Failed to put " + key, ex );
        }
    }
}
