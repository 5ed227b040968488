/*
 * Builds an HTTP request fluently and runs it on an AsyncTask, settling itself as a promise.
 * execute() starts an ExecuteTask that opens the connection, lets didOpenConnection apply method
 * and headers, reads the whole body and hands it with the status code to the parser. onPostExecute
 * then rejects or resolves and calls finish, while a Handler-posted timeout can reject first and
 * cancel the task.
 */
package com.syvelor.vue.network;

import android.os.AsyncTask;
import android.os.Handler;

import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.parsing.ResponseParser;
import com.syvelor.vue.promise.AbstractPromise;
import com.syvelor.vue.promise.AlwaysCallback;
import com.syvelor.vue.promise.FailCallback;
import com.syvelor.vue.promise.ThenCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Request<T extends Request<T, Result>, Result> extends AbstractPromise<Void, Result> {
	
	public enum HttpMethod { DELETE, GET, POST }
	
	/**
	 * Also serves as the Runnable posted as the timeout, so removeCallbacks(this) clears the
	 * timeout once the request settles or is cancelled.
	 */
	private static class ExecuteTask<T extends Request<T, Result>, Result> extends AsyncTask<Void, Void, Result> implements Runnable {
		
		/**
		 * Built with the task, so it binds to the looper of the thread calling execute; the
		 * timeout fires there.
		 */
		private final Handler mHandler = new Handler();
		private Request<T, Result> mRequest;
		private Exception mError;
		
		ExecuteTask(Request<T, Result> request) {
			mRequest = request;
		}
		
		@Override
		protected Result doInBackground(Void... v) {
			Result result = null;
			HttpURLConnection conn = null;
			int statusCode = 0;
			try {
				Request<T, Result> request = mRequest;
				if (request.mDebugTimeout) {
					try { Thread.sleep(request.mTimeout + 1000000); } catch (Exception e) {}
				}
				String uri = request.mUri;
				Logger2.info("http", "Request.execute: "+ uri);
				conn = (HttpURLConnection)(new URL(uri)).openConnection();
				request.didOpenConnection(conn);
				statusCode = conn.getResponseCode();
				boolean isError = (statusCode >= 400);
				// Status 400 and above reads the error stream so the parser still sees error
				// bodies; a missing stream becomes an AuthException carrying the status.
				InputStream is = isError ? conn.getErrorStream() : conn.getInputStream();
				if (is == null) {
					throw new AuthException("Network Error", statusCode);
				}
				Logger2.info("http", "Request.execute: "+ uri +": "+ statusCode);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line breaks, so a multi-line body is joined without separators.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				String body = sb.toString();
				result = request.parse(body, statusCode);
				// An error status fails the request only when the parser returns null, so a parser
				// can turn an error body into a result.
				if (result == null && isError) {
					throw new AuthException("Network Error", statusCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// statusCode is still 0 if the failure came before a response code was read.
				if (e instanceof AuthException) {
					((AuthException)e).networkStatusCode(statusCode);
				}
				mError = e;
			} finally {
				if (conn != null) conn.disconnect();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Result result) {
			mHandler.removeCallbacks(this);
			if (mError != null) {
				mRequest.reject(mError);
			} else {
				mRequest.resolve(result);
			}
			mRequest.finish();
			mError = null;
			mRequest = null;
		}
		
		@Override
		protected void onPreExecute() {
			mHandler.removeCallbacks(this);
			long timeout = mRequest.mTimeout;
			if (timeout > 0) {
				// A timeout of 0 or less sets no timeout.
				mHandler.postDelayed(this, timeout);
			}
		}
		
		public void cancel() {
			mHandler.removeCallbacks(this);
			super.cancel(true);
		}
		
		@Override
		public void run() {
			if (mRequest != null) {
				cancel();
				mRequest.reject(new AuthException(AuthException.ErrorCode.TIMEOUT));
				mRequest.finish();
			}
		}
	}
	
	private String	mUri;
	private Map<String, String>		mHeaders = new HashMap<String, String>();
	private Map<String, String>		mQuery = new HashMap<String, String>();
	private ResponseParser<Result>	mParser;
	private ExecuteTask<T, Result>	mTask;
	
	private long					mTimeout;
	private boolean					mDebugTimeout;
	
	public Request(ResponseParser<Result> parser) {
		mParser = parser;
	}
	
	public HttpMethod method() { return HttpMethod.GET; }
	
	public T header(String key, String value) {
		mHeaders.put(key, value);
		return (T)this;
	}
	
	public T timeout(long ms) {
		mTimeout = ms;
		return (T)this;
	}
	
	public T uri(String uri) {
		mUri = uri;
		return (T)this;
	}
	
	// === Promise overrides ===
	
	@Override
	public T always(AlwaysCallback callback) {
		return (T)super.always(callback);
	}
	@Override
	public T fail(FailCallback callback) {
		return (T)super.fail(callback);
	}
	@Override
	public T fail(List<FailCallback> callbacks) {
		return (T)super.fail(callbacks);
	}
	public T success(List<ThenCallback<Result, ?>> callbacks) {
		then(callbacks);
		return (T)this;
	}
	
	public T parse(ResponseParser<Result> parser) {
		mParser = parser;
		return (T)this;
	}
	
	protected void didOpenConnection(HttpURLConnection conn) throws IOException {
		conn.setRequestMethod(method().name());
		Set<Map.Entry<String, String>> headers = mHeaders.entrySet();
		for (Map.Entry<String, String> e : headers) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
	}
	
	public Result parse(String body, int networkStatusCode) throws AuthException {
		if (mParser != null) {
			return mParser.parse(body, networkStatusCode);
		}
		return null;
	}
	
	public void execute() {
		// A second call while a task is pending does nothing; finish clears mTask, so the request
		// can run again afterward.
		if (mTask != null) return;
		mTask = new ExecuteTask<T, Result>((T)this);
		mTask.execute();
	}
	
	private void finish() {
		done();
		mTask = null;
	}
}
