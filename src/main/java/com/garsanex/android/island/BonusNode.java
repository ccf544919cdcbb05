/*
 * Builds a composite node of LabelAndIconNode rows, one per positive reward amount, laid out
 * either as a vertical stack or a horizontal strip. The resulting bounding size is recorded as its
 * content size. The constructors pick the layout; the goods row exists only in the vertical one,
 * and the single-argument constructor shows only an energy amount. Colour and opacity set on the
 * node are forwarded to its direct children that support them, so a whole reward group can be
 * tinted or faded as one.
 */
package com.garsanex.android.island;

import java.util.Iterator;
import java.util.List;

import org.cocos2d.nodes.CCNode;
import org.cocos2d.protocols.CCRGBAProtocol;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class BonusNode extends CCNode implements CCRGBAProtocol {
    /**
     * Last values given to setOpacity and setColor; children receive the same values, and these
     * fields are what the getters report.
     */
    int _opacity = 255;
    ccColor3B _color = ccColor3B.ccc3(255, 255, 255);

    /**
     * Expects a parent to be set; removes this node from it with cleanup.
     */
    @Override
    public void removeSelf() {
        parent_.removeChild(this, true);
    }

    @Override
    public ccColor3B getColor() {
        return _color;
    }

    @Override
    public int getOpacity() {
        return _opacity;
    }

    /**
     * Pushes the opacity to each direct child that implements CCRGBAProtocol and skips the others;
     * grandchildren are not visited here.
     */
    @Override
    public void setOpacity(int opacity) {
        CCNode node;

        List<CCNode> children = getChildren();
        if(children != null) {
            for(Iterator<CCNode> iterNode = children.iterator(); iterNode.hasNext(); ) {
                node = iterNode.next();
                if (node instanceof CCRGBAProtocol)
                    ((CCRGBAProtocol) node).setOpacity(opacity);
            }
        }
        _opacity = opacity;
    }

    @Override
    public void setColor(ccColor3B color) {
        CCNode node;

        List<CCNode> children = getChildren();
        if(children != null){
            for(Iterator<CCNode> iterNode = children.iterator(); iterNode.hasNext(); ) {
                node = iterNode.next();
                if(node instanceof  CCRGBAProtocol)
                    ((CCRGBAProtocol) node).setColor(color);
            }
        }

        _color = color;
    }

    /**
     * Left as a no-op, and doesOpacityModifyRGB reports false.
     */
    @Override
    public void setOpacityModifyRGB(boolean value) {
    }

    @Override
    public boolean doesOpacityModifyRGB() {
        return false;
    }

    /**
     * Stacks one row per positive amount upward from y = 0, each at the running height plus a
     * 5-unit gap, then sets the content size to the widest row by the total height.
     */
    public void buildVertically(int bucks, int piastres, int bucksSecond, int piastresSecond, int xp, boolean tournamentIcons, String goodType, int goodAmount) {

        float height = 0;
        float width = 0;

        // The goods row sits at the bottom and is shown even for a non-positive amount, displayed
        // as 1.
        if (goodType != null) {
            CCNode fl;
            if(goodAmount > 0)
                fl = new LabelAndIconNode(String.valueOf(goodAmount), goodType, tournamentIcons, true);
            else
                fl = new LabelAndIconNode("1", goodType, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, 0));
            addChild(fl);
            CGSize size = fl.getContentSize();

            if (size.width > 0)
                width = size.width;
            height += size.height;
        }

        // For example, a 40-high goods row leaves height at 40, so the xp row goes at y = 45 and
        // height becomes 45 plus its own height.
        if (xp > 0) {
            if (height > 0)
                height += 5;
            String path = tournamentIcons ? "fly_xp_large.png" : "fly_xp_light.png";
            String text = String.format("%d", xp);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, height));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.width > width)
                width = size.width;
            height += size.height;
        }

        // The rows above xp come in this order: piastresSecond, piastres, bucksSecond, then bucks
        // on top. Each uses the large icon when tournamentIcons is set and the light one
        // otherwise.
        if (piastresSecond > 0) {
            if (height > 0)
                height += 5;
            String path = tournamentIcons ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", piastresSecond);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, height));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.width > width)
                width = size.width;
            height += size.height;
        }

        if (piastres > 0) {
            if (height > 0)
                height += 5;
            String path = tournamentIcons ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", piastres);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, height));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.width > width)
                width = size.width;
            height += size.height;
        }

        if (bucksSecond > 0) {
            if (height > 0)
                height += 5;
            String path = tournamentIcons ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucksSecond);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, height));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.width > width)
                width = size.width;
            height += size.height;
        }

        if (bucks > 0) {
            if (height > 0)
                height += 5;
            String path = tournamentIcons ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucks);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, height));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.width > width)
                width = size.width;
            height += size.height;
        }


        setContentSize(CGSize.make(width, height));
    }

    /**
     * Lays rows left to right from x = 0 and sets the content size to the total width by the
     * tallest row; goods are not shown in this layout.
     */
    public void buildHorizontally(int bucks, int piastres, int bucksSecond, int piastresSecond, int xp, boolean tournamentIcons) {

        float height = 0;
        float width = 0;

        if (bucks > 0) {
            String path = tournamentIcons ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucks);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(0, 0));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.height > 0)
                height = size.height;
            width += size.width;
        }

        // bucksSecond sits directly after bucks with no gap, while piastres, piastresSecond and xp
        // each add a 10-unit gap when something precedes them.
        if (bucksSecond > 0) {
            String path = tournamentIcons ? "fly_buck_large.png" : "fly_buck_light.png";
            String text = String.format("%d", bucksSecond);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(width, 0));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.height > height)
                height = size.height;
            width += size.width;
        }

        // For example, bucks 50 wide and bucksSecond 40 wide give a width of 90, so the piastres
        // row goes at x = 100.
        if (piastres > 0) {
            if (width > 0)
                width += 10;
            String path = tournamentIcons ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", piastres);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(width, 0));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.height > height)
                height = size.height;
            width += size.width;
        }

        if (piastresSecond > 0) {
            if (width > 0)
                width += 10;
            String path = tournamentIcons ? "fly_piastre_large.png" : "fly_piastre_light.png";
            String text = String.format("%d", piastresSecond);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(width, 0));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.height > height)
                height = size.height;
            width += size.width;
        }

        if (xp > 0) {
            if (width > 0)
                width += 10;
            String path = tournamentIcons ? "fly_xp_large.png" : "fly_xp_light.png";
            String text = String.format("%d", xp);
            CCNode fl = new LabelAndIconNode(text, path, tournamentIcons, true);
            fl.setPosition(CGPoint.ccp(width, 0));
            addChild(fl);

            CGSize size = fl.getContentSize();
            if (size.height > height)
                height = size.height;
            width += size.width;
        }

        setContentSize(CGSize.make(width, height));
    }

    /**
     * Passes goodAmount 0, so a goods row built vertically reads 1.
     */
    public BonusNode(int bucks, int piastres, int bucksSecond, int piastresSecond, int xp, boolean tournamentIcons, boolean vertically, String goodType) {
        this(bucks, piastres, bucksSecond, piastresSecond, xp, tournamentIcons, vertically, goodType, 0);
    }

    public BonusNode(int bucks, int piastres, int bucksSecond, int piastresSecond, int xp, boolean tournamentIcons, boolean vertically, String goodType, int goodAmount) {
        super();
        // Only the vertical layout uses goodType and goodAmount.
        if(vertically)
            buildVertically(bucks, piastres, bucksSecond, piastresSecond, xp, tournamentIcons, goodType, goodAmount);
        else
            buildHorizontally(bucks, piastres, bucksSecond, piastresSecond, xp, tournamentIcons);
    }

    /**
     * Always horizontal, so goodType has no effect here.
     */
    public BonusNode(int bucks, int piastres, int bucksSecond, int piastresSecond, int xp, boolean tournamentIcons, String goodType) {
        this(bucks, piastres, bucksSecond, piastresSecond, xp, tournamentIcons, false, goodType);
    }

    /**
     * Builds a single energy row at the origin; unlike the other constructors it does not set a
     * content size.
     */
    public BonusNode(int energy) {
        super();
        String text = String.format("%d", energy);
        CCNode fl = new LabelAndIconNode(text, "new_energybar_0.png", false, true);
        fl.setPosition(0, 0);
        addChild(fl);
    }
}
