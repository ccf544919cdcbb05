// Stand-in for Amazon GameCircle's RequestPlayerResponse (discontinued, served by no registry): the answer its callers read.
package com.amazon.ags.api.player;

public interface RequestPlayerResponse {
    Player getPlayer();
}
