/*
 * Builds the cocos2d action chains that pair creature effects with sounds. Each creature method
 * reads the creature's node position once and wraps map-effect and sound calls in c.d callback
 * actions. It combines them with n.a and appends the caller's afterAction last when that is
 * non-null. The composed object is returned for the caller to run. rocketAction and bounceAction
 * take no creature and add no map effects.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.dialogs.MapEffects;

public class ActionFactory {

    public static org.cocos2d.a.a.a_2 fireballAttack(BubbleCreature creature, org.cocos2d.a.c.d afterAction) {

        // The position object is fetched once, when the chain is built, and captured by the
        // callback below; MapEffects.addFire receives that same object only when the callback
        // runs.
        final org.cocos2d.m.d position = creature.getNode().getPositionRef();

        org.cocos2d.a.d.n fireAction = org.cocos2d.a.d.n.a(org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                MapEffects.addFire(position);
                SoundManager.playEffect(R.raw.fireball);
            }
        }), org.cocos2d.a.d.d.d(1), org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                SoundManager.playEffect(R.raw.zombie_cry);
            }
        }));

        // A null afterAction leaves the chain as built; otherwise it is combined after the effect
        // steps, so the caller's follow-up comes last.
        if (afterAction != null) {
            fireAction = org.cocos2d.a.d.n.a(fireAction, afterAction);
        }

        return fireAction;
    }

    public static org.cocos2d.a.a.a_2 healAttack(BubbleCreature creature, org.cocos2d.a.c.d afterAction) {
        final org.cocos2d.m.d position = creature.getNode().getPositionRef();

        org.cocos2d.a.a.b initAction = org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                MapEffects.addStarsToMap(position);
            }
        });

        // This sound plays as soon as healAttack is called, not when the returned action runs,
        // because it sits outside the callback.
        SoundManager.playEffect(R.raw.mouse_click);

        if (afterAction != null) {
            initAction = org.cocos2d.a.d.n.a(initAction, afterAction);
        }

        return initAction;
    }

    /**
     * Matches fireballAttack without the trailing zombie-cry callback, so the chain ends with the
     * d.d.d(1) step.
     */
    public static org.cocos2d.a.a.a_2 fireballOnly(BubbleCreature creature, org.cocos2d.a.c.d afterAction) {
        final org.cocos2d.m.d position = creature.getNode().getPositionRef();

        org.cocos2d.a.d.n fireAction = org.cocos2d.a.d.n.a(org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                MapEffects.addFire(position);
                SoundManager.playEffect(R.raw.fireball);
            }
        }), org.cocos2d.a.d.d.d(1));

        if (afterAction != null) {
            fireAction = org.cocos2d.a.d.n.a(fireAction, afterAction);
        }

        return fireAction;
    }

    public static org.cocos2d.a.a.a_2 freezeAttack(BubbleCreature creature, org.cocos2d.a.c.d afterAction) {
        final org.cocos2d.m.d position = creature.getNode().getPositionRef();

        // Unlike the fire chains, the snow callback is followed by f.d(1) rather than d.d.d(1),
        // and no sound is played.
        org.cocos2d.a.d.n freezeAction = org.cocos2d.a.d.n.a(org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                MapEffects.addSnow(position);
            }
        }), org.cocos2d.a.d.f.d(1));

        if (afterAction != null) {
            freezeAction = org.cocos2d.a.d.n.a(freezeAction, afterAction);
        }

        return freezeAction;
    }

    public static org.cocos2d.a.a.a_2 rocketAction(org.cocos2d.a.c.d afterAction) {
        org.cocos2d.a.a.b rocketAction = org.cocos2d.a.c.d.a(new org.cocos2d.a.a_2() {
            @Override
            public void a() {
                SoundManager.playEffect(R.raw.rocket);
            }
        });

        if (afterAction != null) {
            rocketAction = org.cocos2d.a.d.n.a(rocketAction, afterAction);
        }

        return rocketAction;
    }

    public static org.cocos2d.a.a.a_2 bounceAction() {
        // Uses the point (0, 45) and the same 0.6f value that the f.d step receives, and joins the
        // two through o.a; no creature is involved, so the caller chooses the node that runs it.
        org.cocos2d.a.d.i bounceAction = org.cocos2d.a.d.i.a(0.6f, org.cocos2d.m.d.c(0, 45));

        org.cocos2d.a.a.a_2 bounceDelayEventAction = org.cocos2d.a.d.o.a(org.cocos2d.a.d.f.d(0.6f), bounceAction);

        return bounceDelayEventAction;
    }

}
