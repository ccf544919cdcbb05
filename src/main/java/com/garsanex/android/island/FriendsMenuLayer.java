/*
 * Builds the controls shown while another player's island is on screen: a home button on the left,
 * a strip of vote, gift and share buttons, and an optional next button on the right. The strip's
 * buttons depend on two checks: isFriend on the current id and whether getVoteCount for it is 0.
 * The current id is never stored; each handler reads it again from
 * getGameController().getSubtitle(). A vote runs as a chain: a confirmation dialog, sendUserVote,
 * a completion dialog, then a refresh of the rewards panel and a slide of the strip. The next
 * button walks the friendIds list taken at construction, passing over skipped ids and offering to
 * skip ids whose island cannot be loaded.
 */
package com.garsanex.android.island;

import android.content.res.Resources;
import android.util.Log;

import com.garsanex.android.common.NoOpCallback;
import com.garsanex.android.common.NotificationHelper;
import com.garsanex.android.common.net.callbacks.RequestCallback;
import com.garsanex.android.island.render.DisplaySettings;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.dialogs.GiftDialog;
import com.garsanex.android.island.social.SocialManager;

import java.util.ArrayList;

import org.cocos2d.a.d.j;
import org.cocos2d.f.b;
import org.cocos2d.g.c;
import org.cocos2d.h.f;
import org.cocos2d.h.g;
import org.cocos2d.m.d;

public class FriendsMenuLayer extends b {
    /**
     * Holds the strip background and presentMenu; slideMenu moves it left.
     */
    private f buttonsNode;
    /**
     * Refreshed after a vote completes, using the result of updateRealPlayerId.
     */
    private IslandInfoPanel rewardsPanel;

    private org.cocos2d.g.a_2 leftMenu;
    private org.cocos2d.g.a_2 nextMenu;
    private org.cocos2d.g.a_2 presentMenu;
    /**
     * Built before the layout branch, but it is only attached to presentMenu when the vote count
     * is 0.
     */
    private c voteUpButton;
    /**
     * Captured once when the layer is created, and showFriendAt and showAddFriendDialog wrap
     * indexes into it with modulo. If the list is empty, those calls throw ArithmeticException.
     */
    final ArrayList<String> friendIds = ServiceLocator.getSocialService().getFriendIds(1);
    /**
     * onNextClicked recomputes this from the list on every click, so between calls it only carries
     * the last position used.
     */
    private int currentFriendIndex = 0;

