/*
 * A fixed quest-giving character placed at cell (79, 44) that registers itself with the quest
 * service as an activator when created. Clicking plays a sound and reports the launch to the quest
 * service under the constant name. Quest notifications set a pulsing or plain badge. A removeSelf
 * action makes the PharosActivator show its ghosts and takes the shaman off the map.
 */
package com.garsanex.android.island.map;

import com.garsanex.android.island.CellCoord;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.activators.CommonActions;
import com.garsanex.android.island.activators.PharosActivator;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;

public class PharosShaman extends StandingPerson implements QuestActivator{
	private static final String sName = "pharos_shaman";
	private PharosActivator mPharosActivator;
	
	public PharosShaman(LogicMap map, PharosActivator mPharosActivator){
		super(map, sName);
		this.mPharosActivator = mPharosActivator;
		
		// The content size is set by hand, which gives the standing sprite a 32x54 area.
		spr.setContentSize(32.0f, 54.0f);
		setCoord(new CellCoord(79, 44));
		// Registration happens in the constructor, so each new instance is known to the quest
		// service as soon as it exists.
		ServiceLocator.getQuestService().registerActivator(this);
	}
	
    public String getNpcName(){
    	return Game.getStringById("shamanName");
    }

    public String getCaption(){
    	return Game.getStringById("shamanTitle");
    }

    /**
     * A new quest shows a pulsing badge and progress shows a plain one. false in either call
     * removes the badge.
     */
    public void notifyNew(boolean n){
	    if (n)
		    addPulseBadge();
	    else
		    removeBadge();
    }
    public void notifyProgress(boolean n){
	    if (n)
		    addBadge();
	    else
		    removeBadge();
    }

    @Override
	public void onQuestFinished(String questID){
	}

	@Override
	public void showQuestWindow(Quest quest){
	}

	@Override
	public void showFinishWindow(Quest quest){
	}

	@Override
	public void doAction(Object object, String action){
		// object is compared with a string, so null or any other value is ignored.
		if (null == object)
			return;

		if ( object.equals("removeSelf")){
			// The ghosts are shown before the shaman leaves the scene.
			mPharosActivator.showGhosts();
			getAway();
		}
	}

	/**
	 * Takes the shaman off the scene and out of hit-testing.
	 */
	private void getAway(){
		removeSelf();
		_map.getGraphicsMap().removeClickableObject(this);
	}

	@Override
	public boolean doActionFromCondition(QuestCondition cond, int state){
		// Only the buyRequiredItems action is handled here. Returning false leaves other
		// conditions unhandled by this activator.
		if (cond.getAction().equals("buyRequiredItems") ){
			CommonActions.buyRequiredItems(cond);
			return true;
		}

		return false;
	}

	@Override
	public boolean allowMultipleWindows(){
		return false;
	}

	@Override
	public void click(){
		SoundSystem.playSoundFileWithName("shaman_open");

		ServiceLocator.getQuestService().activatorLaunched( getName() );
	}

	@Override
	public String getName(){
		return sName;
	}
	
	public String getNpcIcon(){
		return "shamanAvatar.png";
	}
}
