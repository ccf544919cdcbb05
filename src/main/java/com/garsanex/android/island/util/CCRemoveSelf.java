/*
 * An instant action that detaches its target through removeSelf as soon as it starts, suited to
 * the end of an action sequence.
 */
package com.garsanex.android.island.util;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.instant.CCInstantAction;
import org.cocos2d.nodes.CCNode;

public class CCRemoveSelf extends CCInstantAction
{
    public static CCRemoveSelf action()
    {
        return new CCRemoveSelf();
    }

    @Override
    public CCRemoveSelf copy()
    {
        return action();
    }

    @Override
    public void start(CCNode aTarget)
    {
        super.start(aTarget);
        target.removeSelf();
    }

    @Override
    public CCFiniteTimeAction reverse()
    {
        // There is no reverse action; asking for one throws.
        throw new UnsupportedOperationException();
    }
}
