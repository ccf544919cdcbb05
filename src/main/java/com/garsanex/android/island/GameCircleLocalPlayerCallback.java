/*
 * Handles the Amazon Games local-player response: when it carries a player, that player is stored
 * on the manager reached through the service callback; otherwise the previous player stays.
 */
package com.garsanex.android.island;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;

class GameCircleLocalPlayerCallback implements AGResponseCallback<RequestPlayerResponse> {
	final GameCircleServiceCallback callback;
	
	GameCircleLocalPlayerCallback(GameCircleServiceCallback c){
		callback = c;
	}
	
	@Override
	public void onComplete(RequestPlayerResponse response) {
		Player player = response.getPlayer();
		if(player != null)
			callback.manager.mPlayer = player;
	}
}
