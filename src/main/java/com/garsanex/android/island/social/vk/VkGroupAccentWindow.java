/*
 * Shows the group invitation dialog and grants a one-time reward for joining. show() blocks repeat
 * calls with a static flag, turns off cocos2d touch dispatch and pauses the director, then builds
 * the dialog on the view's UI thread; dismissing the dialog turns touch dispatch back on and
 * clears the flag. The dialog's button calls VkHelper.openGroup, and on success isInVkGroup checks
 * membership. If the user is a member and the profile has no reward yet, an alert is shown; its OK
 * applies the bonus, sets the profile flag and completes the event.
 */
package com.garsanex.android.island.social.vk;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapObject;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class VkGroupAccentWindow extends WindowDialog {
    /**
     * Static, so all instances share it: true from show() until the dialog is dismissed or its
     * init fails, which keeps a second window from opening.
     */
    private static boolean showed = false;

    final static private String AVATAR_NPC = "girlAvatar.png";
    final static private String AVATAR_TEXT1 = "avatar_VK_pvp.png";
    final static private String AVATAR_TEXT2 = "icons/big_piastr.png";

    public static void show() {
        if(showed) {
            return;
        }

        showed = true;

        // Map input and the director are stopped before the dialog exists; the event handler's
        // timer skips its ticks while the director is paused.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        // The constructor alone builds and shows the dialog, so the new instance is not assigned
        // anywhere.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                VkGroupAccentWindow window = new VkGroupAccentWindow();
            }
        });
    }

    public VkGroupAccentWindow() {
        createDialog();
    }
    
    /**
     * Static, so the openGroup success callback can call it after goToVkGroup has already
     * dismissed the window.
     */
    public static void isInVkGroup() {
        final Event event = ServiceLocator.getEvents().getActiveEventByType(VkGroupAccentEventHandler.eventType);
        // With no active event of this type no check is made, so the reward cannot be granted once
        // the event is gone.
        if(event == null) return;

        // The same number is passed to openGroup in goToVkGroup.
        VkHelper.instance().isGroupJoin(78616012, AndroidHelpers.getIntValue(VkHelper.instance().getUserId()), new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                int isMember = VkHelper.instance().getIntValueResponse(response.responseString, "response");
                // Any value other than 1 shows nothing.
                if(isMember == 1) {

                    String title = Game.getStringById(R.string.congratsTitleText);
                    String msg = Game.getStringById(R.string.join_vk_reward_text);
                    String buttonTitle = Game.getStringById(R.string.buttonOkText);

                    AlertSingleLayer.OnClickListener listener = new AlertSingleLayer.OnClickListener() {
                        public void onClick() {
                            // The flag is checked again at click time, so if two alerts are open,
                            // the second OK grants nothing once the first has set it.
                            if(!ServiceLocator.getProfileState().getVkGroupRewardGet()) {
                                ServiceLocator.getProfileState().setVkGroupRewardGet(true);
                                award();

                                // The status change is followed by notifyEvents so the events list
                                // picks it up.
                                event.setStatus(Event.EVENT_STATUS_COMPLETED);
                                ServiceLocator.getEvents().notifyEvents();
                            }
                        }
                    };

                    // The alert is shown only while the profile has no reward.
                    if(!ServiceLocator.getProfileState().getVkGroupRewardGet()) {
                        AlertSingleLayer.showAlert(title, msg, buttonTitle, listener,R.id.piastre_icon);
                    }
                }

            }
        });
    }

    @Override
    public void createLandScapeDialog() {
        // Reuses an existing layout; the background and info views are hidden and the texts are
        // replaced below.
        dialog().setContentView(R.layout.xmas_boss_accent_window);

        ImageView bg = (ImageView)dialog().findViewById(R.id.imageView3);
        bg.setVisibility( View.INVISIBLE );

        TextView title = (TextView)dialog().findViewById(R.id.titleText);
        TextView text1 = (TextView)dialog().findViewById(R.id.textView2);
        TextView text2 = (TextView)dialog().findViewById(R.id.textView3);

        title.setText(Game.getStringById(R.string.join_vk_group));
        text1.setText(Game.getStringById(R.string.join_vk_group_text1));
        text2.setText(Game.getStringById(R.string.join_vk_group_text2));

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });

        Button close = (Button)dialog().findViewById(R.id.closeButton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionClose();
            }
        });

        ImageView layImage = (ImageView)dialog().findViewById(R.id.avatarText1);
        ImageView layImage2 = (ImageView)dialog().findViewById(R.id.avatarText2);
        ImageView bodyImage = (ImageView)dialog().findViewById(R.id.npcGlassView);
        ImageView glassImage = (ImageView)dialog().findViewById(R.id.npcAvatarView);
        RelativeLayout layer = (RelativeLayout)dialog().findViewById(R.id.text2Layout);

        // If any image fails to load, the error is printed and the dialog is still shown; views
        // after the failing call are left without their bitmap.
        try {
            Bitmap npcBtm = ServiceLocator.getContentService().getImage(AVATAR_NPC);
            Bitmap glassBtm = ServiceLocator.getContentService().getImage("glassAvatar.png");
            Bitmap lay1 = ServiceLocator.getContentService().getImage(AVATAR_TEXT1);
            Bitmap lay2 = ServiceLocator.getContentService().getImage(AVATAR_TEXT2);

            // The variable names are crossed with the view ids: npcAvatarView gets the NPC bitmap
            // and npcGlassView gets "glassAvatar.png".
            glassImage.setImageBitmap(npcBtm);
            bodyImage.setImageBitmap(glassBtm);
            layImage.setImageBitmap(lay1);
            layImage2.setImageBitmap(lay2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView info = (ImageView)dialog().findViewById(R.id.info);
        info.setVisibility(View.INVISIBLE);
        
        Button button = (Button)dialog().findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                goToVkGroup();
            }
        });

        dialog().show();
    }

    @Override
    public void initDialogFail() {
        // Clearing the flag lets a later show() try again after a failed init.
        super.initDialogFail();
        showed = false;
    }

    private void goToVkGroup() {
        // On error nothing happens; on success membership is checked and the reward may follow.
        VkHelper.instance().openGroup(78616012, new VkHelper.VKSdkRequestListener() {
            @Override
            public void onSuccess(VKResponse response, HashMap<String, Object> extra) {
                isInVkGroup();
            }

            @Override
            public void onError(VKError error) {
            }
        });

        // The dialog is closed right away without waiting for the callback; dismissing it runs
        // onDialogDismiss.
        dialog().dismiss();
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void onDialogDismiss() {
        // Touch dispatch is restored before the flag check, so every dismissal turns input back
        // on.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        // discard runs only while the flag is set, and the flag is cleared first, so a repeated
        // dismiss callback does not call discard a second time.
        if(!showed) {
            return;
        }

        showed = false;
        discard();
    }

    /**
     * Drops are shown at the centre of the default drop building's sprite, for example a sprite at
     * (100, 200) sized 40×60 gives (120, 230). Without a default drop building no drops are shown,
     * but applyBonus still runs.
     */
    private static void award() {
        Bonus b = Bonus.makeBonus("bonus_accent_vk");
        ArrayList<BonusDropItem> drops = b.apply();

        LogicMap map = ServiceLocator.getGameService().getCurrentMap();
        MapObject building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        if (building != null) {
            CGPoint p = building.getSpr().getPosition();
            CGSize s = building.getSpr().getContentSize();
            map.showBonuses(drops, CGPoint.ccp(p.x + s.width / 2.0f, p.y + s.height / 2.0f));
        }

        ServiceLocator.getBonuses().applyBonus(b);
    }
}
