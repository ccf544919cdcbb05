/*
 * Shows a paused-game dialog listing the player's achievements in two tabs, a tab-wide progress
 * summary and one row per achievement. showWindow() sets a static guard, pauses the director and
 * builds the window on the view's UI queue, where createLandScapeDialog() wires the tabs, list and
 * close button. Switching tabs reloads cellList from AchievementsLogic, clears the adapter's
 * per-position icon cache and restores that tab's remembered scroll position. Closing cancels the
 * dialog; the dismiss listener then stores the scroll position and, queued on the OpenGL view,
 * clears the guard, drops the list and adapter and resumes the director.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class AchievementsWindow extends WindowDialog {

    /**
     * Static guard shared by all instances: while true, showWindow() returns at once, so only one
     * achievements window can be opened until the dismiss handler or initDialogFail() resets it.
     */
    private static boolean showed = false;

    public static void showWindow ()
    {
        if (showed)
            return;

        showed = true;

        // The director is paused before the dialog exists and is resumed only in the queued
        // dismiss handler, so the game stays frozen for the whole time the window is open.
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                AchievementsWindow window = new AchievementsWindow();
            }
        });

    }


    /**
     * First visible list position saved per tab, indexed by activeTab; being static, the scroll
     * position of each tab survives closing and reopening the window.
     */
    private static int[] activePosition = {0, 0};
    /**
     * Index of the selected tab, 0 for common and 1 for special; it picks the list in
     * achivementsList(), the summary in progressBarForTab() and the slot in activePosition, and
     * stays static so a reopened window starts on the last tab.
     */
    private static int activeTab = 0;

    @Override
    public void createLandScapeDialog() {
        // The list must be loaded before the adapter is attached, because getCount() and getView()
        // read cellList directly.
        cellList = achivementsList();

        dialog().setContentView(R.layout.achievement_view);

        final int[] buttons = {
                R.id.common_achievs,
                R.id.special_achievs
        };

            // Each radio button's tag is its index in buttons, which is the same index used for
            // activeTab, so the click listener can read the new tab straight from the tag.
            for (int i = 0; i < buttons.length; i++) {
                RadioButton but = ((RadioButton) dialog().findViewById(buttons[i]));
                but.setTag(i);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);

                    // The old tab's scroll position is saved before activeTab changes; reversing
                    // these two lines would store it under the new tab's slot.
                    activePosition[activeTab] = mListView.getFirstVisiblePosition();
                    activeTab = (Integer) v.getTag();
                    cellList = achivementsList();
                    // Invalidate the cache of bitmaps.
                    mAdapter.clearImageCache();
                    // now force listview to internall refresh
                    mAdapter.notifyDataSetInvalidated();
                    // Restores the position saved for this tab the last time it was left, or 0 on
                    // the first visit.
                    mListView.setSelection(activePosition[activeTab]);

                    progressBarForTab(activeTab);

                }
            };

            for (int i = 0; i < buttons.length; i++)
                ((RadioButton) dialog().findViewById(buttons[i])).setOnClickListener(listener);

            RadioGroup group = (RadioGroup) dialog().findViewById(R.id.achiev_tabs);
            // Selects the remembered tab in the group so the checked radio matches the list and
            // summary built for activeTab.
            group.check(buttons[activeTab]);
        progressBarForTab(activeTab);
            // Get the list view reference and attach the adapter
            mListView = (ListView) dialog().findViewById(R.id.listview);
            mAdapter = new ListViewAdapter(CCDirector.sharedDirector().getActivity());
            mListView.setAdapter(mAdapter);
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
            // Scrolls to the remembered position for the starting tab, matching what the tab
            // listener does on a switch.
            mListView.setSelection(activePosition[activeTab]);

            Button but = (Button) dialog().findViewById(R.id.but_close);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog().cancel();
                }
            });

            // Runs for every way the dialog closes, including the close button, because cancel()
            // also dismisses the dialog.
            dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Saved here rather than in the cancel path so the position is kept however
                    // the dialog is closed.
                    activePosition[activeTab] = mListView.getFirstVisiblePosition();
                    // The guard reset, reference release and director resume are queued together
                    // on the OpenGL view, so the game only resumes after showed is false again.
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            showed = false;

                            AchievementsWindow.this.releaseWindow();
                            CCDirector.sharedDirector().resume();
                        }
                    });

                    AchievementsWindow.this.discard();
                }
            });

            // Fires on the close button and on a back press; it only queues actionClose(), and the
            // teardown is left to the dismiss listener that follows.
            dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            AchievementsWindow.this.actionClose();
                        }
                    });
                }
            });
            dialog().show();


    }

    private ListView mListView;
    private ListViewAdapter mAdapter;

    /**
     * Achievement ids of the current tab in display order; row position n shows cellList.get(n),
     * and the icon cache is keyed by those same positions.
     */
    private ArrayList<String> cellList;

    /**
     * If the dialog cannot be created, the guard is cleared here, since no dismiss listener will
     * ever run to do it.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    public AchievementsWindow ()
    {
        createDialog();
    }

    /**
     * Called last, after the dismiss, so later list callbacks must not run; both fields are null
     * afterwards.
     */
    private void releaseWindow ()
    {
        mListView = null;
        mAdapter = null;
    }

    /**
     * Returns the filtered id list for activeTab; for any value other than 0 or 1 it returns null.
     */
    private ArrayList<String> achivementsList()
    {
        ArrayList<String > list = null;
        AchievementsLogic logic = AchievementsLogic.sharedLogic();
        switch (activeTab) {
            case 0:
                list = logic.commonFilteredAchievements();
                break;
            case 1:
                list = logic.specialFilteredAchievements();
                break;
        }

        return list;

    }

    /**
     * Fills the summary bar and text for a tab by dividing the received count by the tab's total,
     * with integer division rounding the percentage down.
     */
    private void progressBarForTab(int tab)
    {
        int totalCount = 0;
        ArrayList<String> received = null;
        switch (tab) {
            case 0:
                totalCount = AchievementsLogic.sharedLogic().commonAchievementCounts();
                received = AchievementsLogic.sharedLogic().receivedCommonAchievements();

                break;
            case 1:
                totalCount = AchievementsLogic.sharedLogic().specialAchievementCounts();
                received = AchievementsLogic.sharedLogic().receivedSpecialAchievements();

                break;
        }


        int totalReceived = received.size();

        // An entry with this id is left out of the received count, so it does not count toward the
        // tab's total.
        if(received.contains("birthday_completed")) {
            totalReceived--;
        }

        // For example, 7 received of 20 gives 7 * 100 / 20 = 35, so the bar is set to 35 and the
        // text shows 7, 20 and 35.
        int progress = totalReceived * 100 / totalCount;

        ((ProgressBar)dialog().findViewById(R.id.total_progress)).setProgress(progress);

        String mainText = CCDirector.theApp.getString(R.string.youCollectedAwardsText, totalReceived, totalCount, progress);


        ((TextView)dialog().findViewById(R.id.progress_text)).setText(mainText);
    }

    /**
     * Builds the list rows from cellList and AchievementsLogic; getCount() is the only source of
     * the row count, and icons are kept in a soft cache by position.
     */
    public class ListViewAdapter extends BaseAdapter {

        /**
         * Number of medal slots in each row; it must equal the length of medals, since getView()
         * indexes that array from 0 to this value minus 1.
         */
        private static final int MEDALS_COUNT = 7;

        // The basic mContext.
        private Context mContext;
        // Row icons by list position, released under memory pressure.
        HashMap<Integer, SoftReference<Bitmap>> imageSoftCache = new HashMap<Integer, SoftReference<Bitmap>>();


        public ListViewAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return totalItemsCount();
        }

        /* Item is not used, so we just return null */
        public Object getItem(int position) {
            return null;
        }

        /* Not used either... */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Drops every cached icon; needed whenever positions start to map to different achievement
         * ids.
         */
        public void clearImageCache(){
            imageSoftCache.clear();
        }
        private final int[] medals = {
                R.id.medalimage_1,
                R.id.medalimage_2 ,
                R.id.medalimage_3,
                R.id.medalimage_4,
                R.id.medalimage_5,
                R.id.medalimage_6,
                R.id.medalimage_7
        };

        /**
        * Make a view to hold each row.
        *
        * @see android.widget.ListAdapter#getView(int, android.view.View,
        * android.view.ViewGroup)
        */
        public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, so each branch below sets visibility, text and
        // images explicitly rather than relying on the inflated defaults.
        View row = convertView;

        if (row == null) {
        LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.achievement_cell_new, parent, false);
        }


        TextView groupNameTextView = (TextView)row.findViewById(R.id.achiv_caption);
        TextView descriptionTextView = (TextView)row.findViewById(R.id.achiv_desc);

        ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.cell_progress);
        TextView progressBarText = (TextView)row.findViewById(R.id.progress_cell_text);

        ImageView icoImageView = (ImageView)row.findViewById(R.id.image);


        RelativeLayout m1_lay = (RelativeLayout)row.findViewById(R.id.layout_money1);
        TextView m1Text = (TextView)row.findViewById(R.id.text_money1);

        RelativeLayout m2_lay = (RelativeLayout)row.findViewById(R.id.layout_money2);
        TextView m2Text = (TextView)row.findViewById(R.id.text_money2);

        RelativeLayout xp_lay = (RelativeLayout)row.findViewById(R.id.layout_xp);
        TextView xpText = (TextView)row.findViewById(R.id.text_xp);

        ImageView newImage = (ImageView)row.findViewById(R.id.is_new);

        // Position n maps to the nth id of the current tab; the id is also the key for the caption
        // and description strings and the base of the icon name.
        String groupId = cellList.get(position);
        AchievementsLogic.AchievementInfo info = AchievementsLogic.sharedLogic().infoForAchievement(groupId);
        boolean isUnlocked = AchievementsLogic.sharedLogic().isUnlocked(groupId);

        Button but_unlock = (Button) row.findViewById(R.id.unlockAchievButton);
        // Both action buttons in the cell layout are always hidden in this window.
        but_unlock.setVisibility(View.GONE);

        Button but_add = (Button) row.findViewById(R.id.addCounterButton);
        but_add.setVisibility(View.GONE);

        if (info.isnew)
        {
            if (info.isnew)
                newImage.setVisibility(View.VISIBLE);
            else
                newImage.setVisibility(View.INVISIBLE);
        }
        else
            newImage.setVisibility(View.INVISIBLE);

        Resources resources = CCDirector.sharedDirector().getActivity().getResources();

        String format = info.format;
        boolean hidden = info.hidden;
        String group_string = info.group;
        boolean hideprogress = info.hideprogress;
        // An achievement with no group is treated as single-level, which routes it to the cup
        // branch and hides its progress bar.
        int maxLevel = 1;
        int achievementLevel = 1;

        if (group_string != null) {
            achievementLevel = info.level;
            maxLevel = AchievementsLogic.sharedLogic().getMaxLevel(group_string);
        }


        RelativeLayout chip_lay = (RelativeLayout)row.findViewById(R.id.layout_chip);
        RelativeLayout cup_lay = (RelativeLayout)row.findViewById(R.id.cup_layout);


        // Multi-level achievements show a row of medals, one per level up to maxLevel, instead of
        // the single cup.
        if (maxLevel != 1) {
            chip_lay.setVisibility(View.VISIBLE);
            cup_lay.setVisibility(View.GONE);
            for (int i = 0; i < MEDALS_COUNT; i++) {
                ImageView iconImageView = (ImageView) row.findViewById(medals[i]);

                try {
                    int iLevel = i + 1;
                    if (iLevel <= maxLevel) {
                        iconImageView.setVisibility(View.VISIBLE);
                    } else {
                        iconImageView.setVisibility(View.GONE);
                    }

                    // Slot i is lit once the level after it is reached: with achievementLevel 3
                    // and maxLevel 5, slots 0 and 1 show medal1 and medal2, while slots 2 to 4
                    // show medal_none.
                    String imageName = (i + 2) <= achievementLevel && achievementLevel != 1
                            ? String.format("medal%d.png", iLevel)
                            : "medal_none.png";
                    Bitmap bitmap = ServiceLocator.getContentService().getImage(imageName);

                    iconImageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // ignore and continue with the next medal
                }
            }
            // The top medal only lights once the last level itself is unlocked, as the loop above
            // never lights the slot for the current level.
            if ((achievementLevel == maxLevel) && isUnlocked) {
                ImageView iconImageView = (ImageView) row.findViewById(medals[maxLevel - 1]);
                try {
                    iconImageView.setImageBitmap(ServiceLocator.getContentService().getImage(String.format("medal%d.png", maxLevel)));
                } catch (Exception e) {
                    // ignore, the medal keeps its previous image
                }
            }
        }
        else
        {
            // Single-level achievements show a cup: cup_001 when unlocked, cup_000 when not.
            chip_lay.setVisibility(View.GONE);
            cup_lay.setVisibility(View.VISIBLE);

            try {
                ImageView cupImageView = (ImageView) row.findViewById(R.id.cup_image);
                Bitmap bitmap = isUnlocked
                        ? ServiceLocator.getContentService().getImage("cup_001.png")
                        : ServiceLocator.getContentService().getImage("cup_000.png");

                cupImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                // ignore, the cup keeps its previous image
            }

        }

        groupNameTextView.setText(Game.getStringById("achi_" + groupId + "_caption"));
        groupNameTextView.setTextColor(resources.getColor(R.color.enabled_text));


        // Set when the goal is a single step; the progress bar is hidden then.
        boolean showCupAdd = false;


        // A hidden achievement that is still locked shows only the unlock prompt, and no progress
        // values are written for it.
        if (hidden && !isUnlocked)
        {
            descriptionTextView.setText(R.string.youMustUnlockText);
            descriptionTextView.setTextColor(resources.getColor(R.color.enabled_text));
        }
        else
        {
            String descString = Game.getStringById("achi_" + groupId + "_desc");

            int goal = info.value;

            descriptionTextView.setText(String.format(descString, goal));
            descriptionTextView.setTextColor(resources.getColor(R.color.enabled_text));

            // Progress is only filled in for locked achievements whose format is not "none"; a
            // null format still counts as a format here.
            if ((format == null || !format.equals("none")) && !isUnlocked) {
                long counterValue = AchievementsLogic.sharedLogic().valueForCounter(info.counter);

                String currentValue = Helpers.strWithType(format, counterValue);
                String goalformat = Helpers.strWithType(format, goal);
                // The division is done in float so small values are not truncated to zero: 37 of
                // 50 gives 74, and a counter above the goal gives more than 100.
                int percent = (int) ((float) counterValue / goal * 100.0f);
                progressBar.setProgress(percent);

                String commaSymbol = "/";
                String finalProgress = currentValue + commaSymbol + goalformat;
                // A goal of 1 has no meaningful progress, so the flag makes the next block hide
                // the bar and its text.
                showCupAdd = (goal == 1);
                progressBarText.setText(finalProgress);
                progressBarText.setVisibility(View.VISIBLE);
            }
        }

        // The bar and its text are hidden for single-step goals, hidden or hide-progress entries,
        // single-level entries and fully completed top levels; in every other case only the bar is
        // made visible here, and the text keeps the visibility set above.
        if (showCupAdd || hidden || hideprogress ||(maxLevel == 1) || ( achievementLevel == maxLevel && isUnlocked))
        {
            progressBar.setVisibility(View.GONE);
            progressBarText.setVisibility(View.GONE);
        }

        else
            progressBar.setVisibility(View.VISIBLE);

            boolean buffBonus = false;

            int achievementExpirience = info.exp;
            int achievementMoney1 = info.money1;
            int achievementMoney2 = info.money2;


        // The same buff scales the experience and the money1 shown below and recolours them.
        int flatMoneyBonus = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_and_money_for_achivs_buff", "add");
        // Both buff values are read once per row and applied the same way to experience and to
        // money1 below; money2 is never changed by them.
        float percentMoneyBonus = ServiceLocator.getBonuses().valueForBuffParam("global_increase_exp_and_money_for_achivs_buff", "mult");

        if (achievementExpirience > 0 )
        {
                xp_lay.setVisibility(View.VISIBLE);
                int total_expirience = achievementExpirience;

            // The multiplier is applied first, then the flat bonus: 100 experience with mult 1.5
            // and add 10 shows 160, and the compound assignment truncates the float product back
            // to int.
            if (flatMoneyBonus > 0 || percentMoneyBonus > 0)
            {
                buffBonus = true;
                if(percentMoneyBonus > 0)
                    total_expirience *= percentMoneyBonus;

                total_expirience += flatMoneyBonus;

            }




            xpText.setText("" + total_expirience);

               // The green colour marks a buffed value; the flag is cleared so the money1 block
               // decides its own colour from its own check.
               if(buffBonus)
               {
                   xpText.setTextColor(Color.parseColor("#0E760E"));
                   buffBonus = false;
               }



        }
        else
        {
            xp_lay.setVisibility(View.INVISIBLE);
        }


        if (achievementMoney1 > 0 )
        {

            // Same formula as for experience, applied to the money1 reward shown in this row.
            if (flatMoneyBonus > 0 || percentMoneyBonus > 0)
            {
                buffBonus = true;
                if(percentMoneyBonus > 0)
                    achievementMoney1 *= percentMoneyBonus;

                achievementMoney1 += flatMoneyBonus;
            }

            m1_lay.setVisibility(View.VISIBLE);
            m1Text.setText(""+achievementMoney1);

            if(buffBonus)
            {
                m1Text.setTextColor(Color.parseColor("#0E760E"));

            }

        }
        else
        {
            m1_lay.setVisibility(View.INVISIBLE);
        }

        // The second currency is shown as stored, with no buff applied and no colour change.
        if (achievementMoney2 > 0 ) {
            m2_lay.setVisibility(View.VISIBLE);
            m2Text.setText(""+achievementMoney2);
        }
        else
        {
            m2_lay.setVisibility(View.INVISIBLE);
        }

        try {

            // A cache miss happens on first display and also when the soft reference has been
            // cleared, and either way the icon is rebuilt below.
            SoftReference<Bitmap> iconSoftRef = imageSoftCache.get(position);
            Bitmap icon = iconSoftRef != null
                    ? iconSoftRef.get()
                    : null;

            if (icon == null) {
                String achievementImageName = cellList.get(position);
                // The last five characters decide the naming scheme; an id shorter than five
                // characters throws here, which the catch below only prints, leaving the icon view
                // unchanged.
                String imageSuffix = achievementImageName.substring(achievementImageName.length() - 5, achievementImageName.length());
                String nameFinal = achievementImageName;
                // For a multi-level id such as harvest3_part2, the "_part2" is cut off, the
                // trailing digit of harvest3 is removed, and the icon name becomes harvest_part2.
                if (imageSuffix.equals("part1") || imageSuffix.equals("part2") || imageSuffix.equals("part3")) {
                    String achievementImageNameSub = achievementImageName.substring(0, achievementImageName.length() - 6);
                    String number = achievementImageNameSub.substring(achievementImageNameSub.length() - 1, achievementImageNameSub.length());
                    boolean isNumber = AndroidHelpers.isNumeric(number);


                    if (isNumber && maxLevel > 1)
                        achievementImageNameSub = achievementImageNameSub.substring(0, achievementImageNameSub.length() - 1);

                    nameFinal = achievementImageNameSub + "_" + imageSuffix;

                } else {
                    // Without a part suffix, a trailing digit is removed only for multi-level
                    // achievements, so fisher4 becomes fisher when maxLevel is above 1.
                    String number = achievementImageName.substring(achievementImageName.length() - 1, achievementImageName.length());
                    boolean isNumber = AndroidHelpers.isNumeric(number);
                    if (isNumber && maxLevel > 1)
                        achievementImageName = achievementImageName.substring(0, achievementImageName.length() - 1);

                    nameFinal = achievementImageName;
                }

                // The bitmap is built from the level-independent name plus the current and maximum
                // level and the unlock state, then cached for this position.
                icon = AchievementsLogic.sharedLogic().createAchiBitmap(nameFinal, achievementLevel, maxLevel, isUnlocked);
                imageSoftCache.put(position, new SoftReference<Bitmap>(icon));
            }
            icoImageView.setImageBitmap(icon);
            // Locked achievements still at the first level are shown greyscale by setting the
            // saturation to 0; the filter is cleared otherwise because the view may be recycled.
            if (!isUnlocked && achievementLevel<=1) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter= new ColorMatrixColorFilter(matrix);
                icoImageView.setColorFilter(filter);
            } else {
                icoImageView.setColorFilter(null);
            }

        } catch (Exception e) {
            // Any failure while building or setting the icon is printed and the row is still
            // returned with its other fields filled in.
            e.printStackTrace();
        }
        return row;
        }



        }
    /**
     * Row count of the adapter; it reads the current tab's list, so it changes whenever cellList
     * is replaced.
     */
    private int totalItemsCount()
    {
        return cellList.size();
    }

    /**
     * Runs from the cancel listener on the OpenGL view and only plays the click, as the teardown
     * happens in the dismiss handler.
     */
    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
    }

}
