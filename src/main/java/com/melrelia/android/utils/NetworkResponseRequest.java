package com.melrelia.android.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A Volley request whose result is the raw NetworkResponse, for callers that read the status code
 * and headers (login sends credentials as headers and reads the key back from the reply headers).
 */
public class NetworkResponseRequest extends Request<NetworkResponse> {
	private final Response.Listener<NetworkResponse> mListener;

	public NetworkResponseRequest(int method, String url,
			Response.Listener<NetworkResponse> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		mListener.onResponse(response);
	}

}
