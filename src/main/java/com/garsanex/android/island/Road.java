/*
 * Draws one road tile whose sprite frame depends on which of its four sides touch another Road on
 * the IslandMap. clearSprites computes a four-bit mask of open sides with mirrorSprites and passes
 * it to updateSprite, which changes to the matching "roadNN.png" frame only when the index
 * differs. The constructor adds the sprite to the "road_layer" batch layer at vertex Z -500.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.h;
import org.cocos2d.h.i;
import org.cocos2d.h.k;
import org.cocos2d.m.d;
import org.cocos2d.opengl.e;

public class Road extends IslandObject
{
    private int spriteIndex;
    private boolean enabled;


    @Override
    public int getPriority()
    {
        return 0;
    }

    public Road(IslandMap grid)
    {
        super(grid, "road");

        // -1 lies outside the 0 to 15 range that mirrorSprites can return, so the first
        // clearSprites always sets a frame.
        this.spriteIndex = -1;
        this.enabled = true;

        e atlas = k.a().a("atlases/preloaded/road_atlas.png");
        ResourceLoader resourceLoader = ServiceLocator.getResourceLoader();
        LayeredBatchNode layer = resourceLoader.getLayer("road_layer");
        layer.setAtlas(atlas).addChild(this.sprite);
        this.sprite.setVertexZ(-500.0F);
    }

    @Override
    public int getSize()
    {
        return 1;
    }

    @Override
    protected d getOffset()
    {
        return d.c(0.0F, 8.0F);
    }

    @Override
    protected void applyPosition(d position)
    {
    }

    // Bit mask of the four sides (N, E, S, W) that have no neighbouring road
    private int mirrorSprites()
    {
        int neswState = 0;
        IslandObject neighbour;
        int[] adjsX = {0, 1, 0, -1};
        int[] adjsY = {-1, 0, 1, 0};
        // Bits 1, 2, 4 and 8 follow the offset order (0,-1), (1,0), (0,1), (-1,0). A tile whose
        // only road neighbour is at x+1 gets 1+4+8 = 13.
        int dirRef = 1;

        for (int i = 0; i < 4; i++)
        {
            neighbour = this.grid.getTileAt(this.cell.x + adjsX[i], this.cell.y + adjsY[i]);

            if ((neighbour == null) || (!(neighbour instanceof Road)))
            {
                neswState |= dirRef;
            }

            dirRef <<= 1;
        }

        return neswState;
    }

    private void updateSprite(int index)
    {
        if (this.spriteIndex != index)
        {
            this.spriteIndex = index;
            // Example: index 5 gives "road05.png".
            String spriteFrameName = String.format("road%02d.png", index);
            h spriteFrame = i.a().a(spriteFrameName);
            this.sprite.setDisplayFrame(spriteFrame);
        }

    }

    /**
     * The frame is recomputed only here, so this must be called again whenever a neighbouring road
     * is added or removed.
     */
    public void clearSprites()
    {
        updateSprite(mirrorSprites());
    }
}
