/*
 * Receives the finished HttpTask response and, for an HTTP 200 reply with a JSON body, passes the
 * parsed ReceiptStatus to the listener when one was given; JSON errors are only printed.
 */
package com.a.cheat;

import com.a.b.network.HttpCallback;
import com.a.b.network.HttpResponse2;
import com.a.cheat.listener.ReceiptListener;

import org.json.JSONException;
import org.json.JSONObject;

final class ResponseCallback
  implements HttpCallback
{
  private ReceiptListener listener;
  private ReceiptValidator validator;

  ResponseCallback(ReceiptValidator validator, ReceiptListener listener)
  {
    this.validator = validator;
    this.listener = listener;
  }

  @Override
  public final void onResponse(HttpResponse2 response)
  {
    try
    {
      // Any other code, including the 0 HttpTask uses for failed sends, is dropped without calling
      // the listener.
      if (response.getCode() == 200)
      {
        JSONObject json = new JSONObject(response.getBody());
        if (this.listener != null)
        {
          this.listener.onResult(ReceiptValidator.parseStatus(json));
        }
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
