/*
 * Posts URL-encoded form parameters to a path under a base URL on an AsyncTask and hands the
 * parsed JSON object back on the main thread. doInBackground builds the body, opens an
 * HttpURLConnection with the optional user agent and shared timeouts, writes the body, reads the
 * whole response into memory and parses it. onPostExecute then calls the listener with either the
 * object or a fixed error text. Malformed URL, I/O and JSON failures are printed and all become a
 * null result, so the listener can't tell them apart.
 */
package com.norleria.iobstetrics.server;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;

	private String serverUrl;
	/**
	 * Sent as the User-Agent header when not null; null leaves the connection's own default header
	 * in place.
	 */
	private String userAgent;
	
	public WebServiceClient(String serverUrl) {
		this.serverUrl = serverUrl;
		this.userAgent = null;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Joins with a slash, e.g. "App" and "1.2" give "App/1.2".
	 */
	public void setUserAgent(String name, String version) {
		setUserAgent(name + "/" + version);
	}
	
	public void resetUserAgent() {
		setUserAgent(null);
	}
	
	/**
	 * The empty map adds no parameters, so the POST body is empty.
	 */
	public void callService(String urlName, ResponseListener responseListener) {
		callService(urlName, new HashMap<String,String> (), responseListener);
	}
	
	public void callService(final String urlName, final Map<String, String> paramsMap, final ResponseListener responseListener) {
		AsyncTask<Void, Void, JSONObject> backgroundTask = new AsyncTask<Void, Void, JSONObject> () {
			@Override
			protected JSONObject doInBackground (Void... arg) {
				try {
					// URL encode parameters
					StringBuilder params = new StringBuilder();
					// Keys are appended as given and only values are encoded, so {a="1 2", b="x"}
					// yields "a=1+2&b=x", in the map's iteration order.
					for (Map.Entry<String, String> entry : paramsMap.entrySet()) {

						if (params.length() > 0) {
							params.append('&');
						}
						params.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						System.out.println("add param " + entry.getKey() + " = " + entry.getValue());
					}
					
					// urlName is appended straight to serverUrl, so any separating slash must come
					// from one of them.
					URL url = new URL(serverUrl + urlName);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					if (userAgent != null) {
						conn.setRequestProperty("User-Agent", userAgent);
					}
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(CONNECTION_TIMEOUT);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					
					// writeBytes writes only the low byte of each char; the encoded values are all
					// ASCII.
					DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
					outputStream.writeBytes(params.toString());	
					outputStream.flush();
					outputStream.close();
					
					// getResponseCode waits for the response headers; with an error status the
					// later getInputStream throws IOException, which ends in the null result.
					System.out.println("response code = " + conn.getResponseCode());
					System.out.println("response message = " + conn.getResponseMessage());
					
					// read response
					ByteArrayOutputStream responseBytes = new ByteArrayOutputStream(); 
					byte[] buffer = new byte[1024];
					InputStream inputStream = conn.getInputStream();
					int bytesRead;
					try {
						// Reads until read returns -1, collecting the whole body; the finally
						// closes the stream even if a read fails.
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							responseBytes.write(buffer, 0, bytesRead);
						}
					} finally {
						inputStream.close();
					}
					
					System.out.println("response body = " + responseBytes.toString());

					// toString decodes with the platform default charset, and a body that isn't a
					// JSON object throws JSONException.
					JSONObject result = new JSONObject(responseBytes.toString());
					
					return result;
				} catch (MalformedURLException e) {
					System.out.println("WebServiceClient: MalformedURLException");
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("WebServiceClient: IOException");
					e.printStackTrace();
				} catch (JSONException e) {
					System.out.println("WebServiceClient: JSONException");
					e.printStackTrace();
				}
				// Reached only after one of the caught exceptions.
				return null;
			}
			
			@Override
			protected void onPostExecute (JSONObject result) {
				// Runs on the main thread; with a null listener the result is dropped.
				if (responseListener != null) {
					if (result != null) {
						responseListener.onSuccess(result);
					} else  {
						responseListener.onError("Connection error!");
					}
				}
			};
	    };
	    
	    // execute the call
	    backgroundTask.execute();
	}
	
	/**
	 * Both callbacks do nothing by default, so callers override only the ones they need.
	 */
	public static class ResponseListener {
		public void onSuccess(JSONObject response) {		
		}
		
		public void onError(String error) {		
		}
	}
	
}
