/*
 * Keeps a grid position as a ShortPoint and mirrors it onto a scene node, converting it to
 * isometric screen space, combining it with a subclass offset and setting depth from it.
 */
package com.garsanex.android.island;

import org.cocos2d.h.g;
import org.cocos2d.m.a.b;
import org.cocos2d.m.d;
import org.cocos2d.utils.c.c;

public class MovableNode {

    protected ShortPoint position;
    public g node;

    public MovableNode () {
        position = new ShortPoint(0, 0);
        
        this.node = new g();
        node.setAnchorPoint(0, 0);
    }

    public ShortPoint getPosition () {
        return this.position;
    }

    public void setPosition (ShortPoint point) {
        this.setPosition(point.x, point.y);
    }

    public void setPosition (int x, int y) {
        // Unchanged coordinates return early, which skips the conversion and the pooled point
        // work.
        if (this.position.x == x && this.position.y == y)
            return;
        
        this.position.set(x, y);
        
        updateNodePosition();
    }

    public void updateNodePosition () {
    	// Two points are borrowed from the shared pool and returned at the end, and position1 is
    	// reused as the output of b.b with the offset.
    	c<d> pool = org.cocos2d.m.a.c.a().b();
    	
    	d position1 = pool.c();
        position1.b(position.x, position.y);
    	
        d bestScreenPosition = pool.c();
        IsoUtils.toIsoWithOffset(position1, bestScreenPosition);
         
        b.b(bestScreenPosition, getOffset(), position1);
        
        this.node.setPosition(position1);
        
        this.updateVertexZ(position1);
        
        pool.a(bestScreenPosition);
        pool.a(position1);
    }
    
	protected d getOffset() {
		return d.a();
	}
	
	protected void updateVertexZ(d point) {
        // Depth is -(point.b + offset b) * 0.25, so 40 with a zero offset gives -10.
        float vertexZ = -(point.b + this.getOffset().b) * 0.25F;
        
        this.node.setVertexZ(vertexZ);
	}

	public void setNodeVisible(boolean visible) {
		node.setVisible(visible);
	}
}
