/*
 * Ties a sprite to a grid cell. Setting a coordinate projects the cell into view space, subtracts
 * origin(), and moves the sprite, any shine effect and its depth. Subclasses can override origin()
 * and canAddShine().
 */
package com.garsanex.android.island;

import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.Effects;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.particlesystem.CCQuadParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.util.CGPointUtil;
import org.cocos2d.types.util.PoolHolder;
import org.cocos2d.utils.pool.OneClassPool;

public class VisibleGridObject {
	protected CellCoord       _coord = new CellCoord(0, 0);
    protected CCQuadParticleSystem       mShine;

    public CCSprite spr;

	public VisibleGridObject() {
        spr = new CCSprite();
        spr.setAnchorPoint(0.f, 0.f);
    }

    public CellCoord coord() { return _coord; }
	public void setCoord(CellCoord coord) { setCoord(coord.x, coord.y); }
    public void setCoord(int x, int y) {
        // Skips the projection when the cell is unchanged.
        if ((_coord.x != x) || (_coord.y != y)) {
            _coord.set(x, y);
            updatePosition();
        }
    }

    /**
     * Both pooled points go back to the pool at the end, so no reference to coordFloat may be kept
     * once this returns.
     */
    public void updatePosition() {
        OneClassPool<CGPoint> pointPool = PoolHolder.getInstance().getCGPointPool();

        CGPoint coordFloat = pointPool.get();
        coordFloat.set(_coord.x, _coord.y);
        CGPoint tmp = pointPool.get();
        IsoProjector.worldToView(coordFloat, tmp);
        // Reuses coordFloat for the result: view position minus origin.
        CGPointUtil.sub(tmp, origin(), coordFloat);

        spr.setPosition(coordFloat);

        // Centres the shine on the sprite: its position plus half its content size.
        if (mShine != null)
            mShine.setPosition(spr.getPosition().x + spr.getContentSizeRef().width / 2, spr.getPosition().y + spr.getContentSizeRef().height / 2);
        updateZ(coordFloat);

        pointPool.free(tmp);
        pointPool.free(coordFloat);
    }

    protected CGPoint origin() {
        return CGPoint.getZero();
    }

    protected void updateZ(CGPoint coord) {
        // Adds origin back to get the projected view y. For example, a view y of 40 gives z = -10,
        // so a higher y is drawn further back.
        float z = -(coord.y + origin().y) * 0.25f;
        spr.setVertexZ(z);
    }

    public void setVisible(boolean visible) {
        spr.setVisible(visible);
    }

    public void removeShine() {
        if (mShine != null) {
            // Setting duration to 0 stops the effect before it is detached from the "map" node.
            mShine.setDuration(0);
            ServiceLocator.getGraphicsService().getNode("map").removeChild(mShine, true);
            mShine = null;
        }
    }

    public void addShine() {
        if (mShine == null) {
            if (canAddShine()) {
                mShine = Effects.highlightNode(spr);
            }
        }
    }

    /**
     * The base class returns false, so addShine() does nothing unless a subclass overrides this.
     */
    public boolean canAddShine() {
        return false;
    }

}
