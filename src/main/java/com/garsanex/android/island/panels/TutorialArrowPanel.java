/*
 * Shows a tutorial arrow sprite, scaled by the stretch multiplier, that bobs up and down forever.
 * The panel's anchor is its top centre and its content size matches the arrow texture, so a caller
 * positions it by that point.
 */
package com.garsanex.android.island.panels;

import android.util.DisplayMetrics;

import com.garsanex.android.island.graphics.GraphicsManager;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class TutorialArrowPanel extends CCNode
{
	CCNode _node;

	private CCSprite mArrow;
	private float scale;
	
	public TutorialArrowPanel()
	{
		scale = GraphicsManager.getStretchMultiplier();
		
		_node = CCNode.node();
		_node.setAnchorPoint(0,0);
		_node.setPosition(0, 0);
		// The arrow is scaled through the inner node, so the panel's own scale stays free for
		// callers.
		_node.setScale(scale);
		addChild(_node);

        mArrow = CCSprite.sprite("tut_arrow_0.png");
        mArrow.setAnchorPoint(0.5f, 1);
        setAnchorPoint(0.5f, 1);
        _node.addChild(mArrow);

        // Uses the texture's unscaled size, so the content box does not include the stretch
        // multiplier.
        setContentSize(CGSize.make(mArrow.getTexture().getWidth(), mArrow.getTexture().getHeight()));
        startAnimation();
	}

 	private void startAnimation()
 	{
        CCMoveBy down = CCMoveBy.action(0.5f, CGPoint.make(0, -20));
        // Moves the arrow down 20 units in 0.5 s and back again, a one-second cycle repeated until
        // the node's actions stop.
        mArrow.runAction(CCRepeatForever.action(CCSequence.actions( down, down.reverse()) ));
 	}

 	DisplayMetrics dm = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();
 	
 	@Override
 	public void onEnter()
 	{
 		super.onEnter();
 	}

 	@Override
 	public void onExit()
 	{
 		super.onExit();

 	}

}
