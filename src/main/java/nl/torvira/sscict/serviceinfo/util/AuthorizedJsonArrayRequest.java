/*
 * Volley request that sends a JSON string body with a bearer token and parses the reply as a JSON
 * array. The constructor fixes the retry and caching behaviour once. Volley calls getHeaders when
 * sending and parseNetworkResponse when the reply arrives. A 204 reply becomes an empty array. Any
 * other body is decoded with the reply's charset and parsed. A decoding or JSON failure is
 * returned as a ParseError, which Volley hands to the error listener instead of the success
 * listener.
 */
package nl.torvira.sscict.serviceinfo.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthorizedJsonArrayRequest extends JsonRequest<JSONArray> {

    private final String authToken;

    public AuthorizedJsonArrayRequest(int method, String url, String authToken, String jsonRequest,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Initial timeout of 60000 ms, at most one retry, backoff multiplier 1.0. Volley grows the
        // timeout by timeout × multiplier per retry, so the single retry waits up to 120000 ms.
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Response caching is off, so each call goes to the server instead of being answered from
        // Volley's cache.
        setShouldCache(false);
        this.authToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on every call, so header changes never leak between sends.
        Map<String, String> headers = new HashMap<String, String>(Collections.<String, String>emptyMap());
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + authToken);
        // These three headers ask the server and any proxy not to store or reuse the response.
        headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.put("Pragma", "no-cache");
        headers.put("Expires", "0");
        // Only DELETE requests ask the server to close the connection after replying.
        if (Request.Method.DELETE == getMethod()) headers.put("Connection", "close");
        return headers;
    }

    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // A 204 reply has no body to parse. Returning an empty array lets the success listener run
        // as usual.
        if (204 == response.statusCode) {
            try {
                return Response.success(new JSONArray("[]"), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        try {
            // The charset comes from the reply's Content-Type header and falls back to
            // JsonRequest's protocol charset when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
