/*
 * Adds a request body to the base request: pairs collected through data() go to a
 * RequestHeaderSetter, which writes them onto the connection once it opens. The self-typed T lets
 * chained calls return the concrete subclass.
 */
package com.syvelor.vue.network;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.network.body.FormHeaderSetter;
import com.syvelor.vue.http.RequestHeaderSetter;
import com.syvelor.vue.parsing.ResponseParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

@SuppressWarnings("unchecked")
public abstract class PostableRequest<T extends PostableRequest<T, Result>, Result> extends Request<T, Result> {
	
	private RequestHeaderSetter		mData;
	
	public PostableRequest() {
		this(null);
	}
	
	public PostableRequest(ResponseParser<Result> parser) {
		// Defaults to a FormHeaderSetter; passing a null setter to the three-argument constructor
		// makes data() a no-op and sends no body.
		this(parser, new FormHeaderSetter());
	}
	
	public PostableRequest(ResponseParser<Result> parser, RequestHeaderSetter data) {
		super(parser);
		mData = data;
	}
	
	@Override
	public HttpMethod method() {
		return HttpMethod.POST;
	}
	
	public T data(String key, String value) {
		if (mData != null) {
			mData.add(key, value);
		}
		return (T)this;
	}
	
	@Override
	protected void didOpenConnection(HttpURLConnection conn) throws IOException {
		super.didOpenConnection(conn);
		conn.setInstanceFollowRedirects(false);
		if (mData != null) {
			conn.setDoOutput(true);
			String data = mData.apply(conn);
			// The body may carry credentials, so only its size is logged
			Logger2.info("http", "Postable.didOpenConnection: "+ (data != null ? data.length() : 0) +" chars");
			if (data != null) {
				int len = data.length();
				conn.setRequestProperty("Content-Length", ""+ len);
				// Fixed-length mode needs the exact count, and writeBytes writes one byte per
				// char, so the string length matches.
				conn.setFixedLengthStreamingMode(len);
				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				os.writeBytes(data);
			}
		}
	}
}
