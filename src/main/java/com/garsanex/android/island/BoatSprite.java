/*
 * Boat node placed on the "map" node that runs a repeating cycle of chained actions. The
 * completion callback of each action calls the next step: sailIn leads to onArrived, onArrived
 * leads to onLeft, and sailOut leads back to sailIn. onLeft leaves state at 2, and onReset starts
 * sailOut only from that state once the owner map reports no actions. type chooses the look, with
 * 1 for the pirate ship and 0 for the ordinary boat whose image comes from targetType;
 * applyBoatFlags derives type from the controller's max-health bits.
 */
package com.garsanex.android.island;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.building2.ClickableNode;
import com.garsanex.android.island.building2.IslandMap;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.a.b.h;
import org.cocos2d.a.d.j;
import org.cocos2d.a.d.n;
import org.cocos2d.m.d;

public class BoatSprite extends ClickableNode
{
    /**
     * Selects the dock path or the off-screen path in sailIn and the early return in sailOut; it
     * is set by setDocked and enterWithSkin.
     */
    private boolean docked;
    /**
     * Set to 0 by sailIn, 1 by onArrived, 2 by onLeft and 3 by sailOut; only 2 lets onReset start
     * a new departure.
     */
    int state;
    IslandMap owner;
    /**
     * The last image requested through setImage, kept so that setType can restore the ordinary
     * image when type is not 1.
     */
    int targetType;
    private int type;

    public BoatSprite(IslandMap level)
    {
        super("boat.png");
        owner = level;
        // The start position (-1000, -1000) passes setDocked's -400 test, so the first setDocked
        // call applies the boat flags.
        ServiceLocator.getResourceLoader().getNode("map").addChild(this, -3010);
        setPosition(-1000, -1000);
        setVertexZ(-500);
        state = 0;
        targetType = 0;
        type = 0;
    }
    
    int getDockY()
    {
    	// The pirate ship (type 1) sits at y 870 and every other type at 850, for both the dock
    	// and the off-screen positions.
    	if(type == 1)return 870;
    	return 850;
    }
    
    @Override
    public void updateFrame() {
        // Detaches the node and resets both types to 0, then parks it at the dock x 655 only when
        // the controller is dirty and the boat is docked; otherwise it parks at the off-screen x
        // -460.
        removeFromParentAndCleanup(true);
        targetType = 0;
        type = 0;
        if (ServiceLocator.getGameController().isDirty() && docked)
            setPosition(655, getDockY());
        else
            setPosition(-460, getDockY());
    }

    public void setType(int _type)
    {
        type = _type;
        switch(type)
        {
        case 0:
            setImage(targetType);
            break;
        case 1:
            IslandUtils.attachSprite(this, "pirateShip.png");
            EventBus.getInstance().notifyListeners("NotifyBoatPirate", null, null);
            break;
        default:
            setImage(targetType);
            break;
        }
    }
    
    public void setSkin(String skin)
    {
    	IslandUtils.attachSprite(this, skin);
    	EventBus.getInstance().notifyListeners("NotifyBoatSkinChanged", null, null);
    }
    
    /**
     * Reads flags from getMaxHealth: bit 0 gives type 1, otherwise any of bits 1 to 3 (mask 14)
     * gives type 2. For example, 7 gives 1, 6 gives 2 and 0 leaves type unchanged.
     */
    private void applyBoatFlags()
    {
    	 int mh = ServiceLocator.getGameController().getMaxHealth();
    	 if ((mh & 1) != 0) {
    		 setType(1);
     	 } else if ((mh & 14) != 0) {
    		 setType(2);
     	 }
    }

