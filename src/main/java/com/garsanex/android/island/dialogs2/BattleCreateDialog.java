/*
 * Shows the window for a boss battle. From it the player can start a new battle, open the list of
 * existing battles, or join a friend's battle from a row of invites. As in other panels, a static
 * flag and a posted constructor keep to one window at a time, and onDialogDismissed undoes the d
 * and c calls made in show. Invites come from the chat service only for a logged-in social user.
 * Each invite cell checks the boss status, asks for confirmation if the battle has already
 * started, then joinBattle pays the entry cost, refreshes the battle state and opens the battle
 * dialog. Arrow buttons page the invite row one cell width at a time and grey out at either end.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;

public class BattleCreateDialog {

    /**
     * The battle this window was opened for; its id keys the custom texts and the battle list, and
     * its first cost entry is the price of joining.
     */
    private BossBattle battleInfo;
    private Dialog dialog;
    /**
     * Static so a second show call is ignored until this window's dismiss handler clears it.
     */
    private static boolean isShowing=false;
    private LinearLayout invitesContainer = null;
    /**
     * Taken from the level manager when the instance is created; used only to deduct a non-energy
     * entry cost.
     */
    private ResourceManager resourceManager =ServiceLocator.getUserProfile().getLevelManager();
    private RelativeLayout haventInviteLayout, scrollArrowLayout, invitesLayout;
    private ImageView arrowLeft,arrowRight;

    public static void show(final BossBattle battle)
    {
        if(!isShowing)
        {
            // Set before the post so a second call made before the Runnable runs is also rejected.
            isShowing=true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable() {
                @Override
                public void run()
                {
                    new BattleCreateDialog(battle);
                }
            });
        }
    }

    public BattleCreateDialog(BossBattle battle)
    {
        dialog=new  Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.battle_create_view);
        battleInfo=battle;
        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeDialog();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismissed();
            }
        });

        Button newBattleButton = (Button) dialog.findViewById(R.id.button1);
        newBattleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The window closes only when createBattle calls onConfirm; if it never does, the
                // window stays open.
                ServiceLocator.getUserProfile().getBossManager().createBattle(battleInfo.getId(), new WindowUtils.SimpleCallback() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Per-battle overrides for the window texts
        HashMap <String, Object> customWindows = ServiceLocator.getUserProfile().getBossManager().getCustomWindows(battleInfo.getId());
        // Each text is replaced only if its key is present; missing keys keep the layout's own
        // text. The inner value is cast to a map with no check.
        if(customWindows!=null && customWindows.containsKey("battle_create_window"))
        {
            HashMap<String, Object> windowsSettings = (HashMap<String, Object>)customWindows.get("battle_create_window");
            if(windowsSettings.containsKey("battle_create_title"))
                ((TextView) dialog.findViewById(R.id.titleView)).setText(IslandGameController.getLocalizedString((String) windowsSettings.get("battle_create_title")));
            if(windowsSettings.containsKey("battle_create_new_battle_button_text"))
                ((TextView) dialog.findViewById(R.id.button1TextView)).setText(IslandGameController.getLocalizedString((String) windowsSettings.get("battle_create_new_battle_button_text")));
            if(windowsSettings.containsKey("battle_create_find_battle_button_text"))
                ((TextView) dialog.findViewById(R.id.button2TextView)).setText(IslandGameController.getLocalizedString((String) windowsSettings.get("battle_create_find_battle_button_text")));
            if(windowsSettings.containsKey("battle_create_invite_text"))
                ((TextView) dialog.findViewById(R.id.haventInviteFriendText)).setText(IslandGameController.getLocalizedString((String) windowsSettings.get("battle_create_invite_text")));
            if(windowsSettings.containsKey("battle_create_show_swords_invite_button"))
            {
                // Only this key toggles the swords image; without it the layout's own visibility
                // stays.
                Boolean swordsVisible = CommonUtils.toBoolean(windowsSettings.get("battle_create_show_swords_invite_button"));
                ImageView swordsImage = (ImageView)dialog.findViewById(R.id.button1ImageView);
                if(!swordsVisible)
                    swordsImage.setVisibility(View.GONE);
                else
                    swordsImage.setVisibility(View.VISIBLE);
            }
        }
        ((TextView) dialog.findViewById(R.id.infoView)).setText(IslandGameController.getLocalizedString(battleInfo.getCreateInfo()));
        Button findButton = (Button) dialog.findViewById(R.id.button2);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // Dismissed first, so this window clears its flag before the battle list opens;
                // the id goes through CommonUtils.toInt.
                dialog.dismiss();
                BattleListDialog.showDialog(CommonUtils.toInt((Object) battleInfo.getId()));
            }
        });

        haventInviteLayout=(RelativeLayout) dialog.findViewById(R.id.haventInviteFriendLayout);
        scrollArrowLayout=(RelativeLayout)dialog.findViewById(R.id.scrollArrowLayout);
        invitesLayout=(RelativeLayout)dialog.findViewById(R.id.invitesLayout);
        invitesContainer = (LinearLayout) dialog.findViewById(R.id.linearLayout1);
        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog.findViewById(R.id.horizontalScrollView1);

        arrowLeft=(ImageView)dialog.findViewById(R.id.arrowLeft);
        arrowRight=(ImageView)dialog.findViewById(R.id.arrowRight);

        // loadInvites may fill the row later from its callback and calls updateArrows again there,
        // so this first call sets the panel for the row as it stands now.
        loadInvites();
        updateArrows();

        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLeft(scrollView);
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollRight(scrollView);
            }
        });
        // Greyscale filter marks an arrow that can't scroll further
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        arrowLeft.setColorFilter(filter);
        // Refreshes the arrow tint from the offset at the moment of each touch. Returning false
        // leaves the touch for the scroll view, so it still scrolls. The end test takes every cell
        // to be as wide as the first.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (invitesContainer.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else {
                        if (scrollView.getScrollX() + scrollView.getWidth() >= invitesContainer.getChildAt(0).getWidth() * invitesContainer.getChildCount()) {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(filter);
                        } else {
                            arrowLeft.setColorFilter(null);
                            arrowRight.setColorFilter(null);
                        }
                    }
                }
                return false;
            }
        });
        dialog.show();
    }

    private void closeDialog()
    {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
    }

    /**
     * The d call runs on every dismiss, but the flag and the c call change only once per window.
     */
    private void onDialogDismissed()
    {
        d.b().a(true);
        if(isShowing)
        {
            isShowing = false;
            c.h().s();
        }
    }

    // Snaps back to the previous cell boundary
    private void scrollLeft(HorizontalScrollView scrollView) {
        int offsetX = scrollView.getScrollX();
        if (invitesContainer.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int screenWidth = invitesContainer.getChildAt(0).getWidth();
            int newOffset = offsetX % screenWidth;
            if (newOffset != 0) {
                scrollView.scrollTo(offsetX - newOffset, scrollView.getScrollY());
            } else if (newOffset == 0 && offsetX != 0)
                scrollView.scrollTo(offsetX - screenWidth, scrollView.getScrollY());

            // The tint is rechecked after scrolling: grey left at offset 0, grey right once the
            // visible edge reaches the total width of all cells.
            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else {
                if (scrollView.getScrollX() + scrollView.getWidth() >= screenWidth * invitesContainer.getChildCount()) {
                    arrowRight.setColorFilter(filter);
                    arrowLeft.setColorFilter(null);
                } else {
                    arrowLeft.setColorFilter(null);
                    arrowRight.setColorFilter(null);
                }
            }
        }
    }

    // Advances to the next cell boundary
    private void scrollRight(HorizontalScrollView scrollView)
    {
        int scrollSize = scrollView.getScrollX();

        if(invitesContainer.getChildCount()>0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int screenWidth = invitesContainer.getChildAt(0).getWidth();
            // Example with cells 300 wide: offset 450 gives 300 - 150 = 150 and moves to 600;
            // offset 600 gives 300 and moves to 900; offset 0 moves to 300. As in scrollLeft, the
            // first cell's width is the divisor.
            int newOffset = screenWidth - scrollSize % screenWidth;

            if (newOffset != 0)
                scrollView.scrollTo(scrollSize + newOffset, scrollView.getScrollY());
            else
            if (newOffset == 0 && scrollSize != 0)
                scrollView.scrollTo(scrollSize + screenWidth, scrollView.getScrollY());

            if (scrollView.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else {
                if (scrollView.getScrollX() + scrollView.getWidth() >= screenWidth * invitesContainer.getChildCount()) {
                    arrowRight.setColorFilter(filter);
                    arrowLeft.setColorFilter(null);
                } else {
                    arrowLeft.setColorFilter(null);
                    arrowRight.setColorFilter(null);
                }
            }
        }
    }

    /**
     * Builds one invite cell from the friend map. It reads avatarId, companyName, tbossId and
     * bossId. The two ids go through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException while the cell is built.
     */
    private View createInviteCell(HashMap <String,Object> friendInfo)
    {
        Context context = c.h().b().getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the application context and no parent, so the layout's root params are not
        // applied here; the cell is attached later by loadInvites.
        RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.battle_create_cell, null, false);

        ImageView iconView = (ImageView)root.findViewById(R.id.image);
        TextView infoView = (TextView)root.findViewById(R.id.infoView);
        TextView nameView = (TextView)root.findViewById(R.id.nameView);

        int avatarId = WindowUtils.getFaceFrameDrawable(String.valueOf(friendInfo.get("avatarId")));
        iconView.setBackgroundResource(avatarId);
        nameView.setText(Html.fromHtml(String.format("<b>%s</b>", String.valueOf(friendInfo.get("companyName")))));
        String inviteText = IslandGameController.getLocalizedStringById(R.string.invite_to_battle_text);

        HashMap <String, Object> customWindows = ServiceLocator.getUserProfile().getBossManager().getCustomWindows(String.valueOf(battleInfo.getId()));
        if(customWindows!=null && customWindows.containsKey("battle_create_window"))
        {
            HashMap<String, Object> windowsSettings = (HashMap<String, Object>)customWindows.get("battle_create_window");
            // The default invite text from resources is kept unless this battle's custom window
            // gives its own.
            inviteText = windowsSettings.containsKey("battle_create_invite_to_battle_text") ?  IslandGameController.getLocalizedString((String)windowsSettings.get("battle_create_invite_to_battle_text")) : inviteText;
            if(windowsSettings.containsKey("battle_create_invite_to_battle_button_text"))
                ((TextView)root.findViewById(R.id.button1TextView)).setText(IslandGameController.getLocalizedString((String) windowsSettings.get("battle_create_invite_to_battle_button_text")));
            if(windowsSettings.containsKey("battle_create_show_swords_invite_button"))
            {
                Boolean swordsVisible = CommonUtils.toBoolean(windowsSettings.get("battle_create_show_swords_invite_button"));
                ImageView swordsImage = (ImageView)root.findViewById(R.id.button1ImageView);
                if(!swordsVisible)
                    swordsImage.setVisibility(View.GONE);
                else
                    swordsImage.setVisibility(View.VISIBLE);
            }
        }

        infoView.setText(Html.fromHtml(inviteText));

        ImageButton _join_button = (ImageButton)root.findViewById(R.id.join_button);
        final int tBossId = Integer.parseInt(String.valueOf(friendInfo.get("tbossId")));
        final int bossId  = Integer.parseInt(String.valueOf(friendInfo.get("bossId")));
        _join_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                // The cost of joining is the first entry of this window's battle cost list, not
                // the invited battle's cost, so that list must have at least one entry.
                HashMap<String, Object> instanceData = (HashMap<String, Object>) battleInfo.getBattleCost().get(0);
                final String name = String.valueOf(instanceData.get("name"));
                final int count = CommonUtils.toInt(instanceData.get("count"));

                ServiceLocator.getChatService().getBossStatus(bossId, new BossApi.Callback() {
                    @Override
                    public void onSuccess(Object response) {

                        HashMap<String, Object> resultData = (HashMap<String, Object>) response;
                        // A reply with an error, with no data, or with no status in its data does
                        // nothing at all.
                        if(!resultData.containsKey("error") && resultData.containsKey("data"))
                        {
                            HashMap<String, Object> data = (HashMap<String, Object>)resultData.get("data");
                            if(data.containsKey("status")) {

                                int status = CommonUtils.toInt(data.get("status"));
                                // An already started battle needs a confirmation first
                                if(status == BossBattle.BATTLE_STARTED)
                                {
                                    BossBattle battle = ServiceLocator.getUserProfile().getBossManager().getBattle(tBossId);
                                    // Stays empty when no battle with tBossId is known, so the
                                    // confirmation shows only the cost.
                                    String durationText = "";
                                    if(battle!=null)
                                    {
                                        String nameText;
                                        String bossStartDuration;
                                        nameText = IslandGameController.getLocalizedString(battle.getStartedTitle());
                                        bossStartDuration = IslandGameController.getLocalizedString(battle.getStartedText());
                                        durationText = nameText + "\n\n" + bossStartDuration;
                                    }
                                    BattleResourceDialog.show(battleInfo.getId(),name, count, durationText, new BattleResourceDialog.Callback() {
                                        @Override
                                        public void onAccept() {
                                            joinBattle(tBossId, bossId, name, count);
                                        }
                                    });
                                }
                                else
                                    joinBattle(tBossId, bossId, name, count);
                            }
                        }
                    }
                    @Override
                    public void onError() {
                        SocialSharing.showNetworkError();
                    }
                });

            }
        });
        return root;
    }

    /**
     * Joins, then charges the cost and reads the new status. The int ids arrive boxed as Object
     * and the count widened to long. An error reply goes to BossApi.showError and charges nothing.
     */
    private void joinBattle(final Object tBossId, final Object boosId, final String curr_name, final long count)
    {
        ServiceLocator.getChatService().joinBoss(tBossId,  boosId, new BossApi.Callback() {
            @Override
            public void onSuccess(Object response)
            {
                HashMap<String, Object> resultData = (HashMap<String, Object>) response;
                if(resultData.containsKey("error"))
                {
                    BossApi.showError((HashMap<String, Object>) response);
                }
                else
                {
                    // findBoss may return null, in which case only the cost is charged.
                    final BossBattle battle = ServiceLocator.getUserProfile().getBossManager().findBoss(tBossId);
                    resultData = (HashMap<String, Object>) resultData.get("data");

                    // The reply's bossId becomes the battle's id and is the id asked for in the
                    // status request below.
                    int id = CommonUtils.toInt(resultData.get("bossId"));
                    if (battle != null)
                        battle.setBattleId(id);
                    // Pay the entry cost
                    if (curr_name.equals("energy"))
                        ServiceLocator.getUserProfile().changeEnergy(-count);
                    else
                        resourceManager.removeResource(curr_name, count);

                    if (battle == null)
                    {
                        dialog.dismiss();
                        return;
                    }

                    // The cost is already paid here, so an error or failed status reply leaves it
                    // paid and the window open.
                    ServiceLocator.getChatService().getBossStatus(id, new BossApi.Callback() {
                        @Override
                        public void onSuccess(Object response) {
                            HashMap<String, Object> res = (HashMap<String, Object>) response;
                            if(!res.containsKey("error") && res.containsKey("data"))
                            {
                                res = (HashMap<String, Object>)res.get("data");
                                // The state is updated before the window closes and the battle
                                // dialog opens, so that dialog starts from the fresh state.
                                battle.updateState(res);
                                ServiceLocator.getGameController().getPlayerStats();
                                dialog.dismiss();
                                BossBattleDialog.fetchBossInfo(battle);
                            }
                        }
                        @Override
                        public void onError() {
                            SocialSharing.showNetworkError();
                        }
                    });
                }
            }
            @Override
            public void onError(){
            }
        });
    }


    /**
     * With no social login no request is made, the row stays empty and the window shows the
     * no-invites panel.
     */
    private void loadInvites()
    {
        if(ServiceLocator.getSocialService().isLoggedIn())
            ServiceLocator.getChatService().getWallBossInvites(ServiceLocator.getSocialService().getUserId(), new BossApi.Callback() {
                @Override
                public void onSuccess(Object response)
                {
                    Log.e("REQUEST INVITES","WITH ID:"+ServiceLocator.getSocialService().getUserId());
                    Log.e("REQUEST INVITES","respond:"+response);
                    // A reply that is not a map adds no cells but still refreshes the panels
                    // below.
                    if(response instanceof HashMap<?, ?>)
                    {
                        HashMap<String,Object> resultData = (HashMap<String,Object>)response;
                        if(resultData.containsKey("error"))
                        {
                            BossApi.showError((HashMap<String, Object>) response);
                        }
                        else
                        {
                            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) resultData.get("data");
                            if (data != null && data.size() > 0) {
                                // Every invite in the data list adds one cell in list order; a
                                // missing or empty list adds none.
                                for (int i = 0; i < data.size(); i++) {
                                    HashMap<String, Object> invite = data.get(i);
                                    View vew = createInviteCell(invite);
                                    invitesContainer.addView(vew);
                                    Log.e("", "ADDED VIEW:" + invite);
                                }
                            }
                        }
                    }

                    updateArrows();
                }
                @Override
                public void onError()
                {
                    Log.e("REQUEST INVITES","error");
                }
            });
        Log.e("","FINISHED");
    }

    /**
     * 0 invites shows the no-invites panel; 1 or 2 show the row without arrows; 3 or more also
     * show the arrows. INVISIBLE keeps each hidden panel's space in the layout.
     */
    private void updateArrows()
    {
        c.h().f().post(new Runnable() {
            public void run() {
                int invitesCount = invitesContainer.getChildCount();
                Log.e("","INVITES COUNT:"+invitesCount);
                if (invitesCount == 0)
                {
                    scrollArrowLayout.setVisibility(View.INVISIBLE);
                    invitesLayout.setVisibility(View.INVISIBLE);
                    haventInviteLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(invitesCount > 2)
                    {
                        scrollArrowLayout.setVisibility(View.VISIBLE);
                        invitesLayout.setVisibility(View.VISIBLE);
                        haventInviteLayout.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        scrollArrowLayout.setVisibility(View.INVISIBLE);
                        invitesLayout.setVisibility(View.VISIBLE);
                        haventInviteLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

}
