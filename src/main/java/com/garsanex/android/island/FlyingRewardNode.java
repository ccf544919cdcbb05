/*
 * Builds a group of CompositeLabel children, one for each positive reward amount, where each label
 * shows the number next to a sprite. The labels are stacked vertically or laid out in a row, and
 * the content size is set to the space they take. The nine-argument constructor picks
 * layoutVertical or layoutHorizontal; the eight-argument one passes an art quantity of 0. The
 * single-int constructor adds one label and sets no content size. bRed selects the "large" sprites
 * instead of the "light" ones. Opacity given to a_ is passed to each child implementing c and is
 * returned by e_.
 */
package com.garsanex.android.island;

import java.util.List;

import org.cocos2d.h.f;
import org.cocos2d.j.c;
import org.cocos2d.m.d;
import org.cocos2d.m.i;

public class FlyingRewardNode extends f implements c
{
    /**
     * Records only the last value passed to a_; it starts fully opaque at 255.
     */
    int opacity = 255;
    i color = i.a(255, 255, 255);

    /**
     * Labels are placed in the order art, xp, money4, money2, money3, money1. Each gets a larger y
     * than the one before, with a 5-unit gap once something precedes it. If art and all amounts
     * are empty, the content size is 0 by 0.
     */
    public void layoutVertical(int money1, int money2, int money3, int money4, int xp, boolean bRed, String art, int artAmount)
    {
        float maxX = 0.0f;
        float y;
        if (art != null) {
            f textNode = null;

            // A quantity of 0 or less still shows "1" next to the art sprite.
            if (artAmount > 0){
                textNode = new CompositeLabel(String.valueOf(artAmount), art, bRed, true);
            }
            else
            {
                textNode = new CompositeLabel("1", art, bRed, true);
            }

            textNode.setPosition(d.c(0.0f, 0.0f));
            addChild(textNode);
            org.cocos2d.m.f size = textNode.getContentSize();
            maxX = (size.a > 0.0f ? size.a : 0.0f);
            y = size.b + 0.0f;
        } else {
            y = 0.0f;
        }
        if (xp > 0) {
            String spriteName;
            // The gap is skipped for the first label, so that label sits at y 0. Example: an art
            // label 20 high and an xp label 16 high end up at y 0 and y 25, giving a total height
            // of 41.
            if (y > 0.0f)
                y += 5.0f;
            if (bRed)
                spriteName = "fly_xp_large.png";
            else
                spriteName = "fly_xp_light.png";

            String strXP = String.format("%d", new Object[] { Integer.valueOf(xp) });
            CompositeLabel xpNode = new CompositeLabel(strXP, spriteName, bRed, true);
            xpNode.setPosition(d.c(0.0f, y));
            addChild(xpNode);
            org.cocos2d.m.f size = xpNode.getContentSize();

            maxX = (size.a > maxX ? size.a : maxX);
            y = size.b + y;
        }
        // money4, money3 and money1 all use the buck sprites; only money2 uses the piastre ones.
        if (money4 > 0) {
            String spriteName;
            if (y > 0.0f)
                y += 5.0f;
            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";

            String strMoney = String.format("%d", new Object[] { Integer.valueOf(money4) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(0.0f, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            maxX = (size.a > maxX ? size.a : maxX);
            y = size.b + y;
        }
        if (money2 > 0) {
            String spriteName;
            if (y > 0.0f)
                y += 5.0f;
            if (bRed)
                spriteName = "fly_piastre_large.png";
            else
                spriteName = "fly_piastre_light.png";

            String strMoney = String.format("%d", new Object[] { Integer.valueOf(money2) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(0.0f, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            maxX = (size.a > maxX ? size.a : maxX);
            y = size.b + y;
        }
        if (money3 > 0) {
            String spriteName;
            if (y > 0.0f)
                y += 5.0f;
            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";

            String strMoney = String.format("%d", new Object[] { Integer.valueOf(money3) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(0.0f, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            maxX = (size.a > maxX ? size.a : maxX);
            y = size.b + y;
        }
        if (money1 > 0) {
            String spriteName;
            if (y > 0.0f)
                y += 5.0f;
            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";

            String strMoney = String.format("%d", new Object[] { Integer.valueOf(money1) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(0.0f, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            maxX = (size.a > maxX ? size.a : maxX);
            y = size.b + y;
        }

        // Width is the widest label; height is the top edge of the last label placed.
        setContentSize(org.cocos2d.m.f.a(maxX, y));
    }

    /**
     * The row order is money1, money3, money2, money4, xp, and art is not shown. A 10-unit gap
     * comes before money2, money4 and xp when something precedes them, but not between money1 and
     * money3. Example: widths 30, 30 and 20 for money1, money3 and xp give x values 0, 30 and 70
     * and a width of 90.
     */
    public void layoutHorizontal(int money1, int money2, int money3, int money4, int xp, boolean bRed)
    {
        float y = 0.0f;
        float x = 0.0f;
        float maxHeight = 0.0f;

        String spriteName;
        String strMoney;

        if (money1 > 0)
        {
            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";
            strMoney = String.format("%d", new Object[] { Integer.valueOf(money1) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(x, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            // Comparing with y, which is still 0, makes maxHeight the first label's height.
            maxHeight = (size.b > y ? size.b : y);
            x += size.a;
        }

        if (money3 > 0)
        {
            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";
            strMoney = String.format("%d", new Object[] { Integer.valueOf(money3) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(x, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();

            maxHeight = (size.b > maxHeight ? size.b : maxHeight);
            x += size.a;
        }

        if (money2 > 0)
        {
            if (x > 0.0f)
                x = x + 10;

            if (bRed)
                spriteName = "fly_piastre_large.png";
            else
                spriteName = "fly_piastre_light.png";
            strMoney = String.format("%d", new Object[] { Integer.valueOf(money2) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(x, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();
            maxHeight = (size.b > maxHeight ? size.b : maxHeight);
            x = x + size.a;
        }

        if (money4 > 0)
        {
            if (x > 0.0f)
                x = x + 10;

            if (bRed)
                spriteName = "fly_buck_large.png";
            else
                spriteName = "fly_buck_light.png";
            strMoney = String.format("%d", new Object[] { Integer.valueOf(money4) });
            CompositeLabel moneyNode = new CompositeLabel(strMoney, spriteName, bRed, true);
            moneyNode.setPosition(d.c(x, y));
            addChild(moneyNode);
            org.cocos2d.m.f size = moneyNode.getContentSize();
            maxHeight = (size.b > maxHeight ? size.b : maxHeight);
            x = x + size.a;
        }

        if (xp > 0)
        {
            if (x > 0.0f)
                x = x + 10;
            if (bRed)
                spriteName = "fly_xp_large.png";
            else
                spriteName = "fly_xp_light.png";

            String strXP = String.format("%d", new Object[] {Integer.valueOf(xp)});
            f xpNode = new CompositeLabel(strXP, spriteName, bRed, true);
            xpNode.setPosition(d.c(x, y));
            addChild(xpNode);
            org.cocos2d.m.f size = xpNode.getContentSize();
            maxHeight = (size.b > maxHeight ? size.b : maxHeight);
            x = x + size.a;
        }

        // Width is the right edge of the last label; height is the tallest label.
        float width = x;
        float height = maxHeight;

        setContentSize(org.cocos2d.m.f.a(width, height));

    }

    /**
     * An art quantity of 0 is passed on, which layoutVertical shows as "1".
     */
    public FlyingRewardNode(int money1, int money2, int money3,int money4, int xp, boolean bRed, boolean vertical, String artFileName){
        this(money1, money2, money3, money4, xp, bRed, vertical, artFileName, 0);
    }

    public FlyingRewardNode(int money1, int money2, int money3,int money4, int xp, boolean bRed, boolean vertical, String artFileName, int artQuantity){
        super();
        if (vertical)
        {
            layoutVertical(money1, money2,  money3, money4, xp, bRed, artFileName, artQuantity);
        }
        else
        {
            layoutHorizontal(money1, money2, money3, money4, xp, bRed);
        }
    }

    /**
     * Shows a single label with a fixed sprite at the origin; no content size is set, unlike the
     * other constructors.
     */
    public FlyingRewardNode(int xp)
    {
        super();

        String strXP = String.format("%d", new Object[] {Integer.valueOf(xp)});
        f xpNode = new CompositeLabel(strXP, "new_energybar_0.png", false, true);
        xpNode.setPosition(0,0);
        addChild(xpNode);
    }

    @Override
    public void removeSelf()
    {
        parent_.removeChild(this, true);
    }

    @Override
    public int e_() {
        return opacity;
    }

    /**
     * Children that do not implement c keep their own opacity. With no child list, only the stored
     * value changes.
     */
    @Override
    public void a_(int tOpacity)
    {
        List<f> children = getChildren();
        if (children != null) {
            for (f child : children) {
                if (child instanceof c) {
                    ((c) child).a_(tOpacity);

                }
            }
        }

        opacity = tOpacity;
    }
}
