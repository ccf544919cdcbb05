/*
 * Static shortcut that forwards to the shared ReceiptValidator and returns its blocking result.
 */
package com.a.cheat;

import com.a.cheat.result.ReceiptStatus;

public class ReceiptVerifier
{
  public static ReceiptStatus verify(String receipt, String signature, String publicKey)
  {
    return ReceiptValidator.getInstance().checkReceipt(receipt, signature, publicKey);
  }
}
