/*
 * Shows a modal list of the player's social friends so each can be invited to one boss battle.
 * showDialog lets only one open start while the static opening flag is set. It defers construction
 * to a posted Runnable. The constructor builds the views and calls refreshList, which loads friend
 * IDs into friendIds and invalidates the inner adapter. The adapter reads friendIds each time a
 * row is bound. A row's invite button calls inviteFriend, which sends the invite, records it in
 * the boss manager and refreshes the rows so they show the new status. Any dismissal ends in
 * onDismissed, which clears the flag.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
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
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BattleInviteDialog {

  /**
   * Set in showDialog and cleared only in onDismissed, so later showDialog calls do nothing until
   * this dialog has been dismissed.
   */
  private static boolean opening = false;
  /**
   * Null until the posted refresh runs; getFriendCount treats null as zero, so the list starts
   * with no rows.
   */
  private ArrayList<String> friendIds;
  private ListView friendsList;
  private InviteFriendsAdapter adapter;
  private Dialog dialog;
  private TextView noFriendsLabel;
  private int battleId;

  public static void showDialog(final int battleId) {
    if (!opening) {
      opening = true;
      org.cocos2d.c.d.b().a(false);
      org.cocos2d.h.c.h().r();
      org.cocos2d.h.c.h().f().post(new Runnable() {
        @Override
        public void run() {
          new BattleInviteDialog(battleId);
        }
      });
    }
  }

  /**
   * The caller is the Runnable posted by showDialog; direct construction skips the opening flag
   * and the paired calls made there.
   */
  public BattleInviteDialog(int battleId) {
    dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
    dialog.setContentView(R.layout.battle_invite_friends);

    friendsList = (ListView) dialog.findViewById(R.id.listview);
    adapter = new InviteFriendsAdapter(org.cocos2d.h.c.h().b());
    friendsList.setAdapter(adapter);
    friendsList.setDivider(null);
    friendsList.setDividerHeight(0);
    noFriendsLabel = (TextView) dialog.findViewById(R.id.noFriendsText);
    // Made visible only by refreshList when no friends load; no shown code hides it again.
    noFriendsLabel.setVisibility(View.INVISIBLE);
    this.battleId = battleId;

    Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog();
      }
    });

    // Behaves exactly like the close button: invites are sent per row as soon as they are tapped,
    // so there is nothing to submit here.
    Button okButton = (Button) dialog.findViewById(R.id.button1);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissDialog();
      }
    });

    // Both buttons end in dismiss, so every close path reaches onDismissed through this listener.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        onDismissed();
      }
    });

    // The friend IDs are filled in by a posted Runnable, so the dialog can appear before its rows
    // do.
    refreshList();

    dialog.show();
  }

  private void dismissDialog() {
    SoundManager.playEffect(R.raw.mouse_click);
    dialog.dismiss();
  }

  private void onDismissed() {
    org.cocos2d.c.d.b().a(true);
    // The flag check makes the second call run once per open, pairing it with the call made in
    // showDialog.
    if (opening) {
      opening = false;
      org.cocos2d.h.c.h().s();
    }
  }

  // reloads the friend list on the UI thread and shows the empty message if there are none
  private void refreshList() {
    org.cocos2d.h.c.h().f().post(new Runnable() {
      @Override
      public void run() {
        // Replaces the whole list, so rows always reflect the latest invite state after
        // inviteFriend.
        friendIds = loadFriendIds();
        if (friendIds.isEmpty()) {
          noFriendsLabel.setVisibility(View.VISIBLE);
        }
        adapter.clearCache();
        // Invalidating, rather than notifying a change, makes the ListView rebuild every row, so
        // each row re-reads getInviteStatus.
        adapter.notifyDataSetInvalidated();
      }
    });
  }

  private ArrayList<String> loadFriendIds() {
    return ServiceLocator.getSocialService().getFriendIds();
  }

  private void inviteFriend(String friendId) {
    RequestManager requestManager = RequestManager.getInstance();
    if (!requestManager.isNetworkAvailable()) {
      // Without a network nothing is sent or recorded, and the row keeps its invite button.
      ServiceLocator.getChatService();
      BossApi.showNetworkError();
    } else {
      ServiceLocator.getChatService().sendBattleInvite(friendId, battleId);
      // Records the invite per battle and friend; the refresh that follows rebinds the rows, which
      // read the status back through getInviteStatus.
      ServiceLocator.getUserProfile().getBossManager().setInviteSent(battleId, friendId);
      refreshList();
    }
  }

  private int getInviteStatus(String friendId) {
    return ServiceLocator.getUserProfile().getBossManager().getInviteStatus(battleId, friendId);
  }

  private int getFriendCount () {
    return (friendIds == null) ? 0 : friendIds.size();
  }

  /**
   * Rows are addressed only by position into friendIds; getItem and getItemId return fixed
   * placeholders, so no shown code uses them.
   */
  public class InviteFriendsAdapter extends BaseAdapter {
    private Context context;
    HashMap<Integer, SoftReference<Bitmap>> imageCache = new HashMap<Integer, SoftReference<Bitmap>>();

    public InviteFriendsAdapter(Context context) {
      super();
      this.context = context;
    }

    @Override
    public int getCount() {
      return getFriendCount();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    public void clearCache() {
      imageCache.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // inflate the list cell layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.battle_invite_friends_cell, parent, false);
      }

      ImageView avatarView = (ImageView) convertView.findViewById(R.id.image);
      TextView nameTV = (TextView) convertView.findViewById(R.id.playername_caption);
      TextView levelTV = (TextView) convertView.findViewById(R.id.lvltxt);
      TextView inviteSentTV = (TextView) convertView.findViewById(R.id.invite_sent_text);
      Button inviteBtn = (Button) convertView.findViewById(R.id.invite_button);

      // Safe only while getCount reports friendIds.size(), which ties the positions to this list.
      final String friendId = friendIds.get(position);
      String name = ServiceLocator.getSocialService().getFriendName(friendId);
      long reputation = ServiceLocator.getSocialService().getFriendReputation(friendId);

      int avatarId = ServiceLocator.getSocialService().getFriendAvatarId(friendId);
      // WindowUtils.showTimeCheatMessage turns the friend's avatar id into a drawable resource id.
      int drawable = WindowUtils.showTimeCheatMessage(avatarId);
      avatarView.setImageResource(drawable);

      nameTV.setText(name);
      // The level is derived from the friend's reputation rather than read directly.
      levelTV.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForReputation(reputation)));
      // status 1: an invite was already sent to this friend
      if (getInviteStatus(friendId) == 1) {
        inviteSentTV.setVisibility(View.VISIBLE);
        inviteBtn.setVisibility(View.INVISIBLE);
      } else {
        inviteSentTV.setVisibility(View.INVISIBLE);
        inviteBtn.setVisibility(View.VISIBLE);
      }
      // A new listener is set on every bind because convertView is recycled; without it a reused
      // row would invite the friend it showed before.
      inviteBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          inviteFriend(friendId);
        }
      });
      return convertView;
    }
  }

}
