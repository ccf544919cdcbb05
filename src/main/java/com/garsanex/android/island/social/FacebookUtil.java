/*
 * Static helpers share one Facebook session and async runner to upload a game screenshot to the
 * user's photos, or to open the feed dialog that shares a link with an image URL. Both public
 * posting entry points check the session first. If it is not valid, they run a forced login dialog
 * and continue posting from its onComplete callback. Photo uploads are gated by the volatile
 * mUploading flag, which postImage sets and the upload listener clears. Results update profile
 * state and achievement counters, show alerts through the OpenGL view and refresh the activity
 * windows; the Facebook user id is requested whenever the profile still lacks one.
 */
package com.garsanex.android.island.social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.NaturalDeserializer;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.IslandActivity;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;

import org.cocos2d.nodes.CCDirector;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtil {

	/**
	 * Outcome of a feed post; onFailed is also called when the user cancels or the dialog reports
	 * an error.
	 */
	public interface PostListener {
		public void onSuccess();
		public void onFailed();
	}
	
	/**
	 * The one session used by every request and dialog here; the async runner wraps this same
	 * instance, so a login done through authorize is seen by both.
	 */
	private static Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    private static AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
    /**
     * Set by postToWallWithBitmap and read when the feed dialog completes; it goes back to false
     * only after the referral alert is shown, so a failed or cancelled post leaves it set for the
     * next completed post.
     */
    private static boolean ShowAlertAferPosting = false;
    
    private static final boolean COLLECT_USER_ID = true;
	
	/**
	 * Volatile because the upload listener clears it from the async runner's own thread while
	 * callers read it from theirs.
	 */
	private static volatile boolean mUploading = false;
	public static boolean isUploading()
	{
		return mUploading;
	}
	
	private static String FILENAME = "AndroidSSO_data";

	/**
	 * The profile id is filled in asynchronously by getUserId, so this stays true until that
	 * request has answered.
	 */
	private static boolean noFacebookUserId() {
		return ServiceLocator.getProfileState().getFacebookUserId() == null;
	}

	/**
	 * With a valid session the bitmap is uploaded straight away. Otherwise the user logs in first;
	 * after login the feed dialog is shown, and the upload follows once that dialog ends, whatever
	 * its result. Neither text nor tagPos may be null.
	 */
	public static void postBitmap( final Bitmap bi, final String text, final Point tagPos) {
		if (mFacebook.isSessionValid()) {
			postImage(bi,text, tagPos);
		} else {
			
			mFacebook.authorize(CCDirector.theApp, new String[] {
					"publish_stream","user_photos"}, Facebook.FORCE_DIALOG_AUTH, new LoginDialogAdapter() {
				@Override
				public void onComplete(Bundle values) {
					// Both outcomes do the same thing, so the screenshot upload goes ahead whether
					// or not the user shares the wall post.
					PostListener listener = new PostListener() {
						@Override
						public void onSuccess() {
							ServiceLocator.getProfileState().setLevelUpFacebookChecked(true);
							postImage(bi,text, tagPos);
						}

						@Override
						public void onFailed() {
							ServiceLocator.getProfileState().setLevelUpFacebookChecked(true);
							postImage(bi,text, tagPos);
						}
					};
					String fb_description = CCDirector.theApp.getString(R.string.fb_description);
					ServiceLocator.getProfileState().facebookRegistered();
			        // The share link depends only on the device language: "pt" gets the first link
			        // and every other language gets the second.
			        String fb_link = Locale.getDefault().getLanguage().equals("pt") ? "http://shortlink.example/fbp_ilha" : "http://shortlink.example/fbp_island";
					FacebookUtil.postToWallWithImage("Paradise Island", text, "https://ssl.gstatic.com/android/market/com.garsanex.android.island/hi-124-6",fb_link, listener,fb_description);}

			});
			
		}
	}

	
	/**
	 * If an upload is already running, this returns at once, so the new screenshot is dropped
	 * without being recycled. An empty text sends no message field.
	 */
	private static void postImage( final Bitmap bitmap ,final String text, final Point tagPos) {

		if (mUploading)
		{
			Log.e("fb","already uploading");
			return;
		}
		
		mUploading = true;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		// From here on only the JPEG bytes are used; the caller must not draw or compress this
		// bitmap again.
		bitmap.recycle();

		byte[] byte_arr = stream.toByteArray();

		Bundle params = new Bundle();
		if (!text.equals("")) {
			params.putString("message", text);
		}
		params.putByteArray("picture", byte_arr);

		// Asynchronous: mUploading stays true until PhotoUploadRequestListener finishes through
		// onComplete or showError.
		mAsyncRunner.request("me/photos", params, "POST", new PhotoUploadRequestListener(tagPos.x,tagPos.y), null);

		// Started alongside the upload rather than after it, so both requests can be in flight
		// together.
		if (noFacebookUserId())
			getUserId();
	}
	
	/**
	 * Shares the image URL and link through the feed dialog. No bitmap is involved. The alert flag
	 * is stored before any login so that it survives the login dialog; a fresh login also marks
	 * the profile as registered and level-up checked.
	 */
	public static void postToWallWithBitmap (final String title, final String text, final String image, final String link, final PostListener listener, boolean showAlertAfterPosting,final String des) {
		ShowAlertAferPosting = showAlertAfterPosting;
		if (mFacebook.isSessionValid()) {
			postToWallWithImage(title, text, image, link, listener,des);
		} else {
			mFacebook.authorize(CCDirector.theApp, new String[] {
					"publish_stream","user_photos"}, Facebook.FORCE_DIALOG_AUTH, new LoginDialogAdapter() {
				@Override
				public void onComplete(Bundle values) {
					ServiceLocator.getProfileState().facebookRegistered();
					ServiceLocator.getProfileState().setLevelUpFacebookChecked(true);
					postToWallWithImage(title, text, image, link, listener,des);}

			});
			
		}
	}
	
	/**
	 * An empty text leaves out the caption. The dialog is queued with the OpenGL view's post so
	 * that it is created on the UI thread, not on the caller's thread.
	 */
	private static void postToWallWithImage(final String header, final String text, final String image, final String link, final PostListener listener, final String description) {
		final Bundle params = new Bundle();
		params.putString("name", header);
		if (!text.equals("")) {
			params.putString("caption", text);
		}
		params.putString("picture", image);
		params.putString("link", link);
		params.putString("description", description);

		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			public void run() {
				mFacebook.dialog(CCDirector.theApp, "feed", params, new DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
						onFailure();
					}

					@Override
					public void onError(DialogError e) {
						onFailure();
					}

					// The listener and the posting counter are updated on every completion; only
					// the registration depends on a post_id being returned.
					@Override
					public void onComplete(Bundle values) {
						if (listener != null) {
							listener.onSuccess();
						}
						
						// A post_id in the result means the post was actually published
						if(values.containsKey("post_id"))
							ServiceLocator.getProfileState().facebookRegistered();
						
						AchievementsLogic.sharedLogic().addValue(1, "count_posting_facebook");
						if(ShowAlertAferPosting)
						{
							// The share time is stored only on the first share, while the counter
							// is still 0, before the increment below makes it 1.
							if (AchievementsLogic.sharedLogic().valueForCounter("count_fb_shared_code") == 0)
								ServiceLocator.getSocial().setTimeCodeShared(TimeSource.timeStatic(), 0);
							AchievementsLogic.sharedLogic().addValue(1, "count_fb_shared_code");
							GameCounters.instance().addValue(1,"counter_add_friend");
							final Activity context = CCDirector.sharedDirector().getActivity();
							String alertTitle = context.getString(R.string.infoTitleText);
							String alertButton = context.getString(R.string.buttonOkText);
							String alertText = context.getString(R.string.fb_after_sharing_referal_code);
							AlertLayer.showAlert(alertTitle, alertText, alertButton, null);
							ShowAlertAferPosting = false;
						}
					
						updateWindows();
					}

					@Override
					public void onCancel() {
						onFailure();
					}

					// Shared by error, Facebook error and cancel: windows are refreshed before the
					// listener runs, and no counters change.
					private void onFailure() {

						updateWindows();

						if (listener != null) {
							listener.onFailed();
						}
					}
				});
			}
		});
		
		// Runs right after the dialog is queued, without waiting for the user to finish it.
		if (noFacebookUserId())
			getUserId();
	}

	public static void updateWindows()
	{
        IslandActivity island = (IslandActivity)CCDirector.sharedDirector().getActivity();
        
        island.updateWindows();
	}
	
	/**
	 * True only for language "pt" together with country "BR"; any exception from the Game lookups
	 * yields false. A true result skips group tagging of uploaded photos.
	 */
	private static boolean isBrasil()
	{
		boolean result = false;
		try
		{
			if (Game.getLocale().equals("pt") && Game.getCountry().equals("BR"))
				result = true;
		}
		catch (Exception e) {}
		
		return result;
	}

	/**
	 * Forwards an activity result to the shared session so that a login started by authorize can
	 * finish.
	 */
	public static void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	
	/**
	 * Every outcome ends in onDialogClose, and only onError also shows a network alert. Subclasses
	 * that override onComplete without calling it skip the window refresh; in that case the feed
	 * dialog they open does the refresh when it closes.
	 */
	private static class LoginDialogAdapter implements DialogListener {
		@Override
		public void onComplete(Bundle values) {
			onDialogClose();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			onDialogClose();
		}

		@Override
		public void onError(DialogError e) {
			String title = CCDirector.theApp.getString(R.string.errorConnection);
			String button = CCDirector.theApp.getString(R.string.buttonCloseText);    	
			String text = CCDirector.theApp.getString(R.string.networkErrorText);
			
			AlertLayer.showAlert(title, text, button, null);
			onDialogClose();
		}

		@Override
		public void onCancel() {
			onDialogClose();
		}
			
		protected void onDialogClose() {
			FacebookUtil.updateWindows();
		}
	}
	
	/**
	 * The logout listener ignores every callback, so the result is never reported.
	 */
	public static void logout() {
		mAsyncRunner.logout(CCDirector.theApp, new LogoutRequestListener());
	}

	/**
	 * Asks only for the id field. Network errors, Facebook errors and unparsable responses leave
	 * the profile id null, so the next post asks again.
	 */
	private static void getUserId() {
		
		Bundle bundle = new Bundle();
		bundle.putString("fields", "id");
		
		mAsyncRunner.request("me", bundle, new RequestListener() {
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state)  {
			}
			
			@Override
			public void onComplete(String response, Object state) {
				
				String userId = null;
				
				try {
					JSONObject json = new JSONObject(response);
					userId = json.getString("id");
					
					ServiceLocator.getProfileState().setFacebookUserId(userId);
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}
		});
		
	}

	private static final class LogoutRequestListener implements RequestListener {
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
		}
		
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
		}
		
		@Override
		public void onFacebookError(FacebookError e, Object state)  {
		}
		
		@Override
		public void onComplete(String response, Object state) {

		}
	}

	private static final class WallPosteRequestListener implements RequestListener {
		PostListener _listener;
		
		public WallPosteRequestListener(PostListener listener) {
			_listener = listener;
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			if(_listener!= null)
			{
				_listener.onFailed();
			}
			showError();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			if(_listener!= null)
			{
				_listener.onFailed();
			}
			showError();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			if(_listener!= null)
			{
				_listener.onFailed();
			}
			showError();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)  {
			if(_listener!= null)
			{
				_listener.onFailed();
			}
			showError();
		}

		@Override
		public void onComplete(String response, Object state) {

			HashMap<String, Object> fb_data = null;
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
			Gson gson = gsonBuilder.create();
			try {
				fb_data = (HashMap<String, Object>) NaturalDeserializer.parse(response);
			 } catch(Exception ex) { }

			
			if(ShowAlertAferPosting)
			{
		        final Activity context = CCDirector.sharedDirector().getActivity();
				String title = context.getString(R.string.infoTitleText);
				String button = context.getString(R.string.buttonOkText);    	
				String text = context.getString(R.string.fb_after_sharing_referal_code);
				AlertLayer.showAlert(title, text, button, null);
				ShowAlertAferPosting = false;
			}
			
			if(_listener != null)
			{
				if(fb_data != null && !fb_data.containsKey("error"))
				{
					_listener.onSuccess();
				}
				else
				{
					_listener.onFailed();
				}
			}
		}

		private void showError() {
			if(_listener!= null)
			{
				_listener.onFailed();
			}
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
			{
				public void run() {
					final Activity context = CCDirector.sharedDirector().getActivity();
					String title = context.getString(R.string.error);
					String button = context.getString(R.string.buttonCloseText);    	
					String message = context.getString(R.string.errorConnection);
					
					AlertLayer.showAlert(title, message, button, null);
				}
			});
		}

	}
	
	/**
	 * Carries the tag position given to postImage. Completion and every error path both clear
	 * mUploading.
	 */
	private static final class PhotoUploadRequestListener implements RequestListener {
		
		int mTagPozX,mTagPozY;
		public PhotoUploadRequestListener(int x, int y)
		{
			mTagPozX = x;
			mTagPozY = y;
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			showError();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showError();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			showError();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)  {
			showError();
		}

		@Override
		public void onComplete(String response, Object state) {
			// Counted on every completion, even when the response cannot be parsed as JSON.
			AchievementsLogic.sharedLogic().addValue(1, "count_photos_made");
			
			mUploading = false;

			JSONObject photo = null;
			try {
				photo = new JSONObject(response);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			Bundle params = new Bundle();
			// Tag the uploaded photo with the game's group at the given position
			if (COLLECT_USER_ID && photo != null && photo.has("id") && !isBrasil())
			{
				Activity context = CCDirector.sharedDirector().getActivity();
				Resources resources = context.getResources();
				
				params.clear();
				params.putString("to", resources.getString(R.string.FB_GROUP_ID));
				params.putString("x", String.valueOf(mTagPozX));
				params.putString("y",String.valueOf(mTagPozY));
				
				try {
					String pid = photo.getString("id");
					String str = String.format("%s/tags", pid);
					String tags = mFacebook.request(str, params, "POST");
					Log.d("Facebook", "tagged " + tags);
				}
				catch (final Exception ex) {
					Log.d("FaceBook", "", ex);
				}
			}
			
			CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
			{
				public void run() {
					final Activity context = CCDirector.sharedDirector().getActivity();
					String title = context.getString(R.string.infoTitleText);
					String button = context.getString(R.string.buttonOkText);    	
					String text = context.getString(R.string.screenshotUploadedText);
					
					AlertLayer.showAlert(title, text, button, null);
				}});
		}

		/**
		 * Clears the flag so the next screenshot can upload, then posts the failure alert through
		 * the OpenGL view.
		 */
		private void showError() {
			mUploading = false;

			CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
			{
				public void run() {
					final Activity context = CCDirector.sharedDirector().getActivity();
					String title = context.getString(R.string.error);
					String button = context.getString(R.string.buttonCloseText);    	
					String text = context.getString(R.string.screenshotUploadedError);
					
					AlertLayer.showAlert(title, text, button, null);
				}});
		}


	}
	}
