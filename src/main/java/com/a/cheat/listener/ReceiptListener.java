/*
 * Receives one ReceiptStatus as the outcome of a receipt check.
 */
package com.a.cheat.listener;

import com.a.cheat.result.ReceiptStatus;

public interface ReceiptListener
{
  void onResult(ReceiptStatus status);
}
