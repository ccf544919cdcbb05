/*
 * Static helpers that spawn short visual effects on the game map by building a node, setting its
 * parameters and attaching it with z-order 500, usually to the node the resource loader returns
 * for "map". Apart from addSnow, addSpinningSprites and addFire, which always build their effect,
 * the public methods return early when the resource loader reports effects as disabled. The heart
 * effect combines two helpers: addHeart creates and attaches each node, and buildMoveAction
 * supplies the mirrored path addHeartPair runs on it. No state is kept between calls; each call
 * that gets past its check creates new nodes.
 */
package com.garsanex.android.island.dialogs;

import com.garsanex.android.island.IsoUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.ActionUtils;

import org.cocos2d.a.d.c;
import org.cocos2d.a.d.j;
import org.cocos2d.a.d.l;
import org.cocos2d.a.d.n;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.h.k;
import org.cocos2d.i.a_2;
import org.cocos2d.i.b;
import org.cocos2d.m.d;

public class MapEffects {
    /**
     * Attaches to the caller-supplied parent; addStarsToMap below sets the same values but always
     * attaches to the "map" node.
     */
    public static void addStars(d localPosition, f parent) {
        if(!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        a_2 particleSystem = a_2.a(200);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("stars-grayscale.png"));

        particleSystem.setPosition(localPosition);

        particleSystem.c(1);
        particleSystem.u(0.7f);
        particleSystem.l(0.4f);
        particleSystem.t(0.5f);

        particleSystem.b(d.a(0.0f, 400.0f));

        particleSystem.r(70.0f);
        particleSystem.s(40.0f);
        particleSystem.p(0.0f);
        particleSystem.q(90.0f);
        particleSystem.n(0.0f);
        particleSystem.o(90.0f);

        particleSystem.a(true);

        particleSystem.b(35.0f);
        particleSystem.c(40.0f);

        // Every effect in this class is added with z-order 500, so within one parent it draws
        // above children with a lower z-order.
        parent.addChild(particleSystem, 500);
    }

    /**
     * Same settings as addStars; the only difference is the parent, looked up by the name "map"
     * from the resource loader on each call.
     */
    public static void addStarsToMap(d localPosition) {
        if(!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        a_2 particleSystem = a_2.a(200);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("stars-grayscale.png"));

        particleSystem.setPosition(localPosition);

        particleSystem.c(1);
        particleSystem.u(0.7f);
        particleSystem.l(0.4f);
        particleSystem.t(0.5f);

        particleSystem.b(d.a(0.0f, 400.0f));

        particleSystem.r(70.0f);
        particleSystem.s(40.0f);
        particleSystem.p(0.0f);
        particleSystem.q(90.0f);
        particleSystem.n(0.0f);
        particleSystem.o(90.0f);

        particleSystem.a(true);

        particleSystem.b(35.0f);
        particleSystem.c(40.0f);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }

    /**
     * Unlike the star and heart effects, this runs even when effects are disabled, and it sets
     * colours through constructed values, where addHeart and addSparkle fill fields one by one.
     */
    public static void addSnow(d localPosition) {
        a_2 particleSystem = a_2.a(10);
        particleSystem.b(true);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("snow.png"));
        particleSystem.setPosition(localPosition);

