/*
 * Builds the top-of-screen HUD for an island scene: a density-scaled left panel with bucks and
 * piastre counters plus an add button, and a right panel with the experience bar, level and
 * progress labels. The constructor branches on is_me; the player's own island gets a fill sprite
 * and two progress labels, while a visited island gets an avatar frame, an optional clan button,
 * status text and a level computed once from the social service. After onEnter the panel is
 * scheduled at a 1.0f interval, and a(float) polls the user profile and counter, rewriting a label
 * only when its value differs from the cached last* field. Callers can also add tagged icons and a
 * single special-offer button whose ClickAction is stored as user data and run by onIconTap.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.island.clan.ClanTabsDialog;
import com.garsanex.android.island.dialogs.PurchaseGiftWindow;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.a.f;
import org.cocos2d.f.b;
import org.cocos2d.g.c;
import org.cocos2d.h.d;
import org.cocos2d.h.g;
import org.cocos2d.m.e;
import org.cocos2d.m.i;

// Panel that contains bucks, piastre, xp info elems on Island, depending from is_me.

public class IslandInfoPanel extends b implements f{
	private c bucksButtonRef = null;
	private c piastreButtonRef = null;
	
	/**
	 * Both panels are scaled by display density in the constructor, so every child offset below is
	 * given in unscaled units.
	 */
	private org.cocos2d.h.f leftPanel;
	private org.cocos2d.h.f rightPanel;
	
	/**
	 * True for the player's own island; it decides which widgets exist and whether a(float)
	 * updates the experience section.
	 */
	private boolean ownIsland;

	/**
	 * Node that invokes onBucksTap; a(float) keeps its width equal to bucksLabel's so the tap area
	 * follows the number's length.
	 */
	private org.cocos2d.g.b bucksValueNode;
	private org.cocos2d.opengl.a_2 bucksLabel;
	private org.cocos2d.g.b piastreValueNode;
	private org.cocos2d.opengl.a_2 piastreLabel;
	private org.cocos2d.g.a_2 xpBarContainer;
	
	org.cocos2d.g.a_2 addContainer;
	private c addButton;
	
	/**
	 * levelContainer and levelLabel are created only for a visited island, and setLevelText writes
	 * to them.
	 */
	private org.cocos2d.h.f levelContainer;
	private d levelLabel;
	/**
	 * Created only when is_me is true; a(float) touches it only when ownIsland holds, which is the
	 * same condition.
	 */
	private g xpFillSprite;
	
	private d xpLabel;
	private d levelValue;
	/**
	 * progressLabel and secondaryProgressLabel exist only for the own island and show cur/max
	 * pairs from the counter.
	 */
	d progressLabel;
	d secondaryProgressLabel;
	
	/**
	 * Values last written to the labels; the constructor sets each to -1 so the first a(float)
	 * call finds every compared value changed and fills its label.
	 */
	private long lastXp;
	private int lastLevel;
	private long lastMoney;
	private long lastPiastre;
	private int lastProgressMax;
	private int lastProgressCur;
	private int lastSecondaryMax;
	private int lastSecondaryCur;
	
	/**
	 * xpFillAction's b.a component is overwritten with the scaled fill width on each xp change;
	 * xpFillBaseWidth keeps the full width read once at construction, so repeated updates never
	 * compound the scaling.
	 */
	private e xpFillAction;
	private float xpFillBaseWidth;
	
	public IslandInfoPanel(boolean is_me)
	{
		// Anchor (0,1) pins leftPanel's top-left corner at x 0 and anchor (1,1) pins rightPanel's
		// top-right corner at winSize.a; both sit at winSize.b and scale by density.
		org.cocos2d.m.f winSize = org.cocos2d.h.c.h().i();
		float scaleFactor = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
		leftPanel = org.cocos2d.h.f.node();
       	leftPanel.setAnchorPoint(0, 1);        	
      	leftPanel.setPosition(0, winSize.b);
		leftPanel.setScale(scaleFactor);
		
       	addChild(leftPanel);

		rightPanel = org.cocos2d.h.f.node();
		rightPanel.setAnchorPoint(1, 1);
		rightPanel.setPosition(winSize.a, winSize.b);
		rightPanel.setScale(scaleFactor);
		addChild(rightPanel);
		
		ownIsland = is_me;
		
		org.cocos2d.g.a_2 bucksContainer = org.cocos2d.g.a_2.a();
		
		final IslandInfoPanel that = this;
		
		c  bucksButton = c.a(
				g.a("money_bucks.png", true),
		        g.a("money_bucks.png", true),
				new NoOpCallback()	{public void invoke(Object sender)	{that.onBucksTap(sender);}}, "invoke");
		bucksContainer.addChild(bucksButton);
		
		// The value node shares onBucksTap with the icon button, so tapping the number behaves the
		// same as tapping the icon.
		bucksValueNode = org.cocos2d.g.b.a(new NoOpCallback()	{public void invoke(Object sender)	{that.onBucksTap(sender);}}, "invoke");
		
		// The text is added to leftPanel directly, not to bucksContainer, so its (20, -17) is in
		// leftPanel space while the icon sits inside bucksContainer at (10, -17).
		org.cocos2d.opengl.a_2 bucksText = org.cocos2d.opengl.a_2.a(" ", "digit_atlas_03.fnt");
		bucksText.setScale(0.75f);
		bucksText.setAnchorPoint(0, 0.5f);
		bucksText.setPosition(20, -17);
		
		bucksValueNode.setAnchorPoint(0, 0.5f);
	    bucksValueNode.setPosition(10, 0);

		leftPanel.addChild(bucksText);
		
		// Initial size takes its width from the blank label and its height from the icon; a(float)
		// widens it as the number changes.
		bucksValueNode.setContentSize(bucksText.getContentSize().a, bucksButton.getContentSize().b);
		
		bucksContainer.addChild(bucksValueNode);
		
        	
		bucksLabel = bucksText;
		
		bucksContainer.setPosition(10, -17);
		leftPanel.addChild(bucksContainer);
		
		
		// Same layout as the bucks counter shifted right: text at x 135 and container at x 120,
		// both tapping through to onPiastreTap.
		org.cocos2d.g.a_2 piastreContainer = org.cocos2d.g.a_2.a();
		
		c  piastreButton = c.a(g.a("money_piastre.png", true),
				g.a("money_piastre.png", true),
				new NoOpCallback()	{public void invoke(Object sender)	{that.onPiastreTap(sender);}}, "invoke");
		piastreContainer.addChild(piastreButton);
		
		piastreValueNode = org.cocos2d.g.b.a(new NoOpCallback()	{public void invoke(Object sender)	{that.onPiastreTap(sender);}}, "invoke");
		
		org.cocos2d.opengl.a_2 piastreText = org.cocos2d.opengl.a_2.a(" ", "digit_atlas_03.fnt");
		piastreText.setScale(0.75f);
		piastreText.setAnchorPoint(0, 0.5f);
		piastreText.setPosition(135, -17);
		
		piastreValueNode.setAnchorPoint(0, 0.5f);
		piastreValueNode.setPosition(15, 0);

		leftPanel.addChild(piastreText);
		
		piastreValueNode.setContentSize(piastreText.getContentSize().a, piastreButton.getContentSize().b);
		piastreContainer.addChild(piastreValueNode);
		
		piastreLabel = piastreText;
		
		piastreContainer.setPosition(120, -17);
		leftPanel.addChild(piastreContainer);
		
		xpBarContainer = org.cocos2d.g.a_2.a();
		xpBarContainer.setPosition(-40, -5);
		xpBarContainer.setAnchorPoint(0, 0);
		
		rightPanel.addChild(xpBarContainer);
		
		addContainer = org.cocos2d.g.a_2.a();
		addContainer.setPosition(0,0);
		addContainer.setAnchorPoint(0,0);
		leftPanel.addChild(addContainer);
		
		// placeTutorialNode later reads addButton's position and content size to put the tutorial
		// node beside it.
		addButton = c.a(g.a("money_add.png", true),
		        g.a("money_add.png", true), 
		        new NoOpCallback()	{public void invoke(Object sender)	{that.onAddTap(sender);}}, "invoke");
		addButton.setTag(1);
		addButton.setAnchorPoint(0, 0.5f);
		addButton.a_(100500);
		addButton.setPosition(185, -17);
        addContainer.addChild(addButton);
        
        // Visitor-only block: avatar frame, experience caption, face picture and clan button, all
        // children of facesFrame.
        if (!ownIsland){
			
	    	g facesFrame = g.c("friendIslandAvatar.png");
	    	facesFrame.setAnchorPoint(org.cocos2d.m.d.a(0f, 1f));
	    	facesFrame.setPosition(org.cocos2d.m.d.a(5, -40));
	    	leftPanel.addChild(facesFrame);
	    	
	    	// The caption under the frame is the visited user's experience passed through
	    	// IslandUtils.abbreviateNumber.
	    	String user_id = ServiceLocator.getGameController().getVisitedUserId();
	    	long money = ServiceLocator.getSocialService().getExperience(user_id);
	    	String name_string = IslandUtils.abbreviateNumber(money);
	    	
	    	d user_name_label = d.a(name_string, "fonts/ARLRDBD.TTF", 12);
	    	user_name_label.setAnchorPoint(org.cocos2d.m.d.a(0.5f, 0));
	    	user_name_label.setPosition(org.cocos2d.m.d.a(45, 7));
	    	user_name_label.a(i.a(115, 54, 0));
	    	facesFrame.addChild(user_name_label);
	    	
	    	String face_id = ServiceLocator.getSocialService().getFaceId(user_id);
	    	// A null face id skips the picture; a non-numeric id throws NumberFormatException,
	    	// which is swallowed, and an id of 0 also shows no picture.
	    	if(face_id != null)
	    	try {
	    		if (Integer.parseInt(face_id) != 0) {
	    		
		        	int avatarResId = WindowUtils.getFaceDrawable(face_id);
		    		Bitmap avatarBitmap = BitmapFactory.decodeResource(org.cocos2d.h.c.h().b().getResources(), avatarResId);
		
		        	
		        	g	face_sprite = g.a(avatarBitmap, "avatar_" + face_id);

		        	// The scale is 77 divided by the sprite's content-size a value, so a value of
		        	// 154 gives 0.5.
		        	float scale = 77/face_sprite.getContentSize().a;
		        	face_sprite.setScale(scale);
		        	
		        	face_sprite.setAnchorPoint(org.cocos2d.m.d.b());
		        	face_sprite.setPosition(org.cocos2d.m.d.a(8, 32));
		        	facesFrame.addChild(face_sprite);
	        	}
			} catch (NumberFormatException e) {
			}
	    	
	    	final String clan_image = ServiceLocator.getSocialService().getClanImage(user_id);
	    	String clan_id = ServiceLocator.getSocialService().getClanId(user_id);
	    	// The clan badge needs both values: the id builds the logo path clans/<id>, and the
	    	// image is what onFriendAvatarTap passes to ClanTabsDialog.
	    	if (clan_image != null && clan_id!=null)
	    	{
	    		g clan_icon_back = g.c("icons/quests/npc-icon-empty.png");
	    		clan_icon_back.setScale(0.65f);
	    		clan_icon_back.setAnchorPoint(org.cocos2d.m.d.b());
	    		clan_icon_back.setPosition(org.cocos2d.m.d.a(-6, 85));
	    		facesFrame.addChild(clan_icon_back);
	    		
	    		String clanLogo = "clans/" + clan_id;

	     		c clanButton = c.a(g.c(clanLogo), g.c(clanLogo), new NoOpCallback()	{public void invoke(Object sender)	{that.onFriendAvatarTap(sender);}}, "invoke");
	     		clanButton.setScale(0.65f);
	     		clanButton.setAnchorPoint(org.cocos2d.m.d.b());
	    		
				org.cocos2d.g.a_2 clanLayer = org.cocos2d.g.a_2.a();
				clanLayer.setPosition(org.cocos2d.m.d.a(-6, 86));
				clanLayer.addChild(clanButton);
			
				facesFrame.addChild(clanLayer); 
	    		
	    	}
	    	
        }
        
        g xpBarSpriteNormal;
        g xpBarSpritePressed;
        
			// Own and visited islands use different bar images, and both button states use the
			// same image.
			if (ownIsland)
			{
				xpBarSpriteNormal = g.c("xp_bars.png");
			    xpBarSpritePressed = g.c("xp_bars.png");
			}
			else
			{
				xpBarSpriteNormal = g.c("xp_bars_friend.png");
			    xpBarSpritePressed = g.c("xp_bars_friend.png");
			}
		
	    org.cocos2d.g.b xpBarButton =  c.a(
	    		xpBarSpriteNormal,
	            xpBarSpritePressed,
	    		new NoOpCallback()	{public void invoke(Object sender)	{that.onXpBarTap(sender);}}, "invoke");
	    xpBarButton.setAnchorPoint(1.0f, 1.0f) ;
	
	    xpBarButton.a(ownIsland);
		
		xpBarContainer.addChild(xpBarButton);
		
	    // For a visitor the level label is parented to the bar button and offset from
	    // xpBarContainer's position.
	    if (!ownIsland)
	    {
	    	levelLabel = d.a(" ", "fonts/ARLRDBD.TTF", 14);
	    	levelLabel.setAnchorPoint(0, 0);
	    	levelLabel.setPosition(org.cocos2d.m.d.a(xpBarContainer.getPosition().a - 20, xpBarContainer.getPosition().b - 23));
	    	
	    	levelContainer = org.cocos2d.h.f.node();
	    	levelContainer.addChild(levelLabel);      
	    	
	        // This level comes from the social service for the visited user and a(float) never
	        // refreshes it.
	        int level = ServiceLocator.getSocialService().getLevel(ServiceLocator.getGameController().getVisitedUserId());
	
	    	setLevelText(level);
	    	
	        xpBarButton.addChild(levelContainer);
	    }
        
		// The fill sprite is anchored at (0,0), 206 units left of and 23 below xpBarContainer.
		if (is_me)	
		{
			g xpFillSprite = g.c("xp_fill.png");
			xpFillSprite.setPosition(xpBarContainer.getPosition().a - 206, xpBarContainer.getPosition().b - 23);
			xpFillSprite.setAnchorPoint(0, 0);
			
			rightPanel.addChild(xpFillSprite);	
			
			this.xpFillSprite = xpFillSprite;
		}
		
		// xpLabel shows "<xp> XP" on the own island and the truncated status text on a visited
		// one.
		d xpLabel = d.a(" ", "fonts/ARLRDBD.TTF", 12);
		xpLabel.setPosition(xpBarContainer.getPosition().a - 157, xpBarContainer.getPosition().b - 15);

		rightPanel.addChild(xpLabel);
		
		this.xpLabel = xpLabel;
		
		// levelValue shows the level number in both modes, but a(float) refreshes it only on the
		// own island.
		d xpValue = d.a(" ", "fonts/ARLRDBD.TTF", 17);
		xpValue.a(i.a(255, 234, 117)); 

		xpValue.setPosition(xpBarContainer.getPosition().a - 98, xpBarContainer.getPosition().b - 15);
		rightPanel.addChild(xpValue);

		levelValue = xpValue;
		
		// The progress labels are right-anchored (1,0), so their cur/max text grows leftward from
		// a fixed right edge.
		if (is_me)
		{
			d progressLabel = d.a(" ", "fonts/ARLRDBD.TTF", 10);
			progressLabel.a(i.a(255, 234, 117)); 
	        progressLabel.setAnchorPoint(1, 0);
			progressLabel.setPosition(xpBarContainer.getPosition().a - 14, xpBarContainer.getPosition().b - 23);
			rightPanel.addChild(progressLabel);
			
			this.progressLabel = progressLabel;
		}
		
		if (is_me)
		{
			d secondaryProgressLabel = d.a(" ", "fonts/ARLRDBD.TTF", 10);
			secondaryProgressLabel.a(i.a(255, 234, 117)); 
	        secondaryProgressLabel.setAnchorPoint(1, 0);
	        secondaryProgressLabel.setPosition(xpBarContainer.getPosition().a - 22, xpBarContainer.getPosition().b - 43);
			rightPanel.addChild(secondaryProgressLabel);
			
			this.secondaryProgressLabel = secondaryProgressLabel;
		}
		
		lastXp = -1;
		lastLevel = -1;
		lastMoney = -1;
		lastPiastre = -1;
			
		lastProgressMax = -1;
		lastProgressCur = -1;
		
		lastSecondaryMax = -1;
		lastSecondaryCur = -1;
		
		// A separate sprite of the same image supplies the full fill width once, before any
		// scaling.
		g sprite_xp = g.c("xp_fill.png");
		xpFillAction = sprite_xp.l();
		xpFillBaseWidth = xpFillAction.b.a;
		
		// The visitor status is first cut to 20 characters by truncateText, then shortened one
		// character at a time until xpLabel's rendered width is at most 120.
		if (!is_me)
		{
			String status = ServiceLocator.getSocialService().getStatus(ServiceLocator.getGameController().getVisitedUserId());
			if (status!=null)
			{

				{
					String trunc_string = status;
					   
					int i = 0;
					
					trunc_string = truncateText(trunc_string, 20);
					
					xpLabel.a(trunc_string);
					double width = xpLabel.p().j().a;
					while (width > 120)
					{
						// A string ending in the ellipsis keeps it and drops the character before
						// it, so "abcdefghijklmnopq..." becomes "abcdefghijklmnop..."; any other
						// string loses its last character and gains "...".
						if (trunc_string.substring(trunc_string.length() - 3, trunc_string.length()).equals("..."))
						{
							trunc_string = trunc_string.substring(0, trunc_string.length() - 3);
							trunc_string = trunc_string.substring(0, trunc_string.length() - 1);
							trunc_string += "...";
							
							xpLabel.a(trunc_string);
							width = xpLabel.p().j().a;
						}
						else
						{
							trunc_string = trunc_string.substring(0, trunc_string.length() - 1);
							trunc_string += "...";
							
							xpLabel.a(trunc_string);
							width = xpLabel.p().j().a;
						}
						
						i++;
						
						// too many attempts: leave the constructor without the initial update
						if (i > 20)
							return;
					}
					
				}
			}
			// The visitor's levelValue is derived from their experience through
			// getLevelForExperience, unlike levelLabel, which uses getLevel.
			long tales  = ServiceLocator.getSocialService().getExperience(ServiceLocator.getGameController().getVisitedUserId());
			
			levelValue.a(String.valueOf(ServiceLocator.getUserProfile().getLevelForExperience(tales)));
		}
		
		
		// Runs the update once right away so the counters are filled before the first scheduled
		// tick.
		a(0);
	}
	
	private org.cocos2d.g.a_2 iconLayer;

	/**
	 * Tag counter shared by addIconButton and addIconLabel, starting at 0; each call returns the
	 * current value and then increments it, so tags are unique within iconLayer.
	 */
	private int nextTag;
	/**
	 * The icon and offer layers are created lazily on first use, in rightPanel and leftPanel
	 * respectively.
	 */
	private void createIconLayer()
	{
		iconLayer = org.cocos2d.g.a_2.a();
		iconLayer.setPosition(0, 0);
		iconLayer.setAnchorPoint(0, 0);
		rightPanel.addChild(iconLayer);
	}
	
	private org.cocos2d.g.a_2 offerLayer;
	private void createOfferLayer()
	{
		offerLayer = org.cocos2d.g.a_2.a();
		offerLayer.setPosition(0, 0);
		offerLayer.setAnchorPoint(0, 0);
		leftPanel.addChild(offerLayer);
	}
	
	/**
	 * Callback stored as a button's user data and run by onIconTap.
	 */
	public interface ClickAction
	{
		void onClick();
	}
	
	/**
	 * Returns the tag to pass later to getIcon, findIcon or the remove methods; the first icon
	 * added gets 0, the next 1.
	 */
	public int addIconButton(String normalImageFilename, String offImageFilename, org.cocos2d.m.d pos, final ClickAction action)
	{
		if (iconLayer == null)
			createIconLayer();
		
		c button = c.a(g.c(normalImageFilename),
				g.c(offImageFilename),
				new NoOpCallback()	{public void invoke(Object sender)	{onIconTap(sender);}}, "invoke");
		button.setPosition(pos);	
		button.setTag(nextTag);
		iconLayer.addChild(button);
		button.setUserData(action);
		return nextTag++;
	}
	
	/**
	 * The container's tap callback is empty, and number_tag goes on the text label inside it.
	 * Relative to iconLayer the net scale is 0.6/density × 0.5×density = 0.3 for the sprite and
	 * 1.6/density × 0.5×density = 0.8 for the text, at any density.
	 */
	public int addIconLabel(String count, String filename, org.cocos2d.m.d pos, int number_tag)
	{
		if (iconLayer == null)
			createIconLayer();
		
		org.cocos2d.g.b container = org.cocos2d.g.b.a(new NoOpCallback()	{public void invoke(Object sender)	{}}, "invoke");
		
		Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(filename);
		g sprite = new g(bitmap, null);
		
		float scaleFactor = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
		
		float size = 0.6f / scaleFactor;
		sprite.setScale(size);
		
		org.cocos2d.m.i color = i.a(0, 0, 0);
	    d text_label = d.a(count, "DroidSansMono", 13, 1);
	    text_label.setTag(number_tag);
		
	    text_label.a(color);
	    
 		float label_size = 1.6f / scaleFactor;
 		text_label.setScale(label_size);
 		text_label.setAnchorPoint(0.5f, 0.5f);
	    text_label.setPosition(-4.5f, 0);
	    
		container.setAnchorPoint(0, 0);
		
		float container_scale = 0.5f * scaleFactor;
		container.setScale(container_scale);
		
		// align vertically with the previously added icon
		float y = pos.b - iconLayer.getChildByTag(nextTag-1).getContentSize().c()/2 + container.getContentSize().c()/2;
		
		// y takes pos.b, subtracts half of the previous icon's content-size c() and adds half of
		// the container's, so 100, 40 and 20 give 100 - 20 + 10 = 90; an icon tagged nextTag-1
		// must be present.
		container.setPosition(org.cocos2d.m.d.a(pos.a, y));
		iconLayer.addChild(container);

	    container.addChild(sprite,0);
	    // Z order 10 over 0 keeps the count text above the icon sprite.
	    container.addChild(text_label, 10);
	
	    container.setTag(nextTag);
	    
		return nextTag++;
	}
	
	/**
	 * getIcon and findIcon run identical code, and both return null before the first icon is
	 * added.
	 */
	public org.cocos2d.g.b getIcon(int tag)
	{
		return (iconLayer!=null) ? (org.cocos2d.g.b)iconLayer.getChildByTag(tag) : null;
	}
	
	/**
	 * removeIcon and removeIconByTag both remove with cleanup and do nothing before the icon layer
	 * exists.
	 */
	public void removeIcon(int tag)
	{
		if(iconLayer != null)
			iconLayer.removeChildByTag(tag, true);
	}
	public void removeIconByTag(int tag)
	{
		if(iconLayer != null)
			iconLayer.removeChildByTag(tag, true);
	}

	
	public org.cocos2d.g.b findIcon(int tag)
	{
		return (iconLayer!=null) ? (org.cocos2d.g.b)iconLayer.getChildByTag(tag) : null;
	}
	
	/**
	 * The offer lives in offerLayer, separate from iconLayer, so this tag cannot clash with the
	 * counter-based icon tags.
	 */
	final static int SPECIAL_OFFER_TAG = 9999;
	public void showSpecialOffer(final ClickAction action)
	{
		// Any earlier special offer is removed first, so repeated calls leave a single button.
		if (offerLayer == null)
			createOfferLayer();
		else
			offerLayer.removeChildByTag(SPECIAL_OFFER_TAG, true);
		
		// Taps go through onIconTap like the icon buttons do, which runs the ClickAction stored
		// below.
		c button = c.a(g.c("special_offer.png"),
				g.c("special_offer.png"),
				new NoOpCallback()	{public void invoke(Object sender)	{onIconTap(sender);}}, "invoke");
		
		org.cocos2d.m.d pos = new org.cocos2d.m.d();
		pos.b(188, -47);
		button.setPosition(pos);
		
		button.setTag(SPECIAL_OFFER_TAG);
		offerLayer.addChild(button);
		button.setUserData(action);
	}
	
	public void removeSpecialOffer()
	{
		removeOfferByTag(SPECIAL_OFFER_TAG);
	}
	
	public org.cocos2d.g.b getSpecialOffer()
	{
		return getOfferByTag(SPECIAL_OFFER_TAG);
	}
	
	public void removeOfferByTag(int tag)
	{
		if (offerLayer != null)
			offerLayer.removeChildByTag(tag, true);
	}
	
	public org.cocos2d.g.b getOfferByTag(int tag)
	{
		return (offerLayer!=null) ? (org.cocos2d.g.b)offerLayer.getChildByTag(tag) : null;
	}

	/**
	 * Right-aligns the level in three characters, so 7 becomes "  7". It needs levelLabel and
	 * levelContainer, which exist only for a visited island, and it moves the container 250 units
	 * right of xpBarContainer at y 34.
	 */
	public void setLevelText(int level) {
		levelLabel.a(String.format("%1$3d", level));
		levelContainer.setPosition(org.cocos2d.m.d.a(xpBarContainer.getPosition().a + 250, 34));
	}
	
	/**
	 * Does nothing while the tutorial is running.
	 */
	public void onXpBarTap(Object sender)
	{
		if (TutorialManager.getInstance().isOver())
		{
			SoundManager.playEffect(R.raw.mouse_click);
			ServiceLocator.getGameController().openLevelInfo();
		}
	}
	public void onIconTap(Object sender)
	{
		// The sender must be a node whose user data is a ClickAction, as set by addIconButton and
		// showSpecialOffer; nodes without one are ignored.
		ClickAction action = (ClickAction)((org.cocos2d.h.f)sender).getUserData();
		if (action!=null)
			action.onClick();
	}
	public void onFriendAvatarTap(Object sender)
	{
		Log.e(",", "111");
		ClanTabsDialog.show(ServiceLocator.getSocialService().getClanImage(ServiceLocator.getGameController().getVisitedUserId()), true);
	}

	
	/**
	 * While the tutorial runs, add, bucks and piastre taps never open the purchase window and only
	 * advance the tutorial when its current step id is 12. After it, each plays a click and opens
	 * PurchaseGiftWindow, with bucks on tab 1 and piastre on tab 2.
	 */
	public void onAddTap(Object sender)
	{
		if(!TutorialManager.getInstance().isOver())
		{
			if(TutorialManager.getInstance().getCurrentStepId() == 12)
			{
				TutorialManager.getInstance().advanceStep();
			}
			return;
		}
		
		SoundManager.playEffect(R.raw.mouse_click);
		PurchaseGiftWindow.show();
	}
	
	public void onBucksTap(Object sender)
	{
		if(!TutorialManager.getInstance().isOver())
		{
			if(TutorialManager.getInstance().getCurrentStepId() == 12)
			{
				TutorialManager.getInstance().advanceStep();
			}
			return;
		}
		
		SoundManager.playEffect(R.raw.mouse_click);
		PurchaseGiftWindow.showTab(1);
	}
	
	public void onPiastreTap(Object sender)
	{
		if(!TutorialManager.getInstance().isOver())
		{
			if(TutorialManager.getInstance().getCurrentStepId() == 12)
			{
				TutorialManager.getInstance().advanceStep();
			}
			return;
		}
		
		SoundManager.playEffect(R.raw.mouse_click);
		PurchaseGiftWindow.showTab(2);
	}
	
	/**
	 * Money and piastre update on both island types. Experience, level and the two progress pairs
	 * update only on the own island and only while the game is not paused.
	 */
	@Override
	public void a(float dt)
	{
		long xp = ServiceLocator.getUserProfile().getExperience();
		int level = ServiceLocator.getUserProfile().getLevel();
		// Without a counter, money reads as 0 and both progress pairs read 0/0.
		long money = 0;
		if (ServiceLocator.getCounter() != null)
			money = ServiceLocator.getCounter().getMoney();
		long piastre = ServiceLocator.getUserProfile().getPiastre();
		
		if (money != lastMoney)
		{
			String moneyString = IslandUtils.formatMillions(money);			
			// If setting the text throws ExceptionInInitializerError it is printed, and lastMoney
			// is still updated, so that value is not retried until it changes.
			try{
				bucksLabel.a((CharSequence)moneyString);
				// Keeps the tap node as wide as the new text while keeping its height.
				bucksValueNode.setContentSize(bucksLabel.getContentSizeRef().a, bucksValueNode.getContentSize().b);
			}
			catch(ExceptionInInitializerError ex)
			{
				ex.printStackTrace();
			}
			lastMoney = money;
		}
		
		if (piastre != lastPiastre)
		{
			String piastreString = "" + piastre;
			piastreLabel.a((CharSequence)piastreString);
			piastreValueNode.setContentSize(piastreLabel.getContentSizeRef().a, piastreValueNode.getContentSize().b);
			lastPiastre = piastre;
		}
		
		if (!ServiceLocator.getGameController().isPaused() && ownIsland)
		{
			if (xp != lastXp)
			{
				// Fill width is progress times the full width, so progress 0.4 with a base width
				// of 200 sets 80.
				float xpRatio = ServiceLocator.getUserProfile().getLevelProgress();
				
				xpFillAction.b.a = xpRatio * xpFillBaseWidth;
				
				xpFillSprite.a(xpFillAction); 
				
				String xpString = String.valueOf(xp) + " XP";
				xpLabel.a(xpString);
				lastXp = xp;
			}
			if (level != lastLevel)
			{
				String levelString = "" + level;
				levelValue.a(levelString);
				lastLevel = level;
			}

			int max, cur;
			if (ServiceLocator.getCounter() != null)
			{
				max = ServiceLocator.getCounter().getFirstMax();
				cur = ServiceLocator.getCounter().getFirstCurrent();
			}
			else
			{
				max = 0;
				cur = 0;
			}
			// A change in either number rewrites the label as cur/max, e.g. 3/10.
			if (max != lastProgressMax ||
			    cur != lastProgressCur)
			{
				String progressLabelString = cur + "/" + max;
				progressLabel.a(progressLabelString);
				lastProgressMax = max;
				lastProgressCur = cur;
			}
			
			int max2, cur2;
			if (ServiceLocator.getCounter() != null)
			{
				max2 = ServiceLocator.getCounter().getSecondMax();
				cur2 = ServiceLocator.getCounter().getSecondCurrent();
			}
			else
			{
				max2 = 0;
				cur2 = 0;
			}
			if (max2 != lastSecondaryMax ||
			    cur2 != lastSecondaryCur)
			{
				String secondaryLabelString = cur2 + "/" + max2;
				secondaryProgressLabel.a(secondaryLabelString);
				lastSecondaryMax = max2;
				lastSecondaryCur = cur2;
			}
		}		
	}
	/**
	 * Detaches the shared tutorial node without cleanup, rotates it 180, resets its scale to 1 and
	 * adds it to this panel rather than to the density-scaled leftPanel. For that reason
	 * addButton's local offsets are multiplied by density by hand, and y is counted down from
	 * s.c() by the button's and node's c() sizes plus 15.
	 */
	public void placeTutorialNode()
	{
		org.cocos2d.m.d.b();
		
		org.cocos2d.m.f s = org.cocos2d.h.c.h().i();
        DisplaySettings.getScaleFactor();
        
        float scaleFactor2 = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;

		org.cocos2d.h.f node = TutorialManager.getInstance().getTutorialNode();
		
		node.setRotation(180);
		node.setAnchorPoint(0, 0);
		node.removeFromParentAndCleanup(false);
		
		node.setScale(1.0f);
		node.setPosition(org.cocos2d.m.d.a((addButton.getPosition().a+addButton.getContentSize().b()/2)*scaleFactor2, s.c() - (addButton.getContentSize().c() + node.getContentSize().c() + 15)*scaleFactor2));
		
		addChild(node);

	}

	/**
	 * Pairs with the schedule in onEnter so that the 1.0f interval scheduling ends when the panel
	 * leaves the scene.
	 */
	@Override
	public void onExit()
	{
		super.onExit();   
		
		this.unschedule(this);
	}
	
	/**
	 * Schedules this panel at a 1.0f interval; the matching unschedule is in onExit.
	 */
	@Override
	public void onEnter()
	{
		super.onEnter();
		
		this.schedule(this, 1.0f);
	}
	
	/**
	 * Strings longer than overallLength keep overallLength-3 characters plus "...", so the result
	 * is exactly overallLength long; a 32-character status with 20 keeps 17 characters and ends at
	 * 20. Strings that are shorter or equal come back unchanged.
	 */
	public String truncateText(String longText, int overallLength)
	{
		String trunc_string = longText;
		
		String filler = "...";			
		
		if (longText.length() > overallLength)
		{
			trunc_string = trunc_string.substring(0,overallLength - filler.length());
			trunc_string += filler;
		}

		return trunc_string;
	}

}
