/*
 * Builds the dialog where the player puts together an expedition to one location before choosing
 * its route. The static show() posts construction to the OpenGL view's thread, and a static flag
 * blocks a second window until dismissal or a failed init clears it. createLandScapeDialog reads
 * the location's data from ExpeditionManager, creates a fresh Expedition, and fills in the title,
 * duration, agent count and icon. It then calls updateAgentScrollContent and
 * updateLootScrollContent, which rebuild their lists from mExpedition and run again after every
 * hire, removal or resource purchase. The Go button hands the expedition to RouteMakingWindow only
 * when resources suffice and every agent slot is filled; otherwise closing the dialog strips the
 * agents added here.
 */
package com.garsanex.android.island.ui.expedition;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.expedition.Expedition;
import com.garsanex.android.island.expedition.ExpeditionManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.SliderWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

public class ExpeditionCreateWindow extends WindowDialog {
    /**
     * Fetched once per window; used only in updateAgentScrollContent to ask whether starting is
     * allowed and to read the daily and concurrent limits for the messages.
     */
    private ExpeditionManager mManager = ServiceLocator.getExpeditionManager();
    /**
     * Static data for the location; this class reads its "duration", "max_agents", "progress" and
     * "base_profit" entries.
     */
    private HashMap<String, Object> mExpeditionInfo;
    private String mLocation;
    private Expedition mExpedition;
    /**
     * Set to true just before a successful Go dismisses the dialog, so dismissWindow leaves the
     * hired agents in place for the route window.
     */
    private boolean mExpeditionGo = false;

    private boolean mHasRequiredAgent = false;

    /**
     * Non-zero means the location is locked: the Go button is disabled and the locked text shows
     * this value plus one.
     */
    private int mLockedLevel;


    private Params mParams;

    /**
     * Holds the constructor arguments so createLandScapeDialog can read them back after
     * createDialog() runs.
     */
    private class Params{
        public String _location;
        public RouteMakingWindow.RouteMakingDelegate _delegate;
        public int lockedLevel;
        public Params(String location, int lockedLevel, RouteMakingWindow.RouteMakingDelegate d){
            _delegate = d;
            _location = location;
            this.lockedLevel = lockedLevel;
        }
    }


    public ExpeditionCreateWindow(String location, int lockedLevel, RouteMakingWindow.RouteMakingDelegate d){
        mParams = new Params(location, lockedLevel, d);
        createDialog();
    }

    /**
     * Static guard shared by every instance; volatile because show() may be called off the thread
     * that builds the window.
     */
    private static volatile boolean showed = false;

