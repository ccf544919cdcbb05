/*
 * Receives Amazon Games service status and mirrors it into GameCircleManager. On ready, it stores
 * the client, notifies the optional delegate and requests the local player; on not ready, it
 * clears the client and notifies the delegate.
 */
package com.garsanex.android.island;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;

class GameCircleServiceCallback implements AmazonGamesCallback
{
	final GameCircleManager manager;
	final GameCircleManager.onServiceDelegate delegate;
	
	GameCircleServiceCallback(GameCircleManager m,GameCircleManager.onServiceDelegate d)
	{
		manager = m;
		delegate = d;
	}

	@Override
	public void onServiceReady(AmazonGamesClient agsClient) 
	{
		manager.mAmazonGamesClient = agsClient;
		if(delegate != null)
			delegate.onServiceReady();
			
		// The player is requested only after the delegate returns, so getPlayer() may still be
		// null inside onServiceReady.
		manager.mAmazonGamesClient.getPlayerClient().getLocalPlayer().setCallback(new GameCircleLocalPlayerCallback(this));
	}

	@Override
	public void onServiceNotReady(AmazonGamesStatus status) 
	{
		manager.mAmazonGamesClient = null;
		if(delegate != null)
			delegate.onServiceNotReady();
	}
}
