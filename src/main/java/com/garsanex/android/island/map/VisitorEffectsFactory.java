/*
 * Static builders of cocos2d actions that play effects on a visitor. Most of them read the
 * sprite's position when the action is built and start an Effects animation or a sound from a
 * callback when the action runs. A non-null callback is added at the end of the sequence, so it
 * runs only after the effect's own steps and delays. getDisappearEffect is different: it moves the
 * target up while fading it out, and it takes no callback.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.ui.Effects;

import org.cocos2d.actions.ActionCallback;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.actions.instant.CCCallback;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.types.CGPoint;

public class VisitorEffectsFactory {

    static public CCAction getZombieCryEffect(final MapTouchStaff person, CCCallback callback){
        // The position is read when the action is built; the callback draws the missile at this
        // point.
        final CGPoint point = person.getSprite().getPositionRef();
        // Missile with the fireball sound, a 1-second wait, then the zombie cry, so the cry comes
        // about one second after the missile.
        CCSequence a = CCSequence.actions(CCCallback.action(
                new ActionCallback() {

                    @Override
                    public void execute() {
                        Effects.missile(point);
                        SoundSystem.playSound(R.raw.fireball);
                    }
                }
        ), CCDelayTime.action(1.0f), CCCallback.action(new ActionCallback() {

            @Override
            public void execute() {
                SoundSystem.playSound(R.raw.zombie_cry);

            }
        }));

        // Added at the end so the caller's callback runs after the cry.
        if (callback != null)
            return CCSequence.actions(a, callback);
        return a;
    }

    static public CCAction getShineEffect(final MapTouchStaff person, CCCallback callback){
        // Read at build time, as in the other builders.
        final CGPoint point = person.getSprite().getPositionRef();
        CCFiniteTimeAction a = CCCallback.action(
                new ActionCallback() {
                    @Override
                    public void execute() {
                        Effects.shine(point);
                    }
                }
        );

        // This sound plays at once, when the action is built, while the shine starts only when the
        // action runs.
        SoundSystem.playSound(R.raw.mouse_click);

        if (callback != null)
            return CCSequence.actions(a, callback);
        return a;
    }

    static public CCAction getFireBallEffect(final MapTouchStaff person, CCCallback callback){
        final CGPoint point = person.getSprite().getPositionRef();
        // The 1-second delay after the missile holds back the callback until the effect has
        // played.
        CCSequence a = CCSequence.actions(CCCallback.action(
                new ActionCallback() {
                    @Override
                    public void execute() {
                        Effects.missile(point);
                        SoundSystem.playSound(R.raw.fireball);
                    }
                }), CCDelayTime.action(1.0f)
        );

        if (callback != null)
            return CCSequence.actions(a, callback);
        return a;
    }

    static public CCAction getSnowEffect(final MapTouchStaff person, CCCallback callback){
        final CGPoint point = person.getSprite().getPositionRef();
        // Starts the snow effect, then fades out the node that runs the action over 1 second.
        CCSequence a = CCSequence.actions(CCCallback.action(
                new ActionCallback() {
                    @Override
                    public void execute() {
                        Effects.snow(point);
                    }
                }

        ), CCFadeOut.action(1.0f));

        if (callback != null)
            return CCSequence.actions(a, callback);
        return a;
    }

    /**
     * No position is needed, because this builder only plays a sound.
     */
    static public CCAction getSoundExplodeEffect(CCCallback callback){
        CCFiniteTimeAction a = CCCallback.action(
                new ActionCallback() {
                    @Override
                    public void execute() {
                        SoundSystem.playSound(R.raw.rocket);
                    }
                }
        );

        if (callback != null)
            return CCSequence.actions(a, callback);
        return a;
    }

    public static CCAction getDisappearEffect() {

        // Both steps run together through CCSpawn: the target rises 45 units and fades out over
        // 0.6 s.
        CCMoveBy move = CCMoveBy.action(0.6f, CGPoint.ccp(0, 45));
        CCFadeOut fade = CCFadeOut.action(0.6f);
        CCAction spawn = CCSpawn.actions(fade, move);

        return spawn;
    }
}
