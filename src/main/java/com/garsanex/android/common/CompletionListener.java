/*
 * Declares one method, clearUidList, with no arguments or result, for implementers to define.
 */
package com.garsanex.android.common;

public interface CompletionListener {
    
   void clearUidList();
}