    public FriendsMenuLayer() {
        // The scale goes on the three child nodes, not on the layer, so rewardsPanel is added at
        // its own size.
        float scaleForMenu = DisplaySettings.getScaleFactor();
    	
    	setAnchorPoint(0, 0);

        f leftNode = f.node();
        leftNode.setScale(scaleForMenu);
        
    	f rightNode = f.node();
        rightNode.setScale(scaleForMenu);

        // The right node's x comes from the .a component of org.cocos2d.h.c.h().j(). The next
        // button below is anchored at (1, 0) and placed at x -1, so its right edge sits just left
        // of this point.
        rightNode.setPosition(org.cocos2d.h.c.h().j().a, 0);
    	
    	addChild(rightNode);
    	addChild(leftNode);

        buttonsNode = f.node();
        buttonsNode.setScale(scaleForMenu);
        buttonsNode.setPosition(0, org.cocos2d.h.c.h().i().b);

        addChild(buttonsNode);

        
        rewardsPanel = new IslandInfoPanel(false);
        addChild(rewardsPanel);

        leftMenu = org.cocos2d.g.a_2.a();
        leftMenu.setPosition(d.a());

        nextMenu = org.cocos2d.g.a_2.a();
        nextMenu.setPosition(d.a());

        presentMenu = org.cocos2d.g.a_2.a();
        // The strip background also uses y -235, and every strip button sits at y 6, so the
        // buttons line up with the background.
        presentMenu.setPosition(-10, -235);

        String friendId = ServiceLocator.getGameController().getSubtitle();
        // Decides which set of strip buttons is built below.
        boolean isCurrentFriend = ServiceLocator.getSocialService().isFriend(friendId);

        leftNode.addChild(leftMenu);

        
        g mainMenuSprite;
        

        mainMenuSprite = g.c("home_normal.png");
        g mainMenuSpritePressed = g.c("home_pressed.png");
        c mainMenuItem = c.a(mainMenuSprite, mainMenuSpritePressed, new NoOpCallback() {
            @Override
            public void invoke(Object from) {
                onHomeClicked(from);
            }}, "invoke");

        mainMenuItem.setAnchorPoint(0, 0);
        mainMenuItem.setPosition(0,0);

        leftMenu.addChild(mainMenuItem);

        friendId = ServiceLocator.getGameController().getSubtitle();

        g menuSprite;

        // Only a count of 0 for key "1" adds the vote-up button.
        int count = ServiceLocator.getSocialService().getVoteCount(friendId, "1");
        menuSprite = g.c("main_menu_back_left.png");
        // The background is stretched unevenly, 0.68 wide by 0.56 tall, to fit the strip.
        menuSprite.setScaleX(0.68f);
        menuSprite.setScaleY(0.56f);
        menuSprite.setAnchorPoint(0, 0);

        f button;
        voteUpButton = c.a(g.c("vote_up_normal.png"),
                g.c("vote_up_pressed.png"),
                new NoOpCallback() {
                    @Override
                    public void invoke(Object from) {
                        onVoteUpClicked(from);
                    }
                }, "invoke");

        // There are four layouts, with buttons spaced 34 units apart. A friend with count 0 gets
        // vote 12, present 46, share 80, and the background at x 0. A friend with a nonzero count
        // gets present 12 and share 46, with the background 35 to the left. A non-friend with
        // count 0 gets vote 12 and share 46, also with the background at -35. A non-friend with a
        // nonzero count gets no background and no buttons.
        if (isCurrentFriend) {

            if (count == 0) {
                    menuSprite.setPosition(0, -235);

                    voteUpButton.setAnchorPoint(0, 0);
                    voteUpButton.setPosition(12, 6);
                    voteUpButton.setScale(0.568f);
                    presentMenu.addChild(voteUpButton);

                    button = c.a(g.c("present_normal.png"),
                            g.c("present_pressed.png"),
                            new NoOpCallback() {
                                @Override
                                public void invoke(Object from) {
                                    onPresentClicked(from);
                                }
                            }, "invoke");
                    button.setAnchorPoint(0, 0);
                    button.setScale(0.568f);
                    button.setPosition(46, 6);
                    presentMenu.addChild(button);

                    button = c.a(g.c("wall_new_normal.png"),
                            g.c("wall_new_pressed.png"),
                            new NoOpCallback() {
                                @Override
                                public void invoke(Object from) {
                                    onShareClicked(from);
                                }
                            }, "invoke");
                    button.setAnchorPoint(0, 0);
                    button.setScale(0.568f);
                    button.setPosition(80, 6);
                    presentMenu.addChild(button);
            } else {
                    // With one button fewer, the background shifts 35 left, the same distance
                    // slideMenu later moves the strip.
                    menuSprite.setPosition(-35, -235);

                    button = c.a(g.c("present_normal.png"),
                            g.c("present_pressed.png"),
                            new NoOpCallback() {
                                @Override
                                public void invoke(Object from) {
                                    onPresentClicked(from);
                                }
                            }, "invoke");
                    button.setAnchorPoint(0, 0);
                    button.setPosition(12, 6);
                    button.setScale(0.568f);
                    presentMenu.addChild(button);

                    button = c.a(g.c("wall_new_normal.png"),
                            g.c("wall_new_pressed.png"),
                            new NoOpCallback() {
                                @Override
                                public void invoke(Object from) {
                                    onShareClicked(from);
                                }
                            }, "invoke");
                    button.setAnchorPoint(0, 0);
                    button.setScale(0.568f);
                    button.setPosition(46, 6);
                    presentMenu.addChild(button);
                }
            buttonsNode.addChild(menuSprite);
        }
        else
        {
                if (count == 0)
                {
                        menuSprite.setPosition(-35, -235);

                        // In this branch the field is replaced with a new vote button, and that
                        // new one is the one attached.
                        voteUpButton = c.a(g.c("vote_up_normal.png"),
                                g.c("vote_up_pressed.png"),
                                new NoOpCallback() {
                                    @Override
                                    public void invoke(Object from) {
                                        onVoteUpClicked(from);
                                    }
                                }, "invoke");

                        voteUpButton.setAnchorPoint(0, 0);
                        voteUpButton.setPosition(12, 6);
                        voteUpButton.setScale(0.568f);
                        presentMenu.addChild(voteUpButton);

                        button = c.a(g.c("wall_new_normal.png"),
                                g.c("wall_new_pressed.png"),
                                new NoOpCallback() {
                                    @Override
                                    public void invoke(Object from) {
                                        onShareClicked(from);
                                    }
                                }, "invoke");
                        button.setAnchorPoint(0, 0);
                        button.setScale(0.568f);
                        button.setPosition(46, 6);
                        presentMenu.addChild(button);

                        buttonsNode.addChild(menuSprite);
                    }
            }

        // Added even when it has no children, as in the non-friend case with a nonzero count.
        buttonsNode.addChild(presentMenu);

        // The next button is built only when the current id passes isFriend and
        // hasEnoughFriendsVoted returns true.
        if (isCurrentFriendInList() && hasEnoughFriendsVoted()) {

            button = c.a(g.c("next_normal.png"),
                    g.c("next_pressed.png"),
                    new NoOpCallback() {
                        @Override
                        public void invoke(Object from) {
                            onNextClicked(from);
                        }
                    }, "invoke");
            button.setAnchorPoint(1, 0);
            button.setPosition(-1, 0);
            nextMenu.addChild(button);
        }

        rightNode.addChild(nextMenu);
    }

