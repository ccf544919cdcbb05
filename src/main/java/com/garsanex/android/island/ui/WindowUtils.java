/*
 * Static helpers that build the game's pop-up windows: warnings, energy refill offers, achievement
 * and bonus awards, resource, weapon and blueprint info, a boss chest dialog and a single blocking
 * window, plus avatar drawable lookup and paged arrow scrolling for horizontal lists. Texts come
 * from Android string resources through the CCDirector activity or Game.getStringById. Simple
 * alerts go to AlertLayer or AlertSingleLayer. Windows built here are created in runnables on the
 * activity's UI thread, or posted to the OpenGL view for the block window. Static flags shared by
 * all callers stop duplicate energy warnings and boss chest dialogs and can silence achievement
 * windows. The energy refill paths check the premium balance, deduct it, refill energy and add the
 * price to a running total on the first active "chestPursuit" event.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Every member is static and the state lives in static fields, so all callers share the same flags
 * and the same block window.
 */
public final class WindowUtils {
    /**
     * Codes for showError; each selects one string resource there, and any other value shows the
     * literal text "error".
     */
    public static final int ERROR_GETTING_PRICES = 1;
    /**
     * These mode values share numbers with the other constant groups (MODE_CRAFT_COMPLETED and
     * ERROR_GETTING_PRICES are both 1), so a value should only be compared with constants of its
     * own group.
     */
    public static final int MODE_CRAFT_COMPLETED = 1;
    public static final int MODE_SHOW_INFO = 3;
    public static final int MODE_WAREHOUSE = 2;
    public static final int MODE_WW_WINDOW = 0;
    public static final int NEED_UPDATE_GOOGLE_PLAY = 2;
    public static final int NO_INTERNET_CONNECTION = 0;
    /**
     * Payment types for showNotEnoughMoneyAlert: TYPE_DOLLARS opens the dollar purchase window,
     * and any other value, not only TYPE_PIASTRES, opens the piastre one.
     */
    public static final int TYPE_DOLLARS = 0;
    public static final int TYPE_PIASTRES = 1;
    /**
     * In this class the field is read and written only inside runnables posted to the OpenGL view,
     * so all of its updates run on that view's thread in posting order.
     */
    static BlockWindow blockWindow;
    /**
     * Set when showBossChestWindow builds its dialog and cleared only by that dialog's dismiss
     * listener; both happen on the UI thread, so a second request while a dialog is open returns
     * without building another.
     */
    static boolean bossChestWindowShowed;
    /**
     * Set by showSpecialEnergyAlert and cleared only inside its three button listeners, so further
     * calls do nothing until one of those listeners has run.
     */
    static boolean energyWarningShowed;
    /**
     * While true, showAchievement returns at once; the skipped achievement is not queued here, so
     * it is not shown later by this class.
     */
    private static boolean suppressAchiWindow;

    /**
     * Callbacks for showSpecialEnergyAlert: onButtonOk runs after an affordable refill is
     * confirmed or from the OK button of the follow-up "not enough money" alert, onButtonClose
     * from either close listener, onCancel from the cancel listener.
     */
    public interface AlertDelegate {
        void onButtonClose();

        void onButtonOk();

        void onCancel();
    }

    /**
     * Argument-less callback run by a dialog button; the boss chest dialog calls it before
     * dismissing, and the other users receive it unchanged.
     */
    public interface CallbackDelegate {
        void call();
    }

    /**
     * Callbacks for the four-argument showResourceInfo, called from its OK and close listeners
     * just before the click sound plays.
     */
    public interface ResourceInfoDelegate {
        void onButtonClose();

        void onButtonOk();
    }

    /**
     * Shows a one-button warning with no listener, so pressing the button runs nothing from this
     * class.
     */
    public static void showCantCompleteAlert() {
        String error = CCDirector.sharedDirector().getActivity().getString(R.string.cantCompleteOperationError);

        AlertLayer.showAlert(CCDirector
                .sharedDirector().getActivity().getString(R.string.warningTitleText), error,
                CCDirector.sharedDirector().getActivity().getString(
                        R.string.buttonOkText), null);

    }

    /**
     * In landscape the button offers a deposit and opens a purchase window; in portrait it becomes
     * a plain OK with no listener.
     */
    public static void showNotEnoughMoneyAlert(int paymentType) {

        String textTitle = CCDirector.sharedDirector().getActivity()
                .getString(R.string.warningTitleText);
        String textMessage = CCDirector.sharedDirector().getActivity()
                .getString(R.string.notEnoughMoney1Error);
        String textButton = CCDirector.sharedDirector().getActivity()
                .getString(R.string.depositMoneyText);
        AlertLayer.OnClickListener ok = null;
        // The purchase windows are opened only in landscape; in portrait ok stays null.
        if (WindowsManager.orientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (paymentType == TYPE_DOLLARS) {
                ok = new AlertLayer.OnClickListener() {

                    @Override
                    public void onClick() {
                        PurchaseWindow.showWithDollars();
                    }
                };

            } else {
                ok = new AlertLayer.OnClickListener() {

                    @Override
                    public void onClick() {
                        PurchaseWindow.showWithPiastres();
                    }
                };

            }
        } else {
            // Replaces the deposit label so the portrait button only acknowledges the message.
            textButton = Game
                    .getStringById(R.string.buttonOkText);
        }
        AlertLayer.showAlert(textTitle, textMessage, textButton, ok, null, null);
    }

