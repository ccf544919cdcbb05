/*
 * Connects the native library behind the native methods with the Android view FzView. Its static
 * methods load images, resources and script modules into a local cache, send HTTP requests and
 * pass events to the view, then report results through native callbacks. All state is static and
 * shared: the view set by setFzViewInstance supplies context, host URI and controllers,
 * rendererVersion gates the native calls, and mScriptMap holds script variables that
 * runScriptResource fills, loadBitmap and loadResource substitute into URLs, and
 * setScriptEnvironment passes to native code. Most loading runs on new threads, so results arrive
 * later through listeners or callbacks.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResponseListener;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeHelper {
    /**
     * Limit applied by removeOldCache to each fzcache directory on its own: the newest files by
     * lastModified are kept and older ones are deleted.
     */
    private static final int CACHE_MAX_FILES_COUNT = 15;
    private static final String CACHE_FOLDER = "fzcache";
    /**
     * Size of each read in the batch parser. A boundary that is only partly matched at the end of
     * a chunk is moved to the start of the buffer, so the next read fills only the space after it.
     */
    private static final int FILE_BATCH_BUFFER_LENGTH = 1024;
    /**
     * Compared with the parsed URI scheme in loadBitmap; URLs with this scheme carry the image
     * inline as base64 instead of naming a file.
     */
    private static final String BASE64_PREFIX = "/data";
      /**
       * Scheme that makes loadResource copy the file out of the APK assets; every other URL is
       * resolved against the view's host and downloaded.
       */
      private static final String ASSETS_PREFIX = "file";
      /**
       * Prefix for the native environment names built in setScriptEnvironment; for example, the
       * key "speed" becomes "VAR_SPEED".
       */
      private static final String SCRIPT_VAR_PREFIX = "VAR_";
      /**
       * Key in the runScriptResource environment whose array lists extra modules to download;
       * every other key becomes a script variable.
       */
      private static final String REQUIRE_RESPONSE_FIELD = "require";
      /**
       * Path resolved against the host when two or more modules must be fetched; each module URL
       * is appended as a numbered query parameter.
       */
      private static final String FILE_BATCH_URI = "/static/batch";

      /**
       * Used by loadResource: onLoadSuccess receives the absolute path of the cached copy, and
       * onLoadError receives only the URL that failed.
       */
      private interface ResourceLoadListener {
        public void onLoadError(String url);
        public void onLoadSuccess(String url, String path);
      }
      private static final Logger logger = Logger.getLogger("NativeHelper");
      /**
       * Null until setFzViewInstance runs. While it is null, every method that needs context, host
       * or controllers either does nothing or returns a default such as null, 0 or 1.0.
       */
      private static FzView mFzViewSharedInstance = null;
      /**
       * Variables keyed by name. runScriptResource writes them, loadBitmap and loadResource
       * replace "{name}" in URLs with their values, and setScriptEnvironment sends them to native
       * code. A null value marks a variable left over from an earlier run; substitution skips it
       * and setScriptEnvironment removes it.
       */
      private static HashMap<String, Object> mScriptMap = new HashMap<String, Object>();

      /**
       * One-shot flag: only the first non-null view passed to setFzViewInstance in the process
       * starts the cache cleanup.
       */
      private static boolean cleanCacheDirectory = true;

      /**
       * Default listener for the one-argument loadResource. It reports success as 1 with the
       * cached path and failure as 0 with an empty path.
       */
      private static ResourceLoadListener nativeLoadCompletedListener = new ResourceLoadListener() {

        @Override
        public void onLoadSuccess(String url, String path) {
            nativeResourceLoadedCallback(url, path, 1);
        }

        @Override
        public void onLoadError(String url) {
            nativeResourceLoadedCallback(url, "", 0);
        }
    };

      /**
       * The int results are read in three places. closeEvent and isNativeWindowActive count a
       * value above zero as success, and runScriptResource treats a zero from
       * nativeRunScriptResource as a failed run and retries. The other returned ints are ignored.
       */
      private static native int nativeCloseAll();
      private native static void nativeInitBitmapData(Bitmap bitmap, String url);
      private native static void nativeResourceLoadedCallback(String url, String path, int success);
      private native static int nativeRunScriptResource(String url);
      private native static void nativeHttpRequestCallback(int callbackId, int errorCode, String response);
      private native static int nativeSetIntEnv(String name, int value);
      private native static int nativeSetStringEnv(String name, String value);
      private native static int nativeSetFloatEnv(String name, float value);
      private native static int nativeSetNullEnv(String name);
      private native static int nativeSetBoolEnv(String name, boolean value);
      private native static int nativeDirectorIsActive();

      /**
       * Asks native code to close everything; returns false if no renderer version is set or the call fails.
       */
      public static boolean closeEvent() {
          boolean result = false;
          if(rendererVersion>0) {
              try {
                  if(nativeCloseAll()>0) {
                      result = true;
                  }
              } catch(Exception ex){ }
          }
          return result;
      }

      /**
       * Returns null when no view is set, so callers that open assets need a view first.
       */
      public static AssetManager getAssets() {
          AssetManager result = null;
          Context context = getContext();
          if(context != null){
              result = context.getAssets();
          }
          return result;
      }

      public static Context getContext() {
          Context result = null;
          if(mFzViewSharedInstance != null) {
              result = mFzViewSharedInstance.getContext();
          }
          return result;
      }

      /**
       * Falls back to 1.0, meaning no scaling, when there is no view; otherwise it returns the
       * density from the view's resources, such as 2.0 on a screen at twice the baseline density.
       */
      public static float getDisplayDensity() {
          float result = 1.0f;
          Context context = getContext();
          if(context != null) {
              DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
              result = displayMetrics.density;
          }
          return result;
      }

      public static FzView getFzView() { return mFzViewSharedInstance; }

      /**
       * Returns 1 or 0 instead of a boolean; the result is also 0 when no view is set.
       */
      public static int getIsNotificationsAllowed() {
          FzView fzView = getFzView();
          int result = 0;
          if(fzView != null && fzView.getController().getNotificationsAllowed()) {
              result = 1;
          }
          return result;
      }

      /**
       * Same pattern as getIsNotificationsAllowed, reading the controller's push setting.
       */
      public static int getIsPushesAllowed() {
          FzView fzView = getFzView();
          int result = 0;
          if(fzView != null && fzView.getController().getPushesAllowed()) {
              result = 1;
          }
          return result;
      }

      /**
       * Zero means no renderer. runScriptResource requires a nonzero value, while closeEvent and
       * isNativeWindowActive require a positive one.
       */
      private static int rendererVersion = 0;
      public static int getRendererVersion() { return rendererVersion; }

      /**
       * Decodes the image named by url into an ARGB_8888 bitmap and hands it to
       * nativeInitBitmapData, keyed by the unmodified url. Failures are reported by passing a null
       * bitmap for the same url.
       */
      public static void loadBitmap(final String url) {
          Uri uri = Uri.parse(url);
          if(BASE64_PREFIX.equals(uri.getScheme())) {
              new Thread(new Runnable() {
                  @Override
                  public void run() {
                      try {
                          // Replaces each "{name}" with its variable; for example, with lang set
                          // to "en", "img/{lang}/a.png" becomes "img/en/a.png".
                          String textureUrl = url;
                          for (String name : mScriptMap.keySet()) {
                              textureUrl = mScriptMap.get(name) == null ? textureUrl : textureUrl.replace("{" + name + "}", mScriptMap.get(name).toString());
                          }
                          if(textureUrl.startsWith("//")) textureUrl = textureUrl.substring(1);
                          // Removes the "/data:type/subtype;base64," header so that only the
                          // base64 payload reaches the decoder.
                          String base64image = textureUrl.replaceFirst("/data:(\\S+)/(\\S+);base64,", "");
                          // Base64InputStream decodes while BitmapFactory reads, so the decoded
                          // bytes are never held as a separate array.
                          InputStream byteStream = new Base64InputStream(new ByteArrayInputStream(base64image.getBytes()));
                          BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                          bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                          // decodeStream returns null for data it cannot decode, and that null is
                          // passed on just like a failure.
                          Bitmap bmp = BitmapFactory.decodeStream(byteStream, null, bitmapFactoryOptions);
                          nativeInitBitmapData(bmp, url);
                      } catch (OutOfMemoryError ex) {
                          logger.log(Level.SEVERE, "Out of Memory error on loading texture from base64 "+ url, ex);
                          nativeInitBitmapData(null, url);
                      } catch (Exception ex) {
                          nativeInitBitmapData(null, url);
                      }
                  }
              }).start();
          } else {
              // Any other URL goes through the loadResource cache, and the bitmap is then decoded
              // from the cached file's path.
              loadResource(url, new ResourceLoadListener() {
                  @Override
                  public void onLoadError(String url) {
                      logger.log(Level.SEVERE, "Error on loading texture "+ url);
                      nativeInitBitmapData(null, url);
                  }

                  @Override
                  public void onLoadSuccess(String url, String path) {
                      try {
                          BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                          bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                          Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapFactoryOptions);
                          nativeInitBitmapData(bitmap, url);
                      } catch (OutOfMemoryError ex) {
                          logger.log(Level.SEVERE, "Out of Memory error on loading texture image " + url, ex);
                          nativeInitBitmapData(null, url);
                      }
                  }
              });
          }
      }

      /**
       * Reports the result to nativeResourceLoadedCallback through the shared default listener.
       */
      public static void loadResource(String resourceUrl) {
        loadResource(resourceUrl, nativeLoadCompletedListener);
    }

    /**
     * Makes the resource available as a local cache file, then calls the listener with that file's
     * path. "file" URLs are copied from the assets. Other URLs get variable substitution and are
     * resolved against the host; a readable cached copy is reused, otherwise the file is
     * downloaded.
     */
    public static void loadResource(final String resourceUrl, final ResourceLoadListener listener) {
        Uri uri = Uri.parse(resourceUrl);
        if(ASSETS_PREFIX.equals(uri.getScheme())){
            final String fileName = uri.getPath().replaceFirst("^/", "");
            new Thread(new Runnable(){
                public void run(){
                    // The cache key is the full resource URL, not the asset name. Without a
                    // context getCacheFile returns null, and then the listener is not called.
                    File cacheFile = getCacheFile(resourceUrl);
                    if(cacheFile != null) {
                        if(!cacheFile.exists() || !cacheFile.canRead()) {
                            try {
                                InputStream inputStream = getAssets().open(fileName);
                                OutputStream outputStream = new FileOutputStream(cacheFile);
                                IOUtils.copy(inputStream, outputStream);
                                outputStream.flush();
                                inputStream.close();
                                outputStream.close();
                            } catch (IOException ex) {
                                logger.log(Level.SEVERE, MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", ex.getMessage(), resourceUrl), ex);
                                ex.printStackTrace();
                                listener.onLoadError(resourceUrl);
                                return;
                            }
                        }
                        listener.onLoadSuccess(resourceUrl, cacheFile.getAbsolutePath());
                    }
                }
            }).start();
        } else {
            String textureUrl = resourceUrl;
            for (String name : mScriptMap.keySet()){
                textureUrl = mScriptMap.get(name) == null ? textureUrl : textureUrl.replace("{" + name + "}", mScriptMap.get(name).toString());
            }
            // A leading "//" would make resolve read the next segment as a host name, so it is cut
            // to one slash to keep the path relative to the view's host.
            if(textureUrl.startsWith("//")) {
                textureUrl = textureUrl.substring(1);
            }
            FzView fzView = getFzView();
            if(fzView != null) {
                // Everything except "/&?#=" is percent-encoded, so the path and query structure
                // survive; "img/a b.png?v=2" becomes "img/a%20b.png?v=2" before resolving. The
                // resulting absolute URL is also the cache key.
                final String remoteUrl = fzView.getHost().resolve(Uri.encode(textureUrl, "/&?#=")).toString();
                final File cacheFile = getCacheFile(remoteUrl);
                // Even a cache hit is answered on a new thread, so this branch also calls the
                // listener off the caller's thread, as the download path does.
                if(cacheFile != null && cacheFile.exists() && cacheFile.canRead()) {
                    new Thread(new Runnable(){
                        public void run(){
                            listener.onLoadSuccess(resourceUrl, cacheFile.getAbsolutePath());
                        }
                    }).start();
                } else {
                    HttpResponseListener responseListener = new HttpResponseListener() {
                        @Override
                        public void onHttpSuccess(HttpResponseData httpResponse) {
                            // A response that is not OK is only logged here and then falls through
                            // to onLoadError below.
                            if (httpResponse.result != HttpResultType.OK) {
                                logger.log(Level.SEVERE, MessageFormat.format("Http error ({0}) occured while trying to load resource {1}", httpResponse.returnCode, remoteUrl));
                            } else {
                                try {
                                    InputStream inputStream = httpResponse.responseData.getEntity().getContent();
                                    // If no cache file could be obtained, the body is not read and
                                    // the code falls through to onLoadError.
                                    if (cacheFile != null) {
                                        OutputStream outputStream = new FileOutputStream(cacheFile);
                                        IOUtils.copy(inputStream, outputStream);
                                        outputStream.flush();
                                        inputStream.close();
                                        outputStream.close();
                                        listener.onLoadSuccess(resourceUrl, cacheFile.getAbsolutePath());
                                        // This return skips onLoadError; every other outcome of
                                        // onHttpSuccess reaches it.
                                        return;
                                    }
                                } catch (IllegalStateException ex) {
                                    logger.log(Level.SEVERE, MessageFormat.format("LoadResource IllegalStateException {0} occured while loading: {1}", ex.getMessage(), remoteUrl), ex);
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    logger.log(Level.SEVERE, MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", ex.getMessage(), remoteUrl), ex);
                                    ex.printStackTrace();
                                    // Deletes the half-written file; the cache-hit check only
                                    // tests exists and canRead, so leaving the file would pass a
                                    // truncated copy to later calls.
                                    if (cacheFile.exists()) {
                                        cacheFile.delete();
                                    }
                                }
                            }
                            listener.onLoadError(resourceUrl);
                        }

                        @Override
                        public void onHttpError(HttpResponseData httpResponse) {
                            logger.log(Level.SEVERE, MessageFormat.format("LoadResource http error {0} occured while loading: {1}", httpResponse.result.toString(), remoteUrl));
                            listener.onLoadError(resourceUrl);
                        }
                    };
                    HttpManager.getInstance().executeHttpLoadInNewThread(remoteUrl, responseListener);
                }
            }
        }
    }
      /**
       * Both notify methods forward to the view's observable and do nothing when no view is set.
       */
      public static void notifyOfferDidHide() {
          FzView fzView = getFzView();
          if(fzView != null) {
              fzView.getObservable().onOfferHide();
          }
      }
      public static void notifyOfferDidShow() {
          FzView fzView = getFzView();
          if(fzView != null) {
              fzView.getObservable().onOfferShow();
          }
      }
      /**
       * The script runs in the hidden controller, not the visible one.
       */
      public static void runJsInInvisibleWebView(String js) {
          FzView fzView = getFzView();
          if(fzView != null) {
              fzView.getControllerHidden().executeJs(js);
          }
      }
      /**
       * Downloads a script module and its required modules into the cache if needed, then runs it natively.
       * @param resource - url of the script module, or a JSON object with "url" and optional "modified" fields.
       * @param environment - optional JSON with script variables and a "require" list of related modules.
       */
      public static void runScriptResource(final String resource, String environment) {
          // Does nothing while rendererVersion is 0.
          if(rendererVersion != 0) {
              // Long.MAX_VALUE exceeds any lastModified value, so when no "modified" field is
              // given the main script is always downloaded again.
              long lastUpdateTimeLimit = Long.MAX_VALUE;
              String scriptUrl = resource;
              final ArrayList<String> requirements = new ArrayList<String>();
              FzView fzView = getFzView();
              if(fzView != null) {
                  final URI host = fzView.getHost();
                  // A value containing braces is parsed as JSON of the form
                  // {"url":"main.lua","modified":1000}; a parse error logs and abandons the call.
                  if (scriptUrl.contains("{") && scriptUrl.contains("}")) {
                      try {
                          JSONObject jsonObject = new JSONObject(scriptUrl);
                          scriptUrl = jsonObject.getString("url");
                          if (jsonObject.has("modified")) {
                              lastUpdateTimeLimit = jsonObject.getLong("modified");
                          }
                      } catch (JSONException ex) {
                          logger.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", ex.getMessage()), ex);
                          return;
                      }
                  }

                  // The main script is queued when there is no cache file or the file is older
                  // than the limit. lastModified is 0 for a missing file. With modified 1000, a
                  // copy stamped 2000 is kept, while one stamped 500 is deleted and queued.
                  File cacheFile = getCacheFile(host.resolve(scriptUrl).toString());
                  if (cacheFile == null || lastUpdateTimeLimit > cacheFile.lastModified()) {
                      requirements.add(scriptUrl);
                      if (cacheFile != null && cacheFile.exists()) {
                          cacheFile.delete();
                      }
                  }
                  // Existing variables are set to null rather than removed. Any variable this
                  // environment does not set again stays null, so setScriptEnvironment sends it as
                  // null and then drops it.
                  for (String name : mScriptMap.keySet()) {
                      mScriptMap.put(name, null);
                  }

                  if (environment != null && !environment.equals("")) {
                      try {
                          JSONObject jsonObject = new JSONObject(environment);
                          Iterator<?> keys = jsonObject.keys();
                          while (keys.hasNext()) {
                              Object key = keys.next();
                              if (key instanceof String) {
                                  // Each entry in the "require" array is an object with "url" and
                                  // an optional "modified". It is queued unless a cached copy
                                  // exists that is at least as new as "modified". With modified
                                  // 5000, a copy stamped 6000 is skipped and one stamped 4000 is
                                  // deleted and queued. An existing copy of an entry without
                                  // "modified" is always replaced.
                                  if (REQUIRE_RESPONSE_FIELD.equals(key)) {
                                      JSONArray jsonArray = jsonObject.getJSONArray(REQUIRE_RESPONSE_FIELD);
                                      if (jsonArray.length() > 0) {
                                          for (int i = 0; i < jsonArray.length(); i++) {
                                              JSONObject fileObject = jsonArray.getJSONObject(i);
                                              if (fileObject.has("url")) {
                                                  String url = fileObject.getString("url");
                                                  File rfile = getCacheFile(host.resolve(url).toString());
                                                  if (rfile == null || !rfile.exists()) {
                                                      // add to download
                                                  } else {
                                                      if (fileObject.has("modified")) {
                                                          long modified = fileObject.getLong("modified");
                                                          if (rfile.lastModified() < modified) {
                                                              rfile.delete();
                                                          } else {
                                                              continue;
                                                          }
                                                      } else {
                                                          rfile.delete();
                                                      }
                                                  }
                                                  requirements.add(url);
                                              }
                                          }
                                      }
                                  } else {
                                      // Every other key is stored with its JSON value, such as a
                                      // String, Integer, Double or Boolean, for substitution and
                                      // setScriptEnvironment.
                                      mScriptMap.put((String) key, jsonObject.get((String) key));
                                  }
                              }
                          }
                      } catch (JSONException ex) {
                          // The call is abandoned before anything runs, but variables stored
                          // before the error stay in mScriptMap.
                          logger.log(Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", ex.getMessage()), ex);
                          return;
                      }
                  }

                  // When nothing needs downloading, the script is run at once, and the worker
                  // starts only if that run returns 0. Because of the short-circuit, no run is
                  // attempted here when downloads are pending.
                  if (requirements.size() > 0 || nativeRunScriptResource(scriptUrl) == 0) {
                      final String url = scriptUrl;
                      new Thread(new Runnable() {
                          @Override
                          public void run() {
                              // Two or more modules share one batch request and exactly one uses a
                              // plain load. With none queued, meaning the cached script failed to
                              // run, the worker goes straight to the retries.
                              if (requirements.size() > 1) {
                                  HttpManager httpManager = HttpManager.getInstance();
                                  // For example, ["main.lua","lib.lua"] gives the host's
                                  // "/static/batch?1=main.lua&2=lib.lua".
                                  String batchUrl = host.resolve(FILE_BATCH_URI).toString();
                                  batchUrl += "?";
                                  for (int i = 0; i < requirements.size(); i++) {
                                      if (i > 0) {
                                          batchUrl += "&";
                                      }
                                      batchUrl += Integer.toString(i + 1) + "=" + requirements.get(i);
                                  }
                                  File tmpFile = null;
                                  try {
                                      // executeHttpLoad is used synchronously here, since this
                                      // already runs on a worker thread; the body is parsed as a
                                      // stream.
                                      InputStream inputStream = httpManager.executeHttpLoad(batchUrl).responseData.getEntity().getContent();

                                      // The batch starts with a boundary line; each file follows as its url line
                                      // and its content, terminated by the boundary.
                                      byte[] batchBuffer = new byte[FILE_BATCH_BUFFER_LENGTH];
                                      int batchBufferLength;
                                      byte separator = Character.getDirectionality('\n');
                                      int offset, nextOffset, boundaryIndex = 0;
                                      OutputStream outputStream = null;
                                      byte[] separatorBuffer = null;
                                      boolean hasData;

                                      // Parser states: a null separatorBuffer means the boundary
                                      // is not read yet, a null outputStream means a URL line is
                                      // expected, and otherwise file content is being copied.
                                      // boundaryIndex counts the boundary bytes matched so far and
                                      // is also the buffer index where the next read starts.
                                      for (boolean done = false; !done; ) {
                                          offset = 0;
                                          // Reads after any carried boundary bytes; at end of
                                          // stream, the open file is closed and the loop ends.
                                          batchBufferLength = inputStream.read(batchBuffer, boundaryIndex, FILE_BATCH_BUFFER_LENGTH - boundaryIndex);
                                          if (batchBufferLength > 0) {
                                              batchBufferLength += boundaryIndex;
                                              hasData = true;
                                          } else {
                                              done = true;
                                              hasData = false;
                                              if (outputStream != null) {
                                                  outputStream.close();
                                              }
                                          }
                                          while (hasData) {
                                              // The bytes up to the first separator byte become
                                              // the boundary, and offset++ skips the separator
                                              // itself.
                                              if (separatorBuffer == null) {
                                                  for (; offset < batchBufferLength; offset++) {
                                                      if (batchBuffer[offset] == separator) {
                                                          break;
                                                      }
                                                  }
                                                  separatorBuffer = Arrays.copyOf(batchBuffer, offset);
                                                  offset++;
                                              } else if (outputStream == null) {
                                                  for (nextOffset = offset; nextOffset < batchBufferLength; nextOffset++) {
                                                      if (batchBuffer[nextOffset] == separator) {
                                                          break;
                                                      }
                                                  }
                                                  final String urlToSave = new String(Arrays.copyOfRange(batchBuffer, offset, nextOffset));
                                                  offset = nextOffset;
                                                  tmpFile = getCacheFile(host.resolve(urlToSave).toString());
                                                  if (tmpFile != null && (tmpFile.exists() || tmpFile.createNewFile()) && tmpFile.canWrite()) {
                                                      outputStream = new FileOutputStream(tmpFile);
                                                      offset++;
                                                  } else {
                                                      // If the file cannot be created or written, this
                                                      // chunk stops being parsed, and done is set when
                                                      // bytes remain, which ends the whole batch.
                                                      hasData = false;
                                                      if (offset < batchBufferLength) {
                                                          done = true;
                                                      }
                                                  }
                                              } else if (offset + boundaryIndex != batchBufferLength) {
                                                  // With no partial match, bytes are copied until one
                                                  // equals the boundary's first byte. That byte is not
                                                  // written, and boundaryIndex 1 records that it
                                                  // matched.
                                                  if (boundaryIndex == 0) {
                                                      for (nextOffset = offset; nextOffset < batchBufferLength; nextOffset++) {
                                                          if (batchBuffer[nextOffset] == separatorBuffer[0]) {
                                                              break;
                                                          }
                                                          outputStream.write(batchBuffer[nextOffset]);
                                                      }
                                                      offset = nextOffset;
                                                      if (nextOffset < batchBufferLength) {
                                                          boundaryIndex = 1;
                                                      }
                                                  } else {
                                                      // Continues matching the boundary. On a mismatch,
                                                      // the matched prefix and the mismatching byte are
                                                      // written as content and matching restarts after
                                                      // them. With boundary "--b", input "--x" matches
                                                      // twice, then fails on "x", writes "--x" and moves
                                                      // offset past it.
                                                      nextOffset = offset;
                                                      while (nextOffset + boundaryIndex < batchBufferLength &&
                                                              boundaryIndex > 0 && boundaryIndex < separatorBuffer.length) {
                                                          if (batchBuffer[nextOffset + boundaryIndex] == separatorBuffer[boundaryIndex]) {
                                                              boundaryIndex++;
                                                          } else {
                                                              boundaryIndex++;
                                                              outputStream.write(batchBuffer, nextOffset, boundaryIndex);
                                                              offset = boundaryIndex + nextOffset;
                                                              boundaryIndex = 0;
                                                          }
                                                      }
                                                      // The full boundary has matched, so the file is
                                                      // closed and offset skips the boundary plus the
                                                      // separator byte after it, ready for the next URL
                                                      // line.
                                                      if (boundaryIndex == separatorBuffer.length) {
                                                          outputStream.close();
                                                          offset = boundaryIndex + 1 + nextOffset;
                                                          boundaryIndex = 0;
                                                          tmpFile = null;
                                                          outputStream = null;
                                                      }
                                                  }
                                              } else {
                                                  // A boundary prefix reaches the end of the chunk, so
                                                  // its bytes are moved to the start of the buffer.
                                                  // The next read appends after them, and moving
                                                  // offset to the end finishes this chunk.
                                                  for (int i = 0; i < boundaryIndex; i++) {
                                                      batchBuffer[i] = batchBuffer[batchBufferLength - boundaryIndex + i];
                                                  }
                                                  offset += boundaryIndex;
                                              }
                                              if (offset >= batchBufferLength) {
                                                  hasData = false;
                                              }
                                          }
                                      }
                                  } catch (IOException ex) {
                                      logger.log(Level.SEVERE, MessageFormat.format("LoadBatch IoException {0} occured while loading: {1}", ex.getMessage(), batchUrl), ex);
                                      // Only the file being written when the error hit is deleted,
                                      // so it is not taken as cached; files already finished in
                                      // this batch stay.
                                      if (tmpFile != null && tmpFile.exists()) {
                                          tmpFile.delete();
                                      }
                                  }
                              } else if (requirements.size() == 1) {
                                  HttpManager httpManager = HttpManager.getInstance();
                                  String moduleUrl = host.resolve(requirements.get(0)).toString();
                                  File moduleFile = getCacheFile(moduleUrl);
                                  if (moduleFile != null) {
                                      try {
                                          InputStream inputStream = httpManager.executeHttpLoad(moduleUrl).responseData.getEntity().getContent();
                                          OutputStream outputStream = new FileOutputStream(moduleFile);
                                          IOUtils.copy(inputStream, outputStream);
                                          outputStream.flush();
                                          inputStream.close();
                                          outputStream.close();
                                      } catch (IOException ex) {
                                          logger.log(Level.SEVERE, MessageFormat.format("LoadOne IoException {0} occured while loading: {1}", ex.getMessage(), moduleUrl), ex);
                                          if (moduleFile.exists()) {
                                              moduleFile.delete();
                                          }
                                      }
                                  }
                              }
                              // Makes up to five native attempts with 15 seconds between them.
                              // Failures step attempts from 5 down to 1 with a sleep each time;
                              // the fifth failure takes it to 0 and sends KDVEventNotFound to the
                              // event controller. That is at most four sleeps, or 60 seconds. A
                              // success ends the loop with no event.
                              for (int attempts = 5; attempts > 0 && nativeRunScriptResource(url) == 0; ) {
                                  attempts--;
                                  if (attempts > 0) {
                                      try {
                                          Thread.sleep(15000);
                                      } catch (InterruptedException ie) {
                                      }
                                  } else {
                                      final int KDVEventNotFound = 123;
                                      fzView.getControllerEvent().callbackShowEvent(KDVEventNotFound);
                                  }
                              }
                          }
                      }).start();
                  }
              }
          }
    }
      /**
       * Forwards a command to the hidden web view, skipping commands that contain "setResource(".
       */
      public static void sendCommandToInvisibleWebView(String json) {
          if (!json.contains("setResource(")) {
              FzView fzView = getFzView();
              if (fzView != null) {
                  fzView.getControllerHidden().command(json);
              }
          }
      }
      /**
       * Passes the code to the event controller's callbackShowEvent, the same path
       * runScriptResource uses for KDVEventNotFound.
       */
      public static void sendErrorCodeToInvisibleWebView(int errorCode) {
          FzView fzView = getFzView();
          if(fzView != null){
              fzView.getControllerEvent().callbackShowEvent(errorCode);
          }
      }
      /**
       * Resolves urlPart against the host and sends a GET when isGetRequest is 1, otherwise a POST
       * of postData's bytes in the default charset. Every outcome ends in one
       * nativeHttpRequestCallback tagged with callbackId.
       */
      public static void sendHttpRequest(String urlPart, int isGetRequest, String headers, String postData, int callbackId) {
          FzView fzView = getFzView();
          if(fzView != null) {
              String url = fzView.getHost().resolve(urlPart).toString();
              HttpManager httpManager = HttpManager.getInstance();
              HttpRequestConfig config = null;
              // headers is a JSON object mapping names to values, and "" means no headers. If
              // parsing fails, config stays null and the request is sent without headers.
              if(!headers.equals("")){
                  try {
                      JSONObject headersObject = new JSONObject(headers);
                      Iterator keys = headersObject.keys();
                      config = new HttpRequestConfig();
                      while(keys.hasNext()){
                          String headerName = keys.next().toString();
                          config.addHeader(new HttpRequestHeader(headerName, headersObject.optString(headerName)));
                      }
                  } catch(JSONException ex){
                      logger.log(Level.SEVERE, MessageFormat.format("SendHttpRequest JSONException {0} occured while parsing headers: {1}", ex.getMessage(), headers));
                  }
              }
              HttpResponseListener responseListener = new HttpResponseListener() {
                  @Override
                  public void onHttpSuccess(HttpResponseData httpResponse) {
                      // Only an OK result passes the body on; any other result passes the return
                      // code with an empty body.
                      if(HttpResultType.OK.equals(httpResponse.result)){
                          nativeHttpRequestCallback(callbackId, httpResponse.returnCode, httpResponse.response);
                      } else {
                          nativeHttpRequestCallback(callbackId, httpResponse.returnCode, "");
                      }
                  }
          
                  @Override
                  public void onHttpError(HttpResponseData httpResponse) {
                      // Network errors become 1001 and unexpected errors 1002; any other error
                      // type keeps the HTTP return code.
                      int returnCode = httpResponse.returnCode;
                      if (HttpResultType.NETWORK_ERROR.equals(httpResponse.result)) {
                          returnCode = 1001;
                      } else if (HttpResultType.UNEXPECTED_ERROR.equals(httpResponse.result)) {
                          returnCode = 1002;
                      }
                      nativeHttpRequestCallback(callbackId, returnCode, "");
                  }
              };
              if(isGetRequest == 1) {
                  httpManager.executeHttpGetInNewThread(url, responseListener, null, config);
              } else {
                  httpManager.executeHttpPostInNewThread(url, responseListener, postData.getBytes(), config);
              }
          }
      }

      public static void setRendererVersion(int version) {
          rendererVersion = version;
      }

      /**
       * Sends each variable through the setter that matches its type: String, Double (narrowed to
       * float), Float, Boolean or Integer; other types get no native call. A null is sent with
       * nativeSetNullEnv and then removed from the map. The removal happens after the loop because
       * removing during keySet iteration would throw ConcurrentModificationException.
       */
      public static void setScriptEnvironment() {
        ArrayList<String> errVarNames = new ArrayList<String>();
        for (String name : mScriptMap.keySet()) {
            Object value = mScriptMap.get(name);
            String generatedName = SCRIPT_VAR_PREFIX + name.toUpperCase(Locale.getDefault());
            if (value == null) {
                nativeSetNullEnv(generatedName);
                errVarNames.add(name);
            } else if (value instanceof String) {
                nativeSetStringEnv(generatedName, value.toString());
            } else if (value instanceof Double) {
                nativeSetFloatEnv(generatedName, ((Double) value).floatValue());
            } else if (value instanceof Float) {
                nativeSetFloatEnv(generatedName, (Float) value);
            } else if (value instanceof Boolean) {
                nativeSetBoolEnv(generatedName, (Boolean) value);
            } else if (value instanceof Integer) {
                nativeSetIntEnv(generatedName, (Integer) value);
            }
        }
        for (String errVar : errVarNames) {
            mScriptMap.remove(errVar);
        }
    }
      /**
       * Same gating as closeEvent: native code is asked only when rendererVersion is positive, and
       * an Exception yields false.
       */
      static boolean isNativeWindowActive() {
          boolean result = false;
          if(rendererVersion>0) {
              try {
                  if(nativeDirectorIsActive()>0) {
                      result = true;
                  }
              } catch(Exception ex){}
          }
          return result;
      }

      /**
       * Passing null clears the view, which turns the view-dependent methods into no-ops. The
       * first non-null view starts removeOldCache on a background thread.
       */
      static void setFzViewInstance(FzView fzView) {
          mFzViewSharedInstance = fzView;
          if(mFzViewSharedInstance != null && cleanCacheDirectory) {
              cleanCacheDirectory = false;
              new Thread(new Runnable() {
                  @Override
                  public void run() {
                      removeOldCache();
                  }
              }).start();
          }
      }

      /**
       * Uses the external cache when external storage is mounted, but names ending in .lua, .vsh
       * or .fsh always go to the internal cache. The file name is the hex form of String.hashCode,
       * so "a", whose hash is 97, becomes "61". Only the fzcache folder is created here, never the
       * file, and the result is null without a context.
       */
      private static File getCacheFile(String name) {
        String state = Environment.getExternalStorageState();
        Context context = getContext();
        if(context == null) return null;
        File baseDir = state.equals(Environment.MEDIA_MOUNTED) && !name.endsWith(".lua") && !name.endsWith(".vsh") && !name.endsWith(".fsh")
                ? context.getExternalCacheDir() : context.getCacheDir();

        File fzCacheDir = new File(baseDir, CACHE_FOLDER);
        if (!fzCacheDir.exists()) fzCacheDir.mkdirs();

        String fileName = Integer.toHexString(name.toString().hashCode());
        return new File(fzCacheDir, fileName);
    }

      /**
       * Fills a row-major ARGB array with stride equal to the width: a 4x3 bitmap gives 12 ints,
       * and pixel (x, y) is at y*4+x. A null bitmap or an OutOfMemoryError yields null.
       */
      private static int[] getPixels(Bitmap bitmap) {
          int[] argb = null;
          if (bitmap != null) {
              try {
                  argb = new int[bitmap.getWidth() * bitmap.getHeight()];
                  bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
              } catch (OutOfMemoryError ex) {
                  logger.log(Level.SEVERE, "Out of Memory error on loading texture image", ex);
                  argb = null;
              }
          }
          return argb;
      }

      /**
       * Trims every fzcache directory to its CACHE_MAX_FILES_COUNT newest files, checking the
       * external one only when storage is mounted. With 20 files, sorting puts the newest first
       * and indices 15 to 19, the five oldest, are deleted.
       */
      private static void removeOldCache() {
          File[] baseDirs;
          Context context = getContext();
          if (context != null) {
              String state = Environment.getExternalStorageState();
              if (state.equals(Environment.MEDIA_MOUNTED)) {
                  baseDirs = new File[]{context.getExternalCacheDir(), context.getCacheDir()};
              } else {
                  baseDirs = new File[]{context.getCacheDir()};
              }
              for (File baseDir : baseDirs) {
                  File fzCacheDir = new File(baseDir, CACHE_FOLDER);
                  if (fzCacheDir.exists() && fzCacheDir.isDirectory()) {
                      File[] cacheFiles = fzCacheDir.listFiles();
                      // Sorting is only needed above the limit; with 15 or fewer files the delete
                      // loop below does not run.
                      if (cacheFiles.length > CACHE_MAX_FILES_COUNT) {
                          // Newest files first
                          Arrays.sort(cacheFiles, new Comparator() {
                              @Override
                              public int compare(Object item1, Object item2) {
                                  return compareByModified((File) item1, (File) item2);
                              }

                              public int compareByModified(File item1, File item2) {
                                  long m1 = item1.lastModified();
                                  long m2 = item2.lastModified();
                                  // Sorts in descending order: a newer item1 returns -1, so it
                                  // comes first.
                                  return m1 == m2 ? 0 : m1 < m2 ? 1 : -1;
                              }
                          });
                      }
                      for (int i = CACHE_MAX_FILES_COUNT; i < cacheFiles.length; i++) {
                          cacheFiles[i].delete();
                      }
                  }
              }
          }
      }

}
