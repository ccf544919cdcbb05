package com.garsanex.android.island;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * Starts the VK SDK, which must be initialised from Application.onCreate.
 */
public class IslandApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		VKSdk.initialize(this);
	}

}
