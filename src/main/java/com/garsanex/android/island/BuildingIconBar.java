/*
 * A FivePartBar that draws one icon for each recognised entry of the type set ("energy", "staff",
 * "profit", "exp") in a row inside container. It never reports a hit and removes itself when
 * updateFrame is called; its other Hittable and Updatable methods do nothing.
 */
package com.garsanex.android.island;

import com.garsanex.android.island.building2.Hittable;
import com.garsanex.android.island.building2.Updatable;
import com.garsanex.android.island.util.FivePartBar;

import java.util.HashSet;

import org.cocos2d.h.c;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

public class BuildingIconBar extends FivePartBar implements Hittable, Updatable {

    /**
     * iconOffset.b gives the shared second coordinate of every icon, and iconOffset.a is the step
     * added between icons.
     */
    public static d iconOffset = d.a(18, 11);
    public static int iconMargin = 5;

    float density = c.h().b().getResources().getDisplayMetrics().density;

    public BuildingIconBar(String[] spriteNames, float length, HashSet<String> types) {
        super(spriteNames, length);

        // currOffset starts at iconMargin and iconOffset.b. Each placed icon adds iconOffset.a to
        // currOffset.a, so with the defaults three icons get 5, 23 and 41. Unknown types add
        // nothing and leave no gap.
        d currOffset = d.a(iconMargin,iconOffset.b);

        // Icon order follows HashSet iteration order, not the order in which the types were added.
        for (String type : types) {
            if (type.equals("energy")) {
                g energyIcon = g.c("icons/building/energy_use.png");
                energyIcon.setAnchorPoint(d.a());
                energyIcon.setPosition(currOffset);
                container.addChild(energyIcon);
                currOffset.a = currOffset.a + iconOffset.a;
            }
            if (type.equals("staff")) {
                g staffIcon = g.c("icons/building/staff.png");
                staffIcon.setAnchorPoint(d.a());
                staffIcon.setPosition(currOffset);
                container.addChild(staffIcon);
                currOffset.a = currOffset.a + iconOffset.a;
            }
            if (type.equals("profit")) {
                g moneyIcon = g.c("icons/building/cash.png");
                moneyIcon.setAnchorPoint(d.a());
                moneyIcon.setPosition(currOffset);
                container.addChild(moneyIcon);
                currOffset.a = currOffset.a + iconOffset.a;
            }
            if (type.equals("exp")) {
                g expIcon = g.c("icons/building/exp.png");
                expIcon.setAnchorPoint(d.a());
                expIcon.setPosition(currOffset);
                container.addChild(expIcon);
                currOffset.a = currOffset.a + iconOffset.a;
            }

        }
    }



    /**
     * Always false, so the bar never takes part in hit tests.
     */
    @Override
    public boolean containsPoint(d point) {
        return false;
    }

    @Override
    public void swimAnimName() {

    }

    /**
     * A frame update detaches the bar through FivePartBar's removeSelf.
     */
    @Override
    public void updateFrame() {
        super.removeSelf();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void update2(float dt) {

    }
}
