/*
 * The four outcomes a ReceiptListener can be given.
 */
package com.a.cheat.result;

public enum ReceiptStatus {
  Valid, Invalid, ServerError, InternalError
}
