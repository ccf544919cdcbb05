/*
 * Frame-cycling node that adds itself to its owner on construction; setAnimation restarts the
 * cycle, and tick moves on one frame each time frameTime drops below zero.
 */
package com.garsanex.android.island;

import java.util.ArrayList;

import org.cocos2d.h.g;
import org.cocos2d.h.h;
import org.cocos2d.h.j;

public class AchievementPopup extends g 
{	
	org.cocos2d.h.a_2 animation;
	float frameTime;
	int frameIndex;

	public AchievementPopup(j owner)
	{
		a(owner);
		owner.addChild(this);
	}
	
	public void setAnimation(org.cocos2d.h.a_2 anim)
	{
		animation = anim;
		frameTime = 0;
		frameIndex = -1;
	}
	
	public void tick(float dt)
	{
		if(animation == null)return;
		ArrayList<h> frames = animation.b();
		frameTime -= dt;
		if(frameTime < 0)
		{
			// frameIndex starts at -1, so the first tick shows frame 0; the frame list must not be
			// empty, because the index is taken modulo its size.
			frameIndex+=1;
			frameIndex = frameIndex % frames.size();
			frameTime += animation.a();
			h frame = frames.get(frameIndex);
			setContentSize(frame.c().b);
			c(frame);
		}
	}
}
