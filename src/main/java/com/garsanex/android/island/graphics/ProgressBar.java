/*
 * Shows progress by cropping the progress sprite's texture rect to a fraction of its full width,
 * over an optional background. An optional slider sprite is moved to the cropped edge on each
 * update.
 */
package com.garsanex.android.island.graphics;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class ProgressBar extends CCNode
{
	private CCSprite mBgSprite;
	private CCSprite mSliderSprite;
	private CCSprite mProgressSprite;

	private CGRect mStepRect;
	private float mStepFullWidth;

	/**
	 * Screen density, used to convert the texture width into the slider's initial position.
	 */
	float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

	public ProgressBar(String bgImage, String progressImage, String sliderImage)
	{
		if(bgImage != null)
		{
			mBgSprite = CCSprite.sprite(bgImage);
			addChild(mBgSprite);
		}

		mProgressSprite = CCSprite.sprite(progressImage);
		mStepRect = mProgressSprite.getTextureRect();
		mStepFullWidth = mStepRect.size.width;
		addChild(mProgressSprite);

		if(sliderImage != null)
		{
			mSliderSprite = CCSprite.sprite(sliderImage);
			mSliderSprite.setPosition(mStepRect.size.width/scale, 0.0f);
			mSliderSprite.setAnchorPoint(0.0f, 0.0f);
			addChild(mSliderSprite);
		}
	}

	public void setProgress(float progress)
	{
		//progress:0..1

		mStepRect.size.width = progress*mStepFullWidth;
		// mStepRect is the same rect read in the constructor, so its width is overwritten on each
		// call; e.g. progress 0.5 with a 200-wide texture shows 100.
		mProgressSprite.setTextureRect(mStepRect);

		if(mSliderSprite != null)
		{
			CGPoint pt = CGPoint.zero();
			pt.x = mStepRect.size.width;
			mSliderSprite.setPosition(pt);
		}
	}
}
