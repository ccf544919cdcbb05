/*
 * Builds the overlay shown while the player visits another island: a home button at the bottom
 * left, a vote, gift and wall panel hanging from the top left, and an optional next-friend button
 * at the right edge. The constructor reads the guest id and social state once to decide which
 * buttons exist, and each button's delegate routes to an action method that opens an alert or
 * window or calls the social service. nextFriend walks the friend list circularly, skipping ids
 * held in the social service's non-valid list, and turns touch dispatch off while a visit request
 * is pending. Observers registered in onEnter and removed in onExit re-anchor the right and top
 * nodes to the window size.
 */
package com.garsanex.android.island;

import android.content.res.Configuration;
import android.util.Log;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.ui.ChooseGiftWindow;
import com.garsanex.android.island.ui.RegisterWindow;
import com.garsanex.android.island.ui.TextLongInputWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.ArrayList;

import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class GuestPanel extends CCLayer 
{
	private TopPanel _topPanel;	

	/**
	 * Anchored at the right window edge (x = window width), so its children sit at negative x or
	 * use anchor 1 to stay on screen.
	 */
	private CCNode _rightNode;
	/**
	 * Anchored at the top-left corner (y = window height); children hang below it through negative
	 * y offsets such as VOTEGIFTPANEL_OFFSET_Y.
	 */
	private CCNode _voteGiftNode;
	
	private final static int BUTTONS_OFFSET = 55;

	private CCMenu _menu_left;	
	private CCMenu _menu_right;
	/**
	 * Positioned at (-10, -235) inside _voteGiftNode so its buttons line up with the background
	 * sprite at the same y; moveRightPanel casts every child to CCMenuItem, so only menu items may
	 * be added here.
	 */
	private CCMenu _menu_vote;
	
	/**
	 * Kept as a field, but it is added to _menu_vote only when the guest's vote status is 0.
	 */
	private CCMenuItemSprite _voteItem;
	
	/**
	 * Index into friendList; actionNext overwrites it with the guest's position before stepping
	 * forward.
	 */
	private int currentFriend = 0;
	
	/**
	 * Filled by a field initializer before the constructor body runs and never refreshed;
	 * nextFriend and showNonValidError take indices modulo its size, so they expect at least one
	 * entry.
	 */
	final ArrayList<String> friendList = ServiceLocator.getSocial().listOfPlayersByStatus(1);

	/**
	 * Built in the constructor but only registered with the NotificationCenter while the layer is
	 * on stage (onEnter to onExit).
	 */
	private NotificationObserver[] mObservers;

	
	public GuestPanel()
	{
		// Each container node gets this scale, so the child offsets below (12, 46, 80, -235) are
		// in design units and grow with the screen.
		float s = GraphicsManager.getStretchMultiplier();
		
		setAnchorPoint(0, 0);
		
		CCNode nodeLeft = CCNode.node();
		nodeLeft.setScale(s);
		
		_rightNode = CCNode.node();
		_rightNode.setScale(s);
		_rightNode.setPosition(CCDirector.sharedDirector().winSizeRef().width, 0.0f);
		addChild(_rightNode);		
		addChild(nodeLeft);
		
		_voteGiftNode = CCNode.node();
		_voteGiftNode.setScale(s);
		_voteGiftNode.setPosition(0.0f, CCDirector.sharedDirector().winSize().height);
		addChild(_voteGiftNode);
		
		_topPanel = new TopPanel(false);
		addChild(_topPanel);
		
		_menu_left = CCMenu.menu();
		_menu_left.setPosition(CGPoint.getZero());
		
		_menu_right = CCMenu.menu();
		_menu_right.setPosition(CGPoint.getZero());
		
		_menu_vote = CCMenu.menu();
		// The y of -235 equals VOTEGIFTPANEL_OFFSET_Y, which keeps the buttons over the background
		// sprite.
		_menu_vote.setPosition(-10, -235);
		
		String playerId = ServiceLocator.getGameService().guestId();
		boolean isFriend = ServiceLocator.getSocial().isPlayerFriend(playerId);
		
		nodeLeft.addChild(_menu_left);
		
		CCMenuItemSprite button_home = CCMenuItemSprite.item(
				CCSprite.sprite(HOME_NORMAL), 
				CCSprite.sprite(HOME_PRESSED), 
				new CallFuncDelegate(){
					public void invoke(Object sender) {
						actionGoHome(sender);
					} 
				}
			, "invoke");
		
		button_home.setAnchorPoint(0, 0);
		button_home.setPosition(0, 0);
		_menu_left.addChild(button_home);
		
		String playerID = ServiceLocator.getGameService().guestId();		
		// Only status 0 adds the vote button; any other value leaves it out.
		int playerVoteStatus = ServiceLocator.getSocial().playerVoteStatus(playerID, "1");
		
		CCSprite giftVoteBack = CCSprite.sprite("main_menu_back_left.png");
		giftVoteBack.setScaleX(0.68f);
		giftVoteBack.setScaleY(0.56f);
		giftVoteBack.setAnchorPoint(0,0);
		
		_voteItem = CCMenuItemSprite.item(
				CCSprite.sprite(VOTE_NORMAL), 
				CCSprite.sprite(VOTE_PRESSED), 
				new CallFuncDelegate(){
					public void invoke(Object sender) {
						actionVote(sender);
					} 
				}
			, "invoke");
		
		// Four layouts follow, with buttons 34 units apart starting at x 12 and the background
		// shifted left as buttons drop: friend and not voted gives three buttons with the
		// background at 0; friend and voted, or stranger and not voted, gives two with it at -35;
		// stranger and voted gives only the wall button with it at -67.
		if (isFriend)
		{
			//Вы возможно поставите лайк, возможно сделаете подарок или скажете пару слов на стене.
			if (playerVoteStatus == 0)
			{
				giftVoteBack.setPosition(0, VOTEGIFTPANEL_OFFSET_Y);	
				
				// Anchor (0,0) makes the position the item's bottom-left corner, and the scale
				// 0.568 fits the item into the shrunken background strip.
				_voteItem.setAnchorPoint(0,0);
				_voteItem.setPosition(12,6);
				_voteItem.setScale(0.568f);
				
				_menu_vote.addChild(_voteItem);
				
				CCMenuItemSprite button_gift = CCMenuItemSprite.item(
						CCSprite.sprite(GIFTS_NORMAL),
						CCSprite.sprite(GIFTS_PRESSED),
						new CallFuncDelegate(){
							public void invoke(Object sender) {
								actionGift(sender);
							} 
						}
					, "invoke");
				button_gift.setAnchorPoint(0, 0);
				button_gift.setScale(0.568f);
				button_gift.setPosition(46,6);
				
				_menu_vote.addChild(button_gift);
				
				CCMenuItemSprite button_wall = CCMenuItemSprite.item(
							CCSprite.sprite(WALL_NORMAL),
							CCSprite.sprite(WALL_PRESSED),
							new CallFuncDelegate(){
								public void invoke(Object sender) {
									actionWall(sender);
								} 
							}
						, "invoke");
				
				button_wall.setAnchorPoint(0, 0);
				button_wall.setScale(0.568f);
	
				button_wall.setPosition(80,6);
				
				_menu_vote.addChild(button_wall);				
			}
			else 
			{
				//Вы уже поставили ему лайк. <br>Возможно, вы сделаете подарок или
				//скажете пару слов на стене.
				giftVoteBack.setPosition(-35, VOTEGIFTPANEL_OFFSET_Y);	
								
				CCMenuItemSprite button_gift = CCMenuItemSprite.item(
								CCSprite.sprite(GIFTS_NORMAL),								
								CCSprite.sprite(GIFTS_PRESSED),
								new CallFuncDelegate(){
									public void invoke(Object sender) {
										actionGift(sender);
									} 
								}
							, "invoke");
				button_gift.setAnchorPoint(0, 0);
				button_gift.setPosition(12,6);
				button_gift.setScale(0.568f);
						
				_menu_vote.addChild(button_gift);
						
				CCMenuItemSprite button_wall = CCMenuItemSprite.item(
								CCSprite.sprite(WALL_NORMAL),
								CCSprite.sprite(WALL_PRESSED),
								new CallFuncDelegate(){
									public void invoke(Object sender) {
										actionWall(sender);
									} 
								}
							, "invoke");
						
				button_wall.setAnchorPoint(0, 0);
				button_wall.setScale(0.568f);
	
				button_wall.setPosition(46,6);
						
				_menu_vote.addChild(button_wall);		
			}
			_voteGiftNode.addChild(giftVoteBack);
		}
		else 
		{
			if (playerVoteStatus == 0)
			{
				giftVoteBack.setPosition(-35, VOTEGIFTPANEL_OFFSET_Y);	
				_voteItem.setAnchorPoint(0,0);
				_voteItem.setPosition(12,6);
				_voteItem.setScale(0.568f);
				_menu_vote.addChild(_voteItem);
				
				CCMenuItemSprite button_wall = CCMenuItemSprite.item(
						CCSprite.sprite(WALL_NORMAL),
						CCSprite.sprite(WALL_PRESSED),
						new CallFuncDelegate(){
							public void invoke(Object sender) {
								actionWall(sender);
							} 
						}
					, "invoke");
				
				button_wall.setAnchorPoint(0, 0);
				button_wall.setScale(0.568f);
	
				button_wall.setPosition(46,6);
				
				_menu_vote.addChild(button_wall);	
				_voteGiftNode.addChild(giftVoteBack);
			}				
			else 
			{
				giftVoteBack.setPosition(-67, VOTEGIFTPANEL_OFFSET_Y);	
				CCMenuItemSprite button_wall = CCMenuItemSprite.item(
						CCSprite.sprite(WALL_NORMAL),
						CCSprite.sprite(WALL_PRESSED),
						new CallFuncDelegate(){
							public void invoke(Object sender) {
								actionWall(sender);
							} 
						}
					, "invoke");
				
				button_wall.setAnchorPoint(0, 0);
				button_wall.setScale(0.568f);
				button_wall.setPosition(12,6);
	
				_menu_vote.addChild(button_wall);	
				_voteGiftNode.addChild(giftVoteBack);
			}
		}
		_voteGiftNode.addChild(_menu_vote);
		
		// The next button appears only when the guest passes isPlayerFriend and at least two
		// entries of the player's friends do too.
		if (isPlayerInRealFriendList())
		{
			if (youHaveMoreThen2RealFriend())
			{
				CCMenuItemSprite button_next = CCMenuItemSprite.item(
					CCSprite.sprite(NEXT_NORMAL),
					CCSprite.sprite(NEXT_PRESSED),
					new CallFuncDelegate()
					{
						public void invoke(Object sender)
						{
							actionNext(sender);
						}						
					},
					"invoke");
			
				// Anchor (1,0) at x -1 puts the button's right edge one unit inside the right
				// window edge.
				button_next.setAnchorPoint(1, 0);
				button_next.setPosition(-1, 0);
			
				_menu_right.addChild(button_next);
			}
		}				
		_rightNode.addChild(_menu_right);
		

		// Both notifications run the same re-anchoring, because a map load can also leave the
		// window size changed.
		mObservers = new NotificationObserver[2];
		mObservers[0] = new NotificationObserver("NotifyOrientationChanged")
		{
            @Override
            public void onMessage(Object sender, Object data)
            {
            	onOrientationChanged();
            }
        };
        mObservers[1] = new NotificationObserver("NotifyMapLoaded")
		{
            @Override
            public void onMessage(Object sender, Object data)
            {
            	onOrientationChanged();
            }
        };
	}

    /**
     * Only the two edge-anchored nodes depend on window size; the left node and the top panel stay
     * where they are.
     */
    private void onOrientationChanged()
    {
		_rightNode.setPosition(CCDirector.sharedDirector().winSizeRef().width, 0.0f);
		_voteGiftNode.setPosition(0.0f, CCDirector.sharedDirector().winSize().height);
    }

    /**
     * Before an animated move, running actions are stopped so that an earlier move does not fight
     * the new one; a non-animated move sets the position without stopping anything.
     */
    private void moveTo(CCNode node, CGPoint position, boolean animated)
    {
		if (animated)
		{
			node.stopAllActions();
			node.runAction(CCMoveTo.action(0.5f, position));
		}
		else
			node.setPosition(position);
    }
    
	/**
	 * Re-enables every vote-menu item, then slides the vote and gift node 35 design units left,
	 * the same shift the layout uses for one button fewer; with a multiplier of 1.5 that is 52.5
	 * pixels. The target is taken from the current position, so a call during a running animation
	 * starts from the partly moved spot.
	 */
	public void moveRightPanel(boolean animated)
	{
		for(CCNode node : _menu_vote.getChildren())
		{
			((CCMenuItem)node).setIsEnabled(true);				
		}
		
		CGPoint newPos = CGPoint.ccp(_voteGiftNode.getPosition().x - 35 * GraphicsManager.getStretchMultiplier(), _voteGiftNode.getPosition().y);
		
		moveTo(_voteGiftNode, newPos, animated);
	}
	  
	
	public void actionWall(Object sender)
	{
		// In landscape the wall goes through SocialityPanel for the guest instead of the text
		// window, and registration is not checked on this path.
		if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE) {
			SocialityPanel.show(false, ServiceLocator.getGameService().guestId(), ServiceLocator.getSocial().playerPublicName(ServiceLocator.getGameService().guestId()), 2);
			return;
		}

		// Unregistered players see the registration window first, and its listener opens the same
		// text input once it is done.
		if (ServiceLocator.getSocial().isPlayerRegistered()) {
			showWallTextInput();
		} else {
			RegisterWindow.show(new RegisterWindow.RegisterListener() {
				
				@Override
				public void showWindow() {
					showWallTextInput();
					
				}
			});
		}
	}
	
	private void showWallTextInput() {
		  String newMessageTitle = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_wallWrite);
		  String newMessageDescription = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_newMessageDescriptionText);
		  String newMessagePlaceholder = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_wallPlaceholder);
		  
			TextLongInputWindow.show(newMessageTitle, newMessageDescription, null, newMessagePlaceholder, 
					new TextLongInputWindow.TextLongInputListener() {																
						

						@Override
						public void onOk(String text) {
							// Newlines become spaces before sending; text that is empty after
							// trimming shows the empty-message warning and nothing is sent.
							text = text.trim().replaceAll("\n", " ");
							if (text!=null && text.length() != 0)
							{
								final IslandSocialManager social = ServiceLocator.getSocial();

								final String receiver = ServiceLocator.getGameService().guestId();
								// Both callbacks are empty, so a post gives no feedback whether it
								// succeeds or fails.
								social.messages().sendMessage(receiver, text, new SocialManager.SocialDelegate() {
	
									@Override
									public void onSuccess(Object result) {
										
									}
	
									@Override
									public void onError() {
										
									}
								});
								
							} else {
								WindowUtils.ShowEmptyMessageWarning();
							}
						}

						@Override
						public void onDismiss() {
							
						}

						@Override
						public void onCancel() {
						}
			}, 0);
			return;
	}

	
	/**
	 * Shows the vote-done alert with one listener passed both as the OK handler and as the last
	 * argument, so either route refreshes the like label and slides the panel.
	 */
	protected void onVoteSuccess() {
		String socVotingTitle = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_voting_title);
		String socVotingText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_voting_done);
		String socVotingOk = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buttonOkText);
		
		AlertLayer.OnClickListener socVotingDoneClickListener = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				// The refresh is queued on the GL view's thread, where the cocos nodes are drawn,
				// rather than run from the alert's click.
				CCDirector.sharedDirector().getOpenGLView().queueEvent(
					new Runnable()
					{
						@Override
						public void run()
					    {
							String playerId = ServiceLocator.getGameService().guestId();
							IslandSocialManager social = ServiceLocator.getSocial();
							_topPanel.setupLikeLabel(social.playerRating(playerId));
							moveRightPanel(true);							
					    }	
					}
				);
				
			}
		};
		
		
		AlertLayer.showAlert(socVotingTitle, socVotingText, socVotingOk, socVotingDoneClickListener, null, null, socVotingDoneClickListener);				
	}

	
	/**
	 * Sends the vote for the current guest; onVoteSuccess runs only on success, and errors are
	 * ignored here.
	 */
	protected void vote() {
		final String playerId = ServiceLocator.getGameService().guestId();
		IslandSocialManager social = ServiceLocator.getSocial();
		social.voteForPlayer(playerId, "1", 1, new SocialManager.SocialDelegate() {
			
			@Override
			public void onSuccess(Object result) {
				
				onVoteSuccess();

			}
			
			@Override
			public void onError() {
				

			}
		});
	}

	public void actionVote(Object sender)
	{
		// Set before the confirmation, so any error during the vote that follows may be shown to
		// the player.
		ServiceLocator.getGameService().setNeedShowErrorMessage(true);
		
		String socVotingTitle = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_voting_title);
		String socVotingText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_voting_like_message);
		
		String socVoteButtonLabel = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.soc_voting_like_it);
		
		String socVotingCancel = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buttonCloseText);
		
		AlertLayer.OnClickListener socVotingClickListener = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				vote();
			}
		};
		// Only the like button's listener calls vote(); closing the dialog sends nothing.
		AlertLayer.showAlert(socVotingTitle, socVotingText, socVoteButtonLabel, socVotingClickListener, null, null, true);
	}	
	
	public void actionGoHome(Object sender)
	{
		ServiceLocator.getGameService().setNeedShowErrorMessage(true);
		
		// Clearing the non-valid list at home means friends skipped during this trip are offered
		// again on the next one.
		ServiceLocator.getSocial().clearNonValidFriendList();
		
		SoundSystem.playSound(R.raw.mouse_click);
		ServiceLocator.getGameService().goHome();
	}
	
	public void actionGotoSecondIsland(Object sender)
	{
		ServiceLocator.getGameService().switchIslandPart();
	}
	
	public void actionGift(Object sender)
	{
		// Friendship is checked again at click time; for a non-friend the method does nothing.
		ServiceLocator.getGameService().setNeedShowErrorMessage(true);
		
		String playerId = ServiceLocator.getGameService().guestId();
		boolean isFriend = ServiceLocator.getSocial().isPlayerFriend(playerId);
		
		if (isFriend)
			ChooseGiftWindow.show(playerId, null);
	}
	
	public void actionNext(Object sender)
	{	
		SoundSystem.playSound(R.raw.mouse_click);
		
		String playerID = ServiceLocator.getGameService().guestId();
		
		// If the guest is not in friendList, currentFriend keeps its last value; with duplicates
		// the last match wins. Example: list [a, b, c] with guest b gives index 1, and
		// nextFriend(2) is called.
		for (int i = 0; i < friendList.size(); i++)
		{
			if (friendList.get(i).equals(playerID))
				currentFriend = i;
		}
	
		currentFriend++;
		nextFriend(currentFriend);
	}

	private void showNoMoreNextFriendsError() {
		String userMessageOk = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.error);
        String userMessageTitle = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.noNextFriendsError);
        
        AlertLayer.showAlert(userMessageOk, userMessageTitle, CCDirector.sharedDirector().getActivity().getResources().getString(R.string.buttonCloseText), null);
	}
	
	public void nextFriend(int playerIdx)
	{
		// Wraps the index: with three friends, index 3 becomes 0.
		int friendNum = playerIdx % friendList.size();		
		ArrayList<String> nonValidIds = ServiceLocator.getSocial().getNonValidFriendList();
		
		// With n friends, n-1 or more non-valid ids leaves nothing to go to; for example four
		// friends with three marked gives the error at once.
		if (nonValidIds.size()>=friendList.size()-1) {
			showNoMoreNextFriendsError();
			return;
		}
		// Generic error messages are suppressed while the jump is in flight; each path below turns
		// them back on.
		ServiceLocator.getGameService().setNeedShowErrorMessage(false);
		int nextFriendIndex = friendNum;
		boolean noNextFriend = false;
		// skip entries that are not friends and were already marked as invalid
		while (!ServiceLocator.getSocial().isPlayerFriend(friendList.get(nextFriendIndex))) {
			if (nonValidIds.contains(friendList.get(nextFriendIndex))) {
				nextFriendIndex++;
				nextFriendIndex = nextFriendIndex % friendList.size();
				if (nextFriendIndex==friendNum) {
					noNextFriend = true;
					break;
				}
			} else {
				break;
			}
		}
		if (noNextFriend) {
			showNoMoreNextFriendsError();
			return;
		}
		if (ServiceLocator.getSocial().isPlayerWake(friendList.get(nextFriendIndex)))
		{
			// Touches are blocked until gotoPlayer answers, so the player cannot start a second
			// jump; both callbacks re-enable them.
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
			final int friendToGoIdx = nextFriendIndex;
			ServiceLocator.getSocial().gotoPlayer(friendList.get(nextFriendIndex), new SocialManager.SocialDelegate() 
			{
				@Override
				public void onSuccess(Object result) 
				{					
					CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
					ServiceLocator.getGameService().setNeedShowErrorMessage(true);
					ServiceLocator.getGameService().onVisit(friendList.get(friendToGoIdx),result);
				}
				@Override
				public void onError() 
				{
					CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
					ServiceLocator.getGameService().setNeedShowErrorMessage(true);
					// A friend already marked non-valid is skipped by recursing with the next
					// index; otherwise the player is asked what to do.
					if (nonValidIds.contains(friendList.get(friendToGoIdx))) {
						nextFriend(friendToGoIdx+1);
					} else {
						showNonValidError(friendToGoIdx);
					}
				}
			});	
		}
		else
		{
			// The path where the friend is not awake needs no network call, so it restores touch
			// dispatch and error messages right away.
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			ServiceLocator.getGameService().setNeedShowErrorMessage(true);
			if (!nonValidIds.contains(friendList.get(nextFriendIndex))) {
				showNonValidError(nextFriendIndex);
			} else {
				// The index passed on is not wrapped; the recursive call reduces it modulo the
				// list size.
				nextFriend(nextFriendIndex+1);
			}
		}		
	}
	
	
	/**
	 * Both buttons mark the friend as non-valid so later walks skip them; only the OK button goes
	 * on to the next friend.
	 */
	private void showNonValidError(int gIndex) {
		final int friendNum = gIndex % friendList.size();					
		
		String title = Game.getStringById("error");
        String userMessage = Game.getStringById("nextFriendError") + " " + ServiceLocator.getSocial().playerName(friendList.get(friendNum));
        String btnClose = Game.getStringById("buttonCloseText");
        String btnOk = Game.getStringById("nextFriendButtonText");
        AlertLayer.OnClickListener addInvalidListener = new AlertLayer.OnClickListener() {
			
			@Override
			public void onClick() {
				ServiceLocator.getSocial().getNonValidFriendList().add(friendList.get(friendNum));
				Log.e("Add", String.valueOf(friendList.get(friendNum)));
			}
		};
		AlertLayer.OnClickListener okListener = new AlertLayer.OnClickListener() {
			@Override
			public void onClick() {
				ServiceLocator.getSocial().getNonValidFriendList().add(friendList.get(friendNum));
				Log.e("Add", String.valueOf(friendList.get(friendNum)));
				int i = friendNum + 1;
				nextFriend(i);					
			}
			
		};	
        AlertLayer.showAlert(title, userMessage, btnOk, okListener, btnClose, addInvalidListener);
	}
	
	private boolean isPlayerInRealFriendList()
	{
		String playerID = ServiceLocator.getGameService().guestId();			
		boolean isFriend = ServiceLocator.getSocial().isPlayerFriend(playerID);
		
		return isFriend;
	}
	
	/**
	 * Counts the social service's friends that isPlayerFriend also confirms and returns true for a
	 * count of 2 or more.
	 */
	private boolean youHaveMoreThen2RealFriend()
	{
		int count = 0;
		boolean value = false;
		
		for (String friend : ServiceLocator.getSocial().getFriends())
		{
			if (ServiceLocator.getSocial().isPlayerFriend(friend))
			{
				count++;
			}
		}
		
		if (count >= 2)
			value = true;
		
		return value;		
	}
	
	
	private static final float ANIMATION_INTERVAL = 0.5f;
		
	/**
	 * Matches the y of _menu_vote, so background and buttons share one baseline.
	 */
	private static final int VOTEGIFTPANEL_OFFSET_Y = -235;
	
	private static final String GIFTS_NORMAL	= "present_normal.png";
	private static final String WALL_NORMAL		= "wall_new_normal.png";
	private static final String VOTE_NORMAL		= "vote_up_normal.png";

	private static final String GIFTS_PRESSED	= "present_pressed.png";
	private static final String WALL_PRESSED	= "wall_new_pressed.png";
	private static final String VOTE_PRESSED	= "vote_up_pressed.png";
	
	private static final String HOME_NORMAL		= "home_normal.png";
	private static final String HOME_PRESSED	= "home_pressed.png";
	
	private static final String NEXT_NORMAL     = "next_normal.png";
	private static final String NEXT_PRESSED	= "next_pressed.png";


    @Override
    public void onEnter()
    {
    	// Observers are registered before super.onEnter, so a notification arriving while the
    	// layer enters re-anchors it too.
    	addObservers();
		super.onEnter();
	}
    
	@Override
	public void onExit()
	{
		removeObservers();
		super.onExit();
	}

	private void addObservers()
	{
		// A null array or null entry is skipped, so an unfinished constructor never registers
		// partial observers.
		if (mObservers == null)
			return;

		NotificationCenter center = NotificationCenter.defaultCenter();
		
		for (NotificationObserver o : mObservers)
		{
			if (o != null)
				center.addObserver(o);
		}
	}

	/**
	 * Paired with onExit so that notifications stop reaching a layer that has been taken off
	 * stage.
	 */
	private void removeObservers()
	{
		if (mObservers == null)
			return;

		for (NotificationObserver o : mObservers)
			NotificationCenter.defaultCenter().removeObserver(o);
	}
}