    /**
     * Stopping running actions first keeps a new animated move from overlapping one still in
     * progress. When animated is false, the node jumps straight to pos.
     */
    private void moveMenuTo(f node, d pos, boolean animated) {
        if(animated) {
            node.stopAllActions();
            node.runAction(j.b(0.5f, pos));
        } else {
            node.setPosition(pos);
        }
    }
    /**
     * Calls a(true) on every strip button, then moves buttonsNode left by 35 times the display
     * scale. The target is taken from the current position, so each call adds another shift. For
     * example, x 0 at scale 1.5 gives a target of -52.5.
     */
    public void slideMenu(boolean animated)
    {
        for (f button: presentMenu.getChildren())
        {
            ((org.cocos2d.g.b)button).a(true);
        }

        moveMenuTo(buttonsNode, d.c(buttonsNode.getPosition().a -35 * DisplaySettings.getScaleFactor(), buttonsNode.getPosition().b), animated);
    }

    public void onShareClicked(Object from) {
        // The subtitle id is read twice, once for the id argument and once to look up its friend
        // info.
        SocialDialog.showInTab(false, ServiceLocator.getGameController().getSubtitle(), ServiceLocator.getSocialService().getFriendInfo(ServiceLocator.getGameController().getSubtitle()), 1);
    }

    /**
     * Shows the completion dialog. Its OK callback does not touch the layer directly; it hands a
     * Runnable to org.cocos2d.h.c.h().f().a, and the refresh runs there.
     */
    protected void onVotingDone() {
        Resources res = org.cocos2d.h.c.h().b().getResources();
        MessageDialog.Callback callback;
        MessageDialog.show(res.getString(R.string.soc_voting_title),
                res.getString(R.string.soc_voting_done),
                res.getString(R.string.buttonOkText),
                callback = new MessageDialog.Callback() {

                    @Override
                    public void onResult() {
                        org.cocos2d.h.c.h().f().a(new Runnable() {
                            public void run() {
                                String friendId = ServiceLocator.getGameController().getSubtitle();
                                SocialManager socialManager = ServiceLocator.getSocialService();
                                // The panel is updated with the value returned by
                                // updateRealPlayerId before the strip slides.
                                rewardsPanel.updateInfo(socialManager.updateRealPlayerId(friendId));
                                slideMenu(true);
                            }
                        });
                    }
                }, null, null, callback);
    }

