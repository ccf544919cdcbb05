/*
 * Shows a modal dialog for one boss where the player can start a new battle, open the list of
 * existing battles, or join a battle from a friend's invitation. The static show method blocks a
 * second copy, pauses the cocos2d director and its touch dispatch, and then builds the window on
 * the GL view's queue. createLandScapeDialog wires the buttons, applies per-boss text overrides
 * and requests the invitations, each of which becomes a cell in a horizontal scroller whose arrows
 * snap by cell width and grey out at either end. Joining first checks the battle's status, may ask
 * the player to confirm the resource cost, then joins, applies that cost and opens the battle
 * window.
 */
package com.garsanex.android.island.ui.boss;

import android.app.Activity;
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

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.boss.Boss;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.boss.BossRequestManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

/**
 * The unchecked suppression covers the many casts of server responses and custom window data from
 * Object to HashMap and ArrayList.
 */
@SuppressWarnings({"unchecked", "MismatchedQueryAndUpdateOfCollection"})

public class BattleCreateWindow extends WindowDialog {

    // Guard shared by all instances so that only one window can be open; show sets it, and it is
    // cleared again on dismiss or when dialog creation fails.
    private static boolean showed = false;
    // Static slot through which the constructor hands the boss to createLandScapeDialog, which
    // copies it into mBoss.
    private static Params mParams = null;
    private Boss mBoss = null;
    private LinearLayout mInvitesLayout = null;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private RelativeLayout noInvitesLayout;
    private RelativeLayout arrowsLayout;
    private RelativeLayout invitesLayout;
    // Resolved when the instance is built and used by joinBoss to apply a non-energy battle cost.
    private ResourceManager mManager = ServiceLocator.getProfileState().getResourceManager();

