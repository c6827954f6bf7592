/*
 * Keeps the Home model in step with a remote homes resource over HTTP. pullHome starts a
 * background GET for the home's key that sends the stored tag as If-None-Match; a 304 only marks
 * Home not modified, while any other reply stores the new Etag and passes the body to Home.update.
 * pushRemoteHomeOnce POSTs the given JSON and, when the reply is parsed, saves Home, marks it
 * pushed and shows the tabs. runRemotePush starts a poll thread that PUTs Home's JSON every 15
 * seconds while Home is dirty. Both push paths share doPush, which also records the reply's Etag,
 * and the pushRunning flag makes pulls skip while a push is marked busy.
 */
package com.mimeren.lightwaverf.httpclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.model.Home;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Static helper that syncs the Home model with the remote homes resource over HTTP. Every request
 * runs inside an AsyncTask or on the push's poll thread, so none of them runs on the UI thread.
 */
public class LightwaveHttpClient {

	private static final String HOME_RESOURCE_URL = "https://api.example/homes";
	
	/**
	 * Delay in milliseconds (15 * 1000 = 15000) between poll runs; the first poll also waits this
	 * long.
	 */
	private static final long WAIT_15_SEC = 15 * 1000;
		
	/**
	 * Read without a lock by the pull and by the fast check in pushRemoteHomeOnce, so volatile
	 * makes a write from one thread visible to the others.
	 */
	private static volatile boolean pushRunning = false;
	
	/**
	 * Once set, runRemotePush starts no further poll loop.
	 */
	private static AsyncPushHome pusher = null;
	
	private static class AsyncPullHome extends  AsyncTask<Void, Void, Void>{
		
		private void getHomeJSON(String homeId, String etag) {
			String json = "";
			
			if (homeId == null || homeId.length() == 0) {
				// a home id reference is needed on the URL
				// so return
				return;
			}
			
			if (pushRunning) {
				// can't pull if a push is busy running
				return;
			} 
			
			Log.d(this.getClass().getName(), "getHomeJSON: homeId = " + homeId + " etag = " + etag);
			String url = Config.webUrl(LightWaveApp.getInstance(null), HOME_RESOURCE_URL) + "/" + homeId;
			HttpClient hClient = new DefaultHttpClient();
			
			HttpGet getRequest = new HttpGet(url);
			// The stored tag lets the server answer 304 when Home is unchanged since the last pull
			// or push.
			getRequest.addHeader("If-None-Match", etag);
			
			Log.d(this.getClass().getName(), "getRequest: setting If-None-Match " + etag);	
			
			try {					
				HttpResponse getResponse = hClient.execute(getRequest);
				Header[] newETag = getResponse.getHeaders("Etag");
				
				StatusLine statusline = getResponse.getStatusLine();
				int statusCode = statusline.getStatusCode();
				
				Log.d(this.getClass().getName(), "getHomeJSON: returnCode " + statusCode);
				
				// Every status other than 304, error codes included, takes the else path, so its
				// body goes to Home.update.
				if (statusCode == 304) {
					Home.setNotModified();
				} else {
					// Only the first Etag header is used; with none, the previous tag is kept.
					if (newETag != null && newETag.length > 0) {
						String newEtagString = newETag[0].getValue();
						Home.setTag(newEtagString);
						Log.d(this.getClass().getName(), "getRequest: getting response Etag " + newEtagString);	
					}
					
					json = extractStringFromHttpResponse(getResponse);
				
					Home.update(json);			
				}
				
			} catch (ClientProtocolException cpe) {
				cpe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} 	
			
		}
		
		@Override
		protected Void doInBackground(Void... params ) {
			
			getHomeJSON(Home.getKey(), Home.getTag());				
				
			return null;
		}
		
	}

