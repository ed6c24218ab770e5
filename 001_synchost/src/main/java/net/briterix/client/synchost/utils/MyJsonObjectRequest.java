/*
 * A Volley JSON request that always decodes the response body as UTF-8, whatever charset the
 * headers name. The text is then parsed into a JSONObject, with cache entries taken from the
 * response headers.
 */
package net.briterix.client.synchost.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以UTF-8读取更新服务器的JSON
 */
public class MyJsonObjectRequest extends JsonObjectRequest {

	public MyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, "UTF-8");
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Decoding failures and JSON failures both reach the error listener as a ParseError
			// instead of being thrown.
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
