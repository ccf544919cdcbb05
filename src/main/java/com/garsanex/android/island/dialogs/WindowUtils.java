/*
 * Builds and shows the game's modal windows: warnings, purchase and energy-refill prompts,
 * achievement and bonus popups, item, enchant, recipe and chest info windows, plus helpers for
 * face drawables and for snapping horizontal scroll strips. Short messages go through
 * MessageDialog.show or the MessageDialog constructor, while richer windows inflate a layout into
 * an Android Dialog inside a runnable passed to runOnUiThread. Static boolean flags guard several
 * window kinds: the show method returns early while its flag is set, and a dismiss listener or
 * button callback clears it. One pendingWindow slot holds a queued window, which the queue helpers
 * close before replacing or clearing it.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.social.SocialSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class WindowUtils {
    /**
     * Set only by showNotEnoughMoneyDialog and cleared by its deposit and close callbacks, and
     * also by the buy callback in showBuyPrompt. Package visibility lets other classes in this
     * package read or reset it.
     */
    static boolean buyDialogOpen = false;
    /**
     * Set inside the UI-thread runnable of showEnchantAcceptDialog and cleared by that dialog's
     * dismiss listener. Every way the dialog is dismissed therefore releases it.
     */
    static boolean enchantDialogOpen = false;
    /**
     * Guard for showChestBonusDialog. It is set and cleared the same way as the enchant flag.
     */
    static boolean chestDialogOpen = false;
    static boolean itemDialogOpen = false;
    /**
     * Guard for showRecipeInfoDialog. It is set on the UI thread and cleared on dismiss.
     */
    static boolean recipeDialogOpen = false;
    /**
     * Shared by both energy-refill methods, so while one energy prompt is open a call to either
     * method returns without showing anything. Each of their button callbacks clears it.
     */
    static boolean energyDialogOpen = false;
    private static boolean achievementDialogOpen = false;
    /**
     * Guard for showInfoWindow. It is checked and set inside the posted runnable rather than by
     * the caller, so two calls made in a row still produce only one window.
     */
    static boolean infoDialogOpen = false;
    /**
     * The currently queued window. Only runnables posted by showQueuedWindow and
     * dismissPendingWindow read or replace it.
     */
    static PendingWindow pendingWindow = null;

    /**
     * Captured once when the class is initialised and used by createResourceCell to resolve icon
     * and name keys. showItemWindowWithCallback reads the settings again into a local variable of
     * the same name instead.
     */
    private static ResourceManager itemData = ServiceLocator.getUserProfile().getGameSettings();

    /**
     * One-button warning with no callback. Nothing happens on close beyond dismissal.
     */
    public static void showCantCompleteError()
    {
        String str = org.cocos2d.h.c.h().b().getString(R.string.cantCompleteOperationError);
        MessageDialog.show(org.cocos2d.h.c.h().b().getString(R.string.warningTitleText), str,
                org.cocos2d.h.c.h().b().getString(R.string.buttonOkText),
                null);
    }

    /**
     * moneyType 0 sends the deposit button to the dollar selection and any other value sends it to
     * piastres. Both paths, and the close callback passed in the last position, clear
     * buyDialogOpen so the next call can show again.
     */
    public static void showNotEnoughMoneyDialog(int moneyType) {
        String title = org.cocos2d.h.c.h().b().getString(R.string.warningTitleText);
        String message = org.cocos2d.h.c.h().b().getString(R.string.notEnoughMoney1Error);
        String buttonOk = org.cocos2d.h.c.h().b().getString(R.string.depositMoneyText);

        MessageDialog.Callback onOk = null;
        if (moneyType == 0)
            onOk = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    MoneyTypeActions.selectDollar();

                    buyDialogOpen = false;
                }
            };
        else
            onOk = new MessageDialog.Callback() {
                @Override
                public void onClick() {
                    MoneyTypeActions.selectPiastres();

                    buyDialogOpen = false;
                }
            };

        MessageDialog.Callback onClose = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                buyDialogOpen = false;
            }
        };

        // The guard is tested only after the callbacks are built, so a repeated call while the
        // prompt is open does nothing and leaves the first prompt's callbacks in charge.
        if (buyDialogOpen)
            return;
        buyDialogOpen = true;

        MessageDialog.show(title, message, buttonOk, onOk, null, null, onClose);

    }

    /**
     * index is 1-based: only 1 to 3 are shown, and only when index does not exceed the server
     * threshold. For example, with a threshold of 2, index 2 shows the second message and index 3
     * returns silently.
     */
    public static void showTimeCheatMessage(int index) {
        // The setting must hold an Integer. A missing value fails on unboxing and a value of
        // another type fails on the cast.
        int timeCheatThreshold = (int)((Integer)ServiceLocator.getSettingsReader().getValue("timecheatThreshold"));
        int[] ids = new int[] {R.string.soc_timecheatMessage1, R.string.soc_timecheatMessage2, R.string.soc_timecheatMessage3};

        if (index <= 0 || index > ids.length || index > timeCheatThreshold)
            return;

        MessageDialog.show(org.cocos2d.h.c.a.getString(R.string.warningTitleText),
                org.cocos2d.h.c.a.getString(ids[index - 1]),
                org.cocos2d.h.c.a.getString(R.string.buttonCloseText),
                null);
    }

    /**
     * Buy-enabled variant with the default "not enough resources" text and no follow-up callback.
     */
    public static void showNotEnoughResourcesDialog() {
        showResourcesPrompt(null, true);
    }

    /**
     * Delegates to showBuyPrompt with the localized "not enough resources" message. The caller
     * decides whether the buy button appears.
     */
    public static void showResourcesPrompt(final MessageDialog.Callback callback, boolean withBuyOption) {
        showBuyPrompt(callback, withBuyOption, IslandGameController.getLocalizedStringById(R.string.notEnoughResourcesError));
    }

    /**
     * With withBuyOption the dialog has Buy and Close buttons; without it, only Close. The
     * caller's callback is chained only after the buy action, so it never runs on close or in the
     * close-only variant.
     */
    public static void showBuyPrompt(final MessageDialog.Callback callback, boolean withBuyOption, String message) {
        String title = org.cocos2d.h.c.a.getString(R.string.warningTitleText);
        String buttonOk = org.cocos2d.h.c.a.getString(R.string.buttonBuyText);

        MessageDialog.Callback onOk = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                // Opens shop section 7, then clears the money-prompt guard before handing control
                // to the caller's callback.
                IslandScene.getInstance().getShopController().showSection(7);
                buyDialogOpen = false;
                if (callback != null)
                    callback.onClick();
            }
        };

        if (withBuyOption)
            MessageDialog.show(title, message, buttonOk, onOk, org.cocos2d.h.c.a.getString(R.string.buttonCloseText), null);
        else
            MessageDialog.show(title, message, org.cocos2d.h.c.a.getString(R.string.buttonCloseText), null);
    }

    /**
     * messageId must name a format string that takes the price as its argument. The refill button
     * charges the player when canAddMoney2 allows it and adds the price to a running total on the
     * first "chestPursuit" event. Otherwise it falls through to the piastre deposit prompt.
     */
    private static void showEnergyRefillDialog(int messageId) {
        if (energyDialogOpen)
            return;
        energyDialogOpen = true;

        // The price is read once per call, so the amount shown in the message is the same amount
        // deducted when the player accepts.
        int energyPrice = (int)((Integer)ServiceLocator.getSettingsReader().getValue("energyRestorePrice"));

        Resources r = org.cocos2d.h.c.h().b().getResources();

        String title = r.getString(R.string.warningTitleText);
        String message = r.getString(messageId, energyPrice);
        String buttonOk = r.getString(R.string.refillText);
        String buttonCancel = r.getString(R.string.buttonCancelText);

        MessageDialog.Callback onClose = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                energyDialogOpen = false;
            }
        };

        // onClose is passed for both the cancel and close positions, so either way out clears
        // energyDialogOpen.
        MessageDialog.show(title, message, buttonOk, new MessageDialog.Callback() {
            @Override
            public void onClick() {
                // The guard is cleared first, so the not-enough-money prompt below and any later
                // refill prompt are not blocked by it.
                energyDialogOpen = false;

                final UserProfile playerInfo = ServiceLocator.getUserProfile();
                // canAddMoney2 is queried with the negated price, the same value then passed to
                // setDeadline. The log event is written only when the charge goes ahead.
                if(playerInfo.canAddMoney2(-energyPrice)) {
                    EventLogger.getInstance().logEvent("egi", "type", "action", "cost", energyPrice, "itemId", "energyRefill");
                    playerInfo.setDeadline(-energyPrice);
                    playerInfo.clearCache();

                    GameEvent chestEvent = null;
                    ArrayList<GameEvent> events;
                    // Only the first event returned is credited. An empty list leaves chestEvent
                    // null and skips the tally.
                    events = ServiceLocator.getItemRepository().getEvents("chestPursuit", false);
                    if (events.size() > 0) {
                        chestEvent = events.get(0);
                    }

                    if (chestEvent != null) {
                        HashMap<String, Object> chestOptions = chestEvent.getOptions();
                        // Running total of spend on energy. For example, a stored 30 and a price
                        // of 10 become 40, and a missing key becomes 10. A stored value that is
                        // not an Integer fails the cast.
                        int totalHMDollarSpent = 0;
                        if (chestOptions.containsKey("totalMoney2ForEnergy")) {
                            totalHMDollarSpent = (Integer) chestOptions.get("totalMoney2ForEnergy");
                        }
                        totalHMDollarSpent += energyPrice;
                        chestEvent.getOptions().put("totalMoney2ForEnergy", totalHMDollarSpent);
                    }
                } else {
                    // Passing 1 routes the deposit button to the piastre selection.
                    showNotEnoughMoneyDialog(1);
                }

            }
        }, buttonCancel, onClose, onClose);
    }

    /**
     * Same flow as showEnergyRefillDialog but reports the outcome through TripleCallback. If the
     * guard is already set the method returns at once and no callback method runs, so callers must
     * not wait on it.
     */
    public static void showEnergyRefillWithCallback(int messageId, final TripleCallback callback)
    {
        if (energyDialogOpen)
            return;
        energyDialogOpen = true;

        final int energyPrice = (int)((Integer)ServiceLocator.getSettingsReader().getValue("energyRestorePrice"));

        Resources r = org.cocos2d.h.c.h().b().getResources();

        String title = r.getString(R.string.warningTitleText);
        String message = r.getString(messageId, energyPrice);
        String buttonOk = r.getString(R.string.refillText);
        String buttonCancel = r.getString(R.string.buttonCancelText);

        // Used only for the dialog's close position. It clears the guard and reports onClose.
        MessageDialog.Callback onClose = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                energyDialogOpen = false;
                if(callback!=null) {
                    callback.onClose();
                }
            }
        };

        // Bound to the cancel button. It clears the guard and reports onCancel.
        MessageDialog.Callback onCancel = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                energyDialogOpen = false;
                if(callback!=null) {
                    callback.onCancel();
                }
            }
        };

        MessageDialog.show(title, message, buttonOk, new MessageDialog.Callback() {
            @Override
            public void onClick() {
                energyDialogOpen = false;
                final UserProfile playerInfo = ServiceLocator.getUserProfile();

                if (playerInfo.canAddMoney2(-energyPrice)) {
                    // onAccept fires before the event is logged and before the charge is applied,
                    // so the callback runs while the old balance is still in place.
                    if(callback!=null) {
                        callback.onAccept();
                    }
                    EventLogger.getInstance().logEvent("egi", "type", "action", "cost", energyPrice, "itemId", "energyRefill");

                    playerInfo.setDeadline(-energyPrice);
                    playerInfo.clearCache();

                    // Same chestPursuit tally as in showEnergyRefillDialog: only the first
                    // returned event is credited with the price.
                    GameEvent chestEvent = null;
                    ArrayList<GameEvent> events;
                    events = ServiceLocator.getItemRepository().getEvents("chestPursuit", false);
                    if (events.size() > 0) {
                        chestEvent = events.get(0);
                    }

                    if (chestEvent != null) {
                        HashMap<String, Object> chestOptions = chestEvent.getOptions();
                        int totalHMDollarSpent = 0;
                        if (chestOptions.containsKey("totalMoney2ForEnergy")) {
                            totalHMDollarSpent = (Integer) chestOptions.get("totalMoney2ForEnergy");
                        }
                        totalHMDollarSpent += energyPrice;
                        chestEvent.getOptions().put("totalMoney2ForEnergy", totalHMDollarSpent);
                    }

                } else {
                    // Here the insufficient-funds branch shows a plain message instead of the
                    // deposit prompt. Its OK button still reports onAccept and its close reports
                    // onCancel.
                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                            IslandGameController.getLocalizedStringById(R.string.notEnoughMoney1Error),
                            IslandGameController.getLocalizedStringById(R.string.buttonOkText), new MessageDialog.Callback() {
                                @Override
                                public void onClick() {
                                    if(callback!=null) {
                                        callback.onAccept();
                                    }
                                }
                            }, null, new MessageDialog.Callback() {
                                @Override
                                public void onClick() {
                                    if(callback!=null) {
                                        callback.onCancel();
                                    }
                                }
                            });
                }
            }
        }, buttonCancel, onCancel, onClose);
    }

    /**
     * Refill prompt worded for an action blocked by missing energy.
     */
    public static void showNotEnoughEnergy() {
        showEnergyRefillDialog(R.string.notEnoughActionEnergyError);
    }

    /**
     * Refill prompt worded as a voluntary offer.
     */
    public static void showRefillEnergyPrompt() {
        showEnergyRefillDialog(R.string.refillActionEnergyText);
    }

    /**
     * Shows the popup for one achievement tag: it derives the icon name, localized text and scaled
     * rewards, then plays a random fanfare. The tag must be at least five characters long or the
     * suffix substring throws.
     */
    public static void showAchievement(String achievementTag)
    {
        if (achievementDialogOpen)
            return;

        // The info object is dereferenced without a check, so an unknown tag fails with a
        // NullPointerException.
        AchievementManager.AchievementInfo info = AchievementManager.getInstance().getAchievementInfo(achievementTag);
        boolean open = AchievementManager.getInstance().isUnlocked(achievementTag);

        // Achievements without a group are drawn as level 1 of 1. This also stops the
        // trailing-digit strip below, which needs maxLevel above 1.
        int currLevel = 1;
        int maxLevel = 1;
        if(info.groupName != null)
        {
            currLevel = info.level;
            maxLevel = AchievementManager.getInstance().getGroupSize(info.groupName);
        }

        // A "part1" or "part2" tail is moved to the end after removing the level digit. For
        // example, "hunter3_part1" in a five-level group becomes "hunter3", then "hunter", then
        // "hunter_part1". Without a tail, "hunter3" becomes "hunter".
        String temp = achievementTag.substring(achievementTag.length() - 5, achievementTag.length());
        String iconName;
        if (temp.equals("part1") || temp.equals("part2"))
        {
            iconName = achievementTag.substring(0, achievementTag.length() - 6);
            String lastChar = iconName.substring(iconName.length() - 1, iconName.length());
            if (CommonUtils.isNumeric(lastChar) && maxLevel>1)
                iconName = iconName.substring(0, iconName.length() - 1);
            iconName += "_" + temp;
        }
        else
        {
            iconName = achievementTag;
            String lastChar = achievementTag.substring(achievementTag.length() - 1, achievementTag.length());
            if (CommonUtils.isNumeric(lastChar)  && maxLevel>1)
                iconName = achievementTag.substring(0, achievementTag.length() - 1);
        }
        Bitmap icon = AchievementManager.getInstance().buildIconBitmap(iconName, currLevel, maxLevel, open);
        Resources res = org.cocos2d.h.c.a.getResources();
        String infoTag = "achi_" + achievementTag + "_info";

        // getIdentifier returns 0 when no string with that name exists. That selects the
        // caption-plus-description fallback below.
        int infoTagId = res.getIdentifier(infoTag, "string", org.cocos2d.h.c.a.getPackageName());


        String mainText="";


        if(infoTagId != 0)
        {
            try
            {
                mainText = res.getString(infoTagId);
                // The info text may carry a placeholder for goalValue. A failing format is caught
                // and logged, and the unformatted text that was already assigned is kept.
                mainText = String.format(mainText, info.goalValue);
            }
            catch (Exception e)
            {
                Log.e("AchievementWindow", "lost info");
            }
        }
        else
        {

            String capTag = "achi_" + achievementTag + "_caption";
            String descTag = "achi_" + achievementTag + "_desc";
            try
            {
                int capTagId = res.getIdentifier(capTag, "string", org.cocos2d.h.c.a.getPackageName());
                mainText = res.getString(capTagId);
                int descTagId = res.getIdentifier(descTag, "string", org.cocos2d.h.c.a.getPackageName());
                // Two formatting passes: first "caption\n(desc)" is assembled, then the combined
                // text is formatted with goalValue so a placeholder in either part is filled. A
                // missing caption makes getString throw and leaves mainText empty.
                String tmp = "%s\n(%s)";
                mainText = String.format(tmp, mainText, res.getString(descTagId));
                mainText = String.format(mainText, info.goalValue);
            }
            catch (Exception e)
            {
                Log.e("AchievementWindow", "lost info");
            }

        }
        // The "you gain" line is appended even when both lookups failed, so the popup always has
        // at least this text.
        String youGainText = res.getString(R.string.youGainText);
        mainText += "\n" + youGainText;
        int exp = info.expReward;
        int soft = info.money1Reward;
        int hard = info.money2Reward;
        String buff = null;
        // A positive multiplier scales experience and soft currency but not hard currency. The
        // compound assignments truncate to int: 15 × 1.5 gives 22. Zero or a negative value leaves
        // the rewards as they are and buff null.
        float multiplier = (float)ServiceLocator.getServerStore().getBuffValue("global_increase_exp_and_money_for_achivs_buff");
        if(multiplier > 0)
        {
            exp *= multiplier;
            soft *= multiplier;
            buff = "money1AndExp";
        }
        AchievementPopup.show(icon, mainText, soft, hard, exp, achievementTag, buff);
        int[] sounds = {R.raw.fanf_1, R.raw.fanf_2, R.raw.fanf_3, R.raw.fanf_4, R.raw.fanf_5};
        // Math.random() is below 1, so rand is always 0 to 4, within the five-entry sound array.
        int rand = (int) (0+ Math.random()*5);
        SoundManager.playEffect(sounds[rand]);
    }

    /**
     * Nothing is shown when both rewards are zero or negative. The image path lower-cases type but
     * the string name does not: "Exp" gives "bonus/bonus_exp.png" and "bonusExpText".
     */
    public static void showBonus(String type, int expValue, int moneyValue)
    {
        if((expValue <= 0) && (moneyValue <= 0))
            return;

        String imagePath = "bonus/bonus_" + type.toLowerCase() + ".png";
        Resources res = org.cocos2d.h.c.a.getResources();
        String stringType = "bonus" + type + "Text";

        // If no string matches, the id is 0 and getString below throws.
        int drawableId = res.getIdentifier(stringType, "string", org.cocos2d.h.c.a.getPackageName());

        String text = res.getString(drawableId);

        BonusPopup.show(imagePath, text, expValue, moneyValue);
    }

    /**
     * face must be a decimal integer or parseInt throws NumberFormatException. Null, or a value
     * outside 0 to 7, returns face0.
     */
    public static int getFaceDrawable(String face)
    {
        int faceId = R.drawable.face0;
        if (face != null)
        {
            switch (Integer.parseInt(face))
            {
                case 0:faceId = R.drawable.face0;break;
                case 1:faceId = R.drawable.face1;break;
                case 2:faceId = R.drawable.face2;break;
                case 3:faceId = R.drawable.face3;break;
                case 4:faceId = R.drawable.face4;break;
                case 5:faceId = R.drawable.face5;break;
                case 6:faceId = R.drawable.face6;break;
                case 7:faceId = R.drawable.face7;break;
            }
        }
        return faceId;
    }

    /**
     * Maps 0 to 7 to the framed face variants. For null, or any other value from
     * CommonUtils.toInt, the unframed face0 is returned.
     */
    public static int getFaceFrameDrawable(String face)
    {
        int faceId = R.drawable.face0;
        if (face != null)
        {
            switch (CommonUtils.toInt(face))
            {
                case 0:faceId = R.drawable.face0_frame;break;
                case 1:faceId = R.drawable.face1_frame;break;
                case 2:faceId = R.drawable.face2_frame;break;
                case 3:faceId = R.drawable.face3_frame;break;
                case 4:faceId = R.drawable.face4_frame;break;
                case 5:faceId = R.drawable.face5_frame;break;
                case 6:faceId = R.drawable.face6_frame;break;
                case 7:faceId = R.drawable.face7_frame;break;
            }
        }
        return faceId;
    }
    /**
     * Inflates one row for the info window's resource strip: icon, localized name, green count,
     * and an info icon that opens the item window. Every cell except the last gets 10 px of right
     * padding as the gap to its neighbour.
     */
    private static View createResourceCell(final String resourceName, int count, boolean lastCell)
    {

        Context context = org.cocos2d.h.c.h().b().getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed to inflate, the root's XML layout params are not applied. The
        // child layouts resized below keep theirs because they sit inside the inflated tree.
        RelativeLayout cellView = (RelativeLayout) inflater.inflate(R.layout.building_resource_cell, null, false);

        ImageView empty = (ImageView) cellView.findViewById(R.id.npcEmpty);
        ImageView icon = (ImageView) cellView.findViewById(R.id.resourceIcon);
        TextView countText = (TextView) cellView.findViewById(R.id.countText);
        TextView name = (TextView) cellView.findViewById(R.id.resourceDesc);

        // A failure to set the empty-slot background is only logged, and the cell is still built.
        try {
            empty.setBackgroundResource(R.drawable.npc_icon_empty);
        } catch (Exception e) {
            Log.e("Building", "icon item lost");
        }

        icon.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("icons/" + itemData.getIconName(resourceName)));

        {
            // Widths are given in dp and converted with the screen density. At density 2.0 the
            // resource area becomes 288 px and the bar 240 px.
            final float density = org.cocos2d.h.c.h().b().getResources().getDisplayMetrics().density;
            RelativeLayout resourceLayout = (RelativeLayout) cellView.findViewById(R.id.resourceLayout);
            resourceLayout.getLayoutParams().width = (int)(144 * density);

            RelativeLayout barLayout = (RelativeLayout) cellView.findViewById(R.id.barLayout);
            barLayout.getLayoutParams().width = (int)(120 * density);
        }

        name.setText(IslandGameController.getLocalizedString(itemData.getNameKey(resourceName)));

        countText.setTextColor(Color.argb(255, 0, 153, 0));

        countText.setText(String.valueOf(count));

        ImageView infoImage = (ImageView) cellView.findViewById(R.id.infoImage);
        infoImage.setVisibility(View.VISIBLE);
        infoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v)
            {
                showItemInfo(resourceName);
            }
        });


        if(!lastCell)
            cellView.setPadding(0, 0, 10, 0);


        return cellView;
    }

    /**
     * The whole window is built on the UI thread. The header and text fill the top, one cell per
     * resource entry fills the strip, and the footer is either the craft button row or, when
     * fbAction is non-null, the share row. Each entry needs a "name" and a "count".
     */
    public static void showInfoWindow(final ArrayList<HashMap<String, Object>> resources, final String text, final String header, final int resId, final String fbAction)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (infoDialogOpen)
                    return;

                infoDialogOpen = true;

                final Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
                dialog.setContentView(R.layout.info_window);

                // Every way out goes through dismiss, including back or an outside tap, so this
                // single listener releases the guard.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        infoDialogOpen = false;
                    }
                });

                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };

                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText(header);

                {
                    Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
                    closeButton.setOnClickListener(onClick);
                }

                TextView textView = (TextView) dialog.findViewById(R.id.infoText);
                textView.setText(text);

                Button craftButton = (Button) dialog.findViewById(R.id.btn_ok);
                craftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the warehouse for resId and broadcasts "ActionCloseWindow" for
                        // "CraftWindow" before closing this window.
                        WarehouseDialog.show(resId);
                        EventBus.getInstance().notifyListeners("ActionCloseWindow", null, "CraftWindow");
                        dialog.dismiss();
                    }
                });

                Button share = (Button)dialog.findViewById(R.id.but_first);
                share.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The share row is shown only when fbAction is set, but the null check
                        // keeps the listener harmless either way.
                        if (fbAction != null)
                            SocialSharing.postFacebookObjectShare(fbAction);
                        dialog.dismiss();
                    }
                });

                if (fbAction != null)
                {
                    dialog.findViewById(R.id.buttonLayout).setVisibility(View.GONE);
                    dialog.findViewById(R.id.fb_button_layout).setVisibility(View.VISIBLE);
                }
                else
                {
                    dialog.findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.fb_button_layout).setVisibility(View.GONE);
                }


                LinearLayout resourcesLayout = (LinearLayout) dialog.findViewById(R.id.resourcesLayout);


                int resourceIndex = 0;


                Iterator<HashMap<String, Object>> index = resources.iterator();
                while (index.hasNext()) {
                    HashMap<String, Object> entry = index.next();
                    String resourceName = (String) entry.get("name");
                    int resourceCount = CommonUtils.toInt(entry.get("count"));

                    View cell;

                    // Comparing against size() - 1 marks the final entry so it gets no trailing
                    // padding. An empty list adds no cells and still shows the window.
                    if (resourceIndex == resources.size() - 1) {
                        cell = createResourceCell(resourceName, resourceCount, true);

                    } else {
                        cell = createResourceCell(resourceName, resourceCount, false);
                    }
                    resourcesLayout.addView(cell);
                    ++resourceIndex;
                }

                dialog.show();
            }
        });

    }

    /**
     * Shows a message with an image. The same callback serves the button and the close position,
     * and all it does is play the click sound.
     */
    public static void showIconDialog(final String title, final String text, final String buttonLabel, final Bitmap image)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog.Callback onClick = new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        SoundManager.playEffect(R.raw.mouse_click);
                    }
                };
                MessageDialog dialog = new MessageDialog(title, text, buttonLabel, onClick, null, null, onClick, false, null);
                dialog.setImage(image);
            }
        });
    }

    /**
     * Shows the item window with the owned count and no caller callback.
     */
    public static void showItemInfo(final String itemName)
    {
        showItemWindowWithCallback(itemName, null, true, null);
    }

    /**
     * Same call as showItemInfo: the item window with the count line and no callback.
     */
    public static void showItemDescription(final String itemName)
    {
        showItemWindowWithCallback(itemName, null, true, null);
    }

    /**
     * Fills the item's localized "resource_<name>_value_text" template with the parameters that
     * suit its effect type. For example, "vampiric" passes min_damage, max_damage and lifesteal in
     * that order. Items without effect parameters, or with an unlisted type, get an empty string.
     */
    public static String getEffectText(String itemName)
    {
        String itemInfo = "", value = "";

        HashMap<String, Object> effectParams = ServiceLocator.getUserProfile().getGameSettings().getEffectParams(itemName);

        if (effectParams != null)
        {
            String effectType = ServiceLocator.getUserProfile().getGameSettings().getEffectType(itemName);

            value = IslandGameController.getLocalizedString("resource_" + itemName + "_value_text");

            if (effectType.equals("rebound") || effectType.equals("mass_damage"))
                itemInfo = String.format(value, effectParams.get("min_damage"), effectParams.get("max_damage"));
            else if (effectType.equals("vampiric"))
                itemInfo = String.format(value, effectParams.get("min_damage"), effectParams.get("max_damage"), effectParams.get("lifesteal"));
            else if (effectType.equals("random_heal") || effectType.equals("self_heal") || effectType.equals("all_heal"))
                itemInfo = String.format(value, effectParams.get("min_heal"), effectParams.get("max_heal"));
            else if (effectType.equals("self_shield") || effectType.equals("damage_reduce"))
                itemInfo = String.format(value, effectParams.get("reduce_damage"), effectParams.get("hits"));
            else if (effectType.equals("damage_increase"))
                itemInfo = String.format(value, effectParams.get("increase_damage"), effectParams.get("hits"));
        }

        return itemInfo;
    }

    /**
     * Item window without a callback. amount decides whether the owned count is shown.
     */
    public static void showItemWindow(String itemName, String additionalInfo, boolean amount)
    {
        showItemWindowWithCallback(itemName, additionalInfo, amount, null);
    }

    /**
     * Text is assembled on the calling thread and only the dialog creation is posted to the UI
     * thread. Precedence, from lowest to highest: the description with a damage line, then battery
     * formatting, then additionalInfo, which replaces everything. A missing icon aborts before
     * anything is posted, so the callback never fires.
     */
    public static void showItemWindowWithCallback(String itemId, String additionalInfo, final boolean amount, final DualCallback callback)
    {

        final Activity activity = org.cocos2d.h.c.h().b();

        final ResourceManager itemData = ServiceLocator.getUserProfile().getGameSettings();

        String descriptionText = "";
        if(itemData.hasDescription(itemId))
        {
            descriptionText = itemData.getDescription(itemId);
        }
        else
        {
            descriptionText = itemData.getTitle(itemId);
        }

        // Weapons without their own effect get the generic effect line appended to the base
        // description.
        if (itemData.isWeapon(itemId) && !itemData.hasWeaponEffect(itemId))
            descriptionText += "\n" + IslandGameController.getLocalizedStringById(R.string.default_weapon_effect_text);

        // the battery format below applies to the description without the damage line
        String fullText = descriptionText;

        String additionalText = "";

        // The damage line is chosen in order: a labelled value when a label key exists, then the
        // effect text, then the generic damage template.
        if (itemData.hasDamage(itemId))
        {
            if (itemData.getDamageLabelKey(itemId) != null)
                additionalText = IslandGameController.getLocalizedString(itemData.getDamageLabelKey(itemId)) + ": <b>" + itemData.getDamage(itemId) + " </b>";
            else
                if (itemData.hasWeaponEffect(itemId))
                    additionalText = getEffectText(itemId);
                else
                    additionalText = String.format(IslandGameController.getLocalizedStringById(R.string.damage_count_text_string), itemData.getDamage(itemId));

            // An empty effect text adds nothing, so fullText stays the plain description.
            if(!additionalText.equals(""))
                fullText = String.format("%s\n%s", descriptionText, additionalText);

        }

        HashMap curEffect;
        curEffect = itemData.getEffect(itemId);

        // The description must contain one placeholder for the energy amount. Bold is used
        // normally, and green bold when either buff parameter is non-zero. For example, 50 energy
        // with no buff gives "<b>50</b>".
        if (curEffect != null && String.valueOf(itemData.getEffect(itemId).get("type")).equals("battery"))
        {
            int amountEnergy = itemData.getEnergyAmount(itemId);

            int buff = (int) ServiceLocator.getServerStore().getBuffParam("global_increase_roll_energy_amount_buff", "add");
            // The multiplier parameter is stored as a percentage, so 25 becomes 0.25. Only its
            // non-zero status matters here.
            float energyBuff = (float) ServiceLocator.getServerStore().getBuffParam("global_increase_roll_energy_amount_buff", "mult") / 100;

            if ((buff == 0) && (energyBuff == 0))
                fullText = String.format(descriptionText, String.format("<b>%1$s</b>", String.valueOf(amountEnergy)));
            else
                fullText = String.format(descriptionText, String.format("<font color='#0E760E'><b>%1$s</b></font>", String.valueOf(amountEnergy)));
        }

        if (additionalInfo != null)
            fullText = additionalInfo;

        String countText = null;

        // The count line is built only on request. A null count is passed to the dialog otherwise.
        if(amount)
        {
            countText = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getGameSettings().getCount(itemId);
        }

        final String count = countText;

        final String descr = fullText;
        final String button = activity.getResources().getString(R.string.buttonOkText);

        final String header = IslandGameController.getLocalizedString(itemData.getTitle(itemId));

        String imageName = "icons/" + itemData.getIconName(itemId);
        final Bitmap image = ServiceLocator.getAssetLoader().loadBitmap(imageName);

        if(image == null)
        {
            Log.e("WindowUtils", "Can't find icon for" + itemId);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Confirm and close each forward to the matching DualCallback method before
                // playing the click sound.
                MessageDialog.Callback onClick = new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        if(callback != null) {
                            callback.onConfirm();
                        }
                        SoundManager.playEffect(R.raw.mouse_click);
                    }
                };
                MessageDialog.Callback close = new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                        if(callback != null) {
                            callback.onClose();
                        }
                        SoundManager.playEffect(R.raw.mouse_click);
                    }
                };
                MessageDialog dialog = new MessageDialog(header, descr, button, onClick, null, null, close, false, count);
                dialog.setImage(image);
            }
        });
    }

    /**
     * Shows the blueprint price note for one item name: the localized template is filled with the
     * item's localized name and paired with one fixed icon. A missing icon logs and returns
     * without a window.
     */
    public static void showBlueprintPrice(final String name)
    {

        final Activity activity = org.cocos2d.h.c.h().b();

        ServiceLocator.getUserProfile().getGameSettings();

        String descriptionText = String.format(IslandGameController.getLocalizedString("resources_blueprint_description"), IslandGameController.getLocalizedString(name));

        final String descr = descriptionText;
        final String button = activity.getResources().getString(R.string.buttonOkText);

        final String header = activity.getResources().getString(R.string.infoTitleText);

        String imageName = "icons/resources/blueprint/aqua_price.png";
        final Bitmap image = ServiceLocator.getAssetLoader().loadBitmap(imageName);

        if(image == null)
        {
            Log.e("WindowUtils", "Can't find icon for " + name);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog.Callback onClick = new MessageDialog.Callback() {
                    @Override
                    public void onClick() {
                    }
                };
                // The OK callback does nothing and no close callback is given. Only dismissal
                // happens.
                MessageDialog dialog = new MessageDialog(header, descr, button, onClick, null, null, null, false, null);
                dialog.setImage(image);
            }
        });
    }

    /**
     * removeMode decides the lower half of the window: the removal price row when true, the usage
     * text when false. The first button is the only path to callback.onAction, and the close and
     * second buttons just dismiss.
     */
    public static void showEnchantAcceptDialog(final String enchantId, final boolean removeMode, final SimpleCallback callback)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (enchantDialogOpen)
                    return;

                enchantDialogOpen = true;
                final Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
                dialog.setContentView(R.layout.enchant_accept_view);

                ResourceManager iSettings;
                iSettings = ServiceLocator.getUserProfile().getGameSettings();

                TextView description = (TextView) dialog.findViewById(R.id.remove_text);
                description.setText(Html.fromHtml(iSettings.getRemoveText(enchantId)));

                // This one enchant id replaces the configured remove text with a fixed question.
                if (enchantId.equals("enchant_slot_increase_1")) {
                    description.setText(IslandGameController.getLocalizedStringById(R.string.remove_enchant_special_item_question));
                }

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        enchantDialogOpen = false;
                    }
                });

                View.OnClickListener onClick = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }

                };

                TextView invCount = (TextView) dialog.findViewById(R.id.bottomText);

                // The owned count always shows, because the concatenated string can never be null.
                String countText = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getGameSettings().getCount(enchantId);
                if (countText != null)
                {
                    invCount.setVisibility(View.VISIBLE);
                    invCount.setText(countText);
                }
                else
                    invCount.setVisibility(View.GONE);

                Button btnRemove = (Button) dialog.findViewById(R.id.but_close);
                btnRemove.setOnClickListener(onClick);

                String header = iSettings.getTitle(enchantId);

                String effect = "";

                TextView canUse = (TextView) dialog.findViewById(R.id.additional_text);
                canUse.setVisibility(View.GONE);

                if (removeMode)
                {
                    effect = iSettings.getEnchantEffect(enchantId);
                }
                else
                {
                    canUse.setVisibility(View.VISIBLE);
                    effect = iSettings.getEnchantEffect(enchantId);
                    canUse.setText(Html.fromHtml(iSettings.getUsageText(enchantId)));
                }

                TextView title = (TextView) dialog.findViewById(R.id.name_text);
                TextView modifier = (TextView) dialog.findViewById(R.id.info_text);


                TextView mainTitle = (TextView) dialog.findViewById(R.id.title);
                mainTitle.setText(header);

                modifier.setText(Html.fromHtml(effect));


                Button exitButton = (Button) dialog.findViewById(R.id.but_second);
                exitButton.setOnClickListener(onClick);

                Button okButton = (Button) dialog.findViewById(R.id.but_first);
                // The blocked field belongs to this listener instance, so a fast double tap before
                // the dismiss completes fires the callback only once.
                okButton.setOnClickListener(new View.OnClickListener() {

                    boolean blocked = false;
                    @Override
                    public void onClick(View view) {
                        if(!blocked)
                        {
                            blocked = true;
                            dialog.dismiss();
                            if(callback != null)
                            {
                                callback.onAction();
                            }
                        }
                    }

                });

                ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView1);

                String imageName = iSettings.getIconName(enchantId);
                Bitmap image = ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageName);
                if (image != null)
                    imageView.setImageBitmap(image);

                // The price row is filled only in remove mode. Without it, the layout's default
                // content for that row is left untouched.
                if (removeMode)
                {
                    description.setVisibility(View.VISIBLE);
                    TextView removeText = (TextView) dialog.findViewById(R.id.textView6);
                    int removePrice = iSettings.getRemovePrice(enchantId);

                    int hardPrice = iSettings.getRemoveHardPrice(enchantId);
                    ImageView imageHM = (ImageView)dialog.findViewById(R.id.imageView2);
                    imageHM.setVisibility(View.VISIBLE);

                    // A positive hard price switches the currency icon to the piastre drawable.
                    // The label below always formats removePrice.
                    if (hardPrice > 0)
                        imageHM.setImageResource(R.drawable.piastr_small);

                    removeText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.remove_for_text), removePrice));
                }

                dialog.show();
            }
        });
    }

    /**
     * Recipe counterpart of the enchant window. It uses the recipe count and the description (or
     * the title when there is none), and the same one-shot first button that calls
     * callback.onAction.
     */
    public static void showRecipeInfoDialog(final String recipeName, boolean removeMode, final SimpleCallback callback)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (recipeDialogOpen)
                    return;

                recipeDialogOpen = true;
                final Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
                dialog.setContentView(R.layout.recipe_info_view);

                ResourceManager iSettings;
                iSettings = ServiceLocator.getUserProfile().getGameSettings();


                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        recipeDialogOpen = false;
                    }
                });

                View.OnClickListener onClick = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }

                };

                TextView invCount = (TextView) dialog.findViewById(R.id.bottomText);

                String countText = IslandGameController.getLocalizedStringById(R.string.youHaveTextText) + " " + ServiceLocator.getUserProfile().getGameSettings().getRecipeCount(recipeName);
                if (countText != null)
                {
                    invCount.setVisibility(View.VISIBLE);
                    invCount.setText(countText);
                }
                else
                    invCount.setVisibility(View.GONE);

                Button btnRemove = (Button) dialog.findViewById(R.id.but_close);
                btnRemove.setOnClickListener(onClick);

                String header = iSettings.getTitle(recipeName);
                String effect = "";

                if (iSettings.hasDescription(recipeName))
                    effect = iSettings.getDescription(recipeName);
                else
                    effect = iSettings.getTitle(recipeName);

                TextView modifier = (TextView) dialog.findViewById(R.id.info_text);


                TextView mainTitle = (TextView) dialog.findViewById(R.id.title);
                mainTitle.setText(header);
                // Html.fromHtml treats raw newlines as spaces, so they become <br/> before
                // rendering. Text without "<b>" is set as plain text and keeps its newlines.
                if (effect.contains("<b>"))
                {
                    effect = effect.replaceAll("\n", "<br/>");
                    modifier.setText(Html.fromHtml(effect));
                }
                else
                    modifier.setText(effect);


                Button exitButton = (Button) dialog.findViewById(R.id.but_second);
                exitButton.setOnClickListener(onClick);

                Button okButton = (Button) dialog.findViewById(R.id.but_first);
                okButton.setOnClickListener(new View.OnClickListener() {

                    boolean blocked = false;
                    @Override
                    public void onClick(View view) {
                        if(!blocked)
                        {
                            blocked = true;
                            dialog.dismiss();
                            if(callback != null)
                            {
                                callback.onAction();
                            }
                        }
                    }

                });

                ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView1);

                String imageName = iSettings.getIconName(recipeName);
                Bitmap image = ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageName);
                if (image != null)
                    imageView.setImageBitmap(image);

                // Remove mode hides the second button and labels the first "to craft building"
                // only when a callback exists, otherwise "OK". The other mode adds the attention
                // notice about studying the recipe.
                if (removeMode)
                {
                    RelativeLayout layout2 = (RelativeLayout)dialog.findViewById(R.id.button2_layout);
                    layout2.setVisibility(View.GONE);


                    TextView textButton = (TextView) dialog.findViewById(R.id.textView6);
                    if (callback != null)
                        textButton.setText(IslandGameController.getLocalizedStringById(R.string.toCraftBuildingText));
                    else
                        textButton.setText(IslandGameController.getLocalizedStringById(R.string.buttonOkText));
                }
                else
                {
                    TextView textAdditional = (TextView) dialog.findViewById(R.id.additional_text);
                    textAdditional.setText(Html.fromHtml(String.format(IslandGameController.getLocalizedStringById(R.string.attention_text), IslandGameController.getLocalizedStringById(R.string.study_recipe_text))));
                    textAdditional.setVisibility(View.VISIBLE);

                }

                dialog.show();
            }
        });
    }

    /**
     * Debuff alert with no follow-up action.
     */
    public static void showDefaultDebuffAlert()
    {
        showDebuffAlert(null);
    }

    /**
     * Shows the debuff alert only when the statistics report a debuff. Without one, nothing is
     * shown and callback never runs. The callback is attached to the close button.
     */
    public static void showDebuffAlert( final MessageDialog.Callback callback )
    {

        if (ServiceLocator.getUserProfile().getStatistics().hasDebuff())
        {
            String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
            String buttonOk = IslandGameController.getLocalizedStringById(R.string.buttonCloseText);
            String message = "";

            String s = "";

            // The energy and staff lines are optional and each ends with a newline. The common
            // line, filled with the debuff expression and collect time, always ends the message.
            if (ServiceLocator.getUserProfile().getStatistics().hasEnergyDebuff())
                s = IslandGameController.getLocalizedString("debuff_alert_energy") + "\n";

            if (ServiceLocator.getUserProfile().getStatistics().hasStaffDebuff())
                s += IslandGameController.getLocalizedString("debuff_alert_staff") + "\n";

            s += String.format(IslandGameController.getLocalizedString("debuff_alert_common"),
                    ServiceLocator.getUserProfile().getStatistics().deBuffExpression(), ServiceLocator.getUserProfile().getStatistics().deBuffCollectTime());

            message = IslandGameController.getLocalizedString(s);

            MessageDialog.show(title, message, buttonOk, callback, null, null);
        }

        else if (ServiceLocator.getUserProfile().getStatistics().hasDebuff())
        {
            ServiceLocator.getUserProfile().getStatistics().setDebuff(false);
        }
    }

    /**
     * Error codes: 0 no internet, 1 connection failure, 2 the prompt to update Google Play. Any
     * other value shows the literal text "error".
     */
    public static void showErrorDialog(final int errorType)
    {
        String title = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
        String buttonOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
        String message = "error";

        switch (errorType)
        {
            case 0:
                message = IslandGameController.getLocalizedStringById(R.string.errorInternet);
                break;
            case 1:
                message = IslandGameController.getLocalizedStringById(R.string.errorConnection);
                break;
            case 2:
                message = IslandGameController.getLocalizedStringById(R.string.update_google_play);
        }

        MessageDialog.show(title, message, buttonOk, null);
    }

    /**
     * dialogType picks the labels: 0 keeps the layout defaults unless firstCallback is null, which
     * gives a brown Close button; 1 shows the world-wonder text with Open and Later; 2 shows Open;
     * 3 shows OK. Each button fires its callback at most once, then dismisses.
     */
    public static void showChestBonusDialog(final String masterItem, final SimpleCallback firstCallback, final SimpleCallback secondCallback, final int dialogType)
    {
        org.cocos2d.h.c.h().b().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (chestDialogOpen)
                    return;

                chestDialogOpen = true;
                final Dialog dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
                dialog.setContentView(R.layout.chest_bonus_info_view);

                ResourceManager iSettings;
                iSettings = ServiceLocator.getUserProfile().getGameSettings();

                String header = iSettings.getTitle(masterItem);
                String description = iSettings.getInfoText(masterItem);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        chestDialogOpen = false;
                    }
                });

                // Bound to but_close. For type 1 it also fires secondCallback, so in that mode
                // both but_close and but_second lead to the same callback.
                View.OnClickListener onClick = new View.OnClickListener() {
                    boolean blocked = false;

                    @Override
                    public void onClick(View v) {

                        if(blocked)
                            return;

                        blocked = true;

                        // Callbacks run before dismiss, so chestDialogOpen is still set while they
                        // execute.
                        if(dialogType == 1 && secondCallback != null)
                        {
                            secondCallback.onAction();
                        }
                        dialog.dismiss();
                    }

                };

                Button btnSecond = (Button) dialog.findViewById(R.id.but_close);
                btnSecond.setOnClickListener(onClick);

                TextView mainTitle = (TextView) dialog.findViewById(R.id.title);
                mainTitle.setText(header);

                TextView descriptionText = (TextView) dialog.findViewById(R.id.info_text);
                descriptionText.setText(description);

                TextView buttonText = (TextView) dialog.findViewById(R.id.textView6);
                TextView buttonSecondText = (TextView) dialog.findViewById(R.id.TextView01);
                RelativeLayout layoutSecond = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
                Button okButton = (Button) dialog.findViewById(R.id.but_first);
                Button closeButton = (Button) dialog.findViewById(R.id.but_second);

                // In type 0 with a firstCallback, the first button keeps the layout's own label
                // and background.
                if(dialogType == 0)
                {
                    if (firstCallback == null)
                    {
                        okButton.setBackgroundResource(R.drawable.button_brown);
                        buttonText.setText(R.string.buttonCloseText);
                    }
                }
                else if(dialogType == 1)
                {
                    String compName = iSettings.getTitle(masterItem);
                    descriptionText.setText(Html.fromHtml(String.format(IslandGameController.getLocalizedStringById(R.string.worldWonderCraftCompleteText), compName)));
                    buttonText.setText(IslandGameController.getLocalizedStringById(R.string.open_text));
                    layoutSecond.setVisibility(View.VISIBLE);
                    buttonSecondText.setText(IslandGameController.getLocalizedStringById(R.string.buttonLaterText));
                }
                else if(dialogType == 2)
                {
                    buttonText.setText(IslandGameController.getLocalizedStringById(R.string.open_text));
                }
                else if(dialogType == 3)
                {
                    buttonText.setText(IslandGameController.getLocalizedStringById(R.string.buttonOkText));
                }


                okButton.setOnClickListener(new View.OnClickListener() {

                    boolean blocked = false;
                    @Override
                    public void onClick(View view) {
                        if(!blocked)
                        {
                            blocked = true;
                            if(firstCallback!=null)
                            {
                                firstCallback.onAction();
                            }
                            dialog.dismiss();

                        }
                    }

                });

                closeButton.setOnClickListener(new View.OnClickListener() {
                    boolean blocked = false;
                    @Override
                    public void onClick(View view) {
                        if(!blocked)
                        {
                            blocked = true;
                            if(secondCallback!=null)
                            {
                                secondCallback.onAction();
                            }
                            dialog.dismiss();
                        }
                    }

                });

                ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView1);

                String imageName = iSettings.getIconName(masterItem);
                Bitmap image = ServiceLocator.getAssetLoader().loadBitmap("icons/" + imageName);
                if (image != null)
                    imageView.setImageBitmap(image);

                dialog.show();
            }
        });
    }

    /**
     * Posts a close-and-clear of any queued window, then posts the creation of a new PendingWindow
     * for the event. The creation runnable also closes whatever the slot holds before replacing
     * it.
     */
    public static void showQueuedWindow(final String event, final PendingWindow.Delegate createWindow)
    {
        dismissPendingWindow();
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                if (pendingWindow != null)
                    pendingWindow.close();
                pendingWindow = new PendingWindow(createWindow, event);
            }
        });
    }

    public static void dismissPendingWindow()
    {
        // The field is read when the posted close runs, after any creation posted before it, so
        // a window still being created is closed too.
        org.cocos2d.h.c.h().f().post(new Runnable() {
            @Override
            public void run() {
                if (pendingWindow != null)
                    pendingWindow.close();
                pendingWindow = null;
            }
        });
    }

    /**
     * Null, an empty string or the literal text "null" fall back to the default limit message. The
     * OK label is passed in the fifth position, with null in the first button's place.
     */
    public static void showMaxCountLimit(String message)
    {
        if(message == null || message.equals("null") || message.length()==0)
            message = IslandGameController.getLocalizedStringById(R.string.resource_max_count_limit_text);
        MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                message,
                null,
                null,
                IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                null);
    }
    /**
     * Error dialog for an empty chat message.
     */
    public static void showEmptyMessageError()
    {
        Resources r = org.cocos2d.h.c.h().b().getResources();
        MessageDialog.show(r.getString(R.string.error),r.getString(R.string.empty_message),r.getString(R.string.buttonCloseText),null);
    }
    /**
     * Error dialog for a chat message over the length limit.
     */
    public static void showMessageTooLongError()
    {
        Resources r = org.cocos2d.h.c.h().b().getResources();
        MessageDialog.show(r.getString(R.string.error),r.getString(R.string.messageTooLongText),r.getString(R.string.buttonCloseText),null);
    }


    /**
     * Snaps the strip one item to the left, then greys the arrow at whichever edge was reached.
     * All children are assumed to be as wide as the first. A first child of width 0, for example
     * before layout, makes the modulo throw ArithmeticException.
     */
    public static void updateScrollArrowsLeft(HorizontalScrollView scroll, LinearLayout scrollPane, ImageView leftArrow, ImageView rightArrow)
    {
        int scrollX = scroll.getScrollX();

        if(scrollPane.getChildCount() > 0)
        {
            // Darken grey out arrows
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter darken = new ColorMatrixColorFilter(matrix);

            int objWidth = scrollPane.getChildAt(0).getWidth();
            // With items 100 px wide, 250 snaps back to 200 and an aligned 200 moves to 100. At 0
            // nothing moves.
            int difference = scrollX % objWidth;

            if( difference != 0 ) {
                scrollX = scrollX-difference;
                scroll.scrollTo(scrollX, scroll.getScrollY());
            }
            else if( difference == 0 && scrollX != 0 ) {
                scrollX = scrollX-objWidth;

                scroll.scrollTo(scrollX, scroll.getScrollY());
            }


            // Positions are read back after scrollTo because HorizontalScrollView clamps the
            // target to its range. The right edge counts as reached within 30 px of the content
            // end.
            if( scroll.getScrollX() == 0 ) { // If at the left edge
                leftArrow.setColorFilter(darken);
                rightArrow.setColorFilter(null);
            }
            else if( scroll.getScrollX() + scroll.getWidth()  >= objWidth * scrollPane.getChildCount() - 30 ) // If at the right edge
            {
                rightArrow.setColorFilter(darken);
                leftArrow.setColorFilter(null);
            }
            else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }

        }
    }

    /**
     * Mirror of the left version, with the right edge counted as reached within 3 px.
     */
    public static void updateScrollArrowsRight(HorizontalScrollView scroll, LinearLayout scrollPane, ImageView leftArrow, ImageView rightArrow)
    {
        int scrollX = scroll.getScrollX();

        if(scrollPane.getChildCount() > 0)
        {
            // Darken grey out arrows
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter darken = new ColorMatrixColorFilter(matrix);

            int objWidth = scrollPane.getChildAt(0).getWidth();
            // The step is always 1 to objWidth, so the strip moves to the next boundary. With
            // items 100 px wide, 250 goes to 300 and an aligned 200 goes to 300.
            int difference = objWidth - scrollX % objWidth;

            if( difference != 0 ) {
                scrollX += difference;
                scroll.scrollTo(scrollX, scroll.getScrollY());
            }
            else if( difference == 0 && scrollX != 0 ) {

                scrollX = scrollX+objWidth;

                scroll.scrollTo(scrollX, scroll.getScrollY());
            }


            if( scroll.getScrollX() == 0 ) { // If at the left edge
                leftArrow.setColorFilter(darken);
                rightArrow.setColorFilter(null);
            }
            else if( scroll.getScrollX() + scroll.getWidth()  >= objWidth * scrollPane.getChildCount() - 3 ) // If at the right edge
            {
                rightArrow.setColorFilter(darken);
                leftArrow.setColorFilter(null);
            }
            else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }

        }
    }

    /**
     * Single action used by the enchant, recipe and chest windows.
     */
    public static interface SimpleCallback {
        void onAction();
    }

    /**
     * Confirm and close outcomes of the item window.
     */
    public static interface DualCallback {
        void onConfirm();
        void onClose();
    }

    /**
     * Accept, cancel and close outcomes of showEnergyRefillWithCallback.
     */
    public static interface TripleCallback {
        void onAccept();
        void onCancel();
        void onClose();
    }

}
