/*
 * Shows a dialog where the player picks an agent for an expedition from four kinds, each mapped to
 * a string key. Each row shows how many of that agent are free, meaning owned minus those this
 * expedition already uses. A free count above zero shows a Use button; otherwise a Buy button is
 * shown. Rows whose configured building level is above the expeditionary center's level are
 * hidden. Use passes the key to the listener and closes the dialog, and Buy opens a purchase
 * dialog with an upper count limit. While the dialog is open, a "NotifyUpdateWindows" event
 * refreshes every row. Both dismiss and cancel run onDialogClosed, which clears the static flag
 * and removes the event listener.
 */
package com.garsanex.android.island.expedition;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.R;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.dialogs.PurchaseDialog;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.expeditions.Expedition;
import com.garsanex.android.island.expeditions.ExpeditionManager;

import java.util.ArrayList;
import java.util.HashMap;

import static com.garsanex.android.common.CommonUtils.toInt;

public class ExpeditionHireDialog {

    /**
     * The flag is set before posting, so repeat calls are rejected until onDialogClosed clears it.
     * onDialogClosed makes the matching calls a(true) and s() to the two calls below.
     */
    public static void show(AgentSelectListener listener, Expedition expedition) {
        if (!isShowing) {
            isShowing = true;
            org.cocos2d.c.d.b().a(false);
            org.cocos2d.h.c.h().r();
            org.cocos2d.h.c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    ExpeditionHireDialog dialog = new ExpeditionHireDialog(listener, expedition);
                }
            });
        }
    }

    /**
     * Receives the agent key when a Use button is pressed.
     */
    private AgentSelectListener listener;
    private Dialog dialog;

    /**
     * Written in show() on the calling thread and in onDialogClosed on the UI thread; volatile
     * makes each write visible to the other thread.
     */
    private static volatile boolean isShowing = false;
    private Expedition expedition;
    /**
     * Kept so that onDialogClosed removes this exact listener. It is set to null after removal, so
     * a second close call skips the removal.
     */
    private EventListener updateListener;

    public ExpeditionHireDialog(AgentSelectListener listener, Expedition expedition) {
        this.listener = listener;

        dialog = new Dialog(org.cocos2d.h.c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.expedition_hire_view);
        this.expedition = expedition;

        ((TextView) dialog.findViewById(R.id.title)).setText(IslandGameController.getLocalizedStringById(R.string.expedition_agents));
        ((TextView) dialog.findViewById(R.id.boss_description)).setText(IslandGameController.getLocalizedStringById(R.string.expedition_agents_desc));

        ((Button) dialog.findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogClosed();
            }
        });

        // Cancel and dismiss both call onDialogClosed, so the cleanup can run twice for one close.
        // Its steps are safe to repeat, so running them again has no added effect.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogClosed();
            }
        });

        // For each agent kind this binds its buttons, fills in its free count, and then decides
        // whether its row is visible.
        for (final AgentType type : AgentType.values()) {
            bindAgentButtons(type);
            updateAgentQuantity(type);

            // minLevel stays 0 when no config entry's name matches the agent key. If several
            // entries match, the last one wins.
            int minLevel = 0;
            // The double cast through the raw ArrayList type lets the list be treated as a list of
            // maps.
            ArrayList<HashMap<String, Object>> agents = (ArrayList<HashMap<String, Object>>) (ArrayList) GameConfig.getInstance().getExpeditionsAgents();
            for (HashMap<String, Object> agent : agents) {
                String name = String.valueOf(agent.get("name"));
                if (name.equals(getAgentKey(type)))
                    minLevel = toInt(agent.get("buildingLevel"));
            }

            Building expeditionaryCenter = (Building) ServiceLocator.getMapController().getBuildings().findByName("expeditionary_center");
            // A value of 1 means the row is visible. With minLevel 3, a center at level 2 gives 0
            // and hides the row, while a center at level 3 shows it.
            int hideConditionA = (minLevel > expeditionaryCenter.getLevel()) ? 0 : 1;

            View itemLayout = null;
            switch (type) {
                case LOW_AGENT:
                    itemLayout = dialog.findViewById(R.id.item1_layout);
                    break;
                case MEDIUM_AGENT:
                    itemLayout = dialog.findViewById(R.id.item2_layout);
                    break;
                case HIGH_AGENT:
                    itemLayout = dialog.findViewById(R.id.item3_layout);
                    break;
                case PRO_AGENT:
                    itemLayout = dialog.findViewById(R.id.item4_layout);
                    break;
                default:
                    break;
            }

            // A row is shown or hidden only when its layout view is found; the default branch
            // leaves it untouched.
            if (itemLayout != null) {
                itemLayout.setVisibility(hideConditionA != 0 ? View.VISIBLE : View.GONE);
            }
        }

        // When this event fires, every row's free count and its Buy or Use visibility are
        // recomputed.
        updateListener = new EventListener("NotifyUpdateWindows") {
            @Override
            public void onEvent(Object sender, Object param) {
                for (AgentType type : AgentType.values())
                    updateAgentQuantity(type);
            }
        };
        // The listener is removed again when the dialog closes.
        EventBus.getInstance().addListener(updateListener);

        dialog.show();
    }

    /**
     * Runs from both the dismiss and cancel listeners; the null check on updateListener makes the
     * second run skip the removal.
     */
    private void onDialogClosed() {
        isShowing = false;
        if (updateListener != null) {
            EventBus.getInstance().removeListener(updateListener);
            updateListener = null;
        }
        org.cocos2d.c.d.b().a(true);
        org.cocos2d.h.c.h().s();
    }

    enum AgentType {
        LOW_AGENT,
        MEDIUM_AGENT,
        HIGH_AGENT,
        PRO_AGENT,
    }

    /**
     * Picks the avatar, buy, use and info views for the type's row, with the default branch
     * serving PRO_AGENT. Each button is tagged with the agent key, and its handler reads the key
     * back from the view's tag.
     */
    private void bindAgentButtons(final AgentType type) {

        final String agentType;
        ImageView agentImage;
        Button buyBtn;
        Button useBtn;
        ImageView infoBtn;

        agentType = getAgentKey(type);
        switch (type) {
            case LOW_AGENT:
                agentImage = (ImageView) dialog.findViewById(R.id.battery_avatar_1);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_1);
                break;
            case MEDIUM_AGENT:
                agentImage = (ImageView) dialog.findViewById(R.id.battery_avatar_2);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_2);
                break;
            case HIGH_AGENT:
                agentImage = (ImageView) dialog.findViewById(R.id.battery_avatar_3);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_3);
                break;
            default:
                agentImage = (ImageView) dialog.findViewById(R.id.battery_avatar_4);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_4);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_4);
                infoBtn = (ImageView) dialog.findViewById(R.id.battery_info_4);
        }

        // A failed icon load is only printed, leaving the avatar without an image, and binding
        // continues.
        try {
            agentImage.setImageBitmap(ServiceLocator.getAssetLoader().getBitmap("icons/expedition/icon_" + agentType + ".png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        infoBtn.setTag(agentType);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                showAgentInfo((String) view.getTag());
            }
        });

        buyBtn.setTag(agentType);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                final String agentType = (String) view.getTag();
                HashMap<String, Object> config = ExpeditionManager.getConfig(agentType);

                final int cost;
                final int moneyType;

                // A money1 price comes from the analytics tracker's getAgentPrice, and a money2
                // price from the config value itself. If the config has neither key, the click
                // does nothing after the sound.
                if (config.containsKey("money1")) {
                    cost = ServiceLocator.getAnalyticsTracker().getAgentPrice(agentType);
                    moneyType = 1;
                } else if (config.containsKey("money2")) {
                    cost = toInt(config.get("money2"));
                    moneyType = 2;
                } else {
                    return;
                }

                // The count the wallet can afford; it is the limit only for money2 purchases.
                int maxCount = ServiceLocator.getUserProfile().getWallet().getAffordableCount(cost);

                PurchaseDialog.OnPurchaseListener listener = new PurchaseDialog.OnPurchaseListener() {
                    @Override
                    public void onPurchased(int count) {
                        // The amount deducted is cost times count; for example, 3 agents at 50
                        // take 150 from money2. After that, the agents are added to the stock and
                        // the achievement counter is raised by the count.
                        if (moneyType == 1)
                            ServiceLocator.getUserProfile().addMoney1(-cost * count);

                        if (moneyType == 2)
                            ServiceLocator.getUserProfile().addMoney2(-cost * count);
                        ServiceLocator.getAnalyticsTracker().addAgents(agentType, count);
                        AchievementManager.getInstance().increaseCounter(count, "count_exp_agents_bought_total");
                    }
                };
                Bitmap i;
                try {
                    i = ServiceLocator.getAssetLoader().getBitmap("icons/expedition/icon_" + agentType + ".png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    i = null;
                }


                String info = IslandGameController.getLocalizedString(agentType + "_desc");
                String title = IslandGameController.getLocalizedStringById(R.string.expedition_agents);

                int limit = ServiceLocator.getAnalyticsTracker().getAgentCount(agentType);




                // For money1 the limit is the room left under the agent cap; for example, a cap of
                // 10 with 7 owned gives 3. For money2 it is the affordable count. A limit of zero
                // or less shows the limit alert instead of the purchase dialog.
                int agentCount = ServiceLocator.getAnalyticsTracker().getMaxAgentCount() - limit;
                maxCount = moneyType == 2 ? maxCount : agentCount;
                if (maxCount > 0)
                    PurchaseDialog.show(title, agentType, info, cost, 1, maxCount, moneyType, listener, i);
                else{

                    String mTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                    String buttonText = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                    String alertText = IslandGameController.getLocalizedStringById(R.string.exp_agends_max_limit_alert);
                    MessageDialog.show(mTitle, alertText, buttonText, null);
                }
            }
        });

        // Passes the key to the listener and then dismisses, which runs onDialogClosed.
        useBtn.setTag(agentType);
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playEffect(R.raw.mouse_click);
                String agent = (String) view.getTag();
                listener.onAgentSelected(agent);
                dialog.dismiss();
            }
        });
    }

    /**
     * The shown count is owned minus in use: 5 owned with 2 in use shows 3 and the Use button. A
     * free count of 0 or less shows Buy instead. It also runs on each "NotifyUpdateWindows" event.
     */
    private void updateAgentQuantity(AgentType type) {

        final String agentType = getAgentKey(type);;
        TextView textView;
        Button buyBtn;
        Button useBtn;

        switch (type) {
            case LOW_AGENT:
                textView = (TextView) dialog.findViewById(R.id.battery_qty_text_1);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_1);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_1);
                break;
            case MEDIUM_AGENT:
                textView = (TextView) dialog.findViewById(R.id.battery_qty_text_2);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_2);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_2);
                break;
            case HIGH_AGENT:
                textView = (TextView) dialog.findViewById(R.id.battery_qty_text_3);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_3);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_3);
                break;
            default:
                textView = (TextView) dialog.findViewById(R.id.battery_qty_text_4);
                buyBtn = (Button) dialog.findViewById(R.id.battery_btn_buy_4);
                useBtn = (Button) dialog.findViewById(R.id.battery_btn_use_4);
        }

        long currentQuantity = (long) ServiceLocator.getAnalyticsTracker().getAgentCount(agentType);
        long inUse = (long) expedition.getAgentsInUse(agentType);

        currentQuantity -= inUse;

        textView.setText(String.valueOf(currentQuantity));


        if (currentQuantity > 0)
        {
            buyBtn.setVisibility(View.GONE);
            useBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            buyBtn.setVisibility(View.VISIBLE);
            useBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The key is used to match config names, to build icon paths of the form
     * "icons/expedition/icon_" plus key plus ".png", and to look up strings as key plus "_desc".
     * Any type not listed, such as PRO_AGENT, gets "agent_red".
     */
    private String getAgentKey(AgentType agentType)
    {
        switch (agentType) {
            case LOW_AGENT:
                return "agent_green";
            case MEDIUM_AGENT:
                return "agent_blue";
            case HIGH_AGENT:
                return "agent_orange";
            default:
                return "agent_red";
        }
    }

    /**
     * Static, so it can be called without an open dialog. The title is the key's string and the
     * message is key plus "_desc". If the icon is missing, only an error is logged and no dialog
     * appears; otherwise the dialog is built on the UI thread through runOnUiThread.
     */
    public static void showAgentInfo(final String fileName)
    {
        final Activity gameActivity = org.cocos2d.h.c.h().b();
        final String message = IslandGameController.getLocalizedString(fileName+"_desc");
        final String buttonLabel = gameActivity.getResources().getString(R.string.buttonOkText);
        final String title = IslandGameController.getLocalizedString(fileName);

        final Bitmap i = ServiceLocator.getAssetLoader().getBitmap("icons/expedition/icon_"+fileName+".png");
        if (i == null) {
            Log.e("WindowUtils", "Can't find icon for" + fileName);
        }
        else {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both callbacks only play the click sound; the agent icon is set on the new
                    // dialog.
                    new MessageDialog(title, message, buttonLabel, new MessageDialog.Callback() {
                        @Override
                        public void onClick() {
                            SoundManager.playEffect(R.raw.mouse_click);
                        }
                    }, null, null,
                            new MessageDialog.Callback() {
                                @Override
                                public void onClick() {
                                    SoundManager.playEffect(R.raw.mouse_click);
                                }
                            }
                            , false, null)
                            .setImage(i);
                }
            });
        }
    }

    /**
     * Implemented by the caller of show(). onAgentSelected receives the agent key, such as
     * "agent_blue".
     */
    public interface AgentSelectListener {
        public void onAgentSelected(String tag);
    }

}
