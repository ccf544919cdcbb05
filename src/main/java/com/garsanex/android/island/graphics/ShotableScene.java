/*
 * Takes a screenshot once a frame has been drawn: makePhoto arms a single pending request, and
 * visit, after drawing the scene, captures the screen, reports success or failure to the callback,
 * then clears the request.
 */
package com.garsanex.android.island.graphics;

import android.graphics.Bitmap;

import com.garsanex.android.common.BitmapHelpers;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.layers.CCScene;

public class ShotableScene extends CCScene
{
	private boolean needMakeScreenShot = false;
	
	public interface ScreenShotCallBack
	{
		void shotMade(Bitmap screenshot);
		void shotFailed();
	}
	
	private ScreenShotCallBack cb;
	
	public void setNeedMakeScreenShot(boolean need)
	{	
		needMakeScreenShot = need;
	}
	
	public void makePhoto(ScreenShotCallBack scb)
	{
		// While a request is pending, later calls are ignored, so only the first callback is
		// answered.
		if(!needMakeScreenShot)
		{
			needMakeScreenShot = true;
			cb = scb;
		}
	}
	
	@Override
	public void visit(GL10 gl)
	{
		super.visit(gl);
		
		if(needMakeScreenShot)
		{
			Bitmap screenImage = BitmapHelpers.screenshotUIImage();
			
			if(screenImage != null)
			{
				cb.shotMade(screenImage);
			}
			else
			{
				cb.shotFailed();
			}
			
			cb = null;
			needMakeScreenShot = false;
		}
	}
}