        particleSystem.c(1);
        particleSystem.u(0.7f);
        particleSystem.l(0.2f);
        particleSystem.t(0.5f);
        particleSystem.m(20.0f);
        particleSystem.a(new org.cocos2d.m.k(1.0f, 1.0f, 1.0f, 1.0f));
        particleSystem.b(new org.cocos2d.m.k(0.1f, 0.1f, 0.1f, 0.1f));
        particleSystem.c(new org.cocos2d.m.k(1.0f, 1.0f, 1.0f, 0.0f));
        particleSystem.d(new org.cocos2d.m.k(0.1f, 0.1f, 0.1f, 0.1f));
        particleSystem.a(true);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }

    /**
     * Builds the path addHeartPair runs on one heart node. side is 1 for true and -1 for false and
     * multiplies only the x values: true combines localPosition with (0, 150), (140, 60) and (60,
     * 250), false with (0, 150), (-140, 60) and (-60, 250), so the two paths mirror each other.
     */
    private static c buildMoveAction(d localPosition, boolean direction) {
        int side = direction ? 1 : -1;

        // Curve control points, mirrored horizontally depending on the side
        org.cocos2d.m.a_2 curve = new org.cocos2d.m.a_2();
        curve.a = d.b(localPosition, d.a(0.0f, 150.0f));
        curve.b = d.b(localPosition, d.a(side * 140, 60.0f));
        curve.c = d.b(localPosition, d.a(side * 60, 250.0f));

        return c.a(0.6f, curve);
    }

    /**
     * Creates one heart node, attaches it to the map at z-order 500 and returns it so the caller
     * can run a movement action on it; it checks no effects setting, so callers must, as
     * addHeartPair does.
     */
    private static a_2 addHeart(d localPosition) {
        a_2 particleSystem = a_2.a(50);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("heartBig.png"));

        particleSystem.setPosition(localPosition);

        particleSystem.c(1);
        particleSystem.b(0);
        particleSystem.u(2.0f);
        particleSystem.l(0.2f);
        particleSystem.t(0.6f);

        particleSystem.b(d.a(0.0f, 400.0f));
        particleSystem.r(20.0f);
        particleSystem.s(2.0f);
        particleSystem.p(0.0f);
        particleSystem.q(0.0f);
        particleSystem.n(0.0f);
        particleSystem.o(0.0f);
        particleSystem.j(90.0f);
        particleSystem.k(0.0f);
        particleSystem.m(83.33333f);

        org.cocos2d.m.k startColor = new org.cocos2d.m.k();
        org.cocos2d.m.k startColorVar = new org.cocos2d.m.k();
        startColor.a = 0.5f;
        startColor.b = 0.5f;
        startColor.c = 0.5f;
        startColor.d = 1.0f;
        startColorVar.a = 0.5f;
        startColorVar.b = 0.5f;
        startColorVar.c = 0.5f;
        startColorVar.d = 0.5f;
        particleSystem.a(startColor);
        particleSystem.b(startColorVar);

        org.cocos2d.m.k endColor = new org.cocos2d.m.k();
        org.cocos2d.m.k endColorVar = new org.cocos2d.m.k();
        endColor.a = 0.0f;
        endColor.b = 0.0f;
        endColor.c = 0.0f;
        endColor.d = 1.0f;
        endColorVar.a = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.c = 0.0f;
        endColorVar.d = 0.0f;
        particleSystem.c(endColor);
        particleSystem.d(endColorVar);

        particleSystem.b(true);
        particleSystem.a(true);

        particleSystem.b(16.0f);
        particleSystem.c(5.0f);

        particleSystem.d(-1.0f);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
        return particleSystem;
    }

    /**
     * Both hearts start at the same position; only the direction flag differs, true for the first
     * and false for the second, so they follow mirrored paths.
     */
    public static void addHeartPair(d localPosition) {
        if (!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        a_2 particleSystemLeft = addHeart(localPosition);
        a_2 particleSystemRight = addHeart(localPosition);

        c leftAction = buildMoveAction(localPosition, true);
        c rightAction = buildMoveAction(localPosition, false);

        particleSystemLeft.runAction(leftAction);
        particleSystemRight.runAction(rightAction);
    }

    /**
     * spriteName is passed to batchNode.a in place of a fixed image name, and the node is placed
     * at localPosition combined with (0, 20) rather than at localPosition itself.
     */
    public static void addSparkle(d localPosition, String spriteName) {
        if (!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        a_2 particleSystem = a_2.a(50);

        k batchNode = k.a();
        particleSystem.a(batchNode.a(spriteName));

        particleSystem.setPosition(d.b(localPosition, d.a(0.0f, 20.0f)));

        particleSystem.c(1);
        particleSystem.b(0);
        particleSystem.u(0.5f);
        particleSystem.l(0.2f);
        particleSystem.t(0.05f);

        particleSystem.b(d.a(0.0f, 0.0f));
        particleSystem.r(140.0f);
        particleSystem.s(1.0f);
        particleSystem.p(0.0f);
        particleSystem.q(0.0f);
        particleSystem.n(0.0f);
        particleSystem.o(0.0f);
        particleSystem.j(360.0f);
        particleSystem.k(360.0f);
        particleSystem.m(400.0f);

        org.cocos2d.m.k startColor = new org.cocos2d.m.k();
        org.cocos2d.m.k startColorVar = new org.cocos2d.m.k();
        startColor.a = 0.5f;
        startColor.b = 0.5f;
        startColor.c = 0.5f;
        startColor.d = 1.0f;
        startColorVar.a = 0.5f;
        startColorVar.b = 0.5f;
        startColorVar.c = 0.5f;
        startColorVar.d = 0.5f;
        particleSystem.a(startColor);
        particleSystem.b(startColorVar);

        org.cocos2d.m.k endColor = new org.cocos2d.m.k();
        org.cocos2d.m.k endColorVar = new org.cocos2d.m.k();
        endColor.a = 0.0f;
        endColor.b = 0.0f;
        endColor.c = 0.0f;
        endColor.d = 1.0f;
        endColorVar.a = 0.0f;
        endColorVar.b = 0.0f;
        endColorVar.c = 0.0f;
        endColorVar.d = 0.0f;
        particleSystem.c(endColor);
        particleSystem.d(endColorVar);

        particleSystem.b(true);
        particleSystem.a(true);

        particleSystem.b(25.0f);
        particleSystem.c(10.0f);

        particleSystem.d(-1.0f);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }

    /**
     * Each sprite is anchored at (0.43, 0.12) of its own size and added without a z-order, so
     * stacking among its siblings follows insertion order.
     */
    private static g addSpriteAt(d pos, String spriteName, f node) {
        g sprite = g.c(spriteName);
        sprite.setPosition(pos);
        sprite.setAnchorPoint(0.43f, 0.12f);
        node.addChild(sprite);
        return sprite;
    }

    /**
     * The first float goes to l.a together with degrees and the second to org.cocos2d.a.d.f.d;
     * both results go to n.a, whose result is what addSpinningSprites runs on each sprite.
     */
    private static n makeRotatingMove(float degrees, float distance, float duration) {
        return n.a(l.a(distance, degrees), org.cocos2d.a.d.f.d(duration));
    }

    /**
     * Four copies of spriteName share one fresh container and the same position, each with its own
     * angle, 65, -65, 45 and -45, so they pair up symmetrically. duration is passed as
     * makeRotatingMove's distance and duration2 as its duration.
     */
    public static void addSpinningSprites(d pos, String spriteName, float duration, float duration2) {

        f base = f.node();

        addSpriteAt(pos, spriteName, base).runAction(makeRotatingMove(65.0f, duration, duration2));
        addSpriteAt(pos, spriteName, base).runAction(makeRotatingMove(-65.0f, duration, duration2));
        addSpriteAt(pos, spriteName, base).runAction(makeRotatingMove(45.0f, duration, duration2));
        addSpriteAt(pos, spriteName, base).runAction(makeRotatingMove(-45.0f, duration, duration2));

        // The container is dropped once all sprite animations are over
        base.runAction(n.a(org.cocos2d.a.d.d.d(duration + duration2), ActionUtils.removeSelfAction()));

        // The value given to org.cocos2d.a.d.d.d above is duration + duration2, e.g. 1.0 + 0.5 =
        // 1.5, and the container goes on the map only after that action is set up.
        ServiceLocator.getResourceLoader().getNode("map").addChild(base, 500);
    }

    /**
     * IsoUtils.toIsoWithOffset converts the tile coordinates, and the result is shifted by (15,
     * 8), so a tile mapping to (100, 50) gets a cloud at (115, 58).
     */
    public static void addCloud(int tx, int ty) {
        if (!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        // cellCoord and p both come from vPool and are both handed back through vPool.a once x and
        // y have been copied out; neither is read after that, and p is later reassigned to a new
        // value.
        org.cocos2d.utils.c.c<d> vPool = org.cocos2d.m.a.c.a().b();

        d cellCoord = vPool.c();
        cellCoord.b(tx, ty);

        // Tile coordinates to map position
        d p = vPool.c();
        IsoUtils.toIsoWithOffset(cellCoord, p);

        float x = p.a;
        float y = p.b;

        vPool.a(p);
        vPool.a(cellCoord);

        // Built directly with org.cocos2d.i.d and 5, rather than through the a_2.a factory the
        // other effects use.
        org.cocos2d.i.d particleSystem = new org.cocos2d.i.d(5);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("part_cloud2.png"));
        particleSystem.setPosition(x + 15.0f, y + 8.0f);

        particleSystem.c(1);
        particleSystem.u(0.75f);
        particleSystem.l(0.25f);
        particleSystem.m(10.0f);
        particleSystem.t(1.3f);

        particleSystem.b(d.a(0.0f, -10.0f));
        particleSystem.j(90.0f);
        particleSystem.k(60.0f);
        particleSystem.r(6.0f);
        particleSystem.s(2.5f);
        particleSystem.p(25.0f);
        particleSystem.q(0.0f);

        p = d.c(10.0f, 5.0f);
        particleSystem.a(p);

        particleSystem.a(true);

        particleSystem.b(30.0f);
        particleSystem.c(1.0f);
        particleSystem.d(25.0f);
        particleSystem.e(1.0f);


        org.cocos2d.m.k startColor = new org.cocos2d.m.k(0.7f, 0.65f, 0.6f, 0.8f);
        org.cocos2d.m.k startColorVar = new org.cocos2d.m.k(0.05f, 0.05f, 0.05f, 0.05f);
        org.cocos2d.m.k endColor = new org.cocos2d.m.k(0.6f, 0.6f, 0.6f, 0.5f);
        org.cocos2d.m.k endColorVar = new org.cocos2d.m.k(0.05f, 0.05f, 0.05f, 0.0f);

        particleSystem.a(startColor);
        particleSystem.b(startColorVar);

        particleSystem.c(endColor);
        particleSystem.d(endColorVar);

        particleSystem.b(false);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }

    /**
     * spriteName and particleCount are the only settings the caller controls; every other value
     * below is fixed.
     */
    public static void addParticleBurst(d localPosition, String spriteName, int particleCount) {
        if (!ServiceLocator.getResourceLoader().isEffectsEnabled())
            return;

        org.cocos2d.i.c particleSystem = new org.cocos2d.i.d(particleCount);

        k batchNode = k.a();
        particleSystem.a(batchNode.a(spriteName));
        particleSystem.setPosition(localPosition);

        particleSystem.c(2);
        particleSystem.t(0.2f);

        particleSystem.b(d.a(0.0f, 150.0f));
        particleSystem.j(90.0f);
        particleSystem.k(360.0f);
        particleSystem.r(175.0f);
        particleSystem.s(20.0f);
        particleSystem.p(-300.0f);
        particleSystem.q(0.0f);
        particleSystem.n(0.0f);
        particleSystem.o(0.0f);

        particleSystem.u(1.0f);
        particleSystem.l(1.0f);
        particleSystem.f(0.0f);
        particleSystem.g(0.0f);
        particleSystem.h(0.0f);
        particleSystem.i(0.0f);

        particleSystem.a(new org.cocos2d.m.k(0.7f, 0.7f, 0.7f, 1.0f));
        particleSystem.b(new org.cocos2d.m.k(0.1f, 0.1f, 0.1f, 1.0f));

        particleSystem.c(new org.cocos2d.m.k(0.1f, 0.1f, 0.1f, 0.2f));
        particleSystem.c(new org.cocos2d.m.k(0.1f, 0.1f, 0.1f, 0.2f));
        particleSystem.b(20.0f);
        particleSystem.c(10.0f);
        particleSystem.d(-1.0f);

        // Unlike the other effects, which use a constant here, this value is derived from two
        // values already set on the same object, read back through a() and c(), so it depends on
        // the calls above having run first.
        particleSystem.m(particleSystem.a() / particleSystem.c());

        particleSystem.b(true);
        particleSystem.a(true);

        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }

    /**
     * Runs regardless of the effects setting. The node starts at localPosition shifted by 200 on
     * both axes, e.g. (100, 50) becomes (300, 250), while the action created next receives the
     * unshifted localPosition and 1.0f.
     */
    public static void addFire(d localPosition) {
        org.cocos2d.i.c particleSystem = b.a(200);
        particleSystem.a(true);
        particleSystem.t(1.0f);

        k batchNode = k.a();
        particleSystem.a(batchNode.a("fire.png"));

        particleSystem.c(1);

        particleSystem.setPosition(localPosition.a + 200.0f, localPosition.b + 200.0f);
        j act = j.b(1.0f, localPosition);
        particleSystem.runAction(act);
        ServiceLocator.getResourceLoader().getNode("map").addChild(particleSystem, 500);
    }
}
