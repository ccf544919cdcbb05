/*
 * Wraps the VK web API for login, token checks, group queries, wall posts and photo uploads, using
 * Apache HttpClient for requests and org.json for replies. The default listener passes a login
 * reply to parseLoginResponse, which stores token, lifetime and user id in the TokenStore. Later
 * calls read these back as an array and append the token to GET URLs. Most API calls go through
 * httpGet, which returns the body text or an empty string on failure, and through parseErrorCode,
 * where -1 means no error. Requests run on the caller's thread, except in logout.
 */
package com.pelretia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkClient {
	/**
	 * Static, so it is shared by every instance; each four-argument constructor overwrites it, and
	 * the last one built decides whether the guarded debug logs are written.
	 */
	public static boolean quiet = false;

	public interface AuthListener {
		public void onSuccess(String reponse);

		public void onError(int errorCode, String response);
	}

	private Context context;
	private Activity activity;

	private TokenStore tokenStore;
	private String appId;
	private String display;
	private AuthListener listener;

	public VkClient() {
	}


	public VkClient(Activity activity, String appId, String display, boolean quiet) {
		this.activity = activity;
		this.context = activity;
		this.tokenStore = new TokenStore(context);
		this.appId = appId;
		this.display = display;
		VkClient.quiet = quiet;
		// A non-null reply that parses into a stored token is logged as success, a parse failure
		// is reported as error code -3, and a null reply is ignored.
		this.listener = new AuthListener() {
			@Override
			public void onSuccess(String response) {
				if (response != null) {
					if (parseLoginResponse(response)) {
						Log.e("VK", "DEFAULT LISTENER");
						Log.v("VK", "Success: logged in");
					} else {
						onError(-3, "");
					}
				}
			}

			@Override
			public void onError(int errorCode, String response) {
				Log.e("VK", "DEFAULT LISTENER");
				Log.v("VK", "Failure: didn't logged in");
			}
		};
	}

	/**
	 * Reads by position, not by name: after the first '#', the first three '&' pairs must be
	 * token, lifetime and user id. For example "page#access_token=abc&expires_in=86400&user_id=42"
	 * saves abc, 86400 and 42. A missing part or a non-numeric lifetime throws inside the try, so
	 * the method returns false and saves nothing.
	 */
	public boolean parseLoginResponse(String response) {
		try {
			String loginResponse = response.split("#")[1];
			String[] loginVars = loginResponse.split("&");
			String accessToken = loginVars[0].split("=")[1];
			long expiresIn = Long.parseLong(loginVars[1].split("=")[1]);
			String userId = loginVars[2].split("=")[1];
			if (!quiet)
				Log.v("saveAccessToken", "VkAccessToken: ***"
						+ "   VkExpiresIn: " + String.valueOf(expiresIn)
						+ "   VkUserId:  " + userId);
			saveToken(accessToken, String.valueOf(expiresIn), userId);
			return true;
		} catch (Exception e) {
			Log.e("Error", "ParseLoginResponse error");
			return false;
		}
	}

	/**
	 * Runs on a new thread so the caller is not blocked. The token is cleared once the logout
	 * request returns, whatever its reply, and cookies are cleared only when the flag is set.
	 */
	public void logout(final boolean parmIsNeedRequestSite) {
		new Thread(new Runnable() {
			public void run() {
				String req = "http://api.vk.com/oauth/logout";
				httpGet(req);
				clearToken();
				if (parmIsNeedRequestSite)
					CookieHelper.clearCookies(context);

			}
		}).start();
	}

	public void setListener(AuthListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the current listener, then builds the authorization URL from the app id, a fixed
	 * scope value, the blank redirect page and the display mode. response_type=token asks for the
	 * token in the redirect fragment that parseLoginResponse splits on '#'. Dialog errors are only
	 * printed.
	 */
	public void login(AuthListener listener) {
		setListener(listener);

		String url = "https://oauth.vk.com/authorize?"
				+ String.format("client_id=%1$s&" + "scope=%2$s&"
								+ "redirect_uri=%3$s&"
								+ "display=%4$s&" + "response_type=token",
						appId, "270340", "https://oauth.vk.com/blank.html", display);
		try {
			AuthDialog dialog = new AuthDialog(context, url, listener);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns error_code from an error object, -1 when the JSON has no error key, and -2 when the
	 * text is not JSON or an error field is missing. An empty httpGet reply therefore gives -2,
	 * which callers checking for -1 treat as an error. Code 5 also starts a logout with cookie
	 * clearing.
	 */
	private int parseErrorCode(String response) {
		int errorCode = -1;
		JSONObject json = null;
		try {
			json = new JSONObject(response);
			if (json.has("error")) {
				json = json.getJSONObject("error");
				errorCode = json.getInt("error_code");
				String errorMsg = json.getString("error_msg");
				if (errorCode == 5) // token is damaged^ need re-login
					logout(true);
				Log.e("VK", "Error: " + String.valueOf(errorCode) + " " + errorMsg);
				return errorCode;
			}
		} catch (JSONException e) {
			errorCode = -2;
			e.printStackTrace();
		}
		return errorCode;
	}

	/**
	 * Uses a fresh client per call and masks the token in the logged URL only. The handler returns
	 * the body text whatever the status, so API errors come back as JSON text; protocol or I/O
	 * failures give an empty string.
	 */
	public String httpGet(String request) {
		HttpClient client = new DefaultHttpClient();
		Log.v("Debug", "request: " + request.replaceAll("access_token=[^&]*", "access_token=***"));
		HttpGet post = new HttpGet(request);
		String response = "";
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws IOException {
				return EntityUtils.toString(response.getEntity());
			}
		};
		try {
			response = client.execute(post, responseHandler);
			Log.v("Debug", "response: " + response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return response;
	}

	/**
	 * Builds a one-part multipart/form-data body by hand: a part header for field photo, the raw
	 * image bytes, then a closing boundary line. The buffer is sized to the exact total, e.g. 120
	 * header bytes, 5000 image bytes and the 21-byte end mark give 5141. Failures return an empty
	 * string.
	 */
	public String postMultipart(String uploadURL, byte[] imageBytes) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(uploadURL);

		String boundary = "0xKhTmLbOuNdArY";
		post.addHeader("Content-Transfer-Encoding", "8bit");
		post.addHeader("Content-Type", "multipart/form-data;  boundary="
				+ boundary);
		StringBuilder sb = new StringBuilder();
		sb.append("--" + boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n");
		sb.append("Content-Type: image/jpg" + "\r\n\r\n");

		String endMark = "\r\n--" + boundary + "\r\n";

		ByteArrayBuffer byteBuf = new ByteArrayBuffer(sb.toString().getBytes().length
				+ imageBytes.length + endMark.getBytes().length);
		byteBuf.append(sb.toString().getBytes(), 0, sb.toString().getBytes().length);
		byteBuf.append(imageBytes, 0, imageBytes.length);
		byteBuf.append(endMark.getBytes(), 0, endMark.getBytes().length);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteBuf.toByteArray());
		post.setEntity(byteArrayEntity);

		String response = "";
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			public String handleResponse(HttpResponse response) throws IOException {
				return EntityUtils.toString(response.getEntity());
			}
		};
		try {
			Log.v("Debug", "PostRequest uploadURL: " + uploadURL);
			response = client.execute(post, responseHandler);
			Log.v("Debug", "response: " + response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return response;
	}

	/**
	 * Handles two reply shapes. A getAlbums array is searched for an exact title match, with the
	 * last match winning, and a createAlbum object is read directly for aid. Returns null for
	 * non-JSON text, a missing response key or no match.
	 */
	private String findAlbumId(String response, String albumTitle) {
		String albumId = null;
		JSONArray albums = null;
		JSONObject responseJson = null;
		try {
			responseJson = new JSONObject(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			albums = responseJson.getJSONArray("response");
		} catch (JSONException e) {
			Log.v("Debug", "aid from new album");
			try {
				albumId = ((JSONObject) responseJson.get("response")).getString("aid");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		if (albums != null)
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album;
				try {
					album = albums.getJSONObject(i);
					if (album.get("title").equals(albumTitle)) {
						albumId = album.getString("aid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return albumId;
	}

	/**
	 * Index 0 of the token array is the access token and index 2 the owner id; only the message is
	 * URI-encoded. A reply mentioning captcha hands the sid, image and original request to
	 * CaptchaDialog. The method returns false only when that reply lacks an error object.
	 */
	public boolean postToWall(String comment, String attachments) {
		String[] tokens = tokenStore.getTokenInfo();
		String accessToken = tokens[0];
		String owner_id = tokens[2];
		String request = "https://api.vk.com/method/wall.post?";
		request += "owner_id=" + owner_id + "&message="
				+ Uri.encode(comment)
				+ "&attachments=" + attachments + "&access_token="
				+ accessToken;
		Log.v("Send Request", request.replaceAll("access_token=[^&]*", "access_token=***"));

		String response = httpGet(request);
		if (response.contains("captcha")) {
			JSONObject json = null;
			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json = json.getJSONObject("error");
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
			if (json == null) {
				return false;
			}
			String captcha_sid = null;
			try {
				captcha_sid = json.getString("captcha_sid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String captcha_image = null;
			try {
				captcha_image = json.getString("captcha_img");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			CaptchaDialog.showCaptcha(captcha_image, captcha_sid, activity, request);
		}
		return true;
	}

	public boolean isGroupMember(String gid) {
		String request = "https://api.vk.com/method/groups.isMember?"
				+ String.format("group_id=%1$s&user_id=%2$s", gid,
						tokenStore.getUserId());
		boolean isTrue = isTrueResponse(request);
		return isTrue;
	}

	public boolean isAppUser() {
		String request = "https://api.vk.com/method/users.isAppUser?"
				+ String.format("uid=%1$s&access_token=%2$s",
						tokenStore.getUserId(), tokenStore.getAccessToken());
		boolean isTrue = isTrueResponse(request);
		return isTrue;
	}

	private boolean isTrueResponse(String request) {
		int requestInt = requestInt(request);
		return requestInt != 0;
	}

	/**
	 * A reply containing the text error, unparseable text, or httpGet's empty string all give 0,
	 * so isTrueResponse reports false. Otherwise values map by type: a numeric string to its
	 * number, an Integer as is, a boolean to 1 or 0, anything else to 0; e.g. true and "1" both
	 * give 1.
	 */
	private int requestInt(String request) {
		String pathToProfileInJSON = "response";
		String response = httpGet(request);

		try {
			if (!response.contains("error")) {
				JSONObject json = new JSONObject(response);
				Object jsonResponse = json.get(pathToProfileInJSON);

				if (jsonResponse instanceof String) {
					return Integer.parseInt((String) jsonResponse);
				} else if (jsonResponse instanceof Integer) {
					return (Integer) jsonResponse;
				} else if (jsonResponse instanceof Boolean) {
					return ((Boolean) jsonResponse).booleanValue() ? 1 : 0;
				}
			}
		} catch (JSONException e) {
			Log.e("VK", "Error while getting group JSON object");
			e.printStackTrace();
		}

		return 0;
	}

	public interface JoinCallback {
		public void onSuccess();

		public void onFailure();
	}

	/**
	 * Success only means the reply has no error substring, so httpGet's empty string after a
	 * network failure also calls onSuccess.
	 */
	public void joinGroup(String gid, final JoinCallback callback) {
		String request = "https://api.vk.com/method/groups.join?"
				+ String.format("gid=%1$s&access_token=%2$s", gid,
						tokenStore.getTokenInfo()[0]);
		String response = httpGet(request);

		if (response.contains("error")) {
			callback.onFailure();
		} else {
			callback.onSuccess();
		}
	}

	/**
	 * Each request stage returns false unless parseErrorCode gives -1, and a null title defaults
	 * to a fixed album name. postOnWall selects the wall or album method name and field at every
	 * stage.
	 */
	public boolean uploadPhoto(String comment, String attachments,
			byte[] imageBytes, boolean postOnWall, String albumTitle) {
		String[] tokens = tokenStore.getTokenInfo();
		String accessToken = tokens[0];
		String owner_id = tokens[2];

		// get albums array
		String request = "https://api.vk.com/method/photos.getAlbums?";
		request += "access_token=" + accessToken;
		String response = httpGet(request);
		int errorCode = parseErrorCode(response);
		if (errorCode != -1) {
			Log.e("VK",    "MessageBox Error");
			return false;
		}

		JSONObject responseJson = null;

		if (albumTitle == null) {
			albumTitle = "Game photos";
		}

		// An album is created only when the listing has no error and its text nowhere contains the
		// title. The createAlbum reply then replaces response, so findAlbumId reads the new aid
		// from it.
		if (!response.contains("error") && !response.contains(albumTitle)) {
			request = "https://api.vk.com/method/photos.createAlbum?";
			request += "&title=" + URLEncoder.encode(albumTitle);
			request += "&access_token=" + accessToken;
			response = httpGet(request);
			if (response.contains("aid")) {
				Log.v("Debug", "new album has been successfully created");
			}
		}

		String aid = findAlbumId(response, albumTitle);

		if (aid == null)
			return false;

		request = "https://api.vk.com/method/";
		if (postOnWall)
			request += "photos.getWallUploadServer?";
		else request += "photos.getUploadServer?";
		request += "aid=" + aid;
		request += "&access_token=" + accessToken;
		response = httpGet(request);
		errorCode = parseErrorCode(response);
		if (errorCode != -1) {
			Log.e("VK", "MessageBox Error");
			return false;
		}
		try {
			responseJson = new JSONObject(response);
		} catch (JSONException e) {
			Log.e("VK", "Error while getting albums");
			e.printStackTrace();
			return false;
		}
		String uploadUrl = null;
		try {
			uploadUrl = ((JSONObject) responseJson
					.get("response")).getString("upload_url");
			if (!quiet)
				Log.v("Debug", "url for photos: " + uploadUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// The upload reply carries server, hash and either photo for wall uploads or photos_list
		// otherwise; the photo data is URL-encoded for the save call.
		response = postMultipart(uploadUrl, imageBytes);
		errorCode = parseErrorCode(response);
		if (errorCode != -1) {
			Log.e("VK", "MessageBox Error");
			return false;
		}

		String server = null;
		String photos_list = null;
		String hash = null;
		try {
			JSONObject json = new JSONObject(response);
			server = json.getString("server");
			if (postOnWall)
				photos_list = URLEncoder.encode(json.getString("photo"));
			else photos_list = URLEncoder.encode(json.getString("photos_list"));
			hash = json.getString("hash");
			if (!quiet)
				Log.v("Debug", "success! server: " + server + " photos_list: "
						+ photos_list);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		request = "https://api.vk.com/method/";
		if (postOnWall)
			request += "photos.saveWallPhoto?";
		else request += "photos.save?";
		request += "aid=" + aid;
		request += "&server=" + server;
		if (postOnWall)
			request += "&photo=" + photos_list;
		else request += "&photos_list=" + photos_list;
		request += "&hash=" + hash;
		request += "&access_token=" + accessToken;
		response = httpGet(request);
		errorCode = parseErrorCode(response);
		if (errorCode != -1) {
			Log.e("VK", "MessageBox Error");
			return false;
		}
		try {
			responseJson = new JSONObject(response);
		} catch (JSONException e) {
			Log.e("VK", "in writing on wallPhoto");
			e.printStackTrace();
			return false;
		}
		String pid = null;
		try {
			// Takes the pid of the first saved photo. On the wall path the attachment is photo,
			// owner id, underscore, pid, then a comma and the caller's attachments, e.g. owner 42
			// and pid 7 give photo42_7.
			pid = ((JSONArray) responseJson.get("response")).getJSONObject(0).getString("pid");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// Photo processing finished
		// Go to post or edit station
		if (postOnWall)
			postToWall(comment, "photo" + owner_id + "_" + pid + "," + attachments);
		else {
			request = "https://api.vk.com/method/photos.edit?"
					+ "owner_id=" + owner_id
					+ "&pid=" + pid
					+ "&caption=" + URLEncoder.encode(comment)
					+ "&access_token=" + accessToken;
			response = httpGet(request);
		}
		// On the wall path response still holds the save reply, since postToWall's reply is not
		// kept; errors found here are only logged and true is still returned.
		errorCode = parseErrorCode(response);
		if (errorCode != -1) {
			Log.e("VK", "MessageBox Error");
		}
		return true;
	}

	/**
	 * Token array fields are 0 token, 1 lifetime in seconds, 2 user id and 3 save time in
	 * milliseconds. Age is in whole seconds, e.g. saved 3,600,000 ms ago gives 3600, valid for a
	 * lifetime of 86400. Empty fields with save time 0 mean no token, and a null array gives
	 * false.
	 */
	public boolean isTokenValid() {
		boolean isOK = false;
		String[] atInfo = tokenStore.getTokenInfo();
		if (atInfo == null)
			return isOK;
		long saveTime = Long.parseLong(atInfo[3]);
		long timeStamp = System.currentTimeMillis();
		timeStamp = (timeStamp - saveTime) / 1000;
		if (!quiet)
			Log.v("Debug", "expires time=" + String.valueOf(timeStamp));
		if (atInfo[0].equals("") & atInfo[1].equals("")
				& atInfo[2].equals("") & Long.parseLong(atInfo[3]) == 0) {
			isOK = false;
			if (!quiet)
				Log.v("Debug", "access token empty");
		} else if (timeStamp < Long.parseLong(atInfo[1])) {
			isOK = true;
			if (!quiet)
				Log.v("Debug", "access token ok");
		} else {
			isOK = false;
			if (!quiet)
				Log.v("Debug", "access token time expires out");
		}
		return isOK;
	}

	public void saveToken(String token, String expiresIn, String userId) {
		tokenStore.save(token, expiresIn, userId);
	}

	public void clearToken() {
		tokenStore.clear();
	}

}
