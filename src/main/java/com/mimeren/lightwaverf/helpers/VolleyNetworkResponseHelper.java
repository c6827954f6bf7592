/*
 * Turns raw Volley network responses into typed Response objects holding a JSON array, a JSON
 * object, a string or nothing, and reads the HTTP status from a Volley error. Each parser decodes
 * the body with the charset given in the response headers and attaches a cache entry built from
 * those headers. The JSON parsers return an unsupported charset or malformed JSON as a ParseError
 * response rather than throwing.
 */
package com.mimeren.lightwaverf.helpers;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyNetworkResponseHelper {


    public static Response<JSONArray> parseJSONArray(NetworkResponse response) {
        Response respObj;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body gives an empty JSONArray instead of a parse error, so a reply with no
            // content still counts as a success.
            if (TextUtils.isEmpty(jsonString)) {
                respObj = Response.success(new JSONArray(), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                JSONArray jsonArray = new JSONArray(jsonString);
                respObj = Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            respObj = Response.error(new ParseError(e));
        } catch (JSONException je) {
            respObj = Response.error(new ParseError(je));
        }
        return respObj;
    }

    public static Response<JSONObject> parseJSONObject(NetworkResponse response) {
        Response respObj;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body likewise gives an empty JSONObject.
            if (TextUtils.isEmpty(jsonString)) {
                respObj = Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                JSONObject jsonObject = new JSONObject(jsonString);
                respObj = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            respObj = Response.error(new ParseError(e));
        } catch (JSONException je) {
            respObj = Response.error(new ParseError(je));
        }
        return respObj;
    }

    public static Response<String> parseString(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform default, so this parser always
            // returns a success.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    public static Response<Object> parseNull(NetworkResponse response) {
        // The body is ignored and the result is null, so listeners of such requests must accept
        // null.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }


    public static int getStatusCode(VolleyError volleyError) {
        // Stays 0 when no HTTP response arrived, for example on a timeout or a failed connection,
        // as well as for a null error.
        int statusCode = 0;
        if (volleyError != null && volleyError.networkResponse != null) {
            statusCode = volleyError.networkResponse.statusCode;
        }
        return statusCode;
    }
}