    protected void submitVote() {
        String friendId = ServiceLocator.getGameController().getSubtitle();
        // Sends key "1" with value 1. Only success leads to onVotingDone; onError does nothing, so
        // after a failed request no dialog appears and the strip stays where it is.
        ServiceLocator.getSocialService().sendUserVote(friendId, "1", 1, new RequestCallback() {

            @Override
            public void onFinished(Object result) {
                onVotingDone();
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Pauses the game, then asks for confirmation. Only the like-it button calls submitVote; the
     * close button has a null callback.
     */
    public void onVoteUpClicked(Object from) {
        ServiceLocator.getGameController().setPaused(true);
        Resources res = org.cocos2d.h.c.h().b().getResources();
        MessageDialog.show(res.getString(R.string.soc_voting_title),
                res.getString(R.string.soc_voting_like_message),
                res.getString(R.string.soc_voting_like_it), new MessageDialog.Callback() {
                    @Override
                    public void onResult() {
                        submitVote();
                    }
                },
                res.getString(R.string.buttonCloseText), null);
    }
	
	/**
	 * Pauses first, then calls returnHome, plays the click and restarts the loop, in that order.
	 */
	public void onHomeClicked(Object from){
		ServiceLocator.getGameController().setPaused(true);

		ServiceLocator.getSocialService().returnHome();
		SoundManager.playEffect(R.raw.mouse_click);
		ServiceLocator.getGameController().startLoop();

	}
	
	/**
	 * Pauses in every case, but opens the gift dialog only when the current id passes isFriend.
	 */
	public void onPresentClicked(Object from){
		ServiceLocator.getGameController().setPaused(true);

		final String friendId = ServiceLocator.getGameController().getSubtitle();
		if (ServiceLocator.getSocialService().isFriend(friendId))
		{
			GiftDialog.show(friendId, null);
		}
	}
	
	/**
	 * Finds the last position in friendIds that matches the current id. If there is no match, the
	 * previous index is kept. The index is then advanced and showFriendAt wraps it. For example,
	 * with [a, b, c] and current c, the index goes 2, then 3, and 3 % 3 = 0 selects a.
	 */
	public void onNextClicked(Object from){
		SoundManager.playEffect(R.raw.mouse_click);
        final String currentFriend = ServiceLocator.getGameController().getSubtitle();
        
        for(int i = 0; i < friendIds.size(); i++)
        {
        	if(friendIds.get(i).equals(currentFriend))
        		currentFriendIndex = i;
        }
        
		currentFriendIndex++;
        showFriendAt(currentFriendIndex);
	}

    private void showNoFriendsError() {
        Resources res = org.cocos2d.h.c.h().b().getResources();

        MessageDialog.show(res.getString(R.string.error),
                res.getString(R.string.noNextFriendsError),
                res.getString(R.string.buttonCloseText), null);
    }

	/**
	 * Wraps the index. If at most one id is not in the skipped list, it shows the error right
	 * away; with 4 ids and 3 skipped, 3 < 3 fails. Otherwise it unpauses and scans the list
	 * circularly from index. The first id that passes isFriend or is not skipped is loaded.
	 */
	public void showFriendAt(int index) {
        index = index % friendIds.size();

        ArrayList<String> addedFriends =ServiceLocator.getSocialService().getSkippedFriends();
        if (addedFriends.size() < friendIds.size() - 1) {

            ServiceLocator.getGameController().setPaused(false);

            int startIndex = index;
            do {
                    if (ServiceLocator.getSocialService().isFriend(friendIds.get(index))
                         || !addedFriends.contains(friendIds.get(index))) {
                        // When canLoadIsland refuses, the handling matches the load-error path. A
                        // skipped id moves on to the next index; any other id gets the skip
                        // dialog.
                        if (!ServiceLocator.getSocialService().canLoadIsland(friendIds.get(index))) {
						org.cocos2d.c.d.b().a(true);
						ServiceLocator.getGameController().setPaused(true);
						if (addedFriends.contains(friendIds.get(index)))
							showFriendAt(index + 1);
						else
                            showAddFriendDialog(index);
						return;
					}
					final int friendIndex = index;
					// This flag is set to false before the asynchronous load. Both completion
					// paths set it back to true.
					org.cocos2d.c.d.b().a(false);
					ServiceLocator.getSocialService().loadIsland(friendIds.get(index), new RequestCallback() {

                        @Override
						public void onFinished(Object result) {
							org.cocos2d.c.d.b().a(true);
							ServiceLocator.getGameController().setPaused(true);
							// On success, the loaded result is stored under the friend id and
							// notifications are turned off.
							ServiceLocator.getGameController().setProperty(friendIds.get(friendIndex),	result);

                            NotificationHelper.disableNotifications();
						}

						@Override
						public void onError() {
							org.cocos2d.c.d.b().a(true);

							ServiceLocator.getGameController().setPaused(true);
							if (addedFriends.contains(friendIds.get(friendIndex)))
								showFriendAt(friendIndex + 1);
							else
                                showAddFriendDialog(friendIndex);
						}
					});
					return;
				}

				// Advances with wrap. The loop ends once it returns to startIndex, so each
				// position is checked at most once per call.
				index = (index + 1) % friendIds.size();

			} while (index != startIndex);

            // Reached after a full circle finds no id that passes the check.
            showNoFriendsError();
		}
        else
        {
            showNoFriendsError();
        }
	}

    /**
     * Shows an error naming the friend. Both buttons add the id to the list getSkippedFriends
     * returns, so later showFriendAt calls pass over it. Only the yes button goes on to the next
     * index.
     */
    private void showAddFriendDialog(int index) {
        index = index % friendIds.size();

        final int indexToUse = index;

        String errorStr = IslandGameController.getLocalizedString("error");
        String msg = IslandGameController.getLocalizedString("nextFriendError") + " "
                + ServiceLocator.getSocialService().getFriendName(friendIds.get(index));
        String buttonNoStr = IslandGameController.getLocalizedString("buttonCloseText");
        String buttonYesStr = IslandGameController.getLocalizedString("nextFriendButtonText");

        MessageDialog.Callback callbackNo = new MessageDialog.Callback() {
            @Override
            public void onResult() {
                ServiceLocator.getSocialService().getSkippedFriends().add(friendIds.get(indexToUse));

                Log.e("Add", String.valueOf(friendIds.get(indexToUse)));

            }};

        MessageDialog.show(errorStr, msg, buttonYesStr, new MessageDialog.Callback() {

            @Override
            public void onResult() {
                ServiceLocator.getSocialService().getSkippedFriends().add(friendIds.get(indexToUse));

                Log.e("Add", String.valueOf(friendIds.get(indexToUse)));

                showFriendAt(indexToUse + 1);
            }
        }, buttonNoStr, callbackNo);
    }

    private boolean isCurrentFriendInList() {
        String currentFriend = ServiceLocator.getGameController().getSubtitle();
        boolean toRet = ServiceLocator.getSocialService().isFriend(currentFriend);

        return toRet;
    }

    /**
     * Counts the entries of getFriendList that pass isFriend and returns true from 2 upward. For
     * example, [x, y, z] with x and z passing gives 2, which returns true. The local list here
     * hides the friendIds field.
     */
    private boolean hasEnoughFriendsVoted() {
        boolean toRet = false;
        int votedFriends = 0;
        ArrayList<String> friendIds = ServiceLocator.getSocialService().getFriendList();
        for (String friend : friendIds) {
            if (ServiceLocator.getSocialService().isFriend(friend)) {
                votedFriends++;
            }
        }

        if (votedFriends >= 2)
            toRet = true;
        return toRet;
    }

}
