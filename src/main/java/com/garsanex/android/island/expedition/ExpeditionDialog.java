/*
 * Builds and shows a modal window for preparing one expedition, filled from the expedition's
 * config map (duration range, max agents, progress thresholds, base_profit) and a fresh Expedition
 * object. show() opens at most one window at a time through a static flag, and onDismiss3 clears
 * that flag when the window closes. Agent, hire and resource-purchase actions change the
 * Expedition and then call refreshAgents and refreshDropList, so both lists are rebuilt from its
 * current state. The Go button starts route making only when required resources are on hand and
 * every agent slot is filled; closing without launching takes the agents back out of the
 * expedition.
 */
package com.garsanex.android.island.expedition;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandUtils;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.bonus2.BonusEntry;
import com.garsanex.android.island.bonus2.BonusTable;
import com.garsanex.android.island.dialogs.BuySliderDialog;
import com.garsanex.android.island.dialogs.ChestRewardDialog2;
import com.garsanex.android.island.expeditions.Expedition;
import com.garsanex.android.island.expeditions.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;
import org.cocos2d.h.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the state of one open window; a new instance is made for each window, and the constructor
 * both builds and shows it.
 */
public class ExpeditionDialog {
    /**
     * Every view lookup below goes through this dialog, whose content is the
     * expedition_create_view layout.
     */
    private Dialog dialog;
    /**
     * Config found by expedition name; the keys read here are "duration", "max_agents", "progress"
     * and "base_profit", and they are used without null checks.
     */
    private HashMap<String, Object> config;
    /**
     * Working copy that agents are added to and removed from while the window is open; it is
     * handed to RouteMakingDialog on launch.
     */
    private Expedition expedition;
    private ExpeditionManager expeditionManager;
    private String expeditionName;
    /**
     * Only slot 0 can be launched; any other slot greys out Go and shows a locked text with the
     * number slotIndex + 1.
     */
    private int slotIndex;
    /**
     * Set just before a launch dismissal so that onDismiss3 keeps the hired agents on the
     * expedition.
     */
    private boolean launched;
    private boolean dismissed;
    /**
     * Used by the Go handler that refreshAgents installs; the constructor's own handler uses its
     * parameter directly.
     */
    private RouteMakingDialog.StartListener startListener;
    // Prevents a second dialog from being queued while one is open
    private static volatile boolean creating = false;

