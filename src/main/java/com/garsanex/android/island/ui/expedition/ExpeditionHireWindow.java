/*
 * Shows a modal window that lists four tiers of expedition agents and lets the player either buy
 * more agents of a tier or hand an available agent to the caller. show() refuses to open a second
 * window through a static flag, turns off cocos2d touch dispatch, pauses the director, and then
 * posts construction to the OpenGL view. The constructor stores its arguments in Params before
 * createDialog() runs, because createLandScapeDialog() reads them. createLandScapeDialog() wires
 * each tier's row through initAgentItem and updateAgentItem and hides a row until the
 * expeditionary center reaches that tier's level. It also registers an observer that refreshes
 * every row, and dismissing or cancelling the dialog runs actionCancel, which clears the flag and
 * removes that observer.
 */
package com.garsanex.android.island.ui.expedition;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.expedition.Expedition;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.UltimateSliderWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ExpeditionHireWindow extends WindowDialog {

    /**
     * Receives the name of the agent chosen with a row's use button; the dialog is dismissed right
     * after the call.
     */
    public interface OnClickListener {
        void onClick(String agentName);
    }
    /**
     * Copied from mParams when the dialog is built. The use buttons call it without a null check,
     * so the caller must pass a listener.
     */
    private OnClickListener updateCreateExpeditionListener;

    /**
     * Each tier's name is the key for the static agent data, for the expedition manager's counts,
     * for the icon path "icons/expedition/icon_<name>.png" and for the "<name>_desc" string.
     */
    public static final String LOW_AGENT_NAME = "agent_green";
    public static final String MEDIUM_AGENT_NAME = "agent_blue";
    public static final String HIGH_AGENT_NAME = "agent_orange";
    public static final String PRO_AGENT_NAME = "agent_red";



    /**
     * Holds the constructor arguments only until createLandScapeDialog() copies them into the
     * fields it uses.
     */
    private class Params {
        public OnClickListener listener;
        public Expedition _expedition;
        public Params(OnClickListener listener, Expedition expedition){
            this.listener = listener;
            this._expedition = expedition;
        }
    }
    private Params mParams;

    /**
     * Set by show() and cleared by initDialogFail() and actionCancel(); volatile makes each write
     * visible to whichever thread reads the flag next.
     */
    private static volatile boolean showed = false;

    /**
     * updateAgentItem reads it to subtract agents already assigned to this expedition from the
     * owned total.
     */
    private Expedition mExpedition;
    private NotificationObserver mNotifyUpdateWindowObserver;

    /**
     * Returns at once while a window is open or pending. Otherwise the flag is set before anything
     * else, so a repeat call made before the posted Runnable runs is also ignored.
     */
    public static void show(OnClickListener listener, final Expedition _expedition){
        if (showed) return;
        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        final OnClickListener finalListener = listener;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new ExpeditionHireWindow(finalListener,_expedition);
            }
        });
    }

    /**
     * If the dialog cannot be built, clear the flag so a later show() can try again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // The listener and expedition must be copied before the row loop below, since
        // updateAgentItem dereferences mExpedition.
        updateCreateExpeditionListener = mParams.listener;

        dialog().setContentView(R.layout.expedition_hire_view);
        mExpedition = mParams._expedition;
        ((TextView)dialog().findViewById(R.id.title)).setText(Game.getStringById(R.string.expedition_agents));
        ((TextView)dialog().findViewById(R.id.boss_description)).setText(Game.getStringById(R.string.expedition_agents_desc));

        ((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });
        ((Button)dialog().findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });
        // The close, OK and use buttons all dismiss, so each of them ends in actionCancel.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionCancel();
            }
        });

        // Starts the base class's appear() only after Android reports the dialog as shown.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface listener) {
                appear();
            }
        });
        // A cancel, such as the back key, takes the same cleanup path as a dismiss.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionCancel();
            }
        });

        // For each tier the steps are: wire the handlers, fill the count and buttons, then decide
        // whether the row is visible.
        for (AgentType ag : AgentType.values()) {
            initAgentItem(ag);
            updateAgentItem(ag);
            View itemLayout = null;
            boolean showAgent = true;
            int levelInfo = 0;
            // Scans every static agent entry, and the last entry whose name matches sets
            // levelInfo. If no entry matches, levelInfo stays 0 and the row shows at any center
            // level.
            ArrayList<HashMap<String,Object>> agents = (ArrayList<HashMap<String,Object>>) (ArrayList) StaticInfo.instance().getAgents();
            for (HashMap<String,Object> agentData : agents){
                if (String.valueOf(agentData.get("name")).equals(agentNameByType(ag))){
                    levelInfo = AndroidHelpers.getIntValue(agentData.get("buildingLevel"));
                }
            }
            // An agent is shown only once the expedition center reaches the required level
            Building building = ServiceLocator.getMap().getBuildings().get("expeditionary_center");
            // For example, a buildingLevel of 3 against a center at upgradeLevel 2 gives false,
            // and the row is set to GONE.
            showAgent = (levelInfo <= building.upgradeLevel());
            // Tiers map to item1 through item4 in enum order, matching the numbered views used in
            // initAgentItem and updateAgentItem.
            switch (ag) {
                case LOW_AGENT:
                    itemLayout = dialog().findViewById(R.id.item1_layout);
                    break;
                case MEDIUM_AGENT:
                    itemLayout = dialog().findViewById(R.id.item2_layout);
                    break;
                case HIGH_AGENT:
                    itemLayout = dialog().findViewById(R.id.item3_layout);
                    break;
                case PRO_AGENT:
                    itemLayout = dialog().findViewById(R.id.item4_layout);
                    break;
            }
            if(itemLayout != null) {
                itemLayout.setVisibility(showAgent ? View.VISIBLE : View.GONE);
            }
        }

        // On each "NotifyUpdateWindows" message, recompute all four rows so that changed agent
        // totals show without reopening the window.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows") {
            public void onMessage(Object sender, Object data) {
                for (AgentType ag : AgentType.values()) {
                    updateAgentItem(ag);
                }
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        // The observer is added before the dialog shows and removed again in actionCancel().
        dialog().show();
    }

    /**
     * mParams must be assigned before createDialog(), because building the dialog reads it.
     */
    public ExpeditionHireWindow(OnClickListener listener, Expedition expedition) {
        super();
        mParams = new Params(listener,expedition);
        createDialog();
    }

    /**
     * The flag is reset and the observer removed before discard(), so no update message reaches
     * rows of a discarded dialog.
     */
    private void actionCancel() {
        showed = false;
        NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
        discard();
    }

    /**
     * Finds the row's views by tier, with PRO_AGENT reached through default. It tags the info, buy
     * and use views with the agent name, and each handler reads the name back from the tag of the
     * view that was tapped.
     */
    private void initAgentItem(final AgentType agentType) {
        final String batName = agentNameByType(agentType);
        ImageView avatar = null;
        Button buyBtn = null;
        Button useBtn = null;
        ImageView info = null;
        switch (agentType) {
            case LOW_AGENT:
                avatar = (ImageView)dialog().findViewById(R.id.battery_avatar_1);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_1);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_1);
                info =  (ImageView)dialog().findViewById(R.id.battery_info_1);
                break;
            case MEDIUM_AGENT:
                avatar = (ImageView)dialog().findViewById(R.id.battery_avatar_2);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_2);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_2);
                info =  (ImageView)dialog().findViewById(R.id.battery_info_2);
                break;
            case HIGH_AGENT:
                avatar = (ImageView)dialog().findViewById(R.id.battery_avatar_3);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_3);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_3);
                info =  (ImageView)dialog().findViewById(R.id.battery_info_3);
                break;
            default:
                avatar = (ImageView)dialog().findViewById(R.id.battery_avatar_4);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_4);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_4);
                info =  (ImageView)dialog().findViewById(R.id.battery_info_4);
                break;
        }

        // If the icon fails to load, the stack trace is printed and the avatar keeps its layout
        // image.
        try {
            Bitmap bmp = ServiceLocator.getContentService().getImage("icons/expedition/icon_"+batName+".png");
            avatar.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        info.setTag(batName);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                String _battery = (String)v.getTag();
                showAgentInfo(_battery);
            }
        });

        buyBtn.setTag(batName);
        // Picks a currency and a price, works out the largest allowed quantity, and opens the
        // slider window, or shows an alert when that quantity is not positive.
        buyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                final String batName = (String)v.getTag();
                int price =  0,priceMax = 0;
                int type;
                HashMap<String,Object> bat_data = ServiceLocator.getExpeditionManager().agentData(batName);
                // A "money1" key means currency 1 with the price from the expedition manager. A
                // "money2" key means currency 2 with the listed price. Data with neither key makes
                // the tap do nothing.
                if (bat_data.containsKey("money1")){
                    type = 1;
                    price = ServiceLocator.getExpeditionManager().getPriceForAgent(batName);
                } else if (bat_data.containsKey("money2")){
                    type = 2;
                    price = AndroidHelpers.getIntValue(bat_data.get("money2"));
                } else{
                    return;
                }
                priceMax = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);
                final int _price = price;
                final int _type = type;
                UltimateSliderWindow.OnClickListener listener = new UltimateSliderWindow.OnClickListener() {
                    @Override
                    public void onClick(int count) {
                        // Charges price times the chosen count, then adds the agents and the
                        // achievement progress. For example, a price of 50 and a count of 3 apply
                        // -150 to money1.
                        if (_type == 1){
                            ServiceLocator.getProfileState().applyMoney1(-_price * count);
                        }
                        if (_type == 2){
                            ServiceLocator.getProfileState().applyMoney2(-_price * count);
                        }
                        ServiceLocator.getExpeditionManager().addAgents(batName, count);
                        AchievementsLogic.sharedLogic().addValue(count, "count_exp_agents_bought_total");
                    }
                };
                Bitmap image = null;
                try {
                    image = ServiceLocator.getContentService().getImage("icons/expedition/icon_" + batName + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String title = Game.getStringById(batName + "_desc");
                final String text = Game.getStringById(R.string.expedition_agents);
                int agents_count = ServiceLocator.getExpeditionManager().totalAgents(batName);
                // Free slots are the tourist limit minus the agents already owned. For example, a
                // limit of 10 with 7 owned gives 3.
                int count = ServiceLocator.getExpeditionManager().limitMaxTourists() - agents_count;
                // For currency 2 the cap is what the resource manager allows for the price; for
                // currency 1 it is the free-slot count.
                priceMax = (type == 2)?priceMax:count;
                // The slider runs from 1 to the cap. A cap of 0 or less, for example when all
                // slots are full, shows the limit alert instead.
                if(priceMax>0) {
                    UltimateSliderWindow.show(text, batName, title, price, 1, priceMax, type, listener, image);
                } else {
                    String alertTitle = Game.getStringById(R.string.warningTitleText);
                    String okButtonText = Game.getStringById(R.string.buttonOkText);
                    AlertLayer.showAlert(alertTitle, Game.getStringById(R.string.exp_agends_max_limit_alert), okButtonText, null);
                }
            }
        });

        useBtn.setTag(batName);
        // Hands the tagged name to the caller and then dismisses, which runs actionCancel.
        useBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                String agentName = (String)v.getTag();
                updateCreateExpeditionListener.onClick(agentName);
                dialog().dismiss();
            }
        });
    }

    /**
     * Available agents are the owned total minus those already in this expedition. For example, 4
     * owned with 4 used shows 0, hides use and shows buy; with 1 used it shows 3 and the use
     * button.
     */
    private void updateAgentItem(AgentType agentType){
        final String batName = agentNameByType(agentType);
        TextView qtyTextView = null;
        Button buyBtn = null;
        Button useBtn = null;
        switch (agentType){
            case LOW_AGENT:
                qtyTextView = (TextView)dialog().findViewById(R.id.battery_qty_text_1);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_1);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_1);
                break;
            case MEDIUM_AGENT:
                qtyTextView = (TextView)dialog().findViewById(R.id.battery_qty_text_2);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_2);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_2);
                break;
            case HIGH_AGENT:
                qtyTextView = (TextView)dialog().findViewById(R.id.battery_qty_text_3);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_3);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_3);
                break;
            default:
                qtyTextView = (TextView)dialog().findViewById(R.id.battery_qty_text_4);
                buyBtn = (Button)dialog().findViewById(R.id.battery_btn_buy_4);
                useBtn = (Button)dialog().findViewById(R.id.battery_btn_use_4);
                break;
        }
        long total_agents = ServiceLocator.getExpeditionManager().totalAgents(batName);
        long used_agents = mExpedition.countAgents(batName);
        long available_agents = total_agents - used_agents;
        qtyTextView.setText(String.valueOf(available_agents));
        if(available_agents > 0){
            buyBtn.setVisibility(View.GONE);
            useBtn.setVisibility(View.VISIBLE);
        } else {
            buyBtn.setVisibility(View.VISIBLE);
            useBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Any tier not matched earlier, which is only PRO_AGENT, maps to the red agent name.
     */
    private String agentNameByType(AgentType agentType){
        switch (agentType) {
            case LOW_AGENT:
                return LOW_AGENT_NAME;
            case MEDIUM_AGENT:
                return MEDIUM_AGENT_NAME;
            case HIGH_AGENT:
                return HIGH_AGENT_NAME;
            default:
                return PRO_AGENT_NAME;
        }
    }

    /**
     * The declaration order sets the order of the row loop and which numbered views each tier
     * uses.
     */
    enum AgentType {
        LOW_AGENT,
        MEDIUM_AGENT,
        HIGH_AGENT,
        PRO_AGENT;
    }

    /**
     * Builds the header from the agent name and the message from "<name>_desc". If no icon is
     * found it logs and shows nothing; otherwise it builds the alert on the UI thread with the
     * icon.
     */
    public static void showAgentInfo(String agentName) {
        Activity act = CCDirector.sharedDirector().getActivity();
        final String message = Game.getStringById(agentName+"_desc");
        final String positiveText = act.getResources().getString(R.string.buttonOkText);
        final String header = Game.getStringById(agentName);
        Bitmap bm = ServiceLocator.getContentService().getImage("icons/expedition/icon_" + agentName + ".png");
        if (bm == null) {
            Log.e("WindowUtils", "Can't find icon for"+ agentName);
            return;
        }
        final Bitmap image = bm;
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Both click handlers only play the click sound, so the alert just closes without
                // taking any action.
                AlertLayer alp = new AlertLayer(
                        header,
                        message,
                        positiveText,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                SoundSystem.playSound(R.raw.mouse_click);

                            }
                        },
                        null,
                        null,
                        new AlertLayer.OnClickListener() {
                            @Override
                            public void onClick() {
                                SoundSystem.playSound(R.raw.mouse_click);
                            }
                        },
                        false,
                        null
                );
                alp.setImage(image);
            }
        });
    }
}
