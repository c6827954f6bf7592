/*
 * Static helpers that exchange home settings and related data with a remote web server over HTTPS,
 * passing each URL through Config.webUrl first. pullHome and sendCode run on the caller's thread
 * and block until the response arrives. pushHome queues its upload on one lazily started
 * background looper thread and reports back through Callback on that thread. getDawnDusk starts a
 * new thread per call and stores its result in DawnDusk. The two translation maps convert between
 * one-letter device codes used in settings XML and device type names. Network exceptions are
 * reported through Home.connectionError with a code chosen by exception type.
 */
package com.mimeren.lightwaverf.rfSettings;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.mimeren.lightwaverf.Config;
import com.mimeren.lightwaverf.LightWaveApp;
import com.mimeren.lightwaverf.R;
import com.mimeren.lightwaverf.Util;
import com.mimeren.lightwaverf.httpclient.LightwaveHttpClient;
import com.mimeren.lightwaverf.model.DawnDusk;
import com.mimeren.lightwaverf.model.Home;
import com.mimeren.lightwaverf.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSettings {
	private static final String ACTIVE_WEBSERVER="www.settings-server.example";
	private static final String DEVELOPMENT_WEBSERVER="www.settings-server.example";
	private static final String PULL_HOME_RESOURCE_URL = "https://" + DEVELOPMENT_WEBSERVER + "/getsettingsxml.php";
	private static final String PUSH_HOME_RESOURCE_URL = "https://" + ACTIVE_WEBSERVER + "/manager/saveplist.php";
	
	/**
	 * Returned by translateXmlDeviceType for any code missing from deviceTranslations, including
	 * null, since HashMap.get(null) finds no entry here.
	 */
	private static final String DEFAULT_DEVICE_TYPE = "socket";
	

	/**
	 * One-letter XML codes mapped to type names; toXmlDeviceTranslations must stay its exact
	 * inverse, so add new types to both maps.
	 */
	private static Map<String, String> deviceTranslations;
	static {
		deviceTranslations = new HashMap<String, String>();
		deviceTranslations.put("D", "light-dimmer");
		deviceTranslations.put("M", "mood");
		deviceTranslations.put("O", "socket");
		deviceTranslations.put("P", "open-close");
		deviceTranslations.put("L", "colour-leds");
	}
	
	private static Map<String, String> toXmlDeviceTranslations;
	static {
		toXmlDeviceTranslations = new HashMap<String, String>();
		toXmlDeviceTranslations.put("light-dimmer", "D");
		toXmlDeviceTranslations.put("mood", "M");
		toXmlDeviceTranslations.put("socket", "O");
		toXmlDeviceTranslations.put("open-close", "P");
		toXmlDeviceTranslations.put("colour-leds", "L");
	}

	
	private static String access_token;
	/**
	 * Created on first use by getBackgroundHandler and shared by every pushHome call, so uploads
	 * run one at a time in the order they were posted.
	 */
	private static Handler mBackgroundHandler;
	

	/**
	 * Starts the background-priority thread once and wraps its Looper, so later calls reuse the
	 * same queue.
	 */
	private static Handler getBackgroundHandler() {
		if (mBackgroundHandler == null) {
			HandlerThread backgroundThread = new HandlerThread(
					"NetworkThread",
					Process.THREAD_PRIORITY_BACKGROUND);
			backgroundThread.start();
			mBackgroundHandler = new Handler(backgroundThread.getLooper());
		}
		return mBackgroundHandler;
	}

	public static String translateXmlDeviceType(String oldType) {
		String returnMe = deviceTranslations.get(oldType);
		if (returnMe == null) {
			returnMe = DEFAULT_DEVICE_TYPE;
		}
		return returnMe;
	}

	/**
	 * Unknown or null names fall back to "I", which has no entry in deviceTranslations, so a round
	 * trip such as "X" to "I" to "socket" does not restore the original type.
	 */
	public static String toXmlType(String type) {
		String returnMe = toXmlDeviceTranslations.get(type);
		if (returnMe == null) {
			returnMe = "I";
		}
		return returnMe;
	}

	/**
	 * Sends the form fields and returns the response body as read by
	 * extractStringFromHttpResponse. The status code is only logged, so a non-200 body is still
	 * returned. It returns null after a ClientProtocolException (error 2) or an IOException (error
	 * 3).
	 */
	public static String pullHome(String email, String pin) {
		String returnString = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Config.webUrl(LightWaveApp.getInstance(null), PULL_HOME_RESOURCE_URL));

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "D"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("pin", pin));
			nameValuePairs.add(new BasicNameValuePair("migration_check", "1"));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			
			StatusLine status = response.getStatusLine();
			int returnCode = status.getStatusCode();
			Log.d("pullHome: status code %d", returnCode);
			returnString = LightwaveHttpClient.extractStringFromHttpResponse(response);
		} catch (ClientProtocolException e) {
			Home.connectionError(2);
		} catch (IOException e) {
			Home.connectionError(3);
		}
		return returnString;
		
	}
	/**
	 * onSuccess follows HTTP 200. onError receives the HTTP status, or 500 when the request threw.
	 * Both run on the background network thread, not the caller's thread.
	 */
	public interface Callback{
		void onSuccess();
		void onError(int error);
	}
	
	/**
	 * When haveCredentials fails, no request is made and only Home.userMessage is called.
	 * Otherwise the upload is queued and this returns immediately.
	 */
	public static void pushHome(final String xml, final Callback callback){
		if (haveCredentials()){
			getBackgroundHandler().post(new Runnable(){
				
				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Config.webUrl(LightWaveApp.getInstance(null), PUSH_HOME_RESOURCE_URL));
					String sendXml = xml;
					//Replace the single-quoted XML header with a double-quoted one
					String stndxmlHeader = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";
					String wantxmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>";					
					// Only an exact match of the single-quoted declaration is rewritten. Any other
					// spacing, quoting or attributes are sent unchanged.
					boolean found = sendXml.indexOf(stndxmlHeader) != -1; 
					if (found){
						sendXml = sendXml.replace(stndxmlHeader, wantxmlHeader);
					}
					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// Email and pin are read when the queued task runs, not when pushHome was
						// called, so they reflect any change made in between.
						nameValuePairs.add(new BasicNameValuePair("email", Home.getEmail()));
						nameValuePairs.add(new BasicNameValuePair("pin", Home.getPassword()));
						nameValuePairs.add(new BasicNameValuePair("settings", sendXml));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						
						Log.d("pushHome url= [%s], email= [%s],  mac=[%s]", httppost.getURI().toString(), Home.getEmail(), Home.getHubSerial());
						
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						StatusLine status = response.getStatusLine();
						Log.d("pushHome status: %d",status.getStatusCode());
						// Returning here keeps the fallback onError(500) below from also firing
						// after a real HTTP response.
						if (callback!=null){
							if (status.getStatusCode()==200){
								callback.onSuccess();
								return;
							} else {
								callback.onError(status.getStatusCode());
								return;
							}
						}
					} catch (ClientProtocolException e) {
						Home.connectionError(2);
					} catch (IOException e) {
						Home.connectionError(3);
					} 
					// Reached only after an exception when a callback is set, so 500 is reported
					// even though no HTTP status was received.
					if (callback!=null){
						callback.onError(500);
					}
				}});
		} else {
			Home.userMessage(R.string.message9);
		}
	}

	/**
	 * All three values (email, password and hub serial) must pass Util.stringPresent; one missing
	 * value blocks pushHome.
	 */
	public static boolean haveCredentials() {
		String email = Home.getEmail();
		String password = Home.getPassword();
		String mac = Home.getHubSerial();
		return Util.stringPresent(email) && Util.stringPresent(password) && Util.stringPresent(mac);
	}
	
	/**
	 * Fire-and-forget. Nothing is returned, and the result is visible only through DawnDusk once
	 * the response parses.
	 */
	public static void getDawnDusk(final float lat, final float lon, final int offset){
		Thread thread = new Thread(new Runnable(){
			public void run(){
				HttpClient httpclient = new DefaultHttpClient();
				String url = Config.webUrl(LightWaveApp.getInstance(null), "https://"+ ACTIVE_WEBSERVER +"/services/get_dawndusk.php");

				HttpPost httppost = new HttpPost(url);
				JSONObject json = new JSONObject();
				try {
					// The floats widen to double, and JSONObject.put(String, double) throws on NaN
					// or infinity, so such coordinates end the thread after a log line without any
					// request.
					json.put("lat", lat);
					json.put("long", lon);
					json.put("offset", offset);
				} catch (JSONException e1) {
					Log.d("JSONException with input [%s]", e1.toString());
					return;
				}

				Log.d("getDawnDusk data= [%s]", json.toString());
				try {
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("data", json.toString()));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					
					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					int returnCode = response.getStatusLine().getStatusCode();
					String result = LightwaveHttpClient.extractStringFromHttpResponse(response);
					
					Log.d("getDawnDusk url: [%s], return: %s, status: %d", url, result, returnCode);
					if (returnCode == 200){
						try {
							JSONObject params = new JSONObject(result);
							// optString yields an empty string for a missing key, so a reply
							// lacking either tag fails the check below and changes nothing.
							String dawn = params.optString(DAWN_TAG);
							String dusk = params.optString(DUSK_TAG);
							
							// Both values are required. They are set before gotDawnDusk, so that
							// call sees the new dawn and dusk together.
							if (!TextUtils.isEmpty(dusk) && !TextUtils.isEmpty(dawn)){
								DawnDusk.setDusk(dusk);
								DawnDusk.setDawn(dawn);
								DawnDusk.gotDawnDusk();
							}
						} catch (JSONException e) {
							Log.d("JSONException with output [%s]", e.toString());
						}
					}
				} catch (UnsupportedEncodingException e1) {
					Log.d("UnsupportedEncodingException [%s]", e1.toString());
					Home.connectionError(1);
				} catch (ClientProtocolException e2) {
					Home.connectionError(2);
					Log.d("ClientProtocolException [%s]", e2.toString());
				} catch (IOException e3) {
					Home.connectionError(3);
					Log.d("IOException [%s]", e3.toString());
				}
			}
		}, "DawnDuskThread");
		thread.start();
	}

	
	
	/**
	 * Blocks the caller. The pin and mac go into the query string as given, and the result is true
	 * only when the body is exactly "PINSET" followed by a newline.
	 */
	public static boolean sendCode(int pin, String mac){
		HttpClient httpclient = new DefaultHttpClient();
		String url = Config.webUrl(LightWaveApp.getInstance(null), "https://"+ ACTIVE_WEBSERVER +"/setpin.php?action=P&pin="+pin+"&mac="+mac);
		HttpGet httpget = new HttpGet(url);
		// Starts empty rather than null, so a failed request makes the final comparison return
		// false instead of throwing.
		String returnString="";
		try {
			HttpResponse response = httpclient.execute(httpget);
			StatusLine status = response.getStatusLine();
			int returnCode = status.getStatusCode();
			returnString = LightwaveHttpClient.extractStringFromHttpResponse(response);
			Log.d("sendCode url: [%s], return: [%s], status: %d",url, returnString, returnCode);
		} catch (UnsupportedEncodingException uee ){
			uee.printStackTrace();
			Home.connectionError(1);
		} catch (ClientProtocolException e) {
			Home.connectionError(2);
		} catch (IOException e) {
			Home.connectionError(3);
		}
		return returnString.equals("PINSET\n"); 
	}


	/**
	 * JSON keys read from the dawn/dusk reply in getDawnDusk.
	 */
	private static final String DAWN_TAG = "dawn";

	private static final String DUSK_TAG = "dusk";
	
}
