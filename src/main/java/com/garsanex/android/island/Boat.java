/*
 * Moves one boat sprite through a repeating harbour cycle kept in _state. slideIn sails it from
 * START_X to the pier, and onArrive unloads tourists and schedules goHome. goHome puts the boat in
 * the calling state, and updatePerSecond then calls slideOut once the active map has no tourists
 * left. The slideOut sequence ends by calling slideIn again. When _special is set the boat may
 * appear straight at the pier, and checkSpecType picks a pirate or other special type from the
 * game service's flags; arrivals, departures and skin changes are posted through
 * NotificationCenter.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.map.ClickableImage;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.actions.ease.CCEaseSineIn;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

public class Boat extends ClickableImage  {
    /**
     * Horizontal path in map coordinates: the boat starts off-screen at START_X, docks at PIER_X
     * and leaves at END_X, and each leg lasts its distance divided by SPEED_X seconds.
     */
    public static final int START_X = -460;
    public static final int END_X = 1600;
    public static final int POSITION_Y = 850;
    public static final int POSITION_Y_PIRATE = POSITION_Y + 20;
    public static final String NOTIFY_BOAT_PIRATE = "NotifyBoatPirate";
    public static final String NOTIFY_BOAT_PIRATE_ARRIVED = "NotifyPirateArrived";
    public static final String NOTIFY_BOAT_PIRATE_LEFT = "NotifyPirateLeft";
    public static final String NOTIFY_BOAT_ARRIVED = "NotifyBoatArrived";
    public static final String NOTIFY_BOAT_SHIP_SKIN_CHANGED = "NotifyBoatSkinChanged";
    public static final int BOAT_SMALLBOAT = 0;
    public static final int BOAT_SHIP = 1;
    public static final int BOAT_SPECIAL = 2;
    public static final int BOAT_SPECIAL_NONE = 0;
    public static final int BOAT_PIRATE = 1;
    /**
     * _state values in cycle order: slideIn sets ARRIVING, onArrive sets UNLOADING, goHome sets
     * CALLING and slideOut sets LEAVING.
     */
    public static final int BOAT_ARRIVING = 0;
    public static final int BOAT_UNLOADING = 1;
    public static final int BOAT_CALLING = 2;
    public static final int BOAT_LEAVING = 3;

    LogicMap _map;
    int _state;
    int _type;
    private int _specialType;
    /**
     * Set by setSpecial and setInstantSpecial and not cleared by reset, so in guest mode a special
     * boat is placed at the pier after a reset.
     */
    private boolean _special;

   public static final int PIER_X = 655;
   public static final int SPEED_X = 30;
   public static final int CALL_DELAY = 120;

    public Boat(LogicMap map) {
        super("boat.png");
        _map = map;
        ServiceLocator.getGraphicsService().getNode("map").addChild(this, -3010);

        // Parked off-screen until slideIn or reset places it; -1000 is also left of START_X + 60,
        // so setSpecial still refreshes the special type at this point.
        this.setPosition(-1000, -1000);
        this.setVertexZ(-500);
        _state = BOAT_ARRIVING;
        _type = BOAT_SMALLBOAT;
        _specialType = BOAT_SPECIAL_NONE;
    }


    int positionY() {
        int yPos = POSITION_Y;
        if(_specialType == BOAT_PIRATE) yPos = POSITION_Y_PIRATE;
        return yPos;
    }

    @Override
    public void reset() {
        this.removeFromParentAndCleanup(true);
        _type = BOAT_SMALLBOAT; _specialType = BOAT_SPECIAL_NONE;
        if(ServiceLocator.getGameService().isGuestMode() && _special)
            this.setPosition(PIER_X, positionY());
        else
            this.setPosition(START_X, positionY());
    }

    /**
     * The special type is stored first, so for BOAT_SPECIAL or any unknown value the setBoatType
     * call keeps _type but returns before touching the sprite; only NONE restores the boat or ship
     * sprite.
     */
    public void setBoatSpecialType(int type) {
        _specialType = type;
        switch (type) {
            case BOAT_SPECIAL_NONE:
                setBoatType(_type);
                break;
            case BOAT_PIRATE:
                Helpers.changeSpriteWithName(this, "pirateShip.png");
                NotificationCenter.defaultCenter().postNotification(NOTIFY_BOAT_PIRATE, null, null);
                break;
            default:
                setBoatType(_type);
                break;
        }

    }

    public void setBoatSpecialType(String skinPngName) {
        Helpers.changeSpriteWithName(this, skinPngName);
        NotificationCenter.defaultCenter().postNotification(NOTIFY_BOAT_SHIP_SKIN_CHANGED, null, null);
    }


    /**
     * Bit 0x01 selects the pirate and any of 0x02, 0x04 or 0x08 selects BOAT_SPECIAL, with the
     * pirate winning when both are set: 0x03 gives a pirate and 0x04 gives BOAT_SPECIAL. With no
     * matching bit the current special type is kept.
     */
    private void checkSpecType()
    {
        final int flag = ServiceLocator.getGameService().specialFlags();
        if((flag & 0x01) != 0)
        {
            setBoatSpecialType(BOAT_PIRATE);
        } else if((flag & 0x0E) != 0)
        {
            setBoatSpecialType(BOAT_SPECIAL);
        }
    }
    
    public void slideIn() {
        _state = BOAT_ARRIVING;
        this.stopAllActions();
        if(_special) {
            // A special boat that already has a special type skips sailing and arrives half a
            // second after being placed at the pier.
            if(_specialType != BOAT_SPECIAL_NONE) {
                this.setPosition(PIER_X, positionY());
                this.runAction(CCSequence.actions(
                    CCDelayTime.action(0.5f),
                    CCCallFunc.action(new CallFuncDelegate() { public void invoke() { onArrive(); } }, "invoke")
                ));
            } else if(ServiceLocator.getGameService().isGuestMode()) {
                checkSpecType();
                this.setPosition(PIER_X, positionY());
                this.runAction(CCSequence.actions(
                        CCDelayTime.action(0.5f),
                        CCCallFunc.action(new CallFuncDelegate() { public void invoke() { onArrive(); } }, "invoke")
                ));
            } else {
                checkSpecType();
                this.setPosition(START_X, positionY());
                // Leg length is (655 + 460) / 30 = 1115 / 30, about 37.2 seconds, eased out so the
                // boat slows into the pier.
                this.runAction(CCSequence.actions(
                    CCEaseSineOut.action(CCMoveTo.action((PIER_X - START_X) / (float)SPEED_X,
                        CGPoint.make(PIER_X, positionY()))),
                    CCCallFunc.action(new CallFuncDelegate() { public void invoke() { onArrive(); } }, "invoke")
                ));
            }
        } else {
            setBoatSpecialType(BOAT_SPECIAL_NONE);
            this.setPosition(START_X, positionY());
            this.runAction(CCSequence.actions(
                CCEaseSineOut.action(CCMoveTo.action((PIER_X - START_X) / (float)SPEED_X,
                    CGPoint.ccp(PIER_X, positionY()))),
                CCCallFunc.action(new CallFuncDelegate() { public void invoke() { onArrive(); } }, "invoke")
            ));
        }
    }

    public void onPirateArrive() {
        NotificationCenter.defaultCenter().postNotification(NOTIFY_BOAT_PIRATE_ARRIVED, null, null);
    }
    
    public void slideOut() {
        _state = BOAT_LEAVING;
        // A special boat with a special type stays put and calls onArrive again after the full
        // START_X-to-END_X time, (1600 + 460) / 30 or about 68.7 seconds. Without _special, the
        // PIRATE_LEFT notice is posted and the normal departure follows.
        if(_specialType != BOAT_SPECIAL_NONE) {
            if (_special) {
                this.runAction(CCSequence.actions(
                        CCDelayTime.action((END_X - START_X) / (float)SPEED_X),
                        CCCallFunc.action(new CallFuncDelegate() { public void invoke() { onArrive(); } }, "invoke")
                ));
                return;
            }
            NotificationCenter.defaultCenter().postNotification(NOTIFY_BOAT_PIRATE_LEFT, null, null);
        }
        SoundSystem.playSound(R.raw.liner_hooter);
        this.stopAllActions();
        // Sails from the pier to END_X in (1600 - 655) / 30 = 31.5 seconds, easing in, and then
        // restarts the cycle with slideIn.
        this.runAction(CCSequence.actions(
            CCEaseSineIn.action(CCMoveTo.action((END_X - PIER_X) / (float)SPEED_X,
                CGPoint.ccp(END_X, positionY()))),
            CCCallFunc.action(new CallFuncDelegate() { public void invoke() { slideIn(); } }, "invoke")
        ));
    }
    
    /**
     * Runs as the last step of an arrival sequence: it replaces that sequence with a CALL_DELAY
     * (120 second) wait before goHome, then announces the arrival and unloads tourists at the
     * pier.
     */
    public void onArrive() {
        AchievementsLogic.sharedLogic().setValue(0L, "count_bridge_upgrade4_1_badge_count_at_now");
        SoundSystem.playSound(R.raw.liner_hooter);
        _state = BOAT_UNLOADING;
        this.stopAllActions();
        this.runAction(CCSequence.actions(
            CCDelayTime.action(CALL_DELAY),
            CCCallFunc.action(new CallFuncDelegate() { public void invoke() { goHome(); } }, "invoke")
        ));
        if(_special && _specialType == BOAT_PIRATE) {
            onPirateArrive();
        }

        NotificationCenter.defaultCenter().postNotification(NOTIFY_BOAT_ARRIVED, null, null);
        _map.touristsUnload(Constants.PIER_COORD);
    }

    public void goHome() {
        AchievementsLogic.sharedLogic().setValue(0L, "count_bridge_upgrade4_1_badge_count_at_now");
        SoundSystem.playSound(R.raw.liner_hooter);
        _state = BOAT_CALLING;
        _map.touristsGoHome();
    }

    public int state() {
        return _state;
    }

    public int type() {
        return _type;
    }

    /**
     * Always stores the type, but the sprite follows it only while no special type is set; values
     * other than SMALLBOAT and SHIP keep the current sprite.
     */
    public void setBoatType(int type) {
        _type = type;
        if(_specialType != BOAT_SPECIAL_NONE) return;
        switch (type) {
            case BOAT_SMALLBOAT: Helpers.changeSpriteWithName(this, "boat.png"); break;
            case BOAT_SHIP: Helpers.changeSpriteWithName(this, "ship.png"); break;
            default: break;
        }
    }

    public void switchType() {
        setBoatType((_type == BOAT_SMALLBOAT ? BOAT_SHIP : BOAT_SMALLBOAT));
    }

    public boolean upgradeType() {
        if(_type == BOAT_SHIP) return false;
        setBoatType(BOAT_SHIP);
        return true;
    }

    @Override
    public void update(float dt) {
    }

	@Override
	public void updatePerSecond(){
        int currentMapIndex = ServiceLocator.getGameService().getCurrentMapIndex();
        // Leaves only while calling, with every tourist gone and the current map active; slideOut
        // switches _state to LEAVING, so this fires once per cycle.
        if((_state == BOAT_CALLING) && (_map.touristCount() == 0) && (ServiceLocator.getGameService().isMapActive(currentMapIndex)))
            slideOut();
	}

    public void setSpecial(boolean behaviour)
    {
        _special = behaviour;
        // The special type is refreshed only while the boat is at or left of x = -400 (START_X +
        // 60), that is, parked or just starting its approach.
        if(position_.x < START_X + 60)
        {
            checkSpecType();
        }
    }

    public void setInstantSpecial(String pngName) {
        // Ignored in guest mode; otherwise it marks the boat special and swaps its skin without
        // changing _specialType.
        if(ServiceLocator.getGameService().isGuestMode()) return;
        _special = true;
        setBoatSpecialType(pngName);
    }
}
