/*
 * An empty node that adds nothing to the base node class.
 */
package com.garsanex.android.island.graphics;

import org.cocos2d.nodes.CCNode;

public class BackGroundNode extends CCNode {

	public BackGroundNode() {
	}
}
