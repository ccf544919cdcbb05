/*
 * A cocos2d node whose three invoke overloads, with zero, one and two arguments, all do nothing,
 * so a subclass overrides the one its caller uses.
 */
package com.garsanex.android.common;

import org.cocos2d.nodes.CCNode;

public class CallFuncDelegate extends CCNode {
    public void invoke() {
    }

    public void invoke(Object arg) {

    }

    public void invoke(Object arg, Object arg2) {
        // do nothing
    }
}
