/*
 * Shows a dialog listing the player's real friends so each can be invited to the boss battle given
 * to show. A static showed flag stops a second window from opening while one is up, and the
 * constructor passes the battle id through the static mParams into the dialog setup. The friend
 * list is loaded in a task posted to the OpenGL view, and the adapter builds each row from social
 * and profile data. Pressing a row's invite button sends the request, records the invite locally,
 * and reloads the list so that row shows the sent text instead of the button.
 */
package com.garsanex.android.island.ui.boss;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BattleInviteFriendsWindow extends WindowDialog {

    /**
     * Guards show against opening a second window; it is cleared again in initDialogFail and
     * onDialogDismiss.
     */
    private static boolean showed = false;
    /**
     * Static so the battle id set in the constructor can be read back in createLandScapeDialog.
     */
    private static Params mParams;
    private ListViewAdapter mAdapter;
    private int mBattleId;

    private TextView noFriendsText;
    private ListView mListView;
    private ArrayList<String> cellList;

    /**
     * Returns at once if a window is already open; otherwise it pauses the scene and builds the
     * window later, on the OpenGL view's queue.
     */
    public static void show(final int battleId) {
        if(showed) return ;
        showed = true;

        // Touch dispatch is turned off and the director paused before the dialog exists, so the
        // game scene takes no input while the window opens.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
            public void run() {
                new BattleInviteFriendsWindow(battleId);
            }
        });
    }

    @Override
    public void initDialogFail(){
        super.initDialogFail();
        // Clears the guard so a failed setup does not block every later show call.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.battle_invite_friends);
        mListView = (ListView) dialog().findViewById(R.id.listview);
        mAdapter = new ListViewAdapter(CCDirector.sharedDirector().getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        noFriendsText = (TextView) dialog().findViewById(R.id.noFriendsText);
        noFriendsText.setVisibility(View.INVISIBLE);

        // The id is copied here because inviteFriendToBattle and getPlayerInviteStatus use
        // mBattleId, not mParams.
        mBattleId = mParams.battleId;

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        Button cancelButton = (Button) dialog().findViewById(R.id.button1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Every way of closing the window, whether the close button, the cancel button or a system
        // dismiss, goes through onDialogDismiss.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface paramDialogInterface) {
                BattleInviteFriendsWindow.this.appear();
            }
        });


        // updatePage only posts its work, so the list is still empty when show runs and fills in
        // afterwards.
        updatePage();

        dialog().show();
    }


    public class ListViewAdapter extends BaseAdapter {

        private Context mContext;
        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();


        public ListViewAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return totalItemsCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void clearImageCache() {
            imageSoftCache.clear();
        }

        /**
         * Reuses convertView when one is given, then rebinds every field for the player at this
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.battle_invite_friends_cell, parent, false);
            }

            ImageView cellListImage = (ImageView) convertView.findViewById(R.id.image);
            TextView cellListTitle = (TextView) convertView.findViewById(R.id.playername_caption);
            TextView cellListLevel = (TextView) convertView.findViewById(R.id.lvltxt);
            TextView inviteSentText = (TextView) convertView.findViewById(R.id.invite_sent_text);
            Button inviteButton = (Button) convertView.findViewById(R.id.invite_button);

            // position is always below cellList.size(), because getCount reports that size, or 0
            // while cellList is null.
            final String playerId = cellList.get(position);
            String name = ServiceLocator.getSocial().playerPublicName(playerId);
            long exp = ServiceLocator.getSocial().playerExp(playerId);

            cellListImage.setImageResource(WindowUtils.avatarId(ServiceLocator.getSocial().playerAvatar(playerId)));
            cellListTitle.setText(name);
            cellListLevel.setText(String.valueOf(ServiceLocator.getProfileState().expToLevel(exp)));

            int inviteStatus = getPlayerInviteStatus(playerId);
            // Only status 1 counts as sent; any other value shows the invite button.
            if(inviteStatus == 1){
                inviteSentText.setVisibility(View.VISIBLE);
                inviteButton.setVisibility(View.INVISIBLE);
            }else{
                inviteSentText.setVisibility(View.INVISIBLE);
                inviteButton.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind because recycled rows would otherwise invite the
            // player they showed before.
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteFriendToBattle(playerId);
                }
            });

            return convertView;
        }
    }

    public BattleInviteFriendsWindow(int battleId) {
        // mParams is set before createDialog so the battle id is ready when the dialog content is
        // built.
        mParams = new Params(battleId);

        createDialog();
    }

    private void actionCancel(){
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();

    }

    private void onDialogDismiss(){
        showed = false;

        discard();
    }

    /**
     * Reloads the friends, shows the empty text if there are none, and invalidates the adapter so
     * every visible row is rebuilt with fresh invite statuses.
     */
    private void updatePage(){
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                cellList = getFriends();
                if(cellList.isEmpty()){
                    noFriendsText.setVisibility(View.VISIBLE);
                }
                mAdapter.clearImageCache();
                mAdapter.notifyDataSetInvalidated();
            }
        });
    }

    private ArrayList<String> getFriends(){
        return ServiceLocator.getSocial().getRealFriends();
    }

    private void inviteFriendToBattle(String friendId){
        // When offline it shows the network error and sends nothing, and the invite is not
        // recorded locally.
        if (!RequestManager.instance().isOnline()) {
            ServiceLocator.getBossRequestManager().showNetworkError();
            return;
        }
        ServiceLocator.getBossRequestManager().requestBossInviteFriend(friendId, mBattleId);
        // The invite is recorded before updatePage so that, on rebuild, this friend's status is
        // read as sent and the button is hidden.
        ServiceLocator.getProfileState().getBossManager().addInvite(mBattleId, friendId);

        updatePage();
    }

    private int getPlayerInviteStatus(String playerId) {
        return ServiceLocator.getProfileState().getBossManager().getInviteStatus(mBattleId, playerId);
    }

    private int totalItemsCount() {
        // Returns 0 until the first posted updatePage has assigned cellList.
        if(cellList == null)
            return 0;

        return cellList.size();
    }

    private class Params{
        public int battleId;

        public Params(int battleId){
            this.battleId = battleId;
        }
    }

}
