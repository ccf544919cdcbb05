/*
 * Keeps one node per texture, creating it through j.a on first request and adding it to parent at
 * the fixed zOrder. removeAll detaches and cleans up every node and empties the map, so later
 * requests recreate them.
 */
package com.garsanex.android.island.render;

import java.util.HashMap;

import org.cocos2d.h.j;

public class TextureNodeCache {
	private org.cocos2d.h.f parent;
	private int zOrder;
	protected HashMap<org.cocos2d.opengl.e, j> nodes;

    public TextureNodeCache(org.cocos2d.h.f parent, int zOrder) {
    	this.parent = parent;
    	this.zOrder = zOrder;
		this.nodes = new HashMap<org.cocos2d.opengl.e, j>();
	}
    
    public j getNode(org.cocos2d.opengl.e texture){
    	
    	j node = null;
    	
		node = nodes.get(texture);
		if(node == null)
		{
			node = j.a(texture);
			parent.addChild(node,zOrder);
			nodes.put(texture, node);
		} 
		
		return node;
    }

	public void removeAll() {
		for(j node : nodes.values()){
			node.removeFromParentAndCleanup(true);
		}
		nodes.clear();
	}
}