    /**
     * Check-and-set of the flag, then construction is posted as a Runnable; calls made while a
     * window is pending or open are dropped silently, because only onDismiss3 resets the flag.
     */
    public static void show(final String name, final int slot, final RouteMakingDialog.StartListener listener) {
        if(!creating) {
            creating = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    // No reference is kept, since the constructor shows the dialog and its
                    // listeners hold the instance.
                    new ExpeditionDialog(name, slot, listener);
                }
            });
        }
    }

    /**
     * Order matters: views and listeners are wired first, then refreshAgents (which may replace
     * the Go handler or grey it out) and refreshDropList fill the lists, and only then is the
     * dialog shown.
     */
    public ExpeditionDialog(String name, int slot, RouteMakingDialog.StartListener listener){
        this.expeditionManager = ServiceLocator.getExpeditionManager();
        this.launched = false;
        this.dismissed = false;
        this.dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.expedition_create_view);
        this.slotIndex = slot;
        this.startListener = listener;
        // Every dismissal, whether from the close button or a launch, ends up in onDismiss3.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismiss3();
            }
        });

        ((Button)dialog.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                SoundManager.playEffect(R.raw.mouse_click);
                dialog.dismiss();
            }
        });
        // Must return a map for this name, since "duration" and "max_agents" are read from it
        // right below.
        this.config = ExpeditionManager.findConfig(name);
        this.expeditionName = name;
        this.expedition = new Expedition(this.expeditionName);

        Button buttonGo = (Button)this.dialog.findViewById(R.id.buttonGo);
        // Locked slot: the button gets no listener and is greyed by a zero-saturation color filter
        // on its background.
        if(slot != 0) {
            buttonGo.setClickable(false);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            buttonGo.getBackground().setColorFilter(filter);
        } else {
            // The hint is requested only for the launchable slot.
            ServiceLocator.getExpeditionManager().showInappHint(name);
            buttonGo.setClickable(true);
            buttonGo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SoundManager.playEffect(R.raw.mouse_click);

                                                // A null resource map means no requirement, so res
                                                // is true only when resources are required and
                                                // canCollect() reports they cannot be met.
                                                boolean res = expedition.getResources() != null && !expedition.canCollect();

                                                if (res) {
                                                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                                            IslandGameController.getLocalizedStringById(R.string.expedition_not_enough_res),
                                                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                                            null);
                                                    return;

                                                }
                                                // Launch needs every slot filled; for example, 3
                                                // agents against a maximum of 4 shows the
                                                // not-enough-agents warning.
                                                if (expedition.getAgentCount() < ExpeditionManager.getMaxAgents(expedition.getLocation())) {
                                                    MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                                            IslandGameController.getLocalizedStringById(R.string.expedition_not_enough_agents),
                                                            IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                                            null);
                                                    return;

                                                }

                                                // Must be true before onDismiss3 runs, because
                                                // dismiss triggers it; otherwise the agents would be
                                                // removed from the expedition passed on next.
                                                launched = true;
                                                dialog.dismiss();
                                                // This handler is usually replaced when
                                                // refreshAgents reaches its default branch.
                                                RouteMakingDialog.start(expedition, listener);

                                            }
                                        }
            );
        }

        ((TextView)this.dialog.findViewById(R.id.titleView)).setText(IslandGameController.getLocalizedString("expedition_" + name));


        // Both bounds go to formatDurationDetailed and fill the two placeholders of the localized
        // duration text.
        HashMap<String, Object> duration = (HashMap<String, Object>)this.config.get("duration");
        int durationMin = CommonUtils.toInt(duration.get("min"));
        int durationMax = CommonUtils.toInt(duration.get("max"));
        ((TextView)this.dialog.findViewById(R.id.locationTimeTextView)).setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_duration), IslandUtils.formatDurationDetailed(durationMin, false), IslandUtils.formatDurationDetailed(durationMax, false)));

        // The configured value is shown here, while launch checks and empty-slot counts use
        // ExpeditionManager.getMaxAgents for the location.
        int maxAgents = CommonUtils.toInt(this.config.get("max_agents"));
        ((TextView)this.dialog.findViewById(R.id.locationStaffTextView)).setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_agents_needed), maxAgents));

        ImageView locationIconView = (ImageView)this.dialog.findViewById(R.id.locationIconView);

        // A failed icon load is only logged, and the view keeps whatever its layout supplies.
        try {
            Bitmap bitmap2 = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/expedition_" + name + "_enable.png");
            locationIconView.setImageBitmap(bitmap2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Agents are drawn before drops, and both run before show so the window opens already
        // filled.
        refreshAgents();
        refreshDropList();
        this.dialog.show();
    }

    /**
     * Clears the single-window flag so show() can open the next window; when the window closes
     * without a launch, all agents are taken back off the expedition.
     */
    public void onDismiss3(){
        creating = false;
        if(!this.launched && this.expedition != null) {
            this.expedition.removeAllAgents(false);
        }
    }

    /**
     * Every cell except the empty "agent_add" placeholder gets a remove button.
     */
    private boolean isRemovable(String paramString){
        if(paramString.equals("agent_add")) {
            return false;
        }
        return true;
    }

    /**
     * Builds one required-resource cell showing owned/required, such as "3/10"; a shortfall makes
     * the count red and the icon opens a purchase slider, while enough stock shows a check mark.
     */
    private View createResourceCell(final String resource_id, final int reqCount){
        RelativeLayout agentCell;
        ImageView iconView;
        ImageView removeButton;
        ImageView checkView;
        TextView countText;
        ResourceManager resMan;
        long count;
        // The string is the system service name for the layout inflater, fetched from the
        // application context.
        LayoutInflater layoutInflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService("layout_inflater");
        agentCell = (RelativeLayout)layoutInflater.inflate(R.layout.expedition_res_cell, null, false);
        iconView = (ImageView)agentCell.findViewById(R.id.agentIconView);
        removeButton = (ImageView)agentCell.findViewById(R.id.agentRemoveButtonView);
        checkView = (ImageView)agentCell.findViewById(R.id.check);
        countText = (TextView)agentCell.findViewById(R.id.count_text);
        resMan = ServiceLocator.getUserProfile().getResourceManager();
        count = resMan.getResourceCount(resource_id);
        countText.setText(count + "/" + reqCount);
        // Resource requirements cannot be removed from the list by the user.
        removeButton.setVisibility(View.GONE);
        // Final copies so the click listener below can read them.
        final ResourceManager resMan2 = resMan;
        final long count2 = count;
        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/" + resMan.getResourceIcon(resource_id));
            iconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Strictly greater, so owning exactly the required amount counts as enough.
        if(reqCount > count) {
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int priceType;
                    int price;
                    int id;
                    int countVal = reqCount;
                    // Shortfall offered for purchase: required 10 and owned 3 gives 7; the long
                    // count is narrowed to int.
                    int countChackride = (int) (countVal - count2);
                    int priceFirst = GameConfig.getItemPrimaryPrice(resource_id);
                    int priceSecond = GameConfig.getItemSecondaryPrice(resource_id);

                    // The secondary price wins when positive, otherwise the primary, and with
                    // neither set a fallback of id 0, price 100 and type 2 is used.
                    if(priceSecond > 0) {
                        priceType = 2;
                        price = resMan2.getRollDurationShort(priceSecond);
                        id = priceSecond;
                    } else if(priceFirst > 0) {
                        priceType = 1;
                        price = resMan2.getRollDuration(priceFirst);
                        id = priceFirst;
                    } else {
                        id = 0;
                        price = 100;
                        priceType = 2;
                    }

                    // After a purchase both lists are rebuilt so the new counts, colors and check
                    // marks show.
                    BuySliderDialog.ConfirmCallback cb = new BuySliderDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            refreshDropList();
                            refreshAgents();
                        }
                    };

                    BuySliderDialog.showWithOptions(resource_id, id, countChackride, price, priceType, cb);
                }
            }
            );
            countText.setTextColor(Color.RED);

            checkView.setVisibility(View.GONE);
        } else {
            countText.setTextColor(Color.BLACK);
            checkView.setVisibility(View.VISIBLE);
        }
        return agentCell;
    }

    /**
     * Builds one cell per agent unit; the "agent_add" placeholder opens the hire window instead of
     * standing for an agent.
     */
    private View createAgentCell(final String agent_id){
        final RelativeLayout agentCell;
        ImageView iconView;
        ImageView removeButton;
        LayoutInflater layoutInflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService("layout_inflater");
        agentCell = (RelativeLayout)layoutInflater.inflate(R.layout.expedition_agent_cell, null, false);
        iconView = (ImageView)agentCell.findViewById(R.id.agentIconView);
        removeButton = (ImageView)agentCell.findViewById(R.id.agentRemoveButtonView);


        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/expedition/icon_" + agent_id + ".png");
            iconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the placeholder reacts to a tap on its icon; a chosen agent is added to the
        // expedition and both lists are redrawn.
        if(agent_id.equals("agent_add")) {
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpeditionHireDialog.show(new ExpeditionHireDialog.AgentSelectListener() {
                                                  @Override
                                                  public void onAgentSelected(String agentId) {
                                                      expedition.addAgent(agentId);
                                                      refreshAgents();
                                                      // The drop list is rebuilt as well, because it reads
                                                      // expedition.getItems().
                                                      refreshDropList();
                                                  }
                                              }
                                    , expedition
                    );
                }
            }
            );
        }

        // Real agent cells show a remove button that takes away one unit of that agent id, not all
        // of them.
        if(isRemovable(agent_id)){
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expedition.removeAgents(agent_id, 1, false);
                    refreshAgents();
                    refreshDropList();
                }
            });
        }

        return agentCell;
    }

    /**
     * Builds a drop cell from an item map: the icon comes from its "icon" key or else from
     * icons/expedition/<bonus_name>.png, and a ring image reflects its probability band.
     */
    public View createDropCell(final HashMap<String, Object> dropItem){
        RelativeLayout dropCell;
        ImageView dropIconView;
        ImageView probabilityIconView;
        LayoutInflater layoutInflater = (LayoutInflater)c.h().b().getApplicationContext().getSystemService("layout_inflater");
        dropCell = (RelativeLayout)layoutInflater.inflate(R.layout.expedition_drop_cell, null, false);
        // String.valueOf turns a missing name into the text "null" rather than failing here.
        String bonusName = String.valueOf(dropItem.get("bonus_name"));
        String iconName;
        if(dropItem.containsKey("icon")) {
            iconName = "" + dropItem.get("icon");
        } else {
            iconName = "icons/expedition/" + bonusName + ".png";
        }

        // Kept final so the click listener can compute the same band the ring shows.
        final float probability = CommonUtils.toFloat(dropItem.get("probability"));

        dropIconView = (ImageView)dropCell.findViewById(R.id.dropIconView);
        probabilityIconView = (ImageView)dropCell.findViewById(R.id.probIconView);

        try {
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(iconName);
            dropIconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The band index picks the ring file, such as ring_2.png for the second band.
            String probIconName = "icons/expedition/" + "ring_" + progressIndex(probability) + ".png";
            Bitmap bitmap = ServiceLocator.getAssetLoader().loadBitmap(probIconName);
            probabilityIconView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dropCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description uses the same band index, so its probability text matches the
                // ring.
                showDropDescription(dropItem, progressIndex(probability));
            }
        });

        return dropCell;
    }

    /**
     * Opens a reward window with a band-specific probability text (key exp_drop_prob_text_<index>)
     * and the contents of the bonus table named by the item.
     */
    private void showDropDescription(HashMap<String, Object> dropItem, int probIndex){
        String title =IslandGameController.getLocalizedStringById(R.string.exp_drop_desc_title);

        String probabilityString = IslandGameController.getLocalizedString("exp_drop_prob_text_" + probIndex);
        String desc = String.format(IslandGameController.getLocalizedStringById(R.string.exp_drop_desc_main_text), probabilityString);

        String iconName;
        if(dropItem.containsKey("icon")) {
            iconName = "" + dropItem.get("icon");
        } else {
            iconName = "icons/expedition/" + dropItem.get("bonus_name") + ".png";
        }


        BonusTable bonusTable = BonusTable.loadByName(String.valueOf(dropItem.get("bonus_name")));
        ArrayList<BonusEntry> bonusesList = bonusTable.getItems();
        ArrayList<String> list = new ArrayList<String>();

        // An entry's value is preferred; otherwise its type is listed unless it is "empty", and
        // entries with neither are skipped.
        for(BonusEntry entry: bonusesList) {
            if(entry.getValue() != null) {
                list.add(entry.getValue());
            } else if(entry.getType() != null && !entry.getType().equals("empty")) {
                list.add(entry.getType());
            }
        }


        ChestRewardDialog2.show(
                title
                ,desc
                ,iconName
                ,list
                ,null
                ,IslandGameController.getLocalizedStringById(R.string.buttonOkText)
        );
    }

    // 1-based index of the first "progress" threshold above the value, or the threshold count if none is
    private int progressIndex(float progress){
        int j;
        ArrayList<Double> thresholds = (ArrayList<Double>)this.config.get("progress");
        // Example with thresholds [0.1, 0.5, 0.9]: 0.05 returns 1, 0.3 returns 2, 0.6 returns 3,
        // and 0.95 also returns 3, so the top two bands share an index; an empty list returns 0.
        int i=0;

        while(true) {

            if(i >= thresholds.size())
            {
                j = thresholds.size();
                break;
            }

            // The scan stops at the first threshold the value is below, so a value equal to a
            // threshold moves into the next band.
            if(progress >= CommonUtils.toFloat(thresholds.get(i))) {
                i += 1;
                continue;
            }
            j = i + 1;
            break;
        }
        return j;
    }

    /**
     * Clears and rebuilds the drop list each time, so repeated refreshes never duplicate cells.
     */
    private void refreshDropList() {
        LinearLayout items;
        View dropCell;
        int i;

        items = (LinearLayout)this.dialog.findViewById(R.id.dropListLayout);
        items.removeAllViews();
        ArrayList<HashMap<String, Object>> baseProfitList = (ArrayList<HashMap<String, Object>>)this.config.get("base_profit");

        ArrayList<HashMap<String, Object>> baseItems = new ArrayList<HashMap<String, Object>>();
        HashMap<String, HashMap<String, Object>> ext = expedition.getItems();
        // Order follows config "base_profit", but the map drawn for each bonus comes from
        // expedition.getItems().
        for(HashMap<String, Object> b : baseProfitList) {
            String key = (String)b.get("bonus_name");
            // Bonuses that the expedition's items lack are left out of the list.
            if(ext.containsKey(key))
                baseItems.add(ext.get(key));
        }

        for(i=0; i < baseItems.size(); i++) {
            dropCell = createDropCell((HashMap<String, Object>)baseItems.get(i));
            items.addView(dropCell);
        }

        return;
    }

    /**
     * Sets the agent count title, then shows either a locked or limit text, or the full list of
     * resources, agents and empty slots; only the full list keeps Go enabled.
     */
    private void refreshAgents(){
        int i;
        LinearLayout agentsListLayout;
        Set<String> agents;
        View dropCell;
        int j;

        ((TextView)this.dialog.findViewById(R.id.agentsTitleTextView)).setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_agents_now), expedition.getAgentCount(), CommonUtils.toInt(this.config.get("max_agents"))));

        if(slotIndex != 0) {
            TextView txt = (TextView)this.dialog.findViewById(R.id.expLockedText);
            // Shown as a 1-based slot number, so slot 1 reads as 2.
            txt.setText(String.format(IslandGameController.getLocalizedString("exp_locked_filler_text"), (slotIndex+1)));
            txt.setVisibility(View.VISIBLE);
            ((RelativeLayout)this.dialog.findViewById(R.id.agentsEmptyLayout)).setVisibility(View.GONE);
            this.dialog.findViewById(R.id.agentsListLayout).setVisibility(View.GONE);

        } else {

            // States 0, 1 and 2 each show a different limit alert and fall through to greying out
            // Go; any other value builds the editable list.
            switch(expeditionManager.getSendState()) {
                case 0: {
                    TextView txt = (TextView)this.dialog.findViewById(R.id.expLockedText);
                    // The daily count is passed twice to fill both placeholders of this text.
                    txt.setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_day_limit_alert), expeditionManager.getDailyCount(), expeditionManager.getDailyCount()));
                    txt.setVisibility(View.VISIBLE);
                    ((RelativeLayout)this.dialog.findViewById(R.id.agentsEmptyLayout)).setVisibility(View.GONE);
                    this.dialog.findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    TextView txt = (TextView)this.dialog.findViewById(R.id.expLockedText);
                    txt.setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_limit_alert), expeditionManager.getExpeditionsAtOnce()));
                    txt.setVisibility(View.VISIBLE);
                    ((RelativeLayout)this.dialog.findViewById(R.id.agentsEmptyLayout)).setVisibility(View.GONE);
                    this.dialog.findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    TextView txt = (TextView)this.dialog.findViewById(R.id.expLockedText);
                    txt.setText(String.format(IslandGameController.getLocalizedStringById(R.string.expedition_limit_scheduled_alert), expeditionManager.getDailyCount()));
                    txt.setVisibility(View.VISIBLE);
                    ((RelativeLayout)this.dialog.findViewById(R.id.agentsEmptyLayout)).setVisibility(View.GONE);
                    this.dialog.findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                }

                default:
                    ((RelativeLayout)this.dialog.findViewById(R.id.agentsEmptyLayout)).setVisibility(View.GONE);
                    // Map from agent id to how many units of it are hired.
                    agents = this.expedition.getAgent().keySet();
                    agentsListLayout = (LinearLayout)this.dialog.findViewById(R.id.agentsListLayout);
                    agentsListLayout.removeAllViews();

                    // Cells go in this order: required resources, hired agents, then empty slots.
                    if(expedition.getResources() != null)
                    {
                        Iterator<String> iter = expedition.getResources().keySet().iterator();
                        while(iter.hasNext())
                        {
                            String res_id = iter.next();
                            dropCell = createResourceCell(res_id, CommonUtils.toInt(expedition.getResources().get(res_id)));
                            agentsListLayout.addView(dropCell);
                        }
                    }

                    Iterator<String> iter = agents.iterator();
                    while(iter.hasNext())
                    {
                        String agent_id = iter.next();
                        // Each unit gets its own cell, so an id with count 2 draws two cells, each
                        // removing one unit.
                        i = CommonUtils.toInt(this.expedition.getAgent().get(agent_id));
                        for(j = 0; j < i; j++)
                        {
                            dropCell = createAgentCell(agent_id);
                            agentsListLayout.addView(dropCell);
                        }
                    }

                    // Empty slots are the location maximum minus the agent count; for example, 4
                    // and 3 gives one "agent_add" cell, and a count at or above the maximum gives
                    // none.
                    for(j=0; j < (ExpeditionManager.getMaxAgents(expedition.getLocation())-expedition.getAgentCount()); j++) {
                        dropCell = createAgentCell("agent_add");
                        agentsListLayout.addView(dropCell);
                    }

                    ((Button)this.dialog.findViewById(R.id.buttonGo)).setClickable(true);
                    ((Button)this.dialog.findViewById(R.id.buttonGo)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoundManager.playEffect(R.raw.mouse_click);

                            boolean res = expedition.getResources() != null && !expedition.canCollect();

                            if (res) {
                                MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                        IslandGameController.getLocalizedStringById(R.string.expedition_not_enough_res),
                                        IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                        null);
                                return;

                            }

                            if (expedition.getAgentCount() < ExpeditionManager.getMaxAgents(expedition.getLocation())) {
                                MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.warningTitleText),
                                        IslandGameController.getLocalizedStringById(R.string.expedition_not_enough_agents),
                                        IslandGameController.getLocalizedStringById(R.string.buttonOkText),
                                        null);
                                return;

                            }
                            launched = true;
                            dialog.dismiss();
                            // This handler replaces the one installed by the constructor and
                            // passes on the listener given to show().
                            RouteMakingDialog.start(expedition, startListener);

                        }
                    }
                    );
                    // Returns early so the greying below applies only to the locked and limit
                    // cases.
                    return;
            }
            ((Button)this.dialog.findViewById(R.id.buttonGo)).setClickable(false);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            ((Button)this.dialog.findViewById(R.id.buttonGo)).getBackground().setColorFilter(filter);
        }

        return;
    }
}
