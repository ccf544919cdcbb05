/*
 * A road tile on the logic map that picks its sprite frame from which of its four neighbours are
 * also roads. Its sprite sits in the road_layer sheet at a fixed depth; the frame changes only
 * when updateRoad is called, so it must be called again whenever a neighbour changes.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class RoadCell extends MapObject {

    /**
     * -1 matches no computed type, so the first setRoadType call always loads a frame.
     */
    private int _roadType = -1;
    private boolean _destroyable = true;
    public boolean getDestroyable() { return _destroyable; }
    public void setDestroyable(boolean destroyable) { _destroyable = destroyable; }

    public RoadCell(LogicMap map) {
        super(map, "road");
        CCTexture2D texture = CCTextureCache.sharedTextureCache().addImage("atlases/preloaded/road_atlas.png");
        ServiceLocator.getGraphicsService().getSheetProvider("road_layer").getSpriteSheet(texture).addChild(spr);

        spr.setVertexZ(-500f);
    }
    @Override
    protected CGPoint origin() {
        return CGPoint.ccp(0, 8);
    }
    /**
     * Empty, so the sprite keeps the vertex z set in the constructor.
     */
    @Override protected void updateZ(CGPoint center) {}
    /**
     * Sets bits 1, 2, 4 and 8 for the neighbours at y-1, x+1, y+1 and x-1 when that cell holds no
     * RoadCell. A cell with roads only at x+1 and x-1 gives 1+4 = 5, so road05.png.
     */
    private int calcRoadSprite() {
        int result = 0;
        int[] dx = {0, 1, 0, -1};
        int[] dy = {-1, 0, 1, 0};
        
        int bit = 1;
        for (int i = 0; i < 4; i++) {
            MapObject obj = _map.objectAt(_coord.x + dx[i], _coord.y + dy[i]);
            if (obj == null || !(obj instanceof RoadCell))
                result |= bit;
            bit <<= 1;
        }
        return result;
    }

    private void setRoadType(int roadType) {
        if (_roadType != roadType) {
            _roadType = roadType;
            String frameName = String.format("road%02d.png", roadType);
            CCSpriteFrameCache cache = CCSpriteFrameCache.sharedSpriteFrameCache();
            CCSpriteFrame frame = cache.spriteFrameByName(frameName);
            spr.setDisplayFrame(frame);
        }
    }

    public void updateRoad() {
        setRoadType(calcRoadSprite());
    }

    @Override
    public int size() { return 1; }
    @Override
    public int destroyCost() { return 0; }
};
