package com.garsanex.android.island;

import android.app.Application;

/**
 * Adds nothing to Application yet.
 */
public class IslandApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

}
