/*
 * Lists boss battles the player can join, under two tabs (community and friend battles), with
 * buttons to join a random listed battle or start a new one. The constructor reads per-player
 * window settings from BossManager.getCustomWindows to override labels and icon visibility. It
 * wires the tabs to reloadBattles, which requests the list behind a WaitDialog and passes the
 * response's "data" array to showBattles. The adapter binds each battle map to a row and stores
 * the row's join button in joinButtons; the random button clicks one of those. A join goes through
 * a confirmation, then BattleResourceDialog, then enterBossBattle. That method joins on the
 * server, spends the cost locally, fetches the battle state and hands it to
 * BossBattleDialog.fetchBossInfo.
 */
package com.garsanex.android.island.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.boss.BossApi;
import com.garsanex.android.island.boss.BossBattle;
import com.garsanex.android.island.boss.BossManager;
import com.garsanex.android.island.dialogs.WaitDialog;
import com.garsanex.android.island.dialogs.WindowUtils;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialSharing;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BattleListDialog {

  /**
   * Set by showDialog and cleared in onDialogClosed, which runs on both dismiss and cancel.
   */
  private static boolean dialogOpen = false;
  private static int defaultTab = R.id.community_battles_tab;
  /**
   * Index into tabIds: 0 is the community tab and 1 the friend tab. reloadBattles asks for friend
   * battles only when it is 1. Each constructor resets it to 0, so every open starts on the
   * community tab.
   */
  private static int selectedTab = 0;
  private final int friendTabId = R.id.friend_battles_tab;
  /**
   * Order must match the children of the RadioGroup, because selectedTab comes from indexOfChild
   * and is then used to index this array.
   */
  private final int[] tabIds = new int[] { defaultTab, friendTabId};
  private ListView battlesList;
  private WaitDialog loadingIndicator;
  /**
   * May be null; when present, its "battle_list_window" entry holds optional text keys and the
   * swords-icon flag read by the constructor and the adapter.
   */
  HashMap<String, Object> battleListConfig;
  /**
   * Null until the first response arrives; afterwards it holds whatever the response's "data"
   * entry contained, possibly null.
   */
  private ArrayList<HashMap<String, Object>> battleList;
  BattleListAdapter adapter = null;
  Dialog dialog;
  private int playerId;
  /**
   * Filled in getView as rows are bound and cleared only when showBattles receives a non-empty
   * list. It therefore holds the buttons of rows drawn since that load, and a recycled button is
   * added again each time it is rebound.
   */
  private ArrayList<ImageButton> joinButtons;
  private TextView emptyMessage;
  private RelativeLayout randomBattleContainer;
  private RelativeLayout newBattleContainer;
  private Boolean randomJoinPending; // true while a random battle is being joined, so the join button skips its confirmation
  
  /**
   * battlerId becomes playerId; it keys the custom window settings, the battle list request, new
   * battle creation and the resource dialog.
   */
  public BattleListDialog(final int battlerId)
  {
    dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
    dialog.setContentView(R.layout.battle_list_window);


    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        onDialogClosed();
      }
    });

    // Cancelling a Dialog also dismisses it, so both listeners can run for one close; clearing the
    // flag twice has no further effect.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        onDialogClosed();
      }
    });
    
    playerId = battlerId;
    ServiceLocator.getUserProfile().getBossManager();
    battleListConfig = BossManager.getCustomWindows(String.valueOf(playerId));

    joinButtons = new ArrayList<ImageButton>();
    
    battlesList = (ListView) dialog.findViewById(R.id.battles_list_container);
    emptyMessage = (TextView) dialog.findViewById(R.id.nothing_battles_msg);
    adapter = new BattleListAdapter(org.cocos2d.h.c.h().b());
    battlesList.setAdapter(adapter);
    battlesList.setDivider(null);
    battlesList.setDividerHeight(0);

    // Static, so it must be reset here or a new dialog would reopen on the tab last chosen in an
    // earlier one.
    selectedTab = 0;
    final RadioGroup tabs = (RadioGroup) dialog.findViewById(R.id.tabs);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectedTab = tabs.indexOfChild(view);
          SoundManager.playEffect(R.raw.mouse_click);
          // Each tab click starts a fresh request, even when the tab was already selected.
          reloadBattles();
        }
      });
    }

    randomBattleContainer = (RelativeLayout) dialog.findViewById(R.id.randomBattleBtnContainer);
    newBattleContainer = (RelativeLayout) dialog.findViewById(R.id.newBattleBtnContainer);
    Button randomBattleBtn = (Button) randomBattleContainer.findViewById(R.id.btn_random_battle);

    randomBattleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // joins a random battle by clicking one of the join buttons in the list
        randomJoinPending = true;
        // When no rows have been bound yet, the click plays no sound and shows no prompt.
        if (joinButtons.size() > 0) {
          SoundManager.playEffect(R.raw.mouse_click);
          MessageDialog.Callback successCallback = null;
          String message = IslandGameController.getLocalizedStringById(R.string.join_random_battle_accept_alert_text);
          String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
          
          // The default prompt text can be replaced per player through the
          // "battle_list_random_join_alert_text" key.
          if (battleListConfig != null && battleListConfig.containsKey("battle_list_window")) {
            HashMap<String, String> buttonLabels = (HashMap<String, String>) battleListConfig.get("battle_list_window");
            if (buttonLabels.containsKey("battle_list_random_join_alert_text"))
              message = IslandGameController.getLocalizedString(buttonLabels.get("battle_list_random_join_alert_text"));
          }

          String yesLabel = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
          String noLabel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
          
          successCallback = new MessageDialog.Callback() {
            @Override
            public void onConfirm() {
              // The bounds are the first and last valid index, so with three registered buttons
              // they are 0 and 2.
              int jbtn = CommonUtils.randomInt(0, joinButtons.size() - 1);
              ImageButton targetBtn = joinButtons.get(jbtn);
              // performClick runs the join listener at once, before the flag is reset below, so
              // that listener opens the resource dialog without a second confirmation.
              targetBtn.performClick();
              // reset only after the click, so the join handler knows to skip its confirmation
              randomJoinPending = false;
            }
          };
          MessageDialog.show(warningTitle, message, yesLabel, successCallback, noLabel, null);
        }
      }
    });

    final Button newBattleBtn = (Button) dialog.findViewById(R.id.btn_start_new_battle);
    newBattleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SoundManager.playEffect(R.raw.mouse_click);
        // The callback closes this dialog only when BossManager confirms the new battle; otherwise
        // the list stays open.
        ServiceLocator.getUserProfile().getBossManager().startNewBattle(playerId, new WindowUtils.SimpleCallback() {
          @Override
          public void onConfirm() {
            dialog.dismiss();
          }
        });
      }
    });

    // RadioGroup.check does not fire the children's click listeners, so the first load has to be
    // started explicitly with the next call.
    tabs.check(tabIds[selectedTab]);
    reloadBattles();

    final Button closeBtn = (Button) dialog.findViewById(R.id.button_close);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();
      }
    });

    ServiceLocator.getUserProfile().getBossManager();
    // Every override is optional: each missing key leaves the layout's text, and each present
    // value goes through getLocalizedString first.
    HashMap<String, Object> wParams = BossManager.getCustomWindows(String.valueOf(battlerId));
    if (wParams != null && wParams.containsKey("battle_list_window")) {
      HashMap<String, String> buttonLabels = (HashMap<String, String>) wParams.get("battle_list_window");

      if (buttonLabels.containsKey("battle_list_title")) {
        final TextView windowTitle = (TextView) dialog.findViewById(R.id.title);
        windowTitle.setText(IslandGameController.getLocalizedString(buttonLabels.get("battle_list_title")));
      }

      if (buttonLabels.containsKey("battle_list_button_new_text")) {
        final TextView newBattleButton = (TextView) dialog.findViewById(R.id.startNewBattleTextView);
        newBattleButton.setText(IslandGameController.getLocalizedString(buttonLabels.get("battle_list_button_new_text")));
      }

      if (buttonLabels.containsKey("battle_list_button_enter_text")) {
        final TextView enterButton = (TextView) dialog.findViewById(R.id.randomBattleTextView);
        enterButton.setText(IslandGameController.getLocalizedString(buttonLabels.get("battle_list_button_enter_text")));
      }

      if (buttonLabels.containsKey("battle_list_nothing_battle_text")) {
        final TextView emptyBattlesListLabel = (TextView) dialog.findViewById(R.id.nothing_battles_msg);
        emptyBattlesListLabel.setText(IslandGameController.getLocalizedString(buttonLabels.get("battle_list_nothing_battle_text")));
      }
      
      if (buttonLabels.containsKey("battle_create_show_swords_invite_button")) {
        Object maybeVisible = buttonLabels.get("battle_create_show_swords_invite_button");
        // The flag is converted with CommonUtils.toBoolean and drives both swords icons together;
        // without the key they keep the visibility set in the layout.
        boolean isVisible = CommonUtils.toBoolean(maybeVisible);
        ImageView swordsIcon = (ImageView) dialog.findViewById(R.id.button1ImageView);
        ImageView swordsIcon2 = (ImageView) dialog.findViewById(R.id.button2ImageView);

        if (!isVisible) {
          swordsIcon.setVisibility(View.GONE);
          swordsIcon2.setVisibility(View.GONE);
        } else {
          swordsIcon.setVisibility(View.VISIBLE);
          swordsIcon2.setVisibility(View.VISIBLE);
        }
      }
    }
    
    dialog.show();
  }
  
  public static void showDialog(final int battlerId)
  {
    // The flag is set before the deferred construction, so repeated calls in between cannot open a
    // second dialog.
    if (!dialogOpen) {
      dialogOpen = true;
      org.cocos2d.c.d.b().a(false);
      org.cocos2d.h.c.h().r();
      org.cocos2d.h.c.h().f().post(new Runnable() {
        public void run() {
          new BattleListDialog(battlerId);
        }
      });
    }
  }

  private void onDialogClosed() {
    dialogOpen = false;
  }

  public class BattleListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Cleared by showBattles on each non-empty load; no shown code stores bitmaps in it.
     */
    private HashMap<Integer, SoftReference<Bitmap>> imageCache = new HashMap<Integer, SoftReference<Bitmap>>();

    public BattleListAdapter(Context context) {
      super();
      this.context = context;
    }

    @Override
    public int getCount() {
      return battleList == null ? 0 : battleList.size();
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
        convertView = inflater.inflate(R.layout.battle_list_cell, parent, false);
      }
      ImageView bAvatar = (ImageView) convertView.findViewById(R.id.avatar);
      ImageView bExtraPicture = (ImageView) convertView.findViewById(R.id.extra_picture);
      TextView bOwner_nameTV = (TextView) convertView.findViewById(R.id.playername_caption);
      TextView bDescription_message = (TextView) convertView.findViewById(R.id.description_message);
      TextView bQtyPlayers = (TextView) convertView.findViewById(R.id.player_qty);
      TextView bHealth = (TextView) convertView.findViewById(R.id.boss_live_score);
      TextView bDuration = (TextView) convertView.findViewById(R.id.time_for_end);
      ImageButton btnJoin = (ImageButton) convertView.findViewById(R.id.join_btn);

      // The same per-player settings are applied to every row: an optional join-button text and
      // the swords-icon flag.
      if (battleListConfig != null && battleListConfig.containsKey("battle_list_window")) {
        HashMap<String, String> buttonLabels = (HashMap<String, String>) battleListConfig.get("battle_list_window");
        if (buttonLabels.containsKey("battle_list_button_get_battle_text")) {
          final TextView getBattleButton = (TextView) convertView.findViewById(R.id.button1TextView);
          getBattleButton.setText(IslandGameController.getLocalizedString(buttonLabels.get("battle_list_button_get_battle_text")));
        }
        
        if (buttonLabels.containsKey("battle_create_show_swords_invite_button")) {
          Object maybeVisible = buttonLabels.get("battle_create_show_swords_invite_button");
          boolean isVisible = CommonUtils.toBoolean(maybeVisible);
          ImageView swordsIcon = (ImageView) convertView.findViewById(R.id.button1ImageView);

          if (!isVisible) {
            swordsIcon.setVisibility(View.GONE);
          } else {
            swordsIcon.setVisibility(View.VISIBLE);
          }
        }
      }

      // Any exception while binding is swallowed, so the row is returned with whatever fields were
      // set before it was thrown.
      try {
        HashMap<String, Object> battle = battleList.get(position);
        Integer battleId = CommonUtils.toInt(battle.get("tbossId"));

        // The list entry's "tbossId" links it to a BossBattle known to BossManager. When none is
        // found the row's fields are left as they were and its join button is not registered.
        BossBattle bossBattle = ServiceLocator.getUserProfile().getBossManager().getBattle(battleId);
        if (bossBattle != null) {
          bOwner_nameTV.setText((String) battle.get("companyName"));
          bAvatar.setImageResource(WindowUtils.getFaceFrameDrawable((String) battle.get("avatarId")));
          bDescription_message.setText(IslandGameController.getLocalizedString(bossBattle.getShortDesc()));
          Bitmap wpImage = ServiceLocator.getAssetLoader().loadBitmap(bossBattle.getWpInvitePicture());
          if (wpImage != null)
            bExtraPicture.setImageBitmap(wpImage);
          
          int fighterQty = CommonUtils.toInt(battle.get("fighters"));
          int maxQty = CommonUtils.toInt(battle.get("maxFighters"));
          // fighters 3 and maxFighters 10 show as "3/10".
          bQtyPlayers.setText(String.format("%d/%d", fighterQty, maxQty));
          
          bHealth.setText(String.valueOf(CommonUtils.toInt(battle.get("health"))));

          // finishTime is the duration plus the current epoch seconds, and timeToFinish subtracts
          // the current seconds again. It therefore equals the duration unless a second passes
          // between the reads: a duration of 3600 gives 3600.
          long cuttingTime = CommonUtils.toInt(battle.get("duration"));
          
          long finishTime = (long) ((int)(cuttingTime + System.currentTimeMillis() / 1000));

          int timeToFinish = (int)(finishTime - System.currentTimeMillis() / 1000);

          if (timeToFinish > 0)
            bDuration.setText(IslandUtils.formatDuration(timeToFinish));
          bDuration.setText(IslandUtils.formatDuration((int) timeToFinish));
          randomJoinPending = false;
          
          int bossId = CommonUtils.toInt(battle.get("bossId"));
          
          // The listener captures this row's battleId, bossId and bossBattle, so a recycled button
          // always joins the battle it was last bound to.
          btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              SoundManager.playEffect(R.raw.mouse_click);
              MessageDialog.Callback successCallback = null;
              String message = IslandGameController.getLocalizedStringById(R.string.join_battle_accept_alert_text);
              String warningTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
              
              if (battleListConfig != null && battleListConfig.containsKey("battle_list_window")) {
                HashMap<String, String> buttonLabels = (HashMap<String, String>) battleListConfig.get("battle_list_window");
                if (buttonLabels.containsKey("battle_list_join_alert_text"))
                  message = IslandGameController.getLocalizedString(buttonLabels.get("battle_list_join_alert_text"));
              }

              String yesLabel = IslandGameController.getLocalizedStringById(R.string.buttonYesText);
              String noLabel = IslandGameController.getLocalizedStringById(R.string.buttonNoText);
              
              successCallback = new MessageDialog.Callback() {
                @Override
                public void onConfirm() {
                  // Only the first cost entry is used. Its "name" picks the resource and its
                  // "count" the amount, and both are passed on to enterBossBattle once the player
                  // accepts.
                  HashMap<String, Object> cost = (HashMap<String, Object>) bossBattle.getBattleCost().get(0);
                  final String resourceType = String.valueOf(cost.get("name"));
                  final int resourceCount = CommonUtils.toInt(cost.get("count"));
                  // The battle is looked up again for its start texts; when it is missing the
                  // resource dialog gets an empty text.
                  BossBattle bossBattle2 = ServiceLocator.getUserProfile().getBossManager().getBattle(battleId);
                  String wpText = "";
                  if (bossBattle2 != null)
                    wpText = IslandGameController.getLocalizedString(bossBattle2.getStartBattleText()) + "\n\n" +
                            IslandGameController.getLocalizedString(bossBattle2.getStartBattleResourceText());
                  BattleResourceDialog.show(String.valueOf(playerId), resourceType, resourceCount, wpText, new BattleResourceDialog.Callback() {
                    @Override
                    public void onAccept() {
                      enterBossBattle(battleId, bossId, resourceType, resourceCount);
                    }
                  });
                }
              };
              // A click triggered by the random button arrives after its own confirmation, so this
              // path skips MessageDialog and shows the resource dialog directly.
              if (randomJoinPending) {
                HashMap<String, Object> cost = (HashMap<String, Object>) bossBattle.getBattleCost().get(0);
                final String resourceType = String.valueOf(cost.get("name"));
                final int resourceCount = CommonUtils.toInt(cost.get("count"));
                BossBattle bossBattle2 = ServiceLocator.getUserProfile().getBossManager().getBattle(battleId);
                String wpText = "";
                if (bossBattle2 != null)
                  wpText = IslandGameController.getLocalizedString(bossBattle2.getStartBattleText()) + "\n\n" +
                          IslandGameController.getLocalizedString(bossBattle2.getStartBattleResourceText());
                BattleResourceDialog.show(String.valueOf(playerId), resourceType, resourceCount, wpText, new BattleResourceDialog.Callback() {
                  @Override
                  public void onAccept() {
                    enterBossBattle(battleId, bossId, resourceType, resourceCount);
                  }
                });
              } else { //просто нажата кнопка на интерфейсе
                MessageDialog.show(warningTitle, message, yesLabel, successCallback, noLabel, null);
              }
            }
          });
          
          // Lets the random join button pick this row.
          joinButtons.add(btnJoin);
        }
      } catch (Exception ee) {
      }

      return convertView;
    }
  }

  /**
   * The request is issued before the spinner is shown; the callback, and cancelling the spinner,
   * both remove it again.
   */
  public void reloadBattles() {
    Resources r = org.cocos2d.h.c.h().b().getResources();
    final BossApi.Callback callback = new BossApi.Callback() {
      @Override
      public void onSuccess(Object results) {
        hideLoadingIndicator();

        HashMap<String, Object> events = (HashMap<String, Object>) results;

        // On a null response or an "error" key the error is shown and the list keeps its previous
        // contents.
        if (events == null || events.containsKey("error")) {
          ServiceLocator.getUserProfile().getBossManager().showError(events);
          return;
        }

        // A missing "data" entry arrives as null and is shown by showBattles as the empty state.
        showBattles((ArrayList<HashMap<String, Object>>)events.get("data"));
      }

      @Override
      public void onFailure() {
        hideLoadingIndicator();
        ServiceLocator.getUserProfile().getBossManager().showError((HashMap<String, Object>) null);
      }
    };
    final RequestManager.CancellableRequestListener request = ServiceLocator.getChatService().requestBattleList(playerId, callback, (selectedTab == 1));

    WaitDialog.Callback dialogCallback = new WaitDialog.Callback() {
      @Override
      public void onCancelled() {
        // Cancelling the spinner calls updateRetryIndex(true) on the request and leaves the list
        // as it was.
        request.updateRetryIndex(true);
        hideLoadingIndicator();
      }
    };
    showLoadingIndicator(r.getString(R.string.pleaseWaitText), dialogCallback);
  }

  /**
   * A non-empty list shows the rows and the random button; a null or empty one shows the message
   * and the new-battle button instead.
   */
  private void showBattles(ArrayList<HashMap<String, Object>> battles) {
    battleList = battles;
    if (battleList != null && battleList.size() > 0) {
      joinButtons.clear();
      adapter.clearCache();
      // The old join buttons are cleared first, because the rebuild registers the buttons again as
      // rows are bound.
      adapter.notifyDataSetInvalidated();
      battlesList.setSelection(0);

      emptyMessage.setVisibility(View.GONE);
      battlesList.setVisibility(View.VISIBLE);
      randomBattleContainer.setVisibility(View.VISIBLE);
      newBattleContainer.setVisibility(View.GONE);
    } else {
      emptyMessage.setVisibility(View.VISIBLE);
      battlesList.setVisibility(View.GONE);
      randomBattleContainer.setVisibility(View.GONE);
      newBattleContainer.setVisibility(View.VISIBLE);
    }
  }

  private void showLoadingIndicator(String message, WaitDialog.Callback callback) {
    // Hiding first keeps a single WaitDialog at a time; the field always refers to the newest one.
    hideLoadingIndicator();
    loadingIndicator = new WaitDialog(callback, message);
  }

  private void hideLoadingIndicator() {
    if (loadingIndicator != null) {
      loadingIndicator.dismiss();
      loadingIndicator = null;
    }
  }

  /**
   * Two requests are chained: joinBattle, then requestBattleInfo for the id the server returns.
   * The spinner shown here stays up across both and is hidden on each error path or when the
   * second response arrives.
   */
  private void enterBossBattle(final int battleId, int bossId, final String resourceType, final long count) {
    Resources r = org.cocos2d.h.c.h().b().getResources();
    showLoadingIndicator(r.getString(R.string.pleaseWaitText), null);
    BossApi.Callback callback = new BossApi.Callback() {
      @Override
      public void onSuccess(Object result) {
        HashMap<String, Object> data = (HashMap<String, Object>) result;
        if (data == null || data.containsKey("error")) {
          hideLoadingIndicator();
          ServiceLocator.getUserProfile().getBossManager().showError((HashMap<String, Object>) result);
          return;
        }

        // The list closes as soon as the join succeeds, before the battle state has been fetched.
        dialog.dismiss();

        final BossBattle battle = ServiceLocator.getUserProfile().getBossManager().getBattle(battleId);
        HashMap<String, Object> battleData = (HashMap<String, Object>) data.get("data");
        // The response's "bossId" is the server-side id. It is stored on the BossBattle and used
        // for the state request, while battleId stays the list's "tbossId".
        final int bossBattleId = CommonUtils.toInt(battleData.get("bossId"));
        battle.setBattleId(bossBattleId);
        // The cost is deducted locally only after a successful join. Energy is reduced through
        // addEnergy with a negative amount, so a count of 5 adds -5; any other resource goes
        // through the resource manager.
        if (resourceType.equals("energy")) {
          ServiceLocator.getUserProfile().addEnergy(-count);
        } else {
          ServiceLocator.getUserProfile().getResourceManager().spendResource(resourceType, count);
        }
        BossApi.Callback callback = new BossApi.Callback() {
          @Override
          public void onSuccess(Object result1) {
            hideLoadingIndicator();
            HashMap<String, Object> data1 = (HashMap<String, Object>) result1;
            // On an error or missing data the spinner hides and the problem is reported, although
            // the cost has already been spent.
            if (data1 == null || data1.containsKey("error")) {
              ServiceLocator.getUserProfile().getBossManager().showError(data1);
              return;
            }
            if (!data1.containsKey("data")) {
              ServiceLocator.getUserProfile().getBossManager().showError((HashMap<String, Object>) null);
              return;
            }
            // The "data" map becomes the battle's state before fetchBossInfo is called with it.
            HashMap<String, Object> battleState = (HashMap<String, Object>) data1.get("data");
            battle.updateState(battleState);
            ServiceLocator.getGameController().getPlayerStats();
            BossBattleDialog.fetchBossInfo(battle);
          }

          @Override
          public void onFailure() {
            hideLoadingIndicator();
            // A failed state request is reported as a network error, while the join and the spent
            // cost remain.
            SocialSharing.showNetworkError();
          }
        };
        ServiceLocator.getChatService().requestBattleInfo(bossBattleId, callback);
      }

      @Override
      public void onFailure() {
        hideLoadingIndicator();
        // A failed join reaches showError with null and leaves the list dialog open.
        ServiceLocator.getUserProfile().getBossManager().showError((HashMap<String, Object>) null);
      }
    };
    ServiceLocator.getChatService().joinBattle(battleId, bossId, callback);
  }
}