    // A second call while a window is up returns at once. Otherwise game touches are switched off
    // and the director is paused before the window is built, and construction is posted to the
    // OpenGL view so it runs later on that view's thread rather than inside the caller.
    public static void show(Boss _boss) {
        if (BattleCreateWindow.showed)
            return;
        BattleCreateWindow.showed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            @Override
            public void run() {

                new BattleCreateWindow(_boss);
            }
        });
    }

    // mParams must be filled before createDialog, because createLandScapeDialog reads the boss
    // back from it.
    public BattleCreateWindow(Boss _bossId) {
        mParams = new Params(_bossId);
        createDialog();
    }

    // Clears the guard when the dialog cannot be set up, so a later show call is not blocked
    // forever.
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        BattleCreateWindow.showed = false;
    }

    // Builds the whole landscape window: wires the close, create and find buttons, applies text
    // overrides, fills the info text, looks up the invitation views and arrows, starts the
    // invitation request, and only then shows the dialog.
    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.battle_create_view);
        mBoss = mParams._bossId;
        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Every way of closing the dialog goes through onDialogDismiss, which resets the guard and
        // discards the window.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        ((Button)dialog().findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The dialog stays open until tryCreateBattle calls back; only that callback
                // dismisses it.
                ServiceLocator.getProfileState().getBossManager().tryCreateBattle(mBoss.id(),
                        new WindowUtils.CallbackDelegate() {
                            @Override
                            public void call() {
                                dialog().dismiss();

                            }
                        });
            }
        });

        BossManager manager = ServiceLocator.getProfileState().getBossManager();
        // Optional per-boss overrides. When there is a battle_create_window map, each key found
        // replaces one default layout text with the string it names; keys that are absent leave
        // the layout as it is.
        HashMap<String,Object> customeWindowData = BossManager.getCustomeWindowsData(mBoss.id());
        if(customeWindowData != null){
            if(customeWindowData.containsKey("battle_create_window")){

                HashMap<String,Object> fields;
                fields = (HashMap<String,Object>)customeWindowData.get("battle_create_window");
                //battle_create_title

                if(fields.containsKey("battle_create_title")){
                    TextView titleView = (TextView)dialog().findViewById(R.id.titleView);
                    titleView.setText(Game.getStringById((String) fields.get("battle_create_title")));
                }

                if(fields.containsKey("battle_create_new_battle_button_text")){
                    TextView v = (TextView)dialog().findViewById(R.id.button1TextView);
                    v.setText(Game.getStringById((String) fields.get("battle_create_new_battle_button_text")));
                }
                if(fields.containsKey("battle_create_find_battle_button_text")){
                    TextView v = (TextView)dialog().findViewById(R.id.button2TextView);
                    v.setText(Game.getStringById((String) fields.get("battle_create_find_battle_button_text")));
                }
                if(fields.containsKey("battle_create_invite_text")){
                    TextView v = (TextView)dialog().findViewById(R.id.haventInviteFriendText);
                    v.setText(Game.getStringById((String) fields.get("battle_create_invite_text")));
                }
                if(fields.containsKey("battle_create_show_swords_invite_button")){
                    // The flag is converted with getBooleanValue rather than cast, and it sets the
                    // swords image to GONE or VISIBLE explicitly, so either value works whatever
                    // the layout default is.
                    boolean shouldShow = AndroidHelpers.getBooleanValue(fields.get("battle_create_show_swords_invite_button"));
                    ImageView v = (ImageView)dialog().findViewById(R.id.button1ImageView);
                    if(!shouldShow){
                        v.setVisibility(View.GONE);
                    }else{
                        v.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

        TextView infoView = (TextView)dialog().findViewById(R.id.infoView);
        infoView.setText(Game.getStringById(mBoss.createWindowText()));

        Button button = (Button)dialog().findViewById(R.id.button2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The dialog is dismissed before the list window opens, so the guard is already
                // cleared when BattleListWindow.show runs; the boss id is turned into an int for
                // that call.
                dialog().dismiss();
                BattleListWindow.show(AndroidHelpers.getIntValue(mBoss.id()));
            }
        });

        noInvitesLayout = (RelativeLayout) dialog().findViewById(R.id.haventInviteFriendLayout);
        arrowsLayout = (RelativeLayout) dialog().findViewById(R.id.scrollArrowLayout);
        invitesLayout = (RelativeLayout) dialog().findViewById(R.id.invitesLayout);
        mInvitesLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
        final HorizontalScrollView scroll = (HorizontalScrollView)dialog().findViewById(R.id.horizontalScrollView1);
        mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);
        // fillInvitesList only starts a request, so updateVisibilities is called right away to
        // show the empty-state layout until any invitations arrive.
        fillInvitesList();
        updateVisibilities();
        mArrowLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BattleCreateWindow.this.actionArrowLeft(scroll);
            }
        });

        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BattleCreateWindow.this.actionArrowRight(scroll);
            }
        });

        // A saturation of 0 turns an arrow grey to mark it as having no effect. The left arrow
        // starts grey because the scroller starts at offset 0.
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Re-greys the arrows on every touch of the scroller. The end test treats each cell as
        // being as wide as the first one: with 5 cells of 200 px and a 400 px wide scroller,
        // offset 600 gives 600 + 400 >= 1000, so the right arrow is greyed.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mInvitesLayout.getChildCount() > 0) {
                    if(scroll.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else if(scroll.getScrollX() + scroll.getWidth() >= mInvitesLayout.getChildAt(0).getWidth() * mInvitesLayout.getChildCount()) {
                        mArrowRight.setColorFilter(filter);
                        mArrowLeft.setColorFilter(null);
                    }
                    else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }

                // Returning false leaves the event unconsumed, so the scroller still scrolls
                // normally.
                return false;
            }
        });
        dialog().show();
    }

    private void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    private void onDialogDismiss() {
        showed = false;
        discard();
    }

    // Shows the response's msg value in a warning alert with only an OK button.
    private void errorHandling(HashMap<String,Object> data)
    {
        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),String.valueOf(data.get("msg")),null,null,Game.getStringById(R.string.buttonOkText),null);
    }

    // Snaps back to the previous cell edge, using the first cell's width as the step. With 200 px
    // cells, offset 450 leaves a remainder of 50 and goes to 400; offset 400 has no remainder and
    // goes to 200; offset 0 stays put. Nothing happens when there are no cells.
    private void actionArrowLeft(HorizontalScrollView scroll) {
        int position = scroll.getScrollX();
        if(mInvitesLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int width = mInvitesLayout.getChildAt(0).getWidth();
            int difference = position % width;
            if(difference != 0) {
                scroll.scrollTo(position - difference, scroll.getScrollY());
            }
            else {
                if(difference == 0 && position != 0) {
                    scroll.scrollTo(position - width, scroll.getScrollY());
                }
            }

            // The arrow state is read after scrollTo, so it reflects the new offset; the tests are
            // the same as in the scroller's touch listener.
            if(scroll.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if(scroll.getScrollX() + scroll.getWidth() >= width * mInvitesLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    // Advances to the next cell edge. The step is width minus the remainder, which is always
    // between 1 and width: with 200 px cells, offset 450 moves by 150 to 600 and offset 400 moves
    // by 200 to 600. HorizontalScrollView clamps scrollTo to its scroll range, so at the far end
    // the offset stops at the last reachable position.
    private void actionArrowRight(HorizontalScrollView scroll) {
        int position = scroll.getScrollX();
        if(mInvitesLayout.getChildCount() > 0) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int width = mInvitesLayout.getChildAt(0).getWidth();
            int difference = width - position % width;
            if(difference != 0) {
                scroll.scrollTo(position + difference, scroll.getScrollY());
            }
            else {
                if(difference == 0 && position != 0) {
                    scroll.scrollTo(position + width, scroll.getScrollY());
                }
            }

            if(scroll.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if(scroll.getScrollX() + scroll.getWidth() >= width * mInvitesLayout.getChildCount()) {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    // Inflates one invitation cell showing the inviter's framed avatar, their company name in
    // bold, and an info text that defaults to invite_to_battle_text and can be replaced by the
    // boss's custom window data.
    private View getView(HashMap<String,Object> invite){

        Activity activity = CCDirector.sharedDirector().getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.battle_create_cell, null, false);

        ImageView image = (ImageView)layout.findViewById(R.id.image);
        TextView info = (TextView)layout.findViewById(R.id.infoView);
        TextView name = (TextView)layout.findViewById(R.id.nameView);

        image.setBackgroundResource(WindowUtils.avatarWithFrameId(String.valueOf(invite.get("avatarId"))));

        name.setText(Html.fromHtml(String.format("<b>%s</b>", String.valueOf(invite.get("companyName")))));
        String infoText = Game.getStringById(R.string.invite_to_battle_text);
        BossManager manager = ServiceLocator.getProfileState().getBossManager();
        // This looks up the same override map as createLandScapeDialog, here keyed by the boss id
        // as a String, and applies only the cell-level keys.
        HashMap<String,Object> customeWindowData = BossManager.getCustomeWindowsData(String.valueOf(mBoss.id()));
        if(customeWindowData != null){
            if(customeWindowData.containsKey("battle_create_window")) {
                HashMap<String, Object> inner;
                inner = (HashMap<String,Object>) customeWindowData.get("battle_create_window");

                if (inner.containsKey("battle_create_invite_to_battle_text")) {
                    infoText = Game.getStringById((String) inner.get("battle_create_invite_to_battle_text"));
                }
                if (inner.containsKey("battle_create_invite_to_battle_button_text")) {
                    final TextView buttonText = (TextView) layout.findViewById(R.id.button1TextView);
                    buttonText.setText(Game.getStringById((String) inner.get("battle_create_invite_to_battle_button_text")));
                }

                if (inner.containsKey("battle_create_show_swords_invite_button")) {
                    boolean shouldShow = AndroidHelpers.getBooleanValue(inner.get("battle_create_show_swords_invite_button"));
                    final ImageView button = (ImageView) layout.findViewById(R.id.button1ImageView);
                    if (!shouldShow) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        info.setText(Html.fromHtml(infoText));

        ImageButton joinButton = (ImageButton)layout.findViewById(R.id.join_button);
        // In an invitation, tbossId holds the boss id and bossId holds the battle id; both are
        // parsed with Integer.parseInt, so a missing or non-numeric value throws
        // NumberFormatException while the cell is being built.
        final int bossId = Integer.parseInt(String.valueOf(invite.get("tbossId")));
        final int battleId = Integer.parseInt(String.valueOf(invite.get("bossId")));
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                // The join cost is taken from the first entry of the boss's battleCost list only,
                // as a resource name and a count.
                HashMap<String, Object> hash = mBoss.battleCost().get(0);
                final String res = String.valueOf(hash.get("name"));
                final int count = AndroidHelpers.getIntValue(hash.get("count"));

                // The battle's progress is fetched first to decide whether a confirmation step is
                // needed. A response with an error key, or without data or status, ends the tap
                // silently.
                ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(battleId, new BossRequestManager.BossRequestDelegate() {
                    @Override
                    public void onSuccess(Object bossData) {
                        HashMap<String,Object> map = (HashMap<String,Object>)bossData;
                        if(!map.containsKey("error")){
                            if(map.containsKey("data")){
                                HashMap<String,Object> data = (HashMap<String,Object>)map.get("data");
                                if(data.containsKey("status")){
                                    // When the battle is already in fight status,
                                    // BattleResourceWindow shows the cost together with the boss's
                                    // start texts (empty if the boss is unknown) and joins only
                                    // when the player confirms; in any other status the join
                                    // happens at once.
                                    if(AndroidHelpers.getIntValue(data.get("status")) == Boss.BOSS_STATUS_FIGHT){
                                        //CALL BATTLE RESOURCE WINDOW
                                        final Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
                                        String str = "";
                                        if(boss != null){
                                            String crate = Game.getStringById(boss.startBattleText());
                                            str = crate + "\n\n" + Game.getStringById(boss.startBattleResourceText());

                                        }
                                        BattleResourceWindow.show(mBoss.id(),res, count,str, new BattleResourceWindow.onClickListener() {
                                            @Override
                                            public void onClick() {
                                                joinBoss(bossId,battleId,res, count);
                                            }
                                        });
                                    }else{
                                        joinBoss(bossId,battleId,res,count);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        SocialHelper.showNetworkError();
                    }
                });

            }
        });
        return layout;
    }

    // Joins the given battle. On success it stores the battle id returned by the server on the
    // local boss, applies the cost, then reloads the battle's progress and opens BattleWindow.
    // Server errors go through BossRequestManager.errorHandling.
    private void joinBoss(final Object bossId, Object battleId, final String res, final long count){
        ServiceLocator.getBossRequestManager().requestJoinBattleWithBoss(bossId,battleId, new BossRequestManager.BossRequestDelegate(){

            @Override
            public void onSuccess(Object response) {
                HashMap<String,Object>data = (HashMap<String,Object>)response;
                if(data.containsKey("error")){
                    BossRequestManager.errorHandling(data);
                }else{
                    final Boss boss = ServiceLocator.getProfileState().getBossManager().getBossById(bossId);
                    // The id stored is the one in the response's data.bossId, not the one passed
                    // in, so the boss follows whatever battle the server reports.
                    final int battleId = AndroidHelpers.getIntValue(
                            ((HashMap<String,Object>)data.get("data")).get("bossId"));
                    if(boss != null)
                        boss.setBattleId(battleId);


                    // Energy goes through applyEnergy with a negated count; every other resource
                    // name is passed to applyResource with the count unchanged.
                    if(res.equals("energy")) {
                        ServiceLocator.getProfileState().applyEnergy(-count);
                    }else{
                        mManager.applyResource(res,count);
                    }
                    // The cost is applied before this check, so it is applied even when the boss
                    // is not found locally; in that case the window just closes without opening a
                    // battle.
                    if(boss == null){
                        dialog().dismiss();
                        return;
                    }
                    ServiceLocator.getBossRequestManager().requestFightProgressAtBattle(battleId, new BossRequestManager.BossRequestDelegate() {
                        @Override
                        public void onSuccess(Object bossData) {
                            HashMap<String,Object> map = (HashMap<String,Object>)bossData;
                            if(!map.containsKey("error")){
                                if(map.containsKey("data")) {
                                    HashMap<String,Object> data = (HashMap<String,Object>)map.get("data");

                                    // Local boss state is synced from the fresh progress data
                                    // before BattleWindow is shown, and this dialog is dismissed
                                    // first so its guard is cleared.
                                    boss.syncServerData(data);
                                    ServiceLocator.getGameService().getCurrentMap();
                                    dialog().dismiss();
                                    BattleWindow.show(boss);
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            SocialHelper.showNetworkError();
                        }
                    });
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    // Only runs when the player is registered with the social service; otherwise no request is
    // made and the empty-state layout stays up. Invitations are looked up by the player's real id.
    private void fillInvitesList() {
        if(ServiceLocator.getSocial().isPlayerRegistered()){
            ServiceLocator.getBossRequestManager().requestInvitesForBoss(ServiceLocator.getSocial().myRealPlayerId(), new BossRequestManager.BossRequestDelegate() {
                @Override
                public void onSuccess(Object bossData) {
                    Log.e("REQUEST INVITES", "WITH ID:" + ServiceLocator.getSocial().myRealPlayerId());
                    Log.e("REQUEST INVITES", "respond:" + bossData);
                    if(bossData instanceof HashMap){
                        HashMap<String, Object> listData = (HashMap<String, Object>) bossData;
                        if(listData.containsKey("error")){
                            BossRequestManager.errorHandling(listData);
                        }else {
                            // Each invitation map is turned into a cell by getView and appended in
                            // response order. A missing or empty data list adds nothing.
                            ArrayList<HashMap<String,Object>> invites = (ArrayList<HashMap<String, Object>>) listData.get("data");
                            if(invites != null && invites.size() > 0){
                                for(int i = 0; i < invites.size(); i++){
                                    HashMap<String,Object> invite = invites.get(i);
                                    View view = getView(invite);
                                    mInvitesLayout.addView(view);
                                    Log.e("", "ADDED VIEW:" + invite);
                                }
                            }
                        }
                    }
                    // Runs after any success response, including an error response or a non-map
                    // response, so the layouts always reflect the current number of cells.
                    updateVisibilities();
                }

                @Override
                public void onError() {
                    Log.e("REQUEST INVITES", "error");
                }
            });
        }
        Log.e("","FINISHED");
    }


    // Posting to the OpenGL view queues the work on that view's thread, so the child count is read
    // when the queued task runs, not when this method is called. With 0 cells only the empty-state
    // layout shows; with 1 or 2 the list shows without arrows; with 3 or more the arrows show too.
    private void updateVisibilities() {
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                int COUNT = mInvitesLayout.getChildCount();
                Log.e("", "INVITES COUNT:" + COUNT );
                if ( COUNT == 0){
                    arrowsLayout.setVisibility(View.INVISIBLE);
                    invitesLayout.setVisibility(View.INVISIBLE);
                    noInvitesLayout.setVisibility(View.VISIBLE);
                }else if ( COUNT > 2 ){
                    arrowsLayout.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(View.VISIBLE);
                    noInvitesLayout.setVisibility(View.INVISIBLE);
                }else{
                    arrowsLayout.setVisibility(View.INVISIBLE);
                    invitesLayout.setVisibility(View.VISIBLE);
                    noInvitesLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    // Holds the boss passed to the constructor until createLandScapeDialog copies it into mBoss;
    // despite the field name it holds a Boss, not an id.
    private class Params
    {
        public Params(Boss boss) {
            _bossId = boss;
        }
        public Boss _bossId;
    }
}
