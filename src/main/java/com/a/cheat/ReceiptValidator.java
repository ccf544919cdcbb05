/*
 * Checks a purchase receipt against a remote service. checkReceipt wraps receipt, signature and
 * public key in a Receipt, and buildRequest adds the app key and a per-device id. An HttpTask
 * sends the request, the caller waits on the task with get(), and parseStatus maps the reply's
 * status field. Every failure path ends as InternalError.
 */
package com.a.cheat;

import android.util.Log;

import com.ixredor.sdk.core.SdkCore;
import com.a.b.network.HttpRequest;
import com.a.b.network.HttpResponse2;
import com.a.cheat.data.Receipt;
import com.a.cheat.device.DeviceId;
import com.a.cheat.listener.ReceiptListener;
import com.a.cheat.network.HttpTask;
import com.a.cheat.result.ReceiptStatus;

import org.json.JSONObject;

public final class ReceiptValidator
{
  /**
   * Created lazily by getInstance on its first call and reused afterwards.
   */
  private static ReceiptValidator instance = null;

  private ReceiptValidator()
  {
  }

  private HttpTask createTask(ReceiptListener listener)
  {
    return new HttpTask(new ResponseCallback(this, listener));
  }

  public static ReceiptValidator getInstance()
  {
    if (instance == null) {
      instance = new ReceiptValidator();
    }
    return instance;
  }

  public static ReceiptStatus parseStatus(JSONObject json)
  {
    // A missing status key falls back to 3, so it ends in InternalError, as does any code above 2;
    // for example {"status":1} gives Invalid.
    switch (json.optInt("status", 3))
    {
    case 0:
      return ReceiptStatus.Valid;
    case 1:
      return ReceiptStatus.Invalid;
    case 2:
      return ReceiptStatus.ServerError;
    default:
      return ReceiptStatus.InternalError;
    }
  }

  private static HttpRequest buildRequest(Receipt receipt)
  {
    HttpRequest request = new HttpRequest("http://receipts.example:8090/web");
    request.addParameter("f", "check_receipt_v2");
    request.addParameter("id", SdkCore.getInstance().getAppKey());
    request.addParameter("uid", DeviceId.getDeviceId(SdkCore.getInstance().getContext()));
    // The receipt's JSON text is the body, while the function name, app key and device id travel
    // as parameters.
    request.setBody(receipt.toJson().toString().getBytes());
    return request;
  }

  private boolean hasMainSdk()
  {
    if (!isMainSdkLoadable())
    {
      return false;
    }
    return true;
  }

  private static boolean isMainSdkLoadable()
  {
    try
    {
      Class.forName("com.a.b.a");
      return true;
    }
    catch (ClassNotFoundException e)
    {
      Log.e("Tracker Cheat", "Main sdk does not found. Please, add it and try again");
    }
    return false;
  }

  // Sends the receipt and blocks until the server's answer arrives.
  public final ReceiptStatus checkReceipt(String receipt, String signature, String publicKey)
  {
    if (!hasMainSdk())
    {
      return ReceiptStatus.InternalError;
    }
    HttpRequest request = buildRequest(new Receipt(receipt, signature, publicKey));
    // No listener is passed, so ResponseCallback skips onResult and the result is read through
    // get() below instead.
    HttpTask task = createTask(null);
    task.execute(new HttpRequest[] { request });
    try
    {
      HttpResponse2 response = (HttpResponse2)task.get();
      // A failed send gives an empty body, which JSONObject rejects, so that case also reaches the
      // catch and returns InternalError.
      return parseStatus(new JSONObject(response.getBody()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return ReceiptStatus.InternalError;
    }
  }
}
