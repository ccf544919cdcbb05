/*
 * Shows a modal window for one quest stage: a title and reward icon from the quest's custom info,
 * the money1, money2 and experience rewards, and one row per quest condition with progress, an
 * icon and a button that buys completion of that condition with money2. The static show() blocks
 * touch dispatch, pauses the director and posts construction to the UI thread. The constructor
 * stores quest and finish flag in Params before building the dialog. Buying a condition charges
 * the profile, completes the condition on the quest and rebuilds the rows. Dismissal clears the
 * single-instance flag and, only when the finish flag is set, grants the rewards and spawns
 * clickable drops.
 */
package com.garsanex.android.island.ui.universal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class UniversalEventStageWindow extends WindowDialog {


    /**
     * Keeps show() to one window at a time; set before construction is posted, cleared in
     * initDialogFail and in the private dismiss().
     */
    private static boolean sShowed = false;

    private Quest mQuest;
    private boolean mFinish;

    /**
     * When a window is already up, this returns before touching input dispatch or the director, so
     * they are not blocked or paused twice.
     */
    public static void show(Quest _quest, boolean _finish){
        if(sShowed)
            return;

        sShowed = true;
        //блок графического ввода
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        //пауза
        CCDirector.sharedDirector().pause();

        // View.post runs the constructor on the UI thread, which dialogs need, whatever thread
        // called show().
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new UniversalEventStageWindow(_quest, _finish);
            }
        });

    }

    /**
     * Carries the constructor arguments until createLandScapeDialog copies them into mQuest and
     * mFinish.
     */
    private class Params {
        public Quest _quest;
        public boolean _finish;
        public Params(Quest quest, boolean finish) {
            _quest = quest;
            _finish = finish;
        }
    }
    private Params mParams;

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the flag lets a later show() try again after a failed build.
        sShowed = false;
    }

    public void createLandScapeDialog(){
        dialog().setContentView(R.layout.universal_event_stage_view);
        mQuest = mParams._quest;
        mFinish = mParams._finish;

        // Every way the dialog closes, whether by the close button, the OK button or buying the
        // last condition, ends up in the private dismiss(), so rewards are applied exactly here.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismiss();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        final Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        TextView titleText = (TextView)dialog().findViewById(R.id.titleTextView);
        titleText.setText(mQuest.getStageTitle());

        ImageView icon = (ImageView)dialog().findViewById(R.id.rewardIconImage);

        // When custom info exists, the reward icon is loaded from prefix plus rewardIcon, with the
        // prefix defaulting to empty, and the title is replaced by its questTitle entry.
        HashMap<String, Object> info = mQuest.customInfo();
        if (info != null) {
            String rewardIcon = (String) info.get("rewardIcon");
            String rewardIconPrefix = "";
            if (info.containsKey("rewardIconPrefix")) {
                rewardIconPrefix = (String) info.get("rewardIconPrefix");
            }

            try {
                Bitmap data = ServiceLocator.getContentService().getImage(rewardIconPrefix + rewardIcon);
                icon.setImageBitmap(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            titleText.setText((String)info.get("questTitle"));
        }

        final ImageView rewardMoney1Image = (ImageView) dialog().findViewById(R.id.rewardMoney1Image);
        final TextView rewardMoney1Text = (TextView) dialog().findViewById(R.id.rewardMoney1Text);

        final ImageView rewardExpImage = (ImageView) dialog().findViewById(R.id.rewardExpImage);
        final TextView rewardExpText = (TextView) dialog().findViewById(R.id.rewardExpText);

        final ImageView rewardMoney2Image = (ImageView) dialog().findViewById(R.id.rewardMoney2Image);
        final TextView rewardMoney2Text = (TextView) dialog().findViewById(R.id.rewardMoney2Text);

        // All three reward slots start hidden, and only the slots named in the rewards list are
        // shown below.
        rewardMoney1Image.setVisibility(View.GONE);
        rewardMoney1Text.setVisibility(View.GONE);

        rewardExpImage.setVisibility(View.GONE);
        rewardExpText.setVisibility(View.GONE);

        rewardMoney2Image.setVisibility(View.GONE);
        rewardMoney2Text.setVisibility(View.GONE);

        ArrayList<HashMap<String, Object>> rewardsList = mQuest.isContainsReward();
        if(rewardsList != null){

            // Names are matched exactly against money1, money2 and exp, and any other name is
            // ignored. A repeated name fills the same slot again, so the last count wins.
            for(HashMap<String, Object> reward : rewardsList){
                String rewardName = (String) reward.get("name");
                int rewardCount = AndroidHelpers.getIntValue(reward.get("count"));

                if(rewardName.equals("money1")){
                    rewardMoney1Image.setVisibility(View.VISIBLE);
                    rewardMoney1Text.setVisibility(View.VISIBLE);
                    rewardMoney1Text.setText(rewardCount+"");
                    try {
                        Bitmap imageData = ServiceLocator.getContentService().getImage("big_money1.png");
                        rewardMoney1Image.setImageBitmap(imageData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(rewardName.equals("money2")){
                    rewardMoney2Image.setVisibility(View.VISIBLE);
                    rewardMoney2Text.setVisibility(View.VISIBLE);
                    rewardMoney2Text.setText(rewardCount+"");
                    try {
                        Bitmap imageData = ServiceLocator.getContentService().getImage("big_money2.png");
                        rewardMoney2Image.setImageBitmap(imageData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(rewardName.equals("exp")){
                    rewardExpImage.setVisibility(View.VISIBLE);
                    rewardExpText.setVisibility(View.VISIBLE);
                    rewardExpText.setText(rewardCount+"");
                    try {
                        Bitmap imageData = ServiceLocator.getContentService().getImage("big_xp.png");
                        rewardExpImage.setImageBitmap(imageData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        ImageView info_build_ic = (ImageView)dialog().findViewById(R.id.infoButton);

        info_build_ic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardInfo();
            }
        });

        final Button okButton = (Button)dialog().findViewById(R.id.btn_ok);
        // Only the label depends on the finish flag; both cases just dismiss, and the reward is
        // granted in dismiss() when mFinish is true.
        if(mFinish){
            okButton.setText(Game.getStringById(R.string.getReward));
        }else{
            okButton.setText(Game.getStringById(R.string.buttonOkText));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        RelativeLayout rewardFlagLayout = (RelativeLayout) dialog().findViewById(R.id.rewardFlagLayout);
        // The reward flag is visible only once every condition of the quest is complete.
        if(mQuest.allCondComplete())
            rewardFlagLayout.setVisibility(View.VISIBLE);
        else
            rewardFlagLayout.setVisibility(View.GONE);

        updateList();

        dialog().show();
    }

    /**
     * mParams must be set before createDialog so that createLandScapeDialog finds the quest and
     * finish flag when it copies them out.
     */
    public UniversalEventStageWindow(Quest quest, boolean finish){
        this.mParams = new Params(quest, finish);
        createDialog();
    }

    /**
     * Clears and rebuilds one row per condition. It runs once during creation and again after each
     * purchase, so counts, check marks and prices show the new state.
     */
    public void updateList(){
        LinearLayout listLayout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);


        listLayout.removeAllViews();

        ArrayList<QuestCondition> conditionsList = mQuest.getConditions();

        for(QuestCondition cond: conditionsList){
            listLayout.addView(getView(cond));
        }

    }

    /**
     * Collects the display values of the quest's award bonus and opens BonusChestInfoWindow with
     * them and the reward icon.
     */
    private void showRewardInfo(){
        HashMap<String, Object> info = mQuest.customInfo();

        Object obj = mQuest.getAwardBonus();

        HashMap<String, Object> bon_ = new HashMap<String, Object>();
        // A map is used as it is and a list is wrapped under "items". Any other type, null
        // included, leaves an empty map.
        if(obj instanceof HashMap){
            bon_ = (HashMap<String, Object>) obj;
        }else if(obj instanceof ArrayList){
            bon_.put("items", obj);
        }
        ArrayList<BonusItem> bonuses = ServiceLocator.getBonuses().getAllElementsList(bon_);

        ArrayList<String> values = new ArrayList<String>();
        for(BonusItem item : bonuses) {
            values.add(item.getValue());
        }

        // Missing keys leave the icon path pieces empty rather than null, so the concatenation
        // below never contains the text "null".
        String rewardIcon = "";
        String rewardIconPrefix = "";
        if (info != null) {
            if(info.containsKey("rewardIcon")) {
                rewardIcon = (String) info.get("rewardIcon");
            }

            if (info.containsKey("rewardIconPrefix")) {
                rewardIconPrefix = (String) info.get("rewardIconPrefix");
            }
        }

        BonusChestInfoWindow.show(Game.getStringById(R.string.Gain)+"!", Game.getStringById(R.string.universal_event_reward_window_text), rewardIconPrefix+rewardIcon, values, null, Game.getStringById(R.string.buttonOkText));
    }

    /**
     * Inflates one condition row and fills its description, icon, progress, purchase price, check
     * mark and complete button.
     */
    private View getView(final QuestCondition cond){
        Context context = CCDirector.sharedDirector().getActivity().getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rel = (RelativeLayout)inflater.inflate(R.layout.universal_event_stage_condition_cell, null, false);

        String conditionDesc = "";
        HashMap<String, Object> info = cond.getCustomDict();
        if(info != null){
            // compositeData names a type and an object. It is used both to fill the description
            // placeholder and as the icon fallback.
            HashMap<String, String> exampleData = (HashMap<String, String>)info.get("compositeData");

            if(info.containsKey("conditionDesc"))
                conditionDesc =  (String)info.get("conditionDesc");
            else
                conditionDesc = "";

            // Formatting happens only when the text has a %s and composite data exists. A building
            // uses the object id as the string key, and a resource uses "resource_" plus the id;
            // for example, object "wood" looks up "resource_wood".
            if(conditionDesc.contains("%s") && exampleData != null){
                String condType = exampleData.get("compositeType");
                String condObject = exampleData.get("compositeObject");

                if(condType.equals("building"))
                    conditionDesc = String.format(conditionDesc, Game.getStringById(condObject));

                if(condType.equals("resource"))
                    conditionDesc = String.format(conditionDesc, Game.getStringById("resource_"+condObject));
            }

            ImageView condIconImage = (ImageView)rel.findViewById(R.id.condIconImage);

            // Icon priority: a non-empty condIcon with its optional prefix, otherwise a building
            // or resource icon from composite data, otherwise nothing is set.
            if (info.containsKey("condIcon") && !info.get("condIcon").equals("")) {
                String rewardIcon = (String) info.get("condIcon");
                String rewardIconPrefix = "";
                if (info.containsKey("condIconPrefix")) {
                    rewardIconPrefix = (String) info.get("condIconPrefix");
                }

                try {
                    Bitmap data = ServiceLocator.getContentService().getImage(rewardIconPrefix + rewardIcon);
                    condIconImage.setImageBitmap(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(exampleData != null){
                String condType = exampleData.get("compositeType");
                String condObject = exampleData.get("compositeObject");
                if(condType.equals("building")){
                    try {
                        Bitmap data = AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(condObject));
                        condIconImage.setImageBitmap(data);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(condType.equals("resource")){
                    String iconPath = ServiceLocator.getProfileState().getResourceManager().resourceIcon(condObject);
                    try {
                        condIconImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + iconPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            TextView countText = (TextView)rel.findViewById(R.id.condCountText);
            // Shows progress as current over required, e.g. "2/5".
            countText.setText(cond.currentValue()+"/"+cond.requiredValue());

            final float fullSkipPrice = AndroidHelpers.getFloatValue(cond.getCustomDict().get("fullSkipPrice"));

            // The number of units still missing, clamped to 0 so a condition that has gone past
            // its target costs nothing extra.
            final int fullPrice = (int) Math.max(0, cond.requiredValue()-cond.currentValue());

            // The price is proportional to the missing share of the full skip price. With
            // fullSkipPrice 10, required 5 and current 2 it is 10/5*3 = 6. A condition with
            // nothing missing gives 0, which the next line raises to 1.
            int currentBuyPrice = AndroidHelpers.getIntValue(fullSkipPrice/cond.requiredValue()*fullPrice);
            currentBuyPrice = Math.max(1, currentBuyPrice);

            RelativeLayout complete = (RelativeLayout)rel.findViewById(R.id.condCompleteLayout);

            // A zero fullSkipPrice hides the purchase area for this row.
            if(fullSkipPrice == 0.0f){
                complete.setVisibility(View.GONE);
            }else{
                complete.setVisibility(View.VISIBLE);
                TextView completeButtonText = (TextView)rel.findViewById(R.id.condCompleteButtonText);
                completeButtonText.setText(Game.getStringById(R.string.button_complete_text)+" "+currentBuyPrice);

                ImageView completeButtonPriceImage = (ImageView)rel.findViewById(R.id.condCompleteButtonPriceImage);
                try {
                    Bitmap imageData = ServiceLocator.getContentService().getImage("big_money2.png");
                    completeButtonPriceImage.setImageBitmap(imageData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ImageView condItemImage = (ImageView)rel.findViewById(R.id.condCountImage);

            condItemImage.setVisibility(View.GONE);

            // The small count icon appears only when the restriction item is a resource, and it
            // uses that resource's icon.
            if(cond.restrictionItem().getType().equals("resource")){
                condItemImage.setVisibility(View.VISIBLE);
                String resName = cond.restrictionItem().getSubType();

                String iconName = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resName);
                try {
                    condItemImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + iconName));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                condItemImage.setVisibility(View.GONE);
            }

        }

        // With no custom dict, the row keeps an empty description and skips the count, price and
        // icon setup; the check mark and button below are still configured.
        TextView descText = (TextView)rel.findViewById(R.id.condMainText);
        descText.setText(conditionDesc);

        ImageView completeImage = (ImageView)rel.findViewById(R.id.condCompleteImage);
        if(cond.check())
            completeImage.setVisibility(View.VISIBLE);
        else
            completeImage.setVisibility(View.GONE);

        ImageView completeButton = (ImageView)rel.findViewById(R.id.condCompleteButton);

        ServiceLocator.getQuestService().getActiveQuest(cond.getQuestName());

        completeButton.setEnabled(true);

        // The button is disabled once the quest reports this condition as manually completed, and
        // a disabled view delivers no clicks.
        if(mQuest.isCondManualComplete(cond.getIndexInQuest()))
            completeButton.setEnabled(false);

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeCond(cond);
            }
        });

        return rel;
    }

    /**
     * Recomputes the price with the same formula as getView, so the amount charged matches the
     * label on the row.
     */
    private void completeCond(final QuestCondition _cond){
        final float fullSkipPrice = AndroidHelpers.getFloatValue(_cond.getCustomDict().get("fullSkipPrice"));

        final int fullPrice = (int) Math.max(0, _cond.requiredValue()-_cond.currentValue());

        // at least one unit of money2 is always charged
        final int currentBuyPrice = Math.max(1, AndroidHelpers.getIntValue(fullSkipPrice/_cond.requiredValue()*fullPrice));

        // canApplyMoney2 is asked with the negative amount to check that the player can afford it.
        // Otherwise a not-enough-money alert is shown and nothing is charged.
        if (ServiceLocator.getProfileState().canApplyMoney2(-currentBuyPrice)) {
            String warning = Game.getStringById(R.string.warningTitleText);
            String purchaseInfo = Game.getStringById(R.string.piastr_buy_confirm);
            String okText = Game.getStringById(R.string.buttonYesText);
            String cancelText = Game.getStringById(R.string.buttonCancelText);
            // The charge happens only inside the confirm callback; cancelling leaves the profile
            // and the quest untouched.
            AlertSingleLayer.showAlert(warning, purchaseInfo, okText, new AlertSingleLayer.OnClickListener() {
                @Override
                public void onClick() {
                    ServiceLocator.getQuestService().getActiveQuest(_cond.getQuestName());
                    if(mQuest != null) {

                        // Order matters: charge, complete the condition, log the purchase, then
                        // rebuild the rows so the new state shows before the all-complete check.
                        ServiceLocator.getProfileState().applyMoney2(-currentBuyPrice);
                        mQuest.completeCond(_cond.getIndexInQuest());
                        LogManager.instance().logEvent("egi", "type", "universal_task_buy", "cost", currentBuyPrice, "itemId", _cond.getQuestName(), "cond", _cond.getIndexInQuest());

                        updateList();

                        // Completing the last condition closes the window, which runs dismiss()
                        // and applies the reward if mFinish is set, and then posts
                        // ActionCloseWindow.
                        if(mQuest.allCondComplete()){
                            dialog().dismiss();
                            NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, null);
                        }
                    }
                }
            }, cancelText, null);
        } else {
            WindowUtils.showNotEnoughMoneyAlert(1);
        }
    }

    /**
     * Clears the flag first so a new window can be requested, grants any reward, then discards
     * this one.
     */
    private void dismiss(){
        sShowed = false;

        applyReward();
        discard();
    }

    /**
     * Runs only for a finishing stage. It grants each reward map through applyCommonItem and, when
     * the map has a default drop building, also shows a clickable drop.
     */
    private void applyReward(){
        if(!mFinish)
            return;
        if(mQuest.isContainsReward() != null){
            for(HashMap<String, Object> reward : mQuest.isContainsReward()){
                ServiceLocator.getProfileState().applyCommonItem(reward);

                Building dropBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();

                if (dropBuilding != null) {
                    CGPoint p = dropBuilding.getSpr().getPosition();
                    CGSize size = dropBuilding.getSpr().getContentSize();
                    // The drop is placed at the sprite position plus half its content size. For
                    // example, position (100, 50) and size 40x20 give (120, 60).
                    p = CGPoint.ccp(p.x + size.width / 2, p.y + size.height / 2);
                    int rewardCount = AndroidHelpers.getIntValue(reward.get("count"));
                    String rewardName = (String) reward.get("name");
                    // The reward name is passed as both the second and the third argument, with
                    // the count as the first.
                    ServiceLocator.getMap().showClickableDrop(rewardCount, rewardName, rewardName, p);
                }

            }
        }
    }
}
