/*
 * Shows clan details in a dialog with six tabs, either for the player's own clan or for another
 * clan viewed as a guest, whose data is fetched from the clan service first. showWithClanId pauses
 * the cocos2d director and touch dispatch, then posts construction to the GL view so the dialog is
 * built on the UI thread. createLandScapeDialog wires the tab bar, the unread-chat badge and the
 * close and dismiss handlers, and switchTab swaps one tab view at a time into the info block. Most
 * state is static and shared with the static entry points: showed guards against a second window,
 * INSTANCE holds the live window, and mAreTabsBlocked, set on each tab click, rejects further
 * clicks until cleared. For guest clans, updateClanInviteLayout asks the server for the player's
 * request status and turns the bottom button into send or cancel, and both actions refresh that
 * layout when the server replies.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ClanInfoWindow extends WindowDialog {

    /**
     * Radio button ids in tab order; a tab's index in this array is the same index that getView
     * switches on and that switchTab reads from the radio group, so the two orders must stay in
     * step.
     */
    private final int[] tabid = {R.id.tab01, R.id.tab02, R.id.tab03, R.id.tab04, R.id.tab05, R.id.tab06};
    private final int clanInfoTabId = tabid[0];
    private final int clanMembersTabId = tabid[1];
    private final int clanInvitesTabId = tabid[2];
    private final int clanChatTabId = tabid[3];
    private final int clanShopTabId = tabid[4];
    private final int clanEventsTabId = tabid[5];

    /**
     * Holds the constructor arguments until createLandScapeDialog copies them into mData and
     * mIsGuestClan.
     */
    private Params mParams;

    /**
     * The live window, read by onDialogDismiss; it is null before any window opens and is reset to
     * null after a dismissal.
     */
    private static ClanInfoWindow INSTANCE;

    private HashMap<String, Object> mData;
    private RelativeLayout mainInfoBlock;
    /**
     * Static so that the static onDialogDismiss and the request callbacks in showWithClanId can
     * reach the current dialog.
     */
    private static Dialog mDialog = null;
    private static int activeTab;
    /**
     * Id of the clan being shown; set in showWithClanId before any request is sent, and compared
     * against the server's clanId to tell whether a pending request targets this clan.
     */
    private static String mClanId;
    private static RelativeLayout currentTabView;
    private boolean mIsGuestClan;
    private static boolean CLAN_EVENTS_LOCKED_INVISIBLE = false;
    /**
     * Screen density, used to turn the badge margins from density-independent units into pixels;
     * it is read once, when the window object is created.
     */
    float scale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    private static boolean mAreTabsBlocked;
    /**
     * True from the moment a window is posted for creation until onDialogDismiss or initDialogFail
     * clears it; a second show request while it is true closes the window instead of opening
     * another.
     */
    private static boolean showed;

    /**
     * Request status from the last clanStatus reply; the default 0 takes the send-request branch
     * in updateClanInviteLayout.
     */
    private int mPlayerClanStatus = 0;

    private ImageView mWallBadgeImage;
    private TextView mWallBadgeText;

    /**
     * Carries the constructor arguments so that the dialog-building code can read them from
     * mParams.
     */
    private class Params {
        public HashMap<String, Object> data;
        public boolean isGuestClan;

        public Params(HashMap<String, Object> data, boolean isGuestClan) {
            this.data = data;
            this.isGuestClan = isGuestClan;
        }
    }

    public ClanInfoWindow(HashMap<String, Object> data, boolean isGuestClan) {
        super();
        // Params are stored before createDialog() because createLandScapeDialog reads mData and
        // mIsGuestClan from mParams rather than from constructor arguments.
        mParams = new Params(data, isGuestClan);
        createDialog();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the flag lets a later show request try again instead of treating the failed
        // window as open.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        mDialog = dialog();
        mDialog.setContentView(R.layout.clan_info_view);

        mData = mParams.data;
        mIsGuestClan = mParams.isGuestClan;
        mainInfoBlock = (RelativeLayout) mDialog.findViewById(R.id.info_block);
        final RadioGroup tabsGroup = (RadioGroup) mDialog.findViewById(R.id.tabsGroup);

        final boolean isPlayerLeader = ServiceLocator.getClanManager().isPlayerLeader();
        mWallBadgeImage = (ImageView) mDialog.findViewById(R.id.badgeImage);
        mWallBadgeText = (TextView) mDialog.findViewById(R.id.badgeText);
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The badge is shown only for the player's own clan and only with unread wall
                // messages; a guest never sees it.
                int unreadMsgsCount = ServiceLocator.getSocial().getClanWallMsgCount();
                if (unreadMsgsCount > 0 && !mIsGuestClan) {
                    mWallBadgeImage.setVisibility(View.VISIBLE);
                    try {
                        Bitmap icon = ServiceLocator.getContentService().getImage("badge_green.png");
                        mWallBadgeImage.setImageBitmap(icon);

                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    mWallBadgeText.setVisibility(View.VISIBLE);
                    // Counts up to 98 are printed as digits, and anything from 99 up shows "!",
                    // e.g. 5 gives "5" and 150 gives "!".
                    if(unreadMsgsCount < 99){
                        mWallBadgeText.setText(String.valueOf(unreadMsgsCount));
                    }else{
                        mWallBadgeText.setText("!");
                    }
                }else{
                    mWallBadgeImage.setVisibility(View.GONE);
                    mWallBadgeText.setVisibility(View.GONE);
                }

                // The chat badge sits further right when the invites tab is visible to the leader
                if (unreadMsgsCount > 0 && !mIsGuestClan) {
                    RelativeLayout badgeChatLayout = (RelativeLayout) mDialog.findViewById(R.id.badgeChatLayout);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeChatLayout.getLayoutParams();

                    // With a density of 2.0 the leader's badge sits 480 px from the left and
                    // another member's 410 px, both 80 px from the top; a missing LayoutParams
                    // leaves the position as laid out.
                    if (isPlayerLeader) {
                        if (params != null)
                            params.setMargins((int) (240 * scale), (int) (40 * scale), 0, 0);
                    }else{
                        if (params != null)
                            params.setMargins((int) (205 * scale), (int) (40 * scale), 0, 0);

                    }
                }
                // appear() is called only once the dialog is really on screen, so it runs after
                // every view lookup above has succeeded.
                appear();
            }
        });




        // Every window opens on the info tab; activeTab is static, so this reset also clears any
        // tab left over from an earlier window.
        activeTab = 0;
        mainInfoBlock.removeAllViews();
        currentTabView = (RelativeLayout) getView(activeTab);
        mainInfoBlock.addView(currentTabView);
        tabsGroup.check(tabid[activeTab]);

        for (int i = 0; i < tabsGroup.getChildCount(); i++) {
            View view = tabsGroup.getChildAt(i);
            // Every child first gets the click handler, and the checks below then hide the tabs
            // this viewer may not use and take their handler off again.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A click on a radio button has already checked it, so when switching is
                    // blocked the previously active tab is checked again to undo the visible
                    // change.
                    if(tabsBlocked()) {
                        tabsGroup.check(tabid[activeTab]);
                        return;
                    }
                    // Blocked stays true until setTabsBlocked(false) is called; in this class only
                    // onDialogDismiss clears it.
                    setTabsBlocked(true);

                    if(currentTabView instanceof ClanCommonWindow) {
                        // When checkForSaveAlert returns false the switch happens at once;
                        // otherwise the switch is left to the listener handed to it.
                        if(!((ClanCommonWindow)currentTabView).checkForSaveAlert(new View.OnClickListener() {
                            @Override
                            public void onClick(View alertView) {
                                switchTab(tabsGroup, v);
                            }
                        })) {
                            switchTab(tabsGroup, v);
                        }
                    }else {
                        switchTab(tabsGroup, v);
                    }
                }
            });
            // A guest keeps only the info tab, and the other tabs turn INVISIBLE so the bar keeps
            // its width. Non-leaders lose the invites tab at index 2 entirely. The events tab
            // keeps its handler even when hidden.
            if (mIsGuestClan && i != 0) {
                view.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
            } else if (!isPlayerLeader && i == 2) {
                view.setVisibility(View.GONE);
                view.setOnClickListener(null);
            } else if (CLAN_EVENTS_LOCKED_INVISIBLE && i == 5) {
                view.setVisibility(View.GONE);
            }
        }

        // For a guest clan the player's request status decides whether the bottom bar shows a send
        // or a cancel button.
        if (mIsGuestClan) {
            updateClanInviteLayout();
        }

        RelativeLayout buttonLayout = (RelativeLayout) mDialog.findViewById(R.id.buttonLayout);
        // The bar is shown for guests straight away and may be hidden again when the status reply
        // arrives.
        if (mIsGuestClan) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }

        // A cancel, for example from the back key, takes the same closing path as the close
        // button, including the save check.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogDismiss();
            }
        });

        // dismiss() fires this listener, so onDialogDismiss runs a second time; by then showed is
        // already false and that call stops early, after the shop-purchase check.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss();
                discard();
            }
        });

        ((Button) mDialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDialogDismiss();
            }
        });

        mDialog.show();
    }


    /**
     * Returns the live window, or null when none is open.
     */
    public static ClanInfoWindow getIntance() {
        return INSTANCE;
    }

    /**
     * Logs the flag at error level on every call, so each tab click writes a log line.
     */
    public static boolean tabsBlocked() {
        Log.e("tabs", "blocked:" + mAreTabsBlocked);
        return mAreTabsBlocked;
    }

    public static void show() {
        // Opens the player's own clan, so no data is fetched before the window is built.
        showWithClanId(ServiceLocator.getClanManager().getPlayerClanId(), false);
    }

    public static void showWithClanId(final String clanId, final boolean isGuestClan) {
        // Only used for guest clans; the reply's "data" map becomes the window's clan data.
        ClanManager.RequestDelegate requestDelegate = new ClanManager.RequestDelegate() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                if (result instanceof HashMap) {
                    final HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) result).get("data");
                    // Touch dispatch and the director are paused before the dialog is posted, so
                    // the game scene takes no input while the window is built and open.
                    CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
                    CCDirector.sharedDirector().pause();
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!showed) {
                                showed = true;
                                INSTANCE = new ClanInfoWindow(data, isGuestClan);
                            } else {
                                // A reply arriving while a window is already open closes that
                                // window instead of stacking a second one.
                                onDialogDismiss();
                            }

                        }
                    });
                }
            }

            @Override
            public void onError() {
                // A failed clan lookup closes an open window, if one exists, rather than leaving
                // it showing stale data.
                if (mDialog != null) {
                    onDialogDismiss();
                }
            }
        };
        mClanId = clanId;

        // Guests need the other clan's data first; the player's own clan opens at once with null
        // data.
        if (isGuestClan) {
            ServiceLocator.getClanManager().clanInfo(clanId, requestDelegate);
        } else {
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
            CCDirector.sharedDirector().pause();
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                @Override
                public void run() {
                    if (!showed) {
                        showed = true;
                        INSTANCE = new ClanInfoWindow(null, isGuestClan);
                    } else {
                        onDialogDismiss();
                    }

                }
            });
        }
    }

    /**
     * Closes the window and is shared by the close button, cancel, dismiss and a repeated show
     * request.
     */
    private static void onDialogDismiss() {

        // Any shop purchase still pending is finished on every close attempt, even when no window
        // is open; the result of that request is ignored.
        if (ServiceLocator.getClanManager().getClanShopIdPurchase().size() > 0) {
            ServiceLocator.getClanManager().clanShopFinishPurchase(new ClanManager.RequestDelegate() {
                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onError() {

                }
            });
        }
        // Returning early here makes repeated calls harmless, including the nested call from the
        // dismiss listener.
        if(!showed){
            return;
        }
        showed = false;
        // Clears the tab lock so the next window starts with tabs that can be switched.
        ClanInfoWindow.getIntance().setTabsBlocked(false);
        if(ClanInfoWindow.currentTabView instanceof ClanCommonWindow) {
            // An info tab with unsaved changes may ask first; dismissal then waits for the alert's
            // listener, while false from checkForSaveAlert dismisses at once.
            if(!((ClanCommonWindow)ClanInfoWindow.currentTabView).checkForSaveAlert(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            })) {
                mDialog.dismiss();
            }
        }else {
            mDialog.dismiss();
        }

        INSTANCE = null;
    }

    /**
     * Writes the shared static flag, so any instance, including one reached through getIntance,
     * controls tab blocking for the open window.
     */
    public void setTabsBlocked(boolean mAreTabsBlocked) {
        Log.e("tabs", "set blocked:" + mAreTabsBlocked);
        ClanInfoWindow.mAreTabsBlocked = mAreTabsBlocked;
    }

    /**
     * Called when the chat tab opens, which counts the wall messages as read by resetting the
     * stored count to zero.
     */
    private void hideBadgeLayout() {
        mWallBadgeImage.setVisibility(View.GONE);
        mWallBadgeText.setVisibility(View.GONE);
        ServiceLocator.getSocial().setClanWallMsgCount(0);
    }

    private void switchTab(RadioGroup tabsGroup, View v) {
        // The index counts hidden children too, so it stays aligned with tabid and the cases in
        // getView even when some tabs are GONE.
        activeTab = tabsGroup.indexOfChild(v);
        // Tab 4 is the shop tab; it turns the bottom bar into a display of the player's current
        // clan points, with a tap explaining what rating points are.
        if (activeTab == 4) {
            RelativeLayout layout = (RelativeLayout) mDialog.findViewById(R.id.buttonLayout);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = Game.getStringById(R.string.rating_points_text);
                    String message = Game.getStringById(R.string.rating_points_desc);
                    String buttonText = Game.getStringById(R.string.buttonOkText);
                    Bitmap image = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets("clans/clan_points_large.png"));
                    new AlertLayer(title, message, buttonText, null, null, null, null, false, null).setImage(image);
                }
            });
            RelativeLayout points_limit_layout = (RelativeLayout) mDialog.findViewById(R.id.limit_text_layout);
            points_limit_layout.setVisibility(View.VISIBLE);
            TextView limitText = (TextView) mDialog.findViewById(R.id.limit_text);
            limitText.setVisibility(View.GONE);

            TextView points_text = (TextView) mDialog.findViewById(R.id.points_count_text);
            points_text.setVisibility(View.VISIBLE);
            String pointPrefix = Game.getStringById(R.string.clan_info_point_text);
            int curPoint = ServiceLocator.getClanManager().getUserCurrentClanPoints();
            // For example a prefix of "Points:" and 120 points gives "Points: 120".
            String curPointText = pointPrefix + " " + String.valueOf(curPoint);
            points_text.setText(curPointText);
            ImageView points_icon = (ImageView) mDialog.findViewById(R.id.points_count_image);
            points_icon.setVisibility(View.VISIBLE);
        } else {
            // Every other tab hides the bottom bar and the points display, so it does not carry
            // over when the player leaves the shop.
            RelativeLayout layout = (RelativeLayout) mDialog.findViewById(R.id.buttonLayout);
            layout.setVisibility(View.GONE);
            RelativeLayout points_limit_layout = (RelativeLayout) mDialog.findViewById(R.id.limit_text_layout);
            points_limit_layout.setVisibility(View.VISIBLE);
            TextView points_text = (TextView) mDialog.findViewById(R.id.points_count_text);
            points_text.setVisibility(View.GONE);
            ImageView points_icon = (ImageView) mDialog.findViewById(R.id.points_count_image);
            points_icon.setVisibility(View.GONE);

        }

        SoundSystem.playSound(R.raw.mouse_click);
        // A new view is built on every switch, so a tab's state does not survive switching away
        // and back.
        currentTabView = (RelativeLayout)getView(activeTab);
        mainInfoBlock.removeAllViews();

        // Clearing the bubble layout removes any overlay the previous tab placed there.
        RelativeLayout bubbleLayout = (RelativeLayout) mDialog.findViewById(R.id.bubbleLayout);
        bubbleLayout.removeAllViews();

        // getView returns null for an index outside 0 to 5; nothing is added in that case, but the
        // radio group is still checked.
        if (currentTabView != null) {
            mainInfoBlock.addView(currentTabView);
        }
        tabsGroup.check(tabid[activeTab]);
    }

    /**
     * Asks the server for the player's clan request status and rebuilds the guest bottom bar from
     * the reply; it is called on opening and again after each send or remove request.
     */
    private void updateClanInviteLayout() {
        final RelativeLayout bottomLayout = (RelativeLayout) mDialog.findViewById(R.id.buttonLayout);
        final RelativeLayout limitLayout = (RelativeLayout) mDialog.findViewById(R.id.limit_text_layout);
        final RelativeLayout button1_layout = (RelativeLayout) mDialog.findViewById(R.id.button1_layout);
        final Button button1 = (Button) mDialog.findViewById(R.id.but_first);
        final TextView button1text = (TextView) mDialog.findViewById(R.id.textView6);
        // The limit text is hidden for the whole guest flow; only the bar and the button change
        // with the status.
        limitLayout.setVisibility(View.INVISIBLE);


        ClanManager.RequestDelegate del = new ClanManager.RequestDelegate() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {

                if (result instanceof HashMap) {
                    final HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) result).get("data");
                    if(data.containsKey("status")){
                        // The status is stored in a field before the post because the UI thread
                        // runnable reads it later.
                        mPlayerClanStatus = AndroidHelpers.getIntValue(data.get("status"));
                    }
                    if(data.containsKey("reasonCode")){
                        AndroidHelpers.getIntValue(data.get("reasonCode"));
                    }
                    // Views are changed only inside the posted runnable, on the UI thread, since
                    // the reply may arrive on another thread.
                    CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                        @Override
                        public void run() {
                            // When the reply has no clanId the value stays empty, which decides
                            // the button text and the cancel target below.
                            String clanId = "";
                            if (data.containsKey("clanId")) {
                                clanId = String.valueOf(data.get("clanId"));
                            }
                            // Status 1 hides the bar; status 2 means a pending request, whose
                            // target clan decides the button; status 0 offers a new request. Any
                            // other status leaves the layout as it was.
                            if (mPlayerClanStatus == 1) {
                                bottomLayout.setVisibility(View.GONE);
                            } else if (mPlayerClanStatus == 2){
                                bottomLayout.setVisibility(View.VISIBLE);
                                limitLayout.setVisibility(View.INVISIBLE);
                                button1_layout.setVisibility(View.VISIBLE);

                                final String fClanId = clanId;
                                button1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String clanName = String.valueOf(data.get("clanName"));
                                        String alertTitle = Game.getStringById(R.string.send_clan_request_back);
                                        String alertDescription;
                                        // The alert says "cancel entry" when the pending request
                                        // is for the clan on screen and "resend" when it is for
                                        // another clan; either way confirming removes the request
                                        // to fClanId.
                                        if (fClanId.equals(mClanId)) {
                                            alertDescription = String.format(Game.getStringById(R.string.clan_alert_entry_cancel_text), clanName);
                                        } else {
                                            alertDescription = String.format(Game.getStringById(R.string.clan_resend_invite), clanName);
                                        }
                                        String okText = Game.getStringById(R.string.text_button_cancel);

                                        AlertSingleLayer.showAlert(clanName, alertDescription, alertTitle,
                                                new AlertSingleLayer.OnClickListener() {
                                                    @Override
                                                    public void onClick() {
                                                        actionRemoveInvite(fClanId);
                                                    }
                                                }, AlertSingleLayer.ButtonColor.RED,
                                                okText,
                                                null, AlertSingleLayer.ButtonColor.BROWN);
                                    }
                                });
                                // A request to the clan on screen gets a red cancel button; a
                                // request to another clan gets a brown send button that first
                                // withdraws that request.
                                if (clanId.equals(mClanId)) {
                                    button1text.setText(Game.getStringById(R.string.send_clan_request_back));
                                    button1.setBackgroundResource(R.drawable.button_red_inv);

                                } else {
                                    button1text.setText(Game.getStringById(R.string.send_clan_request));
                                    button1.setBackgroundResource(R.drawable.button_br);
                                }

                            } else if (mPlayerClanStatus == 0){
                                bottomLayout.setVisibility(View.VISIBLE);
                                limitLayout.setVisibility(View.INVISIBLE);
                                button1_layout.setVisibility(View.VISIBLE);
                                button1text.setText(Game.getStringById(R.string.send_clan_request));
                                button1.setBackgroundResource(R.drawable.trader_button_green_size);
                                button1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Uses mClanId, the clan on screen, rather than a clanId
                                        // from the reply.
                                        actionSendInvite(mClanId);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError() {
                // On failure the bar is hidden, so no button acts on an unknown status.
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    @Override
                    public void run() {
                        bottomLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        ServiceLocator.getClanManager().clanStatus(del);
    }

    private void actionSendInvite(final String clanId) {
        // Players below level 5 only get an alert, and no request is sent.
        if (ServiceLocator.getProfileState().getLevel() < 5) {
            String message = Game.getStringById(R.string.clan_too_low_level_text);
            String header = Game.getStringById(R.string.oops2_text);
            AlertLayer.showAlert(header, message, null, null, Game.getStringById(R.string.buttonOkText), null);
        } else {
            // clan hall state: 1 - under construction, 3 - built
            int clanBuildingBought = ServiceLocator.getClanManager().getClanBuildingState();
            // Any hall state other than 1 or 3, including not bought, gets the not-built warning.
            if (clanBuildingBought != 3 && clanBuildingBought != 1) {
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.accept_clan_invite_not_build), null, null,
                        Game.getStringById(R.string.buttonOkText), null);
            }
            else if (clanBuildingBought == 1) {
                AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                        Game.getStringById(R.string.clan_hall_build_in_progress), null, null,
                        Game.getStringById(R.string.buttonOkText), null);
            }

            else if  (clanBuildingBought == 3) {
                // Both outcomes call updateClanInviteLayout so the button matches the server's new
                // status.
                ClanManager.RequestDelegate del = new ClanManager.RequestDelegate() {
                    @Override
                    public void onSuccess(Object result) {
                        updateClanInviteLayout();
                        // The clan name comes from mData, the data loaded when the guest window
                        // opened.
                        String clanName = String.valueOf(mData.get("name"));
                        String title = clanName;
                        String message = String.format(Game.getStringById(R.string.clan_alert_entry_request_text), clanName);
                        String buttonText = Game.getStringById(R.string.buttonOkText);
                        AlertSingleLayer.showAlert(title, message, buttonText, null);
                    }

                    @Override
                    public void onError() {
                        updateClanInviteLayout();
                    }
                };
                ServiceLocator.getClanManager().clanRequestAdd(clanId, del);
            }
        }

    }

    private void actionRemoveInvite(String clanId) {
        // The request is removed with the player's real id together with the clan id from the
        // status reply.
        String playerId = ServiceLocator.getSocial().myRealPlayerId();
        ClanManager.RequestDelegate del = new ClanManager.RequestDelegate() {
            @Override
            public void onSuccess(Object result) {
                // The cached requests are reset only on success, before the layout is refreshed,
                // so the refreshed layout does not rely on them.
                ServiceLocator.getClanManager().resetClanRequests();
                updateClanInviteLayout();

            }

            @Override
            public void onError() {
                updateClanInviteLayout();
            }
        };
        ServiceLocator.getClanManager().clanRequestRemove(clanId, playerId, del);
    }

    /**
     * Builds a fresh view for a tab index; every tab view shares the dialog, and only the info tab
     * also receives the clan data, the guest flag and the clan id.
     */
    private View getView(int tabId) {
        RelativeLayout contentLayout = null;

        switch (tabId) {
            case 0:
                contentLayout = new ClanCommonWindow(mDialog, mData, true, mIsGuestClan, mClanId);
                break;
            case 1:
                contentLayout = new ClanMembersView(mDialog);
                break;
            case 2:
                contentLayout = new ClanInvitesView(mDialog);
                break;
            case 3:
                // Opening the chat tab counts as reading the wall, so the unread badge is hidden
                // before the chat view is built.
                hideBadgeLayout();
                contentLayout = new ClanChatWindow(mDialog);
                break;
            case 4:
                contentLayout = new ClanShopView(mDialog);
                break;
            case 5:
                contentLayout = new ClanEventsView(mDialog);
                break;
            default:
                break;
        }
        return contentLayout;
    }

}
