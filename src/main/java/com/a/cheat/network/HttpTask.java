/*
 * Runs one HttpRequest on an AsyncTask background thread and hands the HttpResponse2 to an
 * optional HttpCallback on the main thread. doInBackground checks the INTERNET permission, then
 * sendRequest opens an HttpURLConnection, writes the post data for POST requests with a body and
 * reads the whole reply with readStream. Callers may pass a callback or block on get() for the
 * same response object.
 */
package com.a.cheat.network;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixredor.sdk.core.SdkCore;
import com.a.b.network.HttpCallback;
import com.a.b.network.HttpMethod;
import com.a.b.network.HttpRequest;
import com.a.b.network.HttpResponse2;
import com.a.b.network.RequestTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpTask extends AsyncTask
{
  private static final String TAG = RequestTask.class.getSimpleName();
  private HttpCallback callback;

  public HttpTask(HttpCallback callback)
  {
    this.callback = callback;
  }

  private static HttpResponse2 sendRequest(HttpRequest request)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(request.getUrl()).openConnection();
      if ((request.getMethod() == HttpMethod.POST) && (request.getBody() != null))
      {
        connection.setDoOutput(true);
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(request.getPostData());
        outputStream.flush();
        outputStream.close();
      }
      String body = readStream(connection.getInputStream());
      return new HttpResponse2(connection.getResponseCode(), body);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Any exception, including the IOException HttpURLConnection raises when reading an error
    // status, ends here as code 0 with an empty body.
    return new HttpResponse2(0, "");
  }

  private static String readStream(InputStream inputStream)
    throws IOException
  {
    byte[] buffer = new byte[32768];
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    for (;;)
    {
      int read = inputStream.read(buffer);
      // Stops at end of stream (-1); the chunks are joined in memory and decoded with the platform
      // default charset.
      if (read <= 0) {
        break;
      }
      outputStream.write(buffer, 0, read);
    }
    return new String(outputStream.toByteArray());
  }

  @Override
  protected final Object doInBackground(Object[] params)
  {
    // Only the first element of params is used.
    HttpRequest request = ((HttpRequest[])params)[0];
    HttpResponse2 response = null;
    if (SdkCore.getInstance().getContext().checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
      Log.e("TrackerCheat", "Permission denied (missing INTERNET permission?)");
      response = new HttpResponse2(0, "");
    } else if (request != null) {
      response = sendRequest(request);
    }
    // Null when permission is granted but the request is null; the callback and get() then receive
    // null.
    return response;
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    HttpResponse2 response = (HttpResponse2)result;
    super.onPostExecute(response);
    if (this.callback != null) {
      this.callback.onResponse(response);
    }
  }
}
