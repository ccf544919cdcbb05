/*
 * Reports connectivity and sends stat requests by key, with an optional repeat flag and a list of
 * dependency keys. It handles replies either as raw bytes with an int tag or as a list of actions.
 */
package com.garsanex.android.island.services;

import java.util.ArrayList;

public interface NetworkService {
    boolean isOnline();
    void sendStatRequest(String key, boolean repeat, ArrayList<String> dependencies);
    void sendStatRequest(String key, boolean repeat);
    /**
     * Shortest overload: key only, with no repeat flag or dependencies.
     */
    void sendStatRequest(String key);
    void processActions(ArrayList<Object> responseActions);
    void handleStatRequest(int tag, byte[] response);
}
