/*
 * Sprite that plays a cocos2d animation frame by frame. The game calls step with elapsed seconds.
 * When the remaining delay drops below zero, step advances one frame cyclically and adds one
 * animation delay, carrying any leftover time into the next call.
 */
package com.garsanex.android.island;

import java.util.ArrayList;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteSheet;

public class AnimatedSprite extends CCSprite
{
	int _animframe;
	float _animdelay;
	CCAnimation _animation;
	
	public AnimatedSprite(CCSpriteSheet sheet)
	{
		useSpriteSheetRender(sheet);
		sheet.addChild(this);
	}
	
	public void setAnimation(CCAnimation animation)
	{
		_animation = animation;
		_animdelay = 0;
		// Frame -1 with zero delay makes the next step with dt above 0 show frame 0.
		_animframe = -1;
	}
	
	public void step(float dt)
	{
		if (_animation == null)
			return;
		
		ArrayList<CCSpriteFrame> frames = _animation.frames();
		_animdelay -= dt;
		if (_animdelay < 0.0f)
		{
			_animframe = ++_animframe % frames.size();
			_animdelay += _animation.delay();
			CCSpriteFrame frame = frames.get(_animframe);
			setContentSize(frame.getRect().size);
			setDisplayFrame(frame);
		}
	}
}
