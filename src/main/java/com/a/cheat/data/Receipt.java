package com.a.cheat.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase as sent for checking: the receipt data, its signature and the key to check it with.
 */
public class Receipt
{
  private final String receipt;
  private final String signature;
  private final String publicKey;

  public Receipt(String receipt, String signature, String publicKey)
  {
    this.receipt = receipt;
    this.signature = signature;
    this.publicKey = publicKey;
  }

  /**
   * A null field leaves its key out of the JSON. A failed put is only printed, and the JSON built
   * so far is returned.
   */
  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("receipt", this.receipt);
      json.put("signature", this.signature);
      json.put("publicKey", this.publicKey);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return json;
  }
}