    /**
     * The flag is set before posting, so a second call that arrives before the window exists
     * returns at once and does not build a duplicate.
     */
    public static void show(final String _location, final int lockedLevel, final RouteMakingWindow.RouteMakingDelegate _delegate){
        if(showed)
            return;
        showed = true;

        // Construction is deferred to the OpenGL view's message queue, and the constructor itself
        // builds the dialog.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ExpeditionCreateWindow(_location, lockedLevel, _delegate);
            }
        });
    }

    /**
     * Runs from the dismiss listener. It clears the static guard so show() can open a new window.
     * The expedition's agents are removed unless Go was pressed.
     */
    public void dismissWindow() {
        showed = false;

        if(!mExpeditionGo && mExpedition != null){
            mExpedition.removeAllAgents(false);

        }
        discard();
    }

    /**
     * Without resetting the guard here, a failed init would leave show() permanently returning
     * early.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();

        showed = false;
    }

    @Override
    public void createLandScapeDialog() {

        final String location = mParams._location;

        // The layout must be set before any findViewById call below.
        dialog().setContentView(R.layout.expedition_create_view);
        mLockedLevel = mParams.lockedLevel;

        // Every way of closing the dialog, whether the close button, a successful Go or any other
        // dismissal, ends in dismissWindow.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissWindow();
                }
            });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    appear();
                }
            });

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                dialog().dismiss();
            }
        });

        // Must be loaded before the update methods run, since they read mExpeditionInfo for max
        // agents, progress thresholds and base profit.
        mExpeditionInfo = ExpeditionManager.expeditionData(location);
        mLocation = location;

        // A new Expedition is created each time the window opens, so agents hired here belong only
        // to this instance until Go hands it on.
        mExpedition = new Expedition(location);
        Button button = (Button)dialog().findViewById(R.id.buttonGo);

        // For a locked location the button gets no listener, and a zero-saturation colour matrix
        // greys out its background.
        if(mLockedLevel != 0) {
            button.setClickable(false);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            Drawable drawable = button.getBackground();
            drawable.setColorFilter(filter);
        }
        else {

            // The offer is shown only for unlocked locations.
            ServiceLocator.getExpeditionManager().showOffer(location);

            button.setClickable(true);
            // updateAgentScrollContent, called further down, sets this button up again according
            // to the current limits. That call either installs an identical handler or disables
            // the button.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    // Resources are checked before agents. For example, with 3 slots, 2 agents
                    // hired and enough resources, the "not enough agents" alert appears and
                    // nothing starts.
                    boolean hasCost = mExpedition.getStartResources() != null;
                    boolean enoughRes = !hasCost || mExpedition.canApplyResources();

                    if(!enoughRes){
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.expedition_not_enough_res),
                                Game.getStringById(R.string.buttonOkText), null);
                    } else if (mExpedition.countAgentsTotal() < ExpeditionManager.maxAgents(mExpedition.location())) {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.expedition_not_enough_agents),
                                Game.getStringById(R.string.buttonOkText), null);
                    } else {
                        // The flag must be set before dismiss(), so dismissWindow does not strip
                        // the agents that RouteMakingWindow now needs.
                        mExpeditionGo = true;
                        dialog().dismiss();
                        RouteMakingWindow.show(mExpedition, mParams._delegate);
                    }
                }
            });
        }

        // The title string id is built from the location name.
        String title = Game.getStringById("expedition_" + location);
        ((TextView)dialog().findViewById(R.id.titleView)).setText(title);

        // "duration" is a nested map whose "min" and "max" values are each formatted by
        // Helpers.timeStrSecond into a range.
        java.util.HashMap hrs = (java.util.HashMap)mExpeditionInfo.get("duration");
        int minDuration = AndroidHelpers.getIntValue(hrs.get("min"));
        int maxDuration = AndroidHelpers.getIntValue(hrs.get("max"));

        String locationTimeStr = String.format(Game.getStringById(R.string.expedition_duration),
                Helpers.timeStrSecond(minDuration, false),
                Helpers.timeStrSecond(maxDuration, false));
        ((TextView)dialog().findViewById(R.id.locationTimeTextView)).setText(locationTimeStr);

        // The label reads max_agents from the info map, while the Go check compares against
        // ExpeditionManager.maxAgents(location).
        Object maxAgents = mExpeditionInfo.get("max_agents");
        int maxA = AndroidHelpers.getIntValue(maxAgents);
        String locationStaffText = String.format(Game.getStringById(R.string.expedition_agents_needed), maxA);
        ((TextView)dialog().findViewById(R.id.locationStaffTextView)).setText(locationStaffText);

        ImageView imageView = (ImageView)dialog().findViewById(R.id.locationIconView);
        // If the icon fails to load, the stack trace is printed and the view keeps whatever the
        // layout gave it.
        try {
            Bitmap image = ServiceLocator.getContentService().getImage("icons/expedition/expedition_" + location + "_enable.png");
            imageView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both lists are filled before show(); the OnShowListener then calls appear().
        updateAgentScrollContent();
        updateLootScrollContent();

        dialog().show();
    }

    /**
     * Every real agent cell gets a remove cross; only the "agent_add" placeholder does not.
     */
    private boolean needCross(final String agentName) {
        return !agentName.equals("agent_add");
    }

    /**
     * Inflates one cell for a required start resource, showing owned over needed. For example,
     * owning 3 of 5 gives "3/5" in red with no check mark, and tapping the icon opens a purchase
     * slider preset to 2.
     */
    private View  getStartResourceView(final String res_name, final int res_count) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.expedition_res_cell, null, false);

        ImageView iconImageView = (ImageView)v.findViewById(R.id.agentIconView);
        ImageView crossImageView = (ImageView)v.findViewById(R.id.agentRemoveButtonView);
        ImageView checkV = (ImageView)v.findViewById(R.id.check);
        TextView   countText = (TextView)v.findViewById(R.id.count_text);

        final ResourceManager resMan = ServiceLocator.getProfileState().getResourceManager();

        final long resHaveCount = resMan.resourceCount(res_name);
        String res_count_text = ""+resHaveCount + "/" + res_count;
        countText.setText(res_count_text);
        // Start resources cannot be removed from the expedition, so the cross is always hidden.
        crossImageView.setVisibility(View.GONE);

        try {
            Bitmap image = ServiceLocator.getContentService().getImage("icons/" + resMan.resourceIcon(res_name));
            iconImageView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The icon is tappable only when there is a shortfall; an exact or larger stock shows the
        // check mark instead.
        if(res_count > resHaveCount){

            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int money1cost = StaticInfo.getResourceMoney1Cost(res_name);
                    int money2cost = StaticInfo.getResourceMoney2Cost(res_name);


                    // The second currency is preferred when it has a positive price. If neither
                    // price is positive, the defaults stay: type 2, cost 0, limit 100.
                    int priceType = 2;
                    int limit = 100;
                    int cost = 0;

                    if(money2cost > 0){
                        priceType = 2;
                        cost = money2cost;
                        limit = resMan.getMaxResourceCountDueThePrice(cost);

                    } else if(money1cost > 0){
                        priceType = 1;
                        cost = money1cost;
                        limit = resMan.getMaxResourceCountDueThePriceMoney1(cost);

                    }

                    // The slider amount is the shortfall, cast from long. After a purchase, both
                    // lists are rebuilt so the count, colour and check mark reflect the new stock.
                    SliderWindow.show(res_name, cost, (int)(res_count - resHaveCount), limit, priceType, new SliderWindow.OnClickListener() {
                        @Override
                        public void onClick() {
                            updateLootScrollContent();
                            updateAgentScrollContent();
                        }
                    });

                }
            });

            countText.setTextColor(Color.RED);
            checkV.setVisibility(View.GONE);
        }
        else {
            countText.setTextColor(Color.BLACK);
            checkV.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Inflates one agent cell; the same method also builds the "agent_add" placeholder for empty
     * slots.
     */
    private View getAgentView(final String _agentName) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.expedition_agent_cell, null, false);

        ImageView iconImageView = (ImageView)v.findViewById(R.id.agentIconView);
        ImageView crossImageView = (ImageView)v.findViewById(R.id.agentRemoveButtonView);

        try {
            Bitmap image = ServiceLocator.getContentService().getImage("icons/expedition/icon_" + _agentName + ".png");
            iconImageView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A placeholder opens the hire window for this expedition. The chosen agent is added and
        // both lists are rebuilt, which turns the placeholder into a real agent cell.
        if( _agentName.equals("agent_add") ) {
            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExpeditionHireWindow.show(new ExpeditionHireWindow.OnClickListener() {
                        @Override
                        public void onClick(String agentName) {
                            mExpedition.addAgents(agentName);
                            updateAgentScrollContent();
                            updateLootScrollContent();
                        }
                    }, mExpedition);
                }
            });
        }

        if( needCross(_agentName) ) {
            crossImageView.setVisibility(View.VISIBLE);
            crossImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes a single unit of this agent type, then rebuilds. The freed slot
                    // reappears as an "agent_add" placeholder because free slots are recomputed.
                    mExpedition.removeAgent(_agentName, 1, false);
                    updateAgentScrollContent();
                    updateLootScrollContent();
                }
            });
        }

        return v;
    }

    /**
     * Inflates a loot cell. By default the icon path comes from bonus_name, but an "icon" key,
     * when present, replaces that path entirely.
     */
    public View getDropView(final HashMap<String, Object> dropInfo) {
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.expedition_drop_cell, null, false);

        String bonus_name = String.valueOf(dropInfo.get("bonus_name"));

        String drop_icon = "icons/expedition/" + bonus_name + ".png";
        if( dropInfo.containsKey("icon") ) {
            drop_icon = "" + dropInfo.get("icon");
        }

        // The probability is read once; the ring index is computed from it both for the ring image
        // and again on each tap.
        final float prob = AndroidHelpers.getFloatValue(dropInfo.get("probability"));

        ImageView iconImageView = (ImageView)v.findViewById(R.id.dropIconView);
        ImageView probIconImageView = (ImageView)v.findViewById(R.id.probIconView);
        try {
            Bitmap image = ServiceLocator.getContentService().getImage(drop_icon);
            iconImageView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String drop_prob_icon = "icons/expedition/ring_" + getIndexForProbability(prob) + ".png";
            Bitmap image = ServiceLocator.getContentService().getImage(drop_prob_icon);
            probIconImageView.setImageBitmap(image);
        } catch (Exception e) {
            e.printStackTrace();
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDropInfo(dropInfo, getIndexForProbability(prob));
            }
        });

        return v;
    }

    /**
     * Builds the bonus description popup. The probability text is picked by the same ring index
     * used for the cell's icon.
     */
    private void showDropInfo(final HashMap<String, Object> dropInfo, int probIndex){
        String title, mainText, iconTextureSrc;
        title = Game.getStringById(R.string.exp_drop_desc_title);
        mainText = String.format(Game.getStringById(R.string.exp_drop_desc_main_text), Game.getStringById("exp_drop_prob_text_" + probIndex));
        iconTextureSrc = "icons/expedition/" + dropInfo.get("bonus_name") + ".png";
        if(dropInfo.containsKey("icon"))
            iconTextureSrc = "" + dropInfo.get("icon");
        ArrayList<String> items = new ArrayList<String>();
        // For each bonus item, its value is listed if present; otherwise its type is listed,
        // unless the type is null or "empty".
        Bonus bonus = Bonus.makeBonus(String.valueOf(dropInfo.get("bonus_name")));
        ArrayList<BonusItem> bonusItems = bonus.getItems();
        for (BonusItem item: bonusItems){
            if(item.getValue() != null)
                items.add(item.getValue());
            else if(item.getType() != null && !item.getType().equals("empty"))
                items.add(item.getType());
        }
        BonusChestInfoWindow.show(title, mainText, iconTextureSrc, items, null, Game.getStringById(R.string.buttonOkText));
    }

    // index (1-based) of the first progress threshold the probability falls below
    private int getIndexForProbability(float prob){
        // With progress [0.1, 0.5, 0.9], prob 0.3 passes 0.1 but not 0.5 and returns 2. A prob of
        // 0.05 returns 1, and 0.95 passes all three and returns the list size, 3. A prob equal to
        // a threshold counts as reaching it, and an empty list returns 0.
        ArrayList<Object> probs = (ArrayList<Object>)mExpeditionInfo.get("progress");
        for(int i=0; i<probs.size(); i++){
            if(!(prob>=AndroidHelpers.getFloatValue(probs.get(i))))
                return i+1;
        }
        return probs.size();
    }

    /**
     * Rebuilds the loot list, ordered by the configured base_profit entries but filled with the
     * entry for the same bonus name from the expedition's current base profit. Configured bonuses
     * missing from that profit map are skipped.
     */
    private void updateLootScrollContent() {
        LinearLayout dropListLayout = (LinearLayout) dialog().findViewById(R.id.dropListLayout);

        // The list is cleared first because this method runs again after every change and would
        // otherwise duplicate cells.
        dropListLayout.removeAllViews();

        ArrayList<Object> baseProfit = (ArrayList<Object>) mExpeditionInfo.get("base_profit");
        ArrayList<HashMap<String, Object>> realDrop = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> profit = mExpedition.getBaseProfit();

        for (Object item : baseProfit){
            HashMap<String, Object> iData = (HashMap<String, Object>)item;
            String name = (String)iData.get("bonus_name");
            if(profit.containsKey(name))
                realDrop.add((HashMap<String, Object>)profit.get(name));
        }

        for( int i=0; i < realDrop.size(); ++i) {
            HashMap<String, Object> dropInfo = realDrop.get(i);
            View v = getDropView(dropInfo);
            dropListLayout.addView(v);
        }
    }

    /**
     * Refreshes the agent title, then either shows a blocking message or rebuilds the resource and
     * agent cells, and finally enables or disables Go to match.
     */
    private void updateAgentScrollContent() {

        RelativeLayout emptyAgentsLabel = (RelativeLayout)dialog().findViewById(R.id.agentsEmptyLayout);
        TextView agentsTitleTextView = (TextView)dialog().findViewById(R.id.agentsTitleTextView);
        String agentsTitleText = Game.getStringById(R.string.expedition_agents_now);
        int agentsNow = mExpedition.countAgentsTotal();
        Object maxAgents = mExpeditionInfo.get("max_agents");
        int maxA = AndroidHelpers.getIntValue(maxAgents);
        // The title template is filled with the current agent total and the configured maximum,
        // for example 2 and 3.
        agentsTitleText = String.format(agentsTitleText, agentsNow, maxA);
        agentsTitleTextView.setText(agentsTitleText);

        boolean showCreation = true;

        // A locked location takes priority over the expedition limits, which are not checked at
        // all in that case.
        if (mLockedLevel != 0){
            showCreation = false;

            TextView textView = (TextView)dialog().findViewById(R.id.expLockedText);
            String text = Game.getStringById("exp_locked_filler_text");
            text = String.format(text, mLockedLevel + 1); // zero level == first level
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            emptyAgentsLabel.setVisibility(View.GONE);
            dialog().findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
        }
        else {
            // Return codes 0, 1 and 2 each block creation and show their own limit message in
            // expLockedText while hiding the list. Any other value leaves creation enabled.
            switch (mManager.canStartExpedition()) {
                case 2:
                    showCreation = false;
                    TextView textView = (TextView) dialog().findViewById(R.id.expLockedText);
                    String text = Game.getStringById(R.string.expedition_limit_scheduled_alert);
                    text = String.format(text, mManager.limitDailyCount());
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                    emptyAgentsLabel.setVisibility(View.GONE);
                    dialog().findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                case 0:
                    showCreation = false;
                    TextView textView1 = (TextView) dialog().findViewById(R.id.expLockedText);
                    String text1 = Game.getStringById(R.string.expedition_day_limit_alert);
                    // The daily limit is passed twice to this template.
                    text1 = String.format(text1, mManager.limitDailyCount(), mManager.limitDailyCount());
                    textView1.setText(text1);
                    textView1.setVisibility(View.VISIBLE);
                    emptyAgentsLabel.setVisibility(View.GONE);
                    dialog().findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                case 1:
                    showCreation = false;
                    TextView textView2 = (TextView) dialog().findViewById(R.id.expLockedText);
                    String text2 = Game.getStringById(R.string.expedition_limit_alert);
                    text2 = String.format(text2, mManager.limitExpeditionsAtOnce());
                    textView2.setText(text2);
                    textView2.setVisibility(View.VISIBLE);
                    emptyAgentsLabel.setVisibility(View.GONE);
                    dialog().findViewById(R.id.agentsListLayout).setVisibility(View.GONE);
                    break;
                default: break;
            }
        }

        if(showCreation) {
            emptyAgentsLabel.setVisibility(View.GONE);

            // The key set is taken before the rebuild; every cell is recreated from scratch each
            // time.
            Set<String> keys = mExpedition.agents().keySet();

            LinearLayout agentListLayout = (LinearLayout) dialog().findViewById(R.id.agentsListLayout);
            agentListLayout.removeAllViews();

            // Cells are added in a fixed order: start resources first, then one cell per hired
            // agent unit, then placeholders. For example, with 4 slots and agents {a:2, b:1}, the
            // cells are a, a, b and one "agent_add".
            if( mExpedition.getStartResources() != null ) {
                final Set<String> keys2 = mExpedition.getStartResources().keySet();
                for( String key : keys2 ) {
                    int value = AndroidHelpers.getIntValue(mExpedition.getStartResources().get(key));
                    agentListLayout.addView(getStartResourceView(key, value));
                }
            }


            for( String key : keys ) {
                int value = AndroidHelpers.getIntValue(mExpedition.agents().get(key));
                for(int i = 0; i < value; ++i) {
                    agentListLayout.addView(getAgentView(key));
                }
            }

            // If the total already meets or exceeds the maximum, freeSlots is zero or negative and
            // no placeholders are added.
            int freeSlots = ExpeditionManager.maxAgents(mExpedition.location()) - mExpedition.countAgentsTotal();
            for( int i=0; i < freeSlots; ++i) {
                agentListLayout.addView(getAgentView("agent_add"));
            }
        }

        // The Go handler is reinstalled on each refresh and runs the same checks as the one set in
        // createLandScapeDialog.
        if (showCreation){
            Button button = (Button) dialog().findViewById(R.id.buttonGo);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundSystem.playSound(R.raw.mouse_click);
                    boolean hasCost = mExpedition.getStartResources() != null;
                    boolean enoughRes = !hasCost || mExpedition.canApplyResources();

                    if(!enoughRes){
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.expedition_not_enough_res),
                                Game.getStringById(R.string.buttonOkText), null);
                    }
                    else if (mExpedition.countAgentsTotal() < ExpeditionManager.maxAgents(mExpedition.location())) {
                        AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                                Game.getStringById(R.string.expedition_not_enough_agents),
                                Game.getStringById(R.string.buttonOkText), null);
                    } else {
                        mExpeditionGo = true;
                        dialog().dismiss();
                        RouteMakingWindow.show(mExpedition, mParams._delegate);
                    }
                }
            });
        }else {
            // When creation is blocked, the button is made unclickable and greyed with a
            // zero-saturation filter, just as for a locked location.
            Button button = (Button) dialog().findViewById(R.id.buttonGo);
            button.setClickable(false);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            Drawable drawable = button.getBackground();
            drawable.setColorFilter(filter);
        }
    }


}
