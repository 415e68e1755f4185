/*
 * Fetches an ad catalog as JSON from a web service, keeps each ad's image in a numbered folder per
 * accepted update under the app's external files directory, and hands out ads per space, filtered
 * by their time window. The constructor restores the last stored JSON and update counters from
 * SharedPreferences and re-parses them against the current folder, wiping everything if any space
 * has lost its images. update calls the service in the background; when the response differs from
 * the stored data, images are copied from the current folder or downloaded into folder
 * currentUpdate+1. Only then, on the main thread, is the new mapping swapped in, the oldest folder
 * deleted and the state persisted. Show and click events are sent fire-and-forget.
 */
package com.norleria.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObAds {
	
	private static final String LOG_TAG = ObAds.class.getSimpleName();
	
	/**
	 * Any device value other than DEVICE_TABLET is sent as smartphone ("s"), and any resolution
	 * other than RESOULUTION_3X is sent as "2x".
	 */
	public static final int DEVICE_SMARTPHONE = 0;
	public static final int DEVICE_TABLET = 1;
	public static final int RESOULUTION_2X = 2;
	public static final int RESOULUTION_3X = 3;
	
	private Context context;
	private boolean debugMode = false;
	private String endpoint;
	private String appName;
	private String deviceType;
	private String resolutionType;
	private File baseDir;
	private SharedPreferences storage;
	/**
	 * JSON response last accepted and persisted; new responses are compared against it to skip
	 * redundant updates, and it is null when nothing valid is stored.
	 */
	private JSONObject data = null;
	/**
	 * Number of the resource folder holding the images of data; 0 means nothing is stored, and
	 * each accepted update raises it by one.
	 */
	private long currentUpdate = 0;
	/**
	 * Folder number of the update before; that folder is deleted when the next update is accepted,
	 * so at most two folders are kept at rest.
	 */
	private long previousUpdate = 0;
	/**
	 * Space id to its parsed ads; while null, getSpaceAds returns empty lists.
	 */
	private Map<String,List<ObAdvice>> currentAdsMapping = null;
	
	public ObAds(Context context, String endpoint, String app, int device, int resolution) {
		this.context = context;
		//terminate endpoint url with '/'
		this.endpoint = endpoint + (endpoint.endsWith("/") ? "" : "/");
		this.appName = app;
		this.deviceType = device == DEVICE_TABLET ? "t" : "s";
		this.resolutionType = resolution == RESOULUTION_3X ? "3x" : "2x";
		//init base directory
		this.baseDir = new File(context.getExternalFilesDir(null), "obads/" + app);
		//init storage
		this.storage = context.getSharedPreferences(app + ".obads", Context.MODE_PRIVATE);
		//restore json data from storage
		loadData();
	}
	
	public String getApplicatioName() {
		return appName;
	}
	
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
	/**
	 * Each call starts a new background task; the listener receives one of the UpdateListener
	 * status codes.
	 */
	public void update(UpdateListener listener) {
		updateData(listener);
	}
	
	public List<ObAdvice> getSpaceAds(String space) {
		return getSpaceAds(space, false);
	}
	
	/**
	 * Returns a new list each time. An ad is live when begin <= now < end: begin 10:00 and end
	 * 12:00 shows it at 10:00 and 11:59 but not at 12:00. An unknown space or missing data gives
	 * an empty list.
	 */
	public List<ObAdvice> getSpaceAds(String space, boolean ignoreTime) {
		List<ObAdvice> result = new ArrayList<ObAdvice>();
		if (currentAdsMapping != null) {
			//get ads list for space
			List<ObAdvice> adds = currentAdsMapping.get(space);
			Calendar now = Calendar.getInstance();
			if (adds != null) {
				for(ObAdvice advice : adds) {
					//filter ads at now
					if (ignoreTime || 
							(!advice.getBeginTime().after(now) && advice.getEndTime().after(now))) {
						result.add(advice);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Tracking only logs its outcome; nothing is retried or reported to the caller.
	 */
	public void trackClick(final ObAdvice ad) {
		trackEvent("click", ad);
	}
	
	public void trackShow(final ObAdvice ad) {
		trackEvent("show", ad);
	}
	
	
	/**
	 * Folder for an update number, e.g. update 3 maps to baseDir/3.
	 */
	private File getResourceDir(long update) {
		return new File(baseDir, String.valueOf(update));
	}
	
	/**
	 * Rebuilds in-memory state from SharedPreferences. A space whose image files are missing
	 * parses to an empty list, and any such space invalidates the whole stored state; then baseDir
	 * and all preferences are wiped, so the next update starts again from folder 1.
	 */
	private void loadData() {
		this.data = null;
		this.currentAdsMapping = null;
		
		currentUpdate = storage.getLong("ads.currentUpdate", 0);
		previousUpdate = storage.getLong("ads.previousUpdate", 0);
		//load json result from storage
		if (currentUpdate > 0) {
			try {
				data = new JSONObject(storage.getString("ads.data", null));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unexpected error occurred while load data: json data is corrupted!");
				e.printStackTrace();
			}
		}
		if (data != null) {
			try {
				//Fill spaces list
				currentAdsMapping = parseAdsJsonData(data, getResourceDir(currentUpdate), true, null);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Unexpected error occurred while parsing loaded data!");
				e.printStackTrace();
			}
		}
		//check if all spaces loaded correctly
		boolean isDataCorrect = true;
		if (currentAdsMapping != null) {
			for(Entry<String, List<ObAdvice>> spaceAds : currentAdsMapping.entrySet()) {
				if (spaceAds.getValue() == null || spaceAds.getValue().isEmpty()) {
					isDataCorrect = false;
					Log.e(LOG_TAG, "Ad space [" + spaceAds.getKey() + "] not correctly loaded!");
				}
			}
		}
		
		if (! isDataCorrect) {
			data = null;
			currentAdsMapping = null;
		}
		//clean up data if not correct
		if (data == null) {
			FileUtils.delete(baseDir);
			currentUpdate = 0;
			previousUpdate = 0;
			storage.edit().clear().commit();
		}
	}
	
	/**
	 * Persists the three keys loadData reads; commit writes synchronously and is called from
	 * onPostExecute on the main thread.
	 */
	private void storeData() {
		Editor editor = storage.edit();
		//store result json to preferences
		editor.putString("ads.data", data.toString());
		editor.putLong("ads.currentUpdate", currentUpdate);
		editor.putLong("ads.previousUpdate", previousUpdate);
		editor.commit();		
	}
	
	private void updateData(final UpdateListener listener) {
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				
				// Stays UPDATE_FAILED when the service call fails or the new folder can't be
				// created.
				int status = UpdateListener.UPDATE_FAILED;
				Map<String, String> args = new HashMap<String, String>();
				args.put("app", appName);
				args.put("d", deviceType);
				args.put("r", resolutionType);
				//call service
				JSONObject json = callService("ads", args);
				//process data
				Map<String,List<ObAdvice>> spaces = null;
				if (json != null) {
					// Unchanged content gives UPDATE_NONE without touching files or state.
					if (data != null && isSameJsonData(data, json)) {
						status = UpdateListener.UPDATE_NONE;
					}
					else {
						//init new update resource folder
						final long newUpdate = currentUpdate + 1;
						final File currentDestinationDir = getResourceDir(currentUpdate);
						File destinationDir = getResourceDir(newUpdate);
						try {
							// A folder left by an update that never finished is removed first, as
							// mkdirs returns false when the folder already exists. When mkdirs
							// fails nothing is parsed and status stays UPDATE_FAILED.
							FileUtils.delete(destinationDir);
							if (destinationDir.mkdirs()) {
								Log.d(LOG_TAG, "Created destination directory [" + destinationDir + "]");
								//parse data
								spaces = parseAdsJsonData(json, destinationDir, true, new ObAds.JsonParserCallback() {
									@Override
									public void retrieveImage(String remote, File local) {
										boolean ok = true;
										//copy image from current version dir
										File currentDestFile = new File(currentDestinationDir, local.getName());
										try {
											if (currentDestFile.exists() && currentDestFile.isFile()) {
												FileUtils.copyFile(currentDestFile, local);
											}
											else {
												ok = false;
											}
										} catch (IOException e) {
											Log.e(LOG_TAG, "Unexpected error while coping resource image [" + currentDestFile.getAbsolutePath() + 
													"]. Try download.");
											ok = false;
										}
										//download from server
										if (!ok && !downloadImage(remote, local)) {
											Log.e(LOG_TAG, "Download of resource image [" + currentDestFile.getAbsolutePath() + "] failed!");
										}
										
									}
								});
								// Spaces that came back empty are dropped and downgrade the status
								// to partial; their ids are kept so the stored JSON matches the
								// mapping, otherwise loadData would find those spaces imageless on
								// restart and wipe all data.
								status = UpdateListener.UPDATE_SUCCESSFUL;
								List<String> removed = new ArrayList<String>();
								for(Iterator<Entry<String, List<ObAdvice>>> iter = spaces.entrySet().iterator(); iter.hasNext(); ) {
									Entry<String, List<ObAdvice>> spaceAds = iter.next();
									if (spaceAds.getValue().size() == 0) {
										status = UpdateListener.UPDATE_PARTIALLY_SUCCESSFUL;
										removed.add(spaceAds.getKey());
										iter.remove();
									}
								}
								//remove failed spaces from json response
								if (!removed.isEmpty()) {
									JSONArray jsonSpaces = json.optJSONArray("spaces");
									if (jsonSpaces != null) {
										JSONArray jsonSpacesCorrected = new JSONArray();
										for(int i = 0; i < jsonSpaces.length(); i++) {
											JSONObject jsonSpaceObj = jsonSpaces.getJSONObject(i);
											String spaceId = jsonSpaceObj.getString("id");
											if (! removed.contains(spaceId)) {
												//put only space that does not have missing images
												jsonSpacesCorrected.put(jsonSpaceObj);
											}
										}
										//put back spaces
										json.put("spaces", jsonSpacesCorrected);
									}
								}
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG, "An error occurred while updating: json result is corrupted!");
							e.printStackTrace();
							//clean up directory
							FileUtils.delete(destinationDir);
						}
					}
				}
				// Passes status, response and new mapping to onPostExecute; spaces is null unless
				// parsing ran.
				return new Object[] { status, json, spaces };
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				if (result != null) {
					int status = ((Integer)result[0]).intValue();
					if (status == UpdateListener.UPDATE_SUCCESSFUL || status == UpdateListener.UPDATE_PARTIALLY_SUCCESSFUL) {
						final JSONObject json = (JSONObject)result[1];
						final Map<String,List<ObAdvice>> spaces = (Map<String,List<ObAdvice>>)result[2];
						//parse result and store data
						data = json;
						currentAdsMapping = spaces;
						
						//remove unused previous
						FileUtils.delete(getResourceDir(previousUpdate));
						//change to new update
						previousUpdate = currentUpdate; 
						currentUpdate = currentUpdate + 1;
						//store in shared preferences
						storeData();
					}
					// The listener is called for every status, failures included.
					listener.onComplete(status);
				}
			}
		}.execute();
	}
	
	/**
	 * Sends one GET to ads/track with the ad's id, space and image version; test is 1 in debug
	 * mode.
	 */
	private void trackEvent(final String type, final ObAdvice ad) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {

				Map<String, String> args = new HashMap<String, String>();
				args.put("event", type);
				args.put("app", appName);
				args.put("space", ad.getSpaceName());
				args.put("ad", String.valueOf(ad.getId()));
				args.put("ver", String.valueOf(ad.getImageVer()));
				args.put("os", "Android");
				args.put("test", debugMode ? "1" : "0");
				//call service
				return callService("ads/track", args);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				// Success requires a success:true field; a failed call gives null and is logged as
				// fail.
				if (result != null && result.optBoolean("success", false)) {
					if (debugMode)
						Log.d(LOG_TAG, "trackEvent(" + type + "): success");
				}
				else {
					Log.w(LOG_TAG, "trackEvent(" + type + "): fail");
				}
			}
		}.execute();
	}
	
	/**
	 * Compares spaces and ads in order and seven fields per ad as strings, so any reordering
	 * counts as a change. A missing key or wrong type throws and is treated as different, which
	 * forces an update.
	 */
	private boolean isSameJsonData(JSONObject json1, JSONObject json2) {
		boolean equal = true;
		try {
			JSONArray jsonSpaces1 = json1.getJSONArray("spaces");
			JSONArray jsonSpaces2 = json2.getJSONArray("spaces");
			if (jsonSpaces1.length() != jsonSpaces2.length()) {
				equal = false;
			}
			else {
				for(int i=0 ; i < jsonSpaces1.length(); i++) {
					JSONObject jsonSpace1 = jsonSpaces1.getJSONObject(i);
					JSONObject jsonSpace2 = jsonSpaces2.getJSONObject(i);
					if (! jsonSpace1.getString("id").equals(jsonSpace2.getString("id"))) {
						equal = false;
						break;//stop comparison
					}
					else {
						JSONArray jsonAds1 = jsonSpace1.getJSONArray("ads");
						JSONArray jsonAds2 = jsonSpace2.getJSONArray("ads");
						if (jsonAds1.length() != jsonAds2.length()) {
							equal = false;
							break;//stop comparison
						}
						else {
							for (int j=0; j < jsonAds1.length(); j++) {
								JSONObject jsonAd1 = jsonAds1.getJSONObject(j);
								JSONObject jsonAd2 = jsonAds2.getJSONObject(j);
								if (! jsonAd1.getString("id").equals(jsonAd2.getString("id"))) { equal = false; break; }
								if (! jsonAd1.getString("imageUrl").equals(jsonAd2.getString("imageUrl"))) { equal = false; break; }
								if (! jsonAd1.getString("imageVer").equals(jsonAd2.getString("imageVer"))) { equal = false; break; }
								if (! jsonAd1.getString("landingUrl").equals(jsonAd2.getString("landingUrl"))) { equal = false; break; }
								if (! jsonAd1.getString("duration").equals(jsonAd2.getString("duration"))) { equal = false; break; }
								if (! jsonAd1.getString("begin").equals(jsonAd2.getString("begin"))) { equal = false; break; }
								if (! jsonAd1.getString("end").equals(jsonAd2.getString("end"))) { equal = false; break; }
							}
							// The inner break only leaves the ad loop, so the flag is checked
							// again to leave the space loop.
							if (! equal) {
								break;//stop comparison
							}
						}
					}
				}
			}
		}
		catch(JSONException e) {
			equal = false;
		}

		return equal;
	}
	
	/**
	 * Builds space id to ads. Each ad needs its image in resDir named after the last URL path
	 * segment, e.g. ".../img/banner.png" becomes resDir/banner.png; the callback is asked only
	 * when that file is missing. A missing image or bad date empties the whole space, and with
	 * allAdsReq false empty spaces are left out. JSON key errors propagate to the caller.
	 */
	private Map<String,List<ObAdvice>> parseAdsJsonData(JSONObject json, File resDir, boolean allAdsReq, JsonParserCallback callback) throws JSONException {
		Map<String,List<ObAdvice>> spaces = new HashMap<String,List<ObAdvice>>();
		
		Log.d(LOG_TAG, "Parse json data: " + json.toString());
		
		JSONArray jsonSpaces = json.optJSONArray("spaces");
		if (jsonSpaces != null) {
			// Dates are parsed as year, month, day, hour and minute digits in the default time
			// zone.
			final SimpleDateFormat datePareser = new SimpleDateFormat("yyyyMMddHHmm");
			Log.d(LOG_TAG, "Parse spaces");
			for(int i = 0; i < jsonSpaces.length(); i++) {
				JSONObject jsonSpace = jsonSpaces.getJSONObject(i);
				//get space id
				final String spaceId = jsonSpace.getString("id");
				JSONArray jsonAds = jsonSpace.getJSONArray("ads");
				Log.d(LOG_TAG, "Parse space " + spaceId);
				List<ObAdvice> ads = new ArrayList<ObAdvice>(); 
				
				for(int j = 0; j < jsonAds.length(); j++) {
					JSONObject jsonAd = jsonAds.getJSONObject(j);
					Log.d(LOG_TAG, "Parse advice at index " + j);
					
					final long adId = jsonAd.getLong("id");
					final String remoteImage = jsonAd.getString("imageUrl");
					final int imageVer = jsonAd.getInt("imageVer");
					final String landingUrl = jsonAd.getString("landingUrl");
					final int duration = jsonAd.getInt("duration");
					final String beginISO = jsonAd.getString("begin");
					final String endISO = jsonAd.getString("end");
					
					String localImageName = remoteImage.substring(remoteImage.lastIndexOf('/') + 1);
					File localFile = new File(resDir, localImageName);
					//check if image is already on local storage
					if ((! localFile.exists() || ! localFile.isFile()) && callback != null) {
						//load from callback
						callback.retrieveImage(remoteImage, localFile);
					}
					//check if image exists
					if (! localFile.exists() || ! localFile.isFile()) {
						Log.e(LOG_TAG, "Image not retrieved! Ad space [" + spaceId + "] has been skipped!");
						// Clearing before breaking discards ads already parsed for this space, so
						// a space is kept whole or not at all.
						ads.clear();
						break;
					}
					Calendar beginTime = Calendar.getInstance();
					Calendar endTime = Calendar.getInstance();
					try {
						beginTime.setTime(datePareser.parse(beginISO));
						endTime.setTime(datePareser.parse(endISO));
					} catch (ParseException e) {
						Log.e(LOG_TAG, "Incorrect date format! Ad space [" + spaceId + "] has been skipped!");
						e.printStackTrace();
						ads.clear();
						break;
					}
					//if success add advice
					ads.add(new ObAdvice(adId, spaceId, Uri.fromFile(localFile), 
											imageVer, 
											landingUrl, 
											duration, 
											beginTime, 
											endTime));
				}
				if (allAdsReq || ads.size() > 0) {
					//add space advice list to spaces map, empty lists only when all spaces are requested
					spaces.put(spaceId, ads);
				}
			}
		}
		return spaces;
	}
	
	
	/**
	 * Builds a GET query with UTF-8 encoded values, e.g. app=x&d=s&r=2x in HashMap iteration
	 * order, allows 10 s to connect and 10 s per read, and parses the whole body as one JSON
	 * object. Returns null on any network or JSON error; HTTP error codes make getInputStream
	 * throw, which also ends in null.
	 */
	private JSONObject callService(String serviceName, Map<String, String> args) {
		JSONObject result = null;
		
		try {
			StringBuilder getUrl = new StringBuilder();
			for(Entry<String, String> arg : args.entrySet()) {
				if (getUrl.length() > 0)
					getUrl.append('&');
				getUrl.append(arg.getKey())
					.append("=")
					.append(URLEncoder.encode(arg.getValue(), "UTF-8"));
			}
			//create connection
			URL serviceUrl = new URL(this.endpoint + serviceName + "?" + getUrl);
			HttpURLConnection conn = (HttpURLConnection)serviceUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(false);
	
			Log.d(LOG_TAG, "response code = " + conn.getResponseCode());
			Log.v(LOG_TAG, "response message = " + conn.getResponseMessage());
			
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int nread;
			InputStream is = conn.getInputStream();
			try {
				while( (nread = is.read(buff)) >= 0 ) {
					content.write(buff, 0, nread);
				}
			} finally {
				is.close();
			}
			
			
			// The body is decoded with the platform default charset.
			result = new JSONObject(content.toString());
			Log.v(LOG_TAG, "Call to service '" + serviceName + "' completed.");
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Unexpected error!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Occurs error connection!");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSON data corrupted!");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Streams the URL into destinationFile and returns true on success. The file is opened before
	 * connecting, so it exists even when the connection fails; on failure it is deleted, so
	 * parseAdsJsonData sees the image as missing.
	 */
	private boolean downloadImage(String imageUrl, File destinationFile) {
		boolean success = true;
		long fileLen = 0;
		OutputStream os = null;
		try {
			os = new FileOutputStream(destinationFile);
			//download image from service
			URL serviceUrl = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection)serviceUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(false);
	
			Log.d(LOG_TAG, "response code = " + conn.getResponseCode());
			Log.v(LOG_TAG, "response message = " + conn.getResponseMessage());
			
			byte[] buff = new byte[4096];
			int nread = 0;
			// Only logged; -1 when the server sends no length.
			long fileLenVal = conn.getContentLength();
			Log.v(LOG_TAG, "Downloading file lenght = " + fileLenVal);
			InputStream is = conn.getInputStream();
			try {
				while( (nread = is.read(buff)) >= 0 ) {
					os.write(buff, 0, nread);
					fileLen += nread;				
				}
			} finally {
				is.close();
			}
			os.flush();
			os.close();
			
			Log.v(LOG_TAG, "Resource '" + imageUrl + "' download complete.");
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Unexpected error!");
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Occurs error during download!");
			e.printStackTrace();
			success = false;
		} finally {
			//close output stream
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Occurs error on close destination file");
					e.printStackTrace();
				}
			}
		}
		if (!success) destinationFile.delete();
		Log.v(LOG_TAG, "Downloaded file lenght = " + fileLen);
		return success;
	}
	
	//======================================================================
	public interface UpdateListener {
		/**
		 * NONE: response equals stored data; SUCCESSFUL: every space loaded; PARTIALLY_SUCCESSFUL:
		 * spaces with missing images or bad dates were dropped; FAILED: the update was not
		 * applied.
		 */
		public int UPDATE_NONE = 0;
		public int UPDATE_SUCCESSFUL = 1;
		public int UPDATE_PARTIALLY_SUCCESSFUL = 2;
		public int UPDATE_FAILED = -1;
		
		/**
		 * Called on the main thread, after any new data is in place.
		 */
		public void onComplete(int status);
	}
	//======================================================================
	public interface JsonParserCallback {
		/**
		 * Expected to leave the image at localImage; the parser checks the file afterwards and
		 * treats its absence as failure.
		 */
		public void retrieveImage(String remoteImage, File localImage);
	}

}
