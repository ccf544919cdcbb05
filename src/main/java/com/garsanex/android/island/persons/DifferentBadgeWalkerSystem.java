/*
 * Runs a matching mini-game with PairWalker walkers that leave the pier. Each round it rebuilds
 * walkersCount walkers and gives each one a unique badge plus a shared pool of badges, and the
 * player clicks walkers to flip their badges. checkWalkers builds a round, and setupWalker and
 * makeBadgesSequence give each walker its cycle of badges. onWalkerClick advances a walker's tag
 * and flips its badge on the GL thread, and checkBadges decides whether the round is won. A win
 * pays the configured bonus and immediately starts a new round; only the first-click flag and the
 * per-round energy flag survive save and load.
 */
package com.garsanex.android.island.persons;

import android.graphics.Bitmap;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.buildings.PierBuilding;
import com.garsanex.android.island.map.MapTouchDelegate;
import com.garsanex.android.island.map.PersonController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class DifferentBadgeWalkerSystem extends WalkerSystem
{
    public interface WalkerDelegate
    {
        void onClick();
    };

    private ArrayList<PairWalker> mWalkers;
    /**
     * Target number of walkers per round, read from config. mWalkers may hold fewer when a walker
     * fails to get a path, and checkWalkers rebuilds the round while the two sizes differ.
     */
    private int      mWalkersCount;
    private int      mWalkerClickCost;
    /**
     * Index 0 is the back badge every walker shows face down, and the rest are the hidden badges.
     * The split at (size + 1) / 2 in isBadgeWithWoman decides which walkers can receive each
     * hidden badge.
     */
    private ArrayList<String>     mBadges;
    private int                   mSequenceSize;
    /**
     * One row per walker, each with sequenceSize + 1 mBadges indices. Entry 0 is the back badge,
     * and a walker's tag selects the entry it currently shows.
     */
    private int [][]              mWalkersSequences;
    private boolean []            mWalkerIsMan;
    private ArrayList<String> mUnusedBadges;
    /**
     * Per walker, the single badge that appears in no other walker's sequence.
     */
    private String []             mUniqueBadges;
    /**
     * Holds sequenceSize - 1 badges that every walker's sequence contains, in a different random
     * order per walker.
     */
    private ArrayList<String>     mSameBadges;
    /**
     * Guards checkWalkers against re-entry while it tears down and rebuilds the walkers.
     */
    private boolean mIsCurrentlyAddingWalker;
    private PersonController mPersonController;
    private WalkerDelegate        mDelegate;
    /**
     * Set while a click is being processed, so further clicks are dropped until the queued GL
     * runnable or an early return clears it.
     */
    private boolean mWalkerTouched;
    private boolean mFirstClicked;
    /**
     * True once the energy cost for the current round has been paid; it is cleared only when a
     * round is won.
     */
    private boolean mEnergyApplied;

    /**
     * Persists only the two progress flags. Walkers, sequences and tags are rebuilt by
     * checkWalkers rather than restored.
     */
    public HashMap<String, Object> save()
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mFirstClicked", mFirstClicked);
        data.put("mEnergyApplied", mEnergyApplied);
        return data;
    }

    public void load(HashMap<String, Object> data)
    {
        if ( data == null )
            return;

        // Both keys must be present as written by save, since the values are unboxed directly. A
        // null map keeps the current flags.
        mFirstClicked = (boolean) data.get("mFirstClicked");
        mEnergyApplied = (boolean) data.get("mEnergyApplied");
    }

    /**
     * Detaches every walker from the scene and from the clickable list. The list itself is cleared
     * too, because setupWalker and checkBadges index rows by position in mWalkers.
     */
    public void removeWalkers()
    {
        PersonController personController = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mWalkers) {
            walker.removeSelf();
            personController.removeClickablePerson(walker);
        }

        mWalkers.clear();
    }

    public void checkWalkers()
    {
        // Rebuilds the whole round whenever the walker count is off, for example after a walker
        // asked to be removed or after a win cleared the list.
        if ( mWalkers.size() != mWalkersCount && !mIsCurrentlyAddingWalker )
        {
            mIsCurrentlyAddingWalker = true;

            removeWalkers();

            for (int i=0; i<mWalkersCount; ++i)
            {
                // Genders are random, but the last draw is forced. With 2 or more walkers this
                // guarantees at least one man and one woman, and a single walker is always a man
                // because containsMan(0) is false.
                mWalkerIsMan[i] = AndroidHelpers.random_int(0, 1) == 1;
                if ( i == mWalkersCount - 1 )
                {
                    if ( !containsMan(i) )
                        mWalkerIsMan[i] = true;
                    else if ( !containsWoman(i) )
                        mWalkerIsMan[i] = false;
                }
            }

            // Unique badges come from the hidden badges only, so the back badge at index 0 is
            // dropped from the pool.
            mUnusedBadges = (ArrayList<String>)mBadges.clone();
            mUnusedBadges.remove(0);

            for (int i=0; i<mWalkersCount; ++i)
            {
                ArrayList<String> good = (ArrayList<String>)mUnusedBadges.clone();

                // Keeps only badges on this walker's side of the isBadgeWithWoman split: men draw
                // from the lower-index half and women from the upper half. With 7 badges the cut
                // is (7 + 1) / 2 = 4, so men draw from indices 1 to 3 and women from 4 to 6.
                for (String badge : mUnusedBadges)
                    if ( mWalkerIsMan[i] != isBadgeWithWoman(badge) )
                        good.remove(badge);

                int index = AndroidHelpers.random_int(0, good.size() - 1);
                mUniqueBadges[i] = good.get(index);
                // Removing the pick keeps unique badges distinct between walkers and keeps them
                // out of the shared pool drawn next.
                mUnusedBadges.remove(mUniqueBadges[i]);
            }

            mSameBadges = new ArrayList<String>();
            // The shared pool has sequenceSize - 1 badges, so together with the walker's unique
            // badge it fills exactly the sequenceSize slots after the back badge.
            for (int i=0; i<mSequenceSize - 1; ++i)
            {
                int index = AndroidHelpers.random_int(0, mUnusedBadges.size() - 1);
                mSameBadges.add(mUnusedBadges.get(index));
                mUnusedBadges.remove(index);
            }

            PierBuilding pier = (PierBuilding)ServiceLocator.getMap().getBuildings().get("pier");
            // Without a pier no walkers are created. The size mismatch then remains, so a later
            // call tries again.
            if ( pier != null && mPersonController != null )
                for (int i=0; i<mWalkersCount; ++i)
                    addWalker(pier, mWalkerIsMan[i]);

            mIsCurrentlyAddingWalker = false;
        }
    }

    /**
     * Looks only at the first walkersCount entries, that is, the genders already drawn this round.
     */
    private boolean containsMan(int walkersCount)
    {
        for (int i=0; i<walkersCount; ++i)
            if ( mWalkerIsMan[i] )
                return true;

        return false;
    }

    private boolean containsWoman(int walkersCount)
    {
        for (int i=0; i<walkersCount; ++i)
            if ( !mWalkerIsMan[i] )
                return true;

        return false;
    }

    /**
     * A walker is kept only if it gets an initial path and its first 0.1 step succeeds. Otherwise
     * it is dropped, and mWalkers ends up shorter than mWalkersCount.
     */
    private void addWalker(PierBuilding pier, boolean isMan)
    {
        PairWalker walker = new PairWalker(pier.getMap(), pier, isMan);
        if ( walker.genInitialPath() )
        {
            if ( walker.step(0.1f) )
            {
                mWalkers.add(walker);
                setupWalker(walker);
                mPersonController.addClickablePerson(walker);
            }
        }
    }

    public DifferentBadgeWalkerSystem(
            String name,
            WalkerDelegate delegate)
    {
        super(name);

        mWalkers = new ArrayList<PairWalker>();

        mWalkersCount = AndroidHelpers.getIntValue(mConfig.get("walkersCount"));
        mWalkerClickCost = AndroidHelpers.getIntValue(mConfig.get("walkerClickCost"));

        mBadges = new ArrayList<String>();
        mBadges.add(String.valueOf(mConfig.get("backBadge")));
        mBadges.addAll((ArrayList<String>)mConfig.get("hiddenBadges"));

        mSequenceSize = AndroidHelpers.getIntValue(mConfig.get("sequenceSize"));
        mWalkersSequences = new int[mWalkersCount][mSequenceSize+1];
        mWalkerIsMan = new boolean[mWalkersCount];
        mUniqueBadges = new String[mWalkersCount];
        mIsCurrentlyAddingWalker = false;
        mWalkerTouched = false;
        mFirstClicked = false;
        mEnergyApplied = false;
        mPersonController = ServiceLocator.getMap().getPersonController();

        mDelegate = delegate;
    }

    private void setupWalker(final PairWalker walker)
    {
        // The walker was just appended, so its list position becomes its row in mWalkersSequences
        // and its index into mUniqueBadges.
        final int walker_index = mWalkers.indexOf(walker);

        mWalkersSequences[walker_index] = makeBadgesSequence(walker_index);
        String secondBadge = mBadges.get(mWalkersSequences[walker_index][1]);

        // Tag 0 means the walker still shows the back badge. The badge for sequence entry 1 is
        // preloaded on the second face, ready for the first flip.
        walker.setBadge(mBadges.get(0));
        walker.setTag("0");
        walker.setSecondBadge(secondBadge);
        walker.setDelegate(new MapTouchDelegate()
        {
            @Override
            public void onTouch()
            {
                onWalkerClick(walker);
            }

            // A walker asking to leave the map triggers checkWalkers, which rebuilds the whole
            // round.
            @Override
            public void onShouldBeRemoved() {
                checkWalkers();
            }
        });
    }

    /**
     * Classifies a badge by its position in mBadges, counting the back badge: indices below (size
     * + 1) / 2 return true. For 6 badges the cut is 3, so indices 0 to 2 return true.
     */
    private boolean isBadgeWithWoman(String badge)
    {
        return mBadges.indexOf(badge) < (mBadges.size() + 1) / 2;
    }

    private int [] makeBadgesSequence(int walker_index)
    {
        ArrayList<String> result = new ArrayList<String>();

        result.add(mBadges.get(0));
        // The unique badge lands at one random position in 1..sequenceSize, and the shared badges
        // fill the other slots in random order. With sequenceSize 3 and swap_index 2 the result is
        // [back, shared, unique, shared].
        int swap_index = AndroidHelpers.random_int(1, mSequenceSize);

        ArrayList<String> same = (ArrayList<String>)mSameBadges.clone();
        for (int i=1; i<=mSequenceSize; ++i)
        {
            if ( i == swap_index )
            {
                result.add(mUniqueBadges[walker_index]);
            }
            else
            {
                int index = AndroidHelpers.random_int(0, same.size() - 1);
                result.add(same.get(index));
                same.remove(index);
            }
        }

        int [] sequence = new int [mSequenceSize+1];
        // Stored as indices into mBadges, so the click handler and checkBadges can look badges up
        // by tag.
        for (int i=0; i<mSequenceSize+1; ++i)
            sequence[i] = mBadges.indexOf(result.get(i));

        return sequence;
    }

    /**
     * Drops clicks while one is in flight. The first click ever only shows an explanatory alert
     * and flips nothing. Later clicks pay walkerClickCost once per round, advance the tag and flip
     * the badge on the GL thread.
     */
    private void onWalkerClick(final PairWalker walker)
    {
        if ( mWalkerTouched )
            return;

        mWalkerTouched = true;
        if ( !mFirstClicked )
        {
            mFirstClicked = true;
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String window_title = Game.getStringById((String) mConfig.get("firstClickTitle"));
                    String window_text = Game.getStringById((String) mConfig.get("firstClickText"));
                    String ok_button_title = Game.getStringById(R.string.buttonOkText);

                    Bitmap image = null;
                    // A missing image leaves the alert without a picture instead of aborting it.
                    try {
                        String imageName = (String) mConfig.get("firstClickImage");
                        image = ServiceLocator.getContentService().getImage("icons/resources/" + imageName);
                    } catch (Exception e) { }

                    AlertLayer alert = new AlertLayer(
                            window_title,
                            window_text,
                            ok_button_title,
                            null, null, null,
                            null,
                            false,
                            null);
                    alert.setImage(image);
                }
            });

            // The alert is built asynchronously on the UI thread, so the touch lock is released
            // right away and this click is consumed.
            mWalkerTouched = false;
            return;
        }

        if ( !mEnergyApplied )
        {
            // do we have enough energy for click walker?...
            if (!ServiceLocator.getProfileState().tryToApplyEnergy(mWalkerClickCost))
            {
                WindowUtils.showNotEnoughActionEnergyAlert();
                mWalkerTouched = false;
                return;
            }

            mEnergyApplied = true;
        }

        // Tags cycle through 1..sequenceSize and never return to 0. With sequenceSize 3 a walker
        // goes 0, 1, 2, 3, 1, 2 and so on.
        int tag = AndroidHelpers.getIntValue(walker.getTag()) + 1;
        tag = tag <= mSequenceSize ? tag : 1;
        walker.setTag("" + tag);

        final int walker_index = mWalkers.indexOf(walker);
        // Sprite changes and the win check run on the OpenGL thread. mWalkerTouched stays set
        // until this runnable ends, so clicks cannot interleave with it.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                int walker_tag = AndroidHelpers.getIntValue(walker.getTag());
                // The new badge is written to the face selected by getIsBadgeSwapped before the
                // flip, so swapBadges reveals it.
                if ( walker.getIsBadgeSwapped() )
                    walker.setBadge(mBadges.get(mWalkersSequences[walker_index][walker_tag]));
                else
                    walker.setSecondBadge(mBadges.get(mWalkersSequences[walker_index][walker_tag]));

                walker.swapBadges();

                // On a win the energy flag is cleared first, so the next round charges again; then
                // every walker is replaced by a fresh round.
                if ( checkBadges() )
                {
                    mEnergyApplied = false;
                    reward(walker);
                    removeWalkers();
                    checkWalkers();
                }

                mWalkerTouched = false;
                // The delegate hears only clicks that reached a flip, not the first-click alert or
                // a refused energy charge.
                mDelegate.onClick();
            }
        });
    }

    /**
     * The round is won when every walker has left the back badge and no two walkers show the same
     * badge. For example, two walkers both showing the same shared badge fail the check.
     */
    private boolean checkBadges()
    {
        ArrayList<String> openedBadges = new ArrayList<String>();

        for (PairWalker walker : mWalkers)
        {
            int tag = AndroidHelpers.getIntValue(walker.getTag());
            if ( tag == 0 )
                return false;

            String badge = mBadges.get(mWalkersSequences[mWalkers.indexOf(walker)][tag]);

            if (openedBadges.contains(badge))
                return false;

            openedBadges.add(badge);
        }

        return true;
    }

    /**
     * Builds the configured bonus, credits its drop items to the profile and shows them at the
     * clicked walker's position.
     */
    private void reward(PairWalker walker)
    {
        Bonus bonus = Bonus.makeBonus(String.valueOf(mConfig.get("bonus")));
        ArrayList<BonusDropItem> dropItems = bonus.apply();
        ServiceLocator.getBonuses().applyDropItems(dropItems);
        ServiceLocator.getMap().showBonuses(dropItems, walker.position());
    }
}