	/**
	 * Reads the whole body line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n" and an empty body gives "". The reader has no explicit charset, so the platform
	 * default decodes the bytes. The finally block closes the stream even when a read fails.
	 */
	public static String extractStringFromHttpResponse(HttpResponse getResponse) throws IOException {
		HttpEntity getResponseEntity = getResponse.getEntity();
		InputStream getResponseStream = getResponseEntity.getContent();

		BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseStream), 8096);
		StringBuilder builder = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
		} finally {
			getResponseStream.close();
		}

		return builder.toString();
	}
	
	private static class AsyncPushHome extends  AsyncTask<Void, Void, Void>{
		/**
		 * Bound in doInBackground to the looper of pollThread, so pollTimer and its PUT run there,
		 * not on the UI thread.
		 */
		private HandlerThread pollThread = new HandlerThread("HomePushThread");
		private Handler pollHandler;
		private Runnable pollTimer = new Runnable() {
			
			@Override
			public void run() {
				Log.d(this.getClass().getName(), "Async push running:");
				if (Home.dirty()) {
					Log.d(this.getClass().getName(), "Dirty");
					// A failed push (null) leaves Home dirty, so the next poll sends it again.
					if (doPush(Home.getJsonString(), new HttpPut(Config.webUrl(LightWaveApp.getInstance(null), HOME_RESOURCE_URL) + "/" + Home.getKey())) != null) {
						Home.setPushed();
					}
					Log.d(this.getClass().getName(), "Push complete");
				} else {
					Log.d(this.getClass().getName(), "Not dirty");
				}
				// Reschedules itself whether or not a push ran or succeeded, so the loop keeps
				// running every 15 seconds on pollThread.
				pollHandler.postDelayed(this, WAIT_15_SEC);
			}
		};
		
		
		@Override
		protected Void doInBackground(Void... params ) {
			// This only starts pollThread, schedules the first poll and returns straight away.
			// onPostExecute therefore follows at once, not after any push.
			pollThread.start();
			pollHandler = new Handler(pollThread.getLooper());
			pollHandler.postDelayed(pollTimer, WAIT_15_SEC);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			pushRunning = false;
		}
	}
	
	private static class AsyncPushHomeOnce extends  AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params ) {
			Log.d(this.getClass().getName(), "doInBackground:");
			// POSTs to the collection URL, without the home key that the polling PUT appends.
			return doPush(params[0], new HttpPost(Config.webUrl(LightWaveApp.getInstance(null), HOME_RESOURCE_URL)));
		}
		
		@Override
		protected void onPostExecute(String response) {
			Log.d(this.getClass().getName(), "onPostExecute:\n" + response);	
			
			// A failed (null) or empty reply leaves Home untouched, but the flag below is still
			// cleared.
			if (response != null && response.length() > 0) {
				try {
					Home.populateFromJson(response);
					
					Home.save();
					Home.setPushed();
					Home.showGuiTabs();
					
				} catch (JSONException je) {
					// On a parse error the user is told, and save and setPushed are skipped.
					Home.userMessage(R.string.remote_error1);
					je.printStackTrace();
				}
			}
			
			pushRunning = false;
		}		
	}
	
	/**
	 * Sends homeJSON as the body of the given POST or PUT and returns the reply body, or null if
	 * any caught exception occurs. The status code is only logged, so any reply whose body is read
	 * gives a non-null string.
	 */
	protected static String doPush(String homeJSON, HttpEntityEnclosingRequestBase request) {
		HttpClient hClient = new DefaultHttpClient();
		String json = null;
		
		Log.d("Http Client:", "doPush:");
		
		try {
			StringEntity jsonEntity = new StringEntity(homeJSON);
			
			request.setEntity(jsonEntity);
			
			HttpResponse response = hClient.execute(request);
			
			StatusLine statusline = response.getStatusLine();
			int returnCode = statusline.getStatusCode();
	
			
			Log.d("Http Client:", "doPush: status code " + returnCode);			
			
			Header[] newETag = response.getHeaders("Etag");
			if (newETag != null && newETag.length > 0) {
				Home.setTag(newETag[0].getValue());
			} else {
				// A reply without an Etag clears the tag, so the next pull sends an empty
				// If-None-Match value.
				Home.setTag("");
			}						
		
			
			json = LightwaveHttpClient.extractStringFromHttpResponse(response);
				
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
				
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		    
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Each call starts a new task; only pushRunning, not another pull, makes it skip.
	 */
	public static void pullHome() {					
		new AsyncPullHome().execute();
	}

	public static void pushRemoteHomeOnce(String toSend) {
		
		// The unlocked read skips the lock while a push is busy. The second check inside the lock
		// stops two callers who both passed the first check from each starting a POST. A call made
		// while busy is dropped, not queued.
		if (pushRunning == false) {
		
			synchronized(LightwaveHttpClient.class) {
			
				if (pushRunning == false) {
					// AsyncPushHomeOnce.onPostExecute clears the flag once the POST is done.
					pushRunning = true;
					Log.d("http client" , "pushRemoteHomeOnce running:");
					new AsyncPushHomeOnce().execute(toSend);
					Log.d("http client" , "pushRemoteHomeOnce complete:");	
				}
			}
		}
	}
	
	/**
	 * The first call starts the poll loop, and later calls do nothing because pusher stays set.
	 */
	public static void runRemotePush() {
		if (pusher == null) {
			pusher = new AsyncPushHome();
			pusher.execute();
		}
	}
	
	
}
