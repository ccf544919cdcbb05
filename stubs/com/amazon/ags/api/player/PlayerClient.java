// Stand-in for Amazon GameCircle's player client (discontinued, served by no registry): the call its callers make; no client exists to make it.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;

public interface PlayerClient {
    AGResponseHandle<RequestPlayerResponse> getLocalPlayer();
}