    // the callbacks below are run by the action through their "invoke" method name
    public void sailIn() 
    {
        state = 0;
        
        stopAllActions();
        if (docked) 
        {
            if (type != 0)
            {
                setPosition(655, getDockY());
                runAction(n.a(org.cocos2d.a.b.i.e(0.5f), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onArrived(); } }, "invoke")));
            } else if (ServiceLocator.getGameController().isDirty()) {
		applyBoatFlags();
                setPosition(655, getDockY());
                runAction(n.a(org.cocos2d.a.b.i.e(0.5f), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onArrived(); } }, "invoke")));
            } else {
		applyBoatFlags();
                setPosition(-460, getDockY());
                runAction(n.a(org.cocos2d.a.b.i.a(j.b(37.166668f, d.a(655, getDockY()))), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onArrived(); } }, "invoke")));
            }
        } else 
        {
            setType(0);
            setPosition(-460, getDockY());
            runAction(n.a(org.cocos2d.a.b.i.a(j.b(37.166668f, d.c(655, getDockY()))), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onArrived(); } }, "invoke")));
        }
    }
    
    public void notifyPirateArrived() {
        EventBus.getInstance().notifyListeners("NotifyPirateArrived", null, null);
    }

    public void sailOut()
    {
    	state = 3;
    	if(type!=0)
        {
    		// A docked special boat only runs an action that ends in onArrived and returns, so it
    		// skips the hooter and never sails off to x 1600.
    		if (docked)
            {
                runAction(n.a(org.cocos2d.a.d.d.d(68.666664f), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onArrived(); } }, "invoke")));
                return;
            
            }            
            EventBus.getInstance().notifyListeners("NotifyPirateLeft", null, null);
        }
    	
        SoundManager.playEffect(R.raw.liner_hooter);
        
    	stopAllActions();
        // Heads to x 1600, and its callback calls sailIn, which restarts the cycle.
        runAction(n.a(h.a(j.b(31.5f, d.c(1600, getDockY()))), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { sailIn(); } }, "invoke")));
    }

    public void onArrived()
    {
        // Resets this achievement counter on every arrival and on every departure.
        AchievementManager.getInstance().setCounter(0L, "count_bridge_upgrade4_1_badge_count_at_now");
    	SoundManager.playEffect(R.raw.liner_hooter);
        state = 1;
        stopAllActions();
        runAction(n.a(org.cocos2d.a.d.d.d(120.0f), org.cocos2d.a.c.a_2.a(new NoOpCallback() { public void invoke() { onLeft(); } }, "invoke")));
        // NotifyPirateArrived needs both conditions, while NotifyBoatArrived below is sent on
        // every arrival.
        if ((docked) && (type == 1)) {
            notifyPirateArrived();
    	}
        EventBus.getInstance().notifyListeners("NotifyBoatArrived", null, null);
        owner.scheduleUnload(ScreenConstants.MEDIUM_SIZE);
    }

    public void onLeft()
    {
    	AchievementManager.getInstance().setCounter(0L, "count_bridge_upgrade4_1_badge_count_at_now");
    	SoundManager.playEffect(R.raw.liner_hooter);
        state = 2;
        owner.resetStaff();
    }

    /**
     * The parameter hides the type field. this.type is the boat kind, and the sprite changes only
     * for an ordinary boat (this.type 0) with an image type of 0 or 1. Any other value is only
     * recorded.
     */
    public void setImage(int type)
    {
        targetType = type;
        if (this.type == 0)
        {
            switch (type)
            {
            case 0:
                IslandUtils.attachSprite(this, "boat.png");
                break;
            case 1:
                IslandUtils.attachSprite(this, "ship.png");
                break;
            }
        }
    }

    @Override
    public void onReset()
    {
        // Every other state ignores resets, and so does a busy owner, so sailOut starts once per
        // cycle only after onLeft.
        if ((state == 2) && (owner.getActionCount() == 0)) {
            sailOut();
        }
    }

	@Override
	public void update2(float dt) {
		
	}
	
	public void setDocked(boolean value)
	{
		docked = value;
		// Flags are refreshed only while position_.a is below -400, as at the start or off-screen
		// positions (-1000 and -460), and never at the dock x 655.
		if(position_.a < -400)
		{
			applyBoatFlags();
		}
	}
	
	public void enterWithSkin(String skin)
	{
		// A dirty controller ignores the call, leaving docked and the skin unchanged.
		if (!ServiceLocator.getGameController().isDirty())
		{
			docked = true;
			setSkin(skin);
		}
	}
}
