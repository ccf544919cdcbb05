// Stand-in for Amazon GameCircle's Player (discontinued, served by no registry): the type its callers hold; there is no player.
package com.amazon.ags.api.player;

public interface Player {
}