    /**
     * Shows one of three escalating messages for level 1 to 3, but only while the level does not
     * exceed the configured threshold; for example, with threshold 2, level 2 shows the second
     * message and level 3 shows nothing.
     */
    public static void showTimeCheatWarning(int level) {

        // The global config must hold an Integer under this key; a missing entry fails when it is
        // unboxed.
        int timecheatThreshold = (Integer)ServiceLocator.getGlobalConfig().get("timecheatThreshold");

        int timecheatMessageIds[] = {R.string.soc_timecheatMessage1, R.string.soc_timecheatMessage2, R.string.soc_timecheatMessage3};
        // The level bounds keep level-1 inside the three-element id array; 0, negatives and values
        // above 3 show nothing.
        if (level > 0 && level <= 3 && level <= timecheatThreshold)
        {
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.warningTitleText),
                    CCDirector.theApp.getString(timecheatMessageIds[level-1]),
                    CCDirector.theApp.getString(R.string.buttonCloseText),
                    null);
        }
    }

    /**
     * Uses the default error text and the two-button variant with no extra callback.
     */
    public static void showNotEnoughResourcesAlert() {

        showNotEnoughResourcesAlert(null, true);
    }

    /**
     * Looks up the default error text and forwards it; callback runs only in the two-button form.
     */
    public static void showNotEnoughResourcesAlert(
            final AlertLayer.OnClickListener callback,
            boolean isEpicDanceAction) {
        String notEnoughResourcesError = Game
                .getStringById(R.string.notEnoughResourcesError);

        showNotEnoughResourcesAlert(callback, isEpicDanceAction, notEnoughResourcesError);
    }

    /**
     * With isEpicDanceAction true the alert offers Buy and Close; with false it shows a single
     * Close button and callback is never invoked.
     */
    public static void showNotEnoughResourcesAlert(
            final AlertLayer.OnClickListener callback,
            boolean isEpicDanceAction, String notEnoughResourcesErrorStr) {
        String textTitle = CCDirector.theApp.getString(R.string.warningTitleText);
        String textMessage = notEnoughResourcesErrorStr;
        String textButtonOk = CCDirector.theApp.getString(R.string.buttonBuyText);
        String textButtonCancel = CCDirector.theApp.getString(R.string.buttonCloseText);
        // The shop panel is opened at tab 7 before callback runs, so the callback sees the shop
        // already open.
        AlertSingleLayer.OnClickListener ok = new AlertSingleLayer.OnClickListener() {

            @Override
            public void onClick() {
                MainScene.instance().getShopPanel().showAtTab(7);
                if (callback != null)
                    callback.onClick();
            }
        };
        if (isEpicDanceAction) {
            AlertSingleLayer.showAlert(textTitle, textMessage, textButtonOk, ok,
                    textButtonCancel, null);
        } else {
            AlertSingleLayer.showAlert(textTitle, textMessage, textButtonCancel, null);
        }
    }

    /**
     * Offers to refill energy for the configured premium price; the message resource receives the
     * price as its format argument.
     */
    private static void showEnergyAlert(final int messageId) {
        // Read once when the alert is built, so the price charged on OK is the one shown in the
        // message even if the config changes meanwhile.
        int energyRestorePrice = (Integer) ServiceLocator.getGlobalConfig().get("energyRestorePrice");

        Resources res = CCDirector.sharedDirector().getActivity()
                .getResources();
        String textTitle = res.getString(R.string.warningTitleText);
        String textMessage = res.getString(messageId, energyRestorePrice);
        String textButtonOk = res.getString(R.string.refillText);
        String textButtonCancel = res.getString(R.string.buttonCancelText);
                AlertSingleLayer.showAlert(textTitle, textMessage,
                        textButtonOk, new AlertSingleLayer.OnClickListener() {

                            @Override
                            public void onClick() {
                                ProfileStateSevice ps = ServiceLocator.getProfileState();
                                // Affordability is checked before anything is deducted, so a
                                // failed check changes no state and leads to the piastre purchase
                                // prompt.
                                if (ps.canApplyMoney2(-energyRestorePrice)) {
                                    LogManager.instance().logEvent("egi",
                                            "type", "action",
                                            "cost", energyRestorePrice,
                                            "itemId", "energyRefill");
                                    // A negative amount deducts; for example, a price of 10 lowers
                                    // the premium balance by 10 before energy is refilled.
                                    ps.applyMoney2(-energyRestorePrice);
                                    ps.refillEnergy();

                                    // Only the first active event of this type is updated; when
                                    // none is active the refill still happens and no total is
                                    // kept.
                                    ArrayList<Event> events = ServiceLocator.getEvents()
                                            .getActiveEventArrayByType("chestPursuit", false);
                                    Event event = null;

                                    if(events.size() > 0){
                                        event = events.get(0);
                                    }

                                    if(event != null) {
                                        int totalMoney2ForEnergy = 0;

                                        HashMap<String, Object> options = event.getOptions();

                                        // The running total starts at 0 when the option is absent;
                                        // for example, a stored 20 plus a price of 10 is written
                                        // back as 30.
                                        if (options.containsKey("totalMoney2ForEnergy"))
                                            totalMoney2ForEnergy = (Integer)options.get("totalMoney2ForEnergy");

                                        totalMoney2ForEnergy += energyRestorePrice;

                                        event.getOptions().put("totalMoney2ForEnergy", totalMoney2ForEnergy);
                                    }
                                } else {
                                    // Falls back to the piastre "not enough money" alert, which in
                                    // landscape opens the piastre purchase window.
                                    showNotEnoughMoneyAlert(TYPE_PIASTRES);
                                }
                            }
                        }, null, textButtonCancel, null, null, null, false, 0, true);
    }

    /**
     * Like showEnergyAlert, but shown at most once at a time and reporting each outcome to
     * alertDelegate, which may be null.
     */
    public static void showSpecialEnergyAlert(final int messageId, final AlertDelegate alertDelegate) {
        // A call made while an earlier special alert is still open is dropped without any delegate
        // call.
        if (energyWarningShowed)
            return;

        energyWarningShowed = true;

        // Read once and captured by the OK listener, so the charged price matches the one in the
        // message.
        final int energyRestorePrice = (Integer) ServiceLocator.getGlobalConfig().get("energyRestorePrice");

        Resources res = CCDirector.sharedDirector().getActivity()
                .getResources();
        String textTitle = res.getString(R.string.warningTitleText);
        String textMessage = res.getString(messageId, energyRestorePrice);
        String textButtonOk = res.getString(R.string.refillText);
        String textButtonCancel = res.getString(R.string.buttonCancelText);

        // Each of the three listeners clears the flag first, so a new special alert may be shown
        // as soon as any button has been handled.
        AlertLayer.OnClickListener onClickCancel = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                energyWarningShowed = false;

                if (alertDelegate != null) {
                    alertDelegate.onCancel();
                }
            }
        };

        AlertLayer.OnClickListener onClickClose = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                energyWarningShowed = false;

                if (alertDelegate != null) {
                    alertDelegate.onButtonClose();
                }
            }
        };

        // On success the delegate's onButtonOk runs before the balance is deducted and energy
        // refilled.
        AlertLayer.OnClickListener onClickOk = new AlertLayer.OnClickListener() {

            @Override
            public void onClick() {
                energyWarningShowed = false;

                ProfileStateSevice ps = ServiceLocator.getProfileState();
                if (ps.canApplyMoney2(-energyRestorePrice)) {
                    if (alertDelegate != null) {
                        alertDelegate.onButtonOk();
                    }

                    LogManager.instance().logEvent("egi",
                            "type", "action",
                            "cost", energyRestorePrice,
                            "itemId", "energyRefill");
                    ps.applyMoney2(-energyRestorePrice);
                    ps.refillEnergy();

                    // Same running-total update as in showEnergyAlert: the first active
                    // chestPursuit event's total is raised by the price.
                    ArrayList<Event> events = ServiceLocator.getEvents()
                            .getActiveEventArrayByType("chestPursuit", false);
                    Event event = null;

                    if(events.size() > 0){
                        event = events.get(0);
                    }

                    if(event != null) {
                        int totalMoney2ForEnergy = 0;

                        HashMap<String, Object> options = event.getOptions();

                        if (options.containsKey("totalMoney2ForEnergy"))
                            totalMoney2ForEnergy = (Integer)options.get("totalMoney2ForEnergy");

                        totalMoney2ForEnergy += energyRestorePrice;

                        event.getOptions().put("totalMoney2ForEnergy", totalMoney2ForEnergy);
                    }
                } else {
                    // The flag was already cleared above, so a new special alert can open while
                    // this follow-up alert is shown.
                    String textTitle = Game.getStringById(R.string.warningTitleText);
                    String textMessage = Game.getStringById(R.string.notEnoughMoney1Error);
                    String textButtonOk = Game.getStringById(R.string.buttonOkText);

                    // Here onButtonOk is still called although no refill took place, so a delegate
                    // cannot tell the two OK outcomes apart by this call alone.
                    AlertLayer.OnClickListener onClickOk = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            if (alertDelegate != null) {
                                alertDelegate.onButtonOk();
                            }
                        }
                    };

                    AlertLayer.OnClickListener onClickClose = new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            if (alertDelegate != null) {
                                alertDelegate.onButtonClose();
                            }
                        }
                    };

                    AlertLayer.showAlert(textTitle, textMessage,
                            textButtonOk, onClickOk,
                            null, onClickClose);
                }
            }
        };

        // The labelled OK and Cancel buttons get onClickOk and onClickClose, and onClickCancel is
        // passed as the last listener.
        AlertLayer.showAlert(textTitle, textMessage,
                textButtonOk, onClickOk,
                textButtonCancel, onClickClose, onClickCancel);
    }

    /**
     * Both energy alerts share showEnergyAlert and differ only in the message resource that
     * receives the price.
     */
    public static void showNotEnoughActionEnergyAlert() {
        showEnergyAlert(R.string.notEnoughActionEnergyError);
    }

    public static void showFillActionEnergyAlert() {
        showEnergyAlert(R.string.refillActionEnergyText);
    }

    /**
     * Builds the award window for an achievement id: picks its image, builds the text from string
     * resources, scales the rewards by any active buff, then plays one of five fanfares at random.
     */
    public static void showAchievement(String id) {
        if (suppressAchiWindow)
            return;

        AchievementsLogic.AchievementInfo  info = AchievementsLogic.sharedLogic().infoForAchievement(id);
        boolean isUnlocked = AchievementsLogic.sharedLogic().isUnlocked(id);
        int currentLevel = 1;
        int maxLevel = 1;

        // Achievements without a group are treated as single-level (1 of 1), which keeps any
        // trailing digit in the image name.
        if (info.group != null)
        {
            currentLevel = info.level;
            maxLevel = AchievementsLogic.sharedLogic().getMaxLevel(info.group);
        }

        // Image name drops the trailing level digit of multi-level achievements, keeping any "_partN" suffix
        Bitmap bitmap;
        String imageName = id;
        // The id must have at least five characters, otherwise substring throws.
        String suffix = id.substring(id.length()-5, id.length());
        if(suffix.equals("part1") || suffix.equals("part2") || suffix.equals("part3")) {
            // For example, id "hunter3_part2" with maxLevel 4 becomes "hunter3", then "hunter",
            // then "hunter_part2"; six characters are cut so the underscore goes with "part2".
            imageName = imageName.substring(0, id.length()-6);

            String numbersSuffix = imageName.substring(imageName.length()-1, imageName.length());

            if (AndroidHelpers.isNumeric(numbersSuffix) && maxLevel > 1) {
                imageName = imageName.substring(0, imageName.length() - 1);
            }
            imageName += "_" + suffix;
        } else {
            // For example, id "builder2" with maxLevel 3 gives image "builder"; with maxLevel 1
            // the digit stays and the image is "builder2".
            String numbersSuffix = id.substring(id.length()-1, id.length());
            imageName = id;
            if (AndroidHelpers.isNumeric(numbersSuffix) && maxLevel > 1) {
                imageName = imageName.substring(0, imageName.length()-1);
            }
        }

        bitmap = AchievementsLogic.sharedLogic().createAchiBitmap(imageName, currentLevel, maxLevel, isUnlocked);
        Resources res = CCDirector.theApp.getResources();
        // getIdentifier returns 0 when no "achi_<id>_info" string exists, which selects the
        // caption-and-description branch.
        int index = res.getIdentifier("achi_" + id + "_info", "string",
                CCDirector.theApp.getPackageName());
        String text = "";
        // If getString succeeds but the format fails, the catch leaves text holding the
        // unformatted string.
        if(index != 0){
            try{
                text = res.getString(index);
                text = String.format(text, info.value);
            }
            catch(Exception e){
                Log.e("AchievementWindow", "lost info");
            }
        }
        else{
            // A missing caption or description gives id 0, getString throws and the catch leaves
            // text empty, so only the "you gain" line is shown.
            try{
                int idCaption = res.getIdentifier("achi_" + id + "_caption", "string",
                        CCDirector.theApp.getPackageName());
                String caption = res.getString(idCaption);
                int idDescription = res.getIdentifier("achi_" + id + "_desc", "string",
                        CCDirector.theApp.getPackageName());
                String description = res.getString(idDescription);
                // Caption and description are combined first, then formatted again so placeholders
                // inside either of them receive info.value.
                text = String.format("%s\n(%s)", caption, description);
                text = String.format(text, info.value);
            }
            catch(Exception e){
                Log.e("AchievementWindow", "lost info");
            }
        }
        // The reward line is appended in every case, even when the lookups above failed.
        text += "\n"+ res.getString(R.string.youGainText);
        int exp = info.exp;
        int money1 = info.money1;
        int money2 = info.money2;
        String bonusParamNames = null;
        // A multiplier of 0 or below leaves the rewards unchanged and bonusParamNames null.
        float multiplier = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_and_money_for_achivs_buff");
        if (multiplier > 0) {
            // Compound assignment truncates to int: money1 50 and multiplier 1.5 give 75, exp 33
            // gives 49; money2 is never scaled.
            money1 *= multiplier;
            exp *= multiplier;

            bonusParamNames = "money1AndExp";
        }

        AwardsWindow.showAchievement(bitmap, text, money1, money2, exp, id, bonusParamNames);

        // Math.random is in [0, 1), so the index is 0 to 4 with equal chances; for example 0.63
        // gives 3.15, index 3, fanf_4.
        double rand_frac = Math.random();
        int res_idx = (int) (0 + (rand_frac * 5));
        int res_sound = R.raw.fanf_1;
        switch(res_idx)
        {
            case 0: res_sound = R.raw.fanf_1; break;
            case 1: res_sound = R.raw.fanf_2; break;
            case 2: res_sound = R.raw.fanf_3; break;
            case 3: res_sound = R.raw.fanf_4; break;
            case 4: res_sound = R.raw.fanf_5; break;
        }
        SoundSystem.playSound(res_sound);
    }

    /**
     * Shows a bonus window only when at least one amount is positive; a zero or negative pair
     * shows nothing.
     */
    public static void showBonus(String type, int addMoney1, int addMoney2) {

        if (addMoney1 > 0 || addMoney2 > 0) {
            // The type is lowercased for the image path but used as given in the string key:
            // "Daily" gives "bonus/bonus_daily.png" and the key "bonusDailyText".
            String bitmapPath = "bonus/bonus_" + type.toLowerCase() + ".png";
            Resources res = CCDirector.theApp.getResources();
            int index = res.getIdentifier("bonus" + type + "Text", "string",
                    CCDirector.theApp.getPackageName());
            // When no such string exists getIdentifier returns 0 and getString throws
            // Resources.NotFoundException, which is not caught here.
            String text = res.getString(index);
            BonusesWindow.showBonus(bitmapPath, text, addMoney1, addMoney2);
        }
    }

    /**
     * Maps an avatar number in text form to a face drawable; null and any number outside 1 to 8
     * give face0.
     */
    public static int avatarId(String avatar) {
        if (avatar == null)
            return R.drawable.face0;

        // Text that is not an integer makes parseInt throw NumberFormatException, which reaches
        // the caller.
        int avatarId = Integer.parseInt(avatar);

        switch (avatarId) {
        case 1:
            return R.drawable.face1;
        case 2:
            return R.drawable.face2;
        case 3:
            return R.drawable.face3;
        case 4:
            return R.drawable.face4;
        case 5:
            return R.drawable.face5;
        case 6:
            return R.drawable.face6;
        case 7:
            return R.drawable.face7;
        case 8:
            return R.drawable.face8;
        }
        return R.drawable.face0;
    }

    public static void setSuppressAchiWindow(boolean suppress) {
        suppressAchiWindow = suppress;
    }

    /**
     * Maps 0 to 7 to the framed face drawables; null and any other value give the unframed face0.
     */
    public static int avatarWithFrameId(String avatar) {
        if (avatar == null)
            return R.drawable.face0;

        // The value is converted by AndroidHelpers.getIntValue instead of parseInt, so text
        // handling follows that helper.
        switch (AndroidHelpers.getIntValue(avatar)) {
              case 0:
                  return R.drawable.face0_frame;
              case 1:
                  return R.drawable.face1_frame;
              case 2:
                  return R.drawable.face2_frame;
              case 3:
                  return R.drawable.face3_frame;
              case 4:
                  return R.drawable.face4_frame;
              case 5:
                  return R.drawable.face5_frame;
              case 6:
                  return R.drawable.face6_frame;
              case 7:
                  return R.drawable.face7_frame;
              }


        return R.drawable.face0;
    }

    /**
     * Forwards with no delRes; InfoWindowWithResources does the actual work.
     */
    public static void showInfoWindowWithResources(ArrayList<HashMap<String, Object>> incomeCosts,
                                                  String title,
                                                  String description,
                                                  int mode) {

        showInfoWindowWithResources(incomeCosts, title,
                description, mode, null);
    }

    public static void showInfoWindowWithResources(ArrayList<HashMap<String, Object>> incomeCosts,
                                                   String title,
                                                   String description,
                                                   int mode,
                                                   String delRes) {
        InfoWindowWithResources.show(incomeCosts, title, description, mode, delRes);
    }

    /**
     * Shows a one-button info alert with an image; both listeners only play the click sound.
     */
    public static void showInfoWindow(final String title,
                                      final String description, final String info,
                                      final Bitmap imageBitmap) {
        Activity activity = CCDirector.sharedDirector().getActivity();

        // The AlertLayer is constructed inside the runnable so it is created on the UI thread,
        // whatever thread called this method.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // info is passed in the position where showResourceInfo passes its OK button
                // label.
                AlertLayer al = new AlertLayer(title, description, info,
                        new AlertLayer.OnClickListener() {

                            @Override
                            public void onClick() {
                                SoundSystem.playSound(R.raw.mouse_click);
                            }
                        }, null, null, new AlertLayer.OnClickListener() {

                    @Override
                    public void onClick() {
                        SoundSystem.playSound(R.raw.mouse_click);
                    }
                }, false, null);
                // The image is set after construction, on the same UI-thread run.
                al.setImage(imageBitmap);
            }
        });
    }

    public static void showResourceInfo(String id) {
        showResourceInfo(id, null, true);
    }

    /**
     * Identical to showResourceInfo(id): both show the owned count.
     */
    public static void showResourceInfoWithCount(String id) {
        showResourceInfo(id, null, true);
    }

    /**
     * Builds the effect line for a typed weapon from its value map; returns "" when there are no
     * values or the type is not handled below.
     */
    public static String getWeaponValuesText(String resource_id){

        String result = "";
        HashMap< String, String > values = ServiceLocator.getProfileState().getResourceManager().getWeaponValues(resource_id);

        if(values != null) {
            // The type must be non-null here, since it is compared with equals.
            String type = ServiceLocator.getProfileState().getResourceManager().getWeaponType(resource_id);

            String format = Game.getStringById("resource_" + resource_id + "_value_text");

            // The values are strings placed into the "resource_<id>_value_text" format; for
            // example, a "vampiric" weapon fills three placeholders with min_damage, max_damage
            // and lifesteal in that order.
            if (type.equals("rebound") || type.equals("mass_damage")) {
                result = String.format(format, values.get("min_damage"), values.get("max_damage"));
            } else if (type.equals("vampiric")) {
                result = String.format(format, values.get("min_damage"), values.get("max_damage"), values.get("lifesteal"));
            } else if (type.equals("random_heal") || type.equals("self_heal") || type.equals("all_heal")) {
                result = String.format(format, values.get("min_heal"), values.get("max_heal"));
            }

            else if (type.equals("self_shield") || type.equals("damage_reduce")) {
                result = String.format(format, values.get("reduce_damage"), values.get("hits"));
            } else if (type.equals("damage_increase")) {
                result = String.format(format, values.get("increase_damage"), values.get("hits"));
            }
        }

        return result;
    }

    public static void showResourceInfo(String id, String message, boolean showCount) {
        showResourceInfo(id, message, showCount, null);
    }

    /**
     * Builds the info text for a resource, then shows an alert with its large icon on the UI
     * thread; the delegate hears the OK and close buttons.
     */
    public static void showResourceInfo(String id, String message, boolean showCount, final ResourceInfoDelegate resourceInfoDelegate) {
        final Activity activity = CCDirector.sharedDirector().getActivity();

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        String description = "";
        // The name is used as a fallback so the description is never left empty.
        if (resourceManager.resourceHasDescription(id))
            description = resourceManager.getResourceDescription(id);
        else {
            description = resourceManager.resourceName(id);
        }

        // A PvP weapon without a weapon type gets the default effect text on a new line.
        if (resourceManager.isPvPWeapon(id) && !resourceManager.containsWeaponType(id)) {
            String defaultWeaponDescription = Game.getStringById(R.string.default_weapon_effect_text);
            description += "\n";
            description += defaultWeaponDescription;
        }

        String fullDescription = description;

        // Exactly one effect line is chosen: a special damage description with the damage in bold,
        // else the typed values text, else the generic damage count.
        if(resourceManager.isWeapon(id)) {

            String effect = "";

            if (resourceManager.getWeaponSpecialDamageDescription(id) != null) {

                effect = Game.getStringById(resourceManager.getWeaponSpecialDamageDescription(id))
                        + ": <b>" + resourceManager.getWeaponDamage(id)
                        + " </b>";

            } else if(resourceManager.containsWeaponType(id)){
                effect = getWeaponValuesText(id);
            } else {
                effect = String.format(Game.getStringById(R.string.damage_count_text_string),
                        resourceManager.getWeaponDamage(id));
            }

            // An empty effect, for example from an unhandled weapon type, leaves the description
            // without a second line.
            if(!effect.equals("")) {
                fullDescription = String.format("%s\n%s", description, effect);
            }
        }

        // For a battery the description itself is the format string, and the roll energy amount
        // fills its placeholder; this starts again from description, so an effect line built above
        // is not kept.
        if(resourceManager.resourceCustomData(id) != null && String.valueOf(resourceManager.resourceCustomData(id).get("type")).equals("battery")){
            int energyAmount = resourceManager.getRollEnergyAmount(id);
            int addValue = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "add");
            float multValue = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", "mult") / 100.0f;
            // When any add or mult roll energy buff is active the amount is wrapped in a coloured
            // font tag; only whether the values are zero matters here, not their size.
            if (addValue == 0 && multValue == 0) {
                fullDescription = String.format(description, String.format("<b>%1$s</b>", String
                        .valueOf(energyAmount)));
            } else {
                fullDescription = String.format(description, String.format(
                        "<font color='#0E760E'><b>%1$s</b></font>",
                        String.valueOf(energyAmount)));
            }
        }

        // An explicit message replaces all of the built text, while the title, icon and count are
        // still shown.
        if(message != null){
            fullDescription = message;
        }

        String rescount = null;
        // With showCount false, null is passed so the alert shows no count line.
        if (showCount) {
            rescount = Game.getStringById(R.string.youHaveTextText) + " " + ServiceLocator.getProfileState().getResourceManager().resourceCount(id);
        }
        Resources resources = activity.getResources();

        final String strInfo = resources.getString(R.string.buttonOkText);
        final String titleText = Game.getStringById(resourceManager.resourceName(id));

        final String bitmapPath = "icons/" + resourceManager.resourceIconLarge(id);
        final Bitmap imageBitmap = ServiceLocator.getContentService().getImage(bitmapPath);
        // Without the large icon nothing is shown and no delegate method is ever called.
        if (imageBitmap == null) {
            Log.e("WindowUtils", "Can't find icon for" + id);
            return;
        }

        // Final copies are needed because the anonymous runnable can only capture effectively
        // final locals.
        final String description2 = fullDescription;
        final String strCount = rescount;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertLayer al = new AlertLayer(titleText, description2, strInfo,
                        new AlertLayer.OnClickListener() {

                            @Override
                            public void onClick() {
                                // The delegate runs before the click sound plays.
                                if (resourceInfoDelegate != null)
                                    resourceInfoDelegate.onButtonOk();
                                SoundSystem.playSound(R.raw.mouse_click);
                            }
                        }, null, null, new AlertLayer.OnClickListener() {

                            @Override
                            public void onClick() {
                                if (resourceInfoDelegate != null)
                                    resourceInfoDelegate.onButtonClose();
                                SoundSystem.playSound(R.raw.mouse_click);
                            }
                }, false, strCount);
                al.setImage(imageBitmap);
            }
        });
    }

    /**
     * Shows an info alert for a blueprint with a fixed icon; the OK listener does nothing.
     */
    public static void showBlueprintInfo(final String id) {
        final Activity activity = CCDirector.sharedDirector().getActivity();

        ServiceLocator.getProfileState().getResourceManager();
        // The id is looked up as a string key and its text fills the shared blueprint description
        // format.
        String description = String.format(Game.getStringById("resources_" + "blueprint" + "_description"), Game.getStringById(id));

        Resources resources = activity.getResources();
        final String strInfo = resources.getString(R.string.buttonOkText);
        final String titleText = resources.getString(R.string.infoTitleText);


        // Every blueprint uses this same icon; if it fails to load, nothing is shown.
        final String bitmapPath = "icons/resources/blueprint/aqua_price.png";
        final Bitmap imageBitmap = ServiceLocator.getContentService().getImage(bitmapPath);
        if (imageBitmap == null) {
            Log.e("WindowUtils", "Can't find icon for " + id);
            return;
        }

        final String description2 = description;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertLayer al = new AlertLayer(titleText, description2, strInfo,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                            }
                        }, null, null, null,
                        false, null);
                al.setImage(imageBitmap);
            }
        });
    }

    /**
     * Tells how many parts are needed for the blueprint named by strResID; for example, countNeed
     * 3 fills the first placeholder with 3 and the blueprint name fills the second.
     */
    public static void showBlueprintPartInfo(final String strResID, int countNeed) {
        final Activity activity = CCDirector.sharedDirector().getActivity();

        String description = Game.getStringById(R.string.blueprintDescription);
        String blueprintName = ServiceLocator.getProfileState().getBlueprintManager().getBlueprintName(strResID);
        description = String.format(description, countNeed, blueprintName);

        Resources resources = activity.getResources();
        final String strInfo = resources.getString(R.string.buttonOkText);
        final String titleText = resources.getString(R.string.infoTitleText);


        final String bitmapPath = "icons/resources/blueprint/aqua_price.png";
        final Bitmap imageBitmap = ServiceLocator.getContentService().getImage(bitmapPath);
        if (imageBitmap == null) {
            Log.e("WindowUtils", "Can't find icon for " + strResID);
            return;
        }

        final String description2 = description;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertLayer al = new AlertLayer(titleText, description2, strInfo,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                            }
                        }, null, null, null,
                        false, null);
                al.setImage(imageBitmap);
            }
        });

    }

    /**
     * Pure forwards to the dedicated window classes, keeping these dialogs reachable from this
     * class.
     */
    public static void showEnchantAcceptOrRemoveWindow(final String resourceId, final boolean accept, final CallbackDelegate callbackDelegate) {
        EnchantAcceptOrRemoveWindow.show(resourceId, accept, callbackDelegate);
    }

    public static void showRecipeInfoWindow(final String resourceId, final boolean accept, final CallbackDelegate callbackDelegate) {
        RecipeInfoWindow.show(resourceId, accept, callbackDelegate);
    }

    public static void showDeBuffAlert() {
        showDeBuffAlert(null);
    }

    /**
     * Shows the debuff warning only while a debuff is active; action runs from the close button.
     */
    public static void showDeBuffAlert(AlertLayer.OnClickListener action) {
        if (ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable()) {
            String header = Game.getStringById(R.string.warningTitleText);
            String btn_ok = Game.getStringById(R.string.buttonCloseText);

            // Energy and staff lines are added only for the debuffs that are active, each ending
            // in a newline, ahead of the common line.
            String energy = ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnergyEnable() ?
                    Game.getStringById("debuff_alert_energy") + "\n" : "";

            String staff = ServiceLocator.getProfileState().getBuffsManager().isDeBuffStaffEnable() ?
                    Game.getStringById("debuff_alert_staff") + "\n" : "";

            // The common line is filled with the experience and collect-time values from the buffs
            // manager.
            String common = String.format(Game.getStringById("debuff_alert_common"), ServiceLocator.getProfileState().getBuffsManager().deBuffExp(),
                    ServiceLocator.getProfileState().getBuffsManager().deBuffCollectTime());

            String text = energy + staff + common;
            text = Game.getStringById(text);

            AlertLayer.showAlert(header, text, btn_ok, action, null, null);
        } else {
            if (ServiceLocator.getProfileState().getBuffsManager().isDeBuffEnable())
                ServiceLocator.getProfileState().getBuffsManager().setDeBuffAlertOn(false);
        }
    }

    /**
     * Shows a one-button error alert whose text is chosen by code.
     */
    public static void showError(final int code) {
        String header = Game.getStringById(R.string.warningTitleText);
        String btn_ok = Game.getStringById(R.string.buttonOkText);

        String error = "error";
        switch (code) {
            case NO_INTERNET_CONNECTION:
                error = Game.getStringById(R.string.errorInternet);
                break;
            case ERROR_GETTING_PRICES:
                error = Game.getStringById(R.string.errorConnection);
                break;
            // Falling into default changes nothing, because default only breaks.
            case NEED_UPDATE_GOOGLE_PLAY:
                error = Game.getStringById(R.string.update_google_play);
            default:
                break;
        }

        AlertLayer.showAlert(header, error, btn_ok, null);
    }

    /**
     * Forwards to ChestBonusCraftWindow with both callbacks and the price.
     */
    public static void showChestBonusCraftWindow(String bonusResource, CallbackDelegate firstCallbackDelegate, CallbackDelegate secondCallbackDelegate, int price) {
        ChestBonusCraftWindow.show(bonusResource, firstCallbackDelegate, secondCallbackDelegate, price);
    }

    /**
     * Builds a native Android dialog for a boss chest reward with close, first and second buttons;
     * each action button runs its delegate, then dismisses.
     */
    public static void showBossChestWindow(final String bonusResource,
                                           final CallbackDelegate delegateFirstButton,
                                           final CallbackDelegate delegateSecondButton) {
        Activity activity = CCDirector.sharedDirector().getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check and set run on the UI thread, so two quick calls cannot both pass
                // before the flag is set.
                if (bossChestWindowShowed)
                    return;

                bossChestWindowShowed = true;

                final Dialog dialog = new Dialog(CCDirector.sharedDirector().getActivity(), R.style.SettingsDialogTheme);

                dialog.setContentView(R.layout.boss_chest_info_view);

                ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

                String title = resourceManager.resourceName(bonusResource);
                final String description = resourceManager.resourceDesc(bonusResource);

                // Every way of closing the dialog goes through dismiss, so this listener is where
                // the flag is cleared.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        bossChestWindowShowed = false;
                    }
                });

                // Each listener keeps its own inAction flag, so repeated taps on the same button
                // before dismissal act only once.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    boolean inAction = false;
                    @Override
                    public void onClick(View arg0) {
                        if (inAction)
                            return;

                        inAction = true;

                        dialog.dismiss();
                    }
                };

                ((Button)dialog.findViewById(R.id.but_close)).setOnClickListener(onClickListener);
                ((TextView)dialog.findViewById(R.id.title)).setText(title);
                ((TextView)dialog.findViewById(R.id.info_text)).setText(description);

                TextView textView6 = (TextView) dialog.findViewById(R.id.textView6);
                TextView textView12 = (TextView) dialog.findViewById(R.id.TextView01);

                RelativeLayout layer2btn = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
                Button firstButton = (Button)dialog.findViewById(R.id.but_first);
                Button secondButton = (Button)dialog.findViewById(R.id.but_second);

                firstButton.setOnClickListener(new View.OnClickListener() {
                    boolean inAction = false;
                    @Override
                    public void onClick(View arg0) {
                        if (inAction)
                            return;

                        inAction = true;

                        // The delegate runs before the dialog is dismissed, so it runs while the
                        // dialog is still open.
                        if (delegateFirstButton != null)
                            delegateFirstButton.call();

                        dialog.dismiss();
                    }
                });

                secondButton.setOnClickListener(new View.OnClickListener() {
                    boolean inAction = false;
                    @Override
                    public void onClick(View arg0) {
                        if (inAction)
                            return;

                        inAction = true;

                        if (delegateSecondButton != null)
                            delegateSecondButton.call();

                        dialog.dismiss();
                    }
                });

                ImageView header_col = (ImageView)dialog.findViewById(R.id.imageView1);
                String bitmapName = resourceManager.resourceIconLarge(bonusResource);
                Bitmap image = ServiceLocator.getContentService().getImage("icons/" + bitmapName);
                // A missing icon leaves the layout's default image in place instead of stopping
                // the dialog.
                if(image != null)
                    header_col.setImageBitmap(image);

                dialog.show();
            }
        });
    }

    public static void showBlockWindow(String dots, BlockWindow.OnClickListener onClickListener) {
        // Any existing block window is hidden first so that only one is live. The new window is
        // created later on the GL view's thread, and the field is assigned only when that runnable
        // runs; a window created meanwhile by an earlier call is closed by the dismissal that
        // hideBlockWindow posts ahead of it.
        hideBlockWindow();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                // Closes a window created between the hide and this runnable, so at most one block
                // window stays open.
                if (blockWindow != null)
                    blockWindow.dismiss();
                // onClickListener and dots are captured from the method's parameters, which Java
                // requires to be effectively final.
                blockWindow = new BlockWindow(onClickListener, dots);
            }
        });
    }

    public static void hideBlockWindow() {
        // The field is read when the posted dismissal runs, after any creation runnable posted
        // before it, so a window still being created is dismissed too.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                if (blockWindow != null)
                    blockWindow.dismiss();
                // Clearing the field lets the next showBlockWindow create a window without a stale
                // dismiss.
                blockWindow = null;
            }
        });
    }

    /**
     * Shows a limit warning with a custom message or, when it is null, empty or the literal text
     * "null", the default limit text.
     */
    public static void showResourceMaxLimitWindow(String strMessage) {
        String header = Game.getStringById(R.string.warningTitleText);
        String body = ((strMessage == null || strMessage.equals("null") || strMessage.length() == 0) ?
                Game.getStringById(R.string.resource_max_count_limit_text) : strMessage);

        String btn_ok = Game.getStringById(R.string.buttonOkText);
        // The OK label is passed as the fifth argument, with null where other calls give the first
        // button's label.
        AlertLayer.showAlert(header, body, null, null, btn_ok, null);
    }

    /**
     * Both message warnings share the error title and close button and differ only in the message
     * resource.
     */
    public static void ShowEmptyMessageWarning(){
        Resources resources = CCDirector.sharedDirector().getActivity()
                .getResources();
        String textTitle = resources.getString(R.string.error);
        String textMessage = resources.getString(R.string.empty_message);
        String textButton = resources.getString(R.string.buttonCloseText);
        AlertLayer.showAlert(textTitle, textMessage, textButton, null);
    }

    public static void ShowTooLongMessageWarning(){
        Resources resources = CCDirector.sharedDirector().getActivity()
                .getResources();
        String textTitle = resources.getString(R.string.error);
        String textMessage = resources.getString(R.string.messageTooLongText);
        String textButton = resources.getString(R.string.buttonCloseText);
        AlertLayer.showAlert(textTitle, textMessage, textButton, null);
    }

    /**
     * Scrolls a paged horizontal list back by one page, or snaps back to the current page's start,
     * then greys out whichever arrow has reached its end.
     */
    public static void actionArrowLeft(HorizontalScrollView scrollView, LinearLayout container, ImageView leftArrow, ImageView rightArrow) {
        int currScroll = scrollView.getScrollX();
        if (container.getChildCount() > 0) {
            // Saturation 0 turns the arrow image grey; a null filter restores its colours.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Page width is the first child's width, so all children are assumed to be equally
            // wide and already laid out; a width of 0 would make the modulo throw
            // ArithmeticException.
            int pageWidth = container.getChildAt(0).getWidth();
            // With page width 200: scroll 450 gives remainder 50 and snaps to 400; scroll 400
            // moves a full page to 200; scroll 0 does not move.
            int ost = currScroll % pageWidth;
            if (ost != 0) {
                scrollView.scrollTo(currScroll - ost, scrollView.getScrollY());
            } else if (ost == 0 && currScroll != 0) {
                scrollView.scrollTo(currScroll - pageWidth, scrollView.getScrollY());
            }

            // The position is read again after scrollTo because the scroll view may clamp the
            // requested value.
            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= pageWidth * container.getChildCount() - 30) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Scrolls a paged horizontal list forward to the next page boundary, then greys out whichever
     * arrow has reached its end.
     */
    public static void actionArrowRight(HorizontalScrollView scrollView, LinearLayout container, ImageView leftArrow, ImageView rightArrow) {
        int currScroll = scrollView.getScrollX();
        if (container.getChildCount() > 0) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            int pageWidth = container.getChildAt(0).getWidth();
            // The step is always 1 to pageWidth: with page width 200, scroll 450 steps 150 to 600
            // and scroll 400 steps a full 200 to 600.
            int ost = pageWidth - currScroll % pageWidth;
            if (ost != 0) {
                scrollView.scrollTo(currScroll + ost, scrollView.getScrollY());
            } else if (ost == 0 && currScroll != 0) {
                scrollView.scrollTo(currScroll + pageWidth, scrollView.getScrollY());
            }

            if (scrollView.getScrollX() == 0) {
                leftArrow.setColorFilter(filter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= pageWidth * container.getChildCount() - 3) {
                rightArrow.setColorFilter(filter);
                leftArrow.setColorFilter(null);
            } else {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

}
