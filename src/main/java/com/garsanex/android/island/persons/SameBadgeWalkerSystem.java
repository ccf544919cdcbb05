/*
 * Runs a matching round of walkers from the pier: each shows a back badge and cycles through its
 * own random badge sequence when tapped, and the round is won when every walker shows one randomly
 * chosen target badge. checkWalkers picks the target and spawns the walkers. setupWalker builds
 * each sequence and routes taps to onWalkerClick. onWalkerClick advances a per-walker tag, swaps
 * the visible badge on the OpenGL thread and then calls checkBadges. A win grants the configured
 * bonus, clears the walkers and starts a new round, while save and load keep only the first-click
 * and energy flags.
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

public class SameBadgeWalkerSystem extends WalkerSystem {
    private final int mWalkersCount;
    private final int mWalkerClickCost;
    /**
     * Per walker, the position of the target badge in its sequence; checkBadges compares each
     * walker's tag against the entry with the same index in mWalkers.
     */
    private int[] mTrueBadgeIds;

    /**
     * Set for the span of a rebuild so that a nested checkWalkers call, such as one from a
     * walker's onShouldBeRemoved callback, does not start a second rebuild.
     */
    private boolean mIsCurrentlyAddingWalker;
    private final ArrayList<PairWalker> mWalkers = new ArrayList<>();
    private final ArrayList<String> mBadges = new ArrayList<>();
    /**
     * Row i holds indices into mBadges for walker i; slot 0 is always the back badge, and slots
     * 1..mSequenceSize are what taps cycle through.
     */
    private int[][] mWalkersSequences;
    private int mSequenceSize;
    private String mTargetBadge;
    /**
     * Counts how many sequences in the current round use each badge; it is reset per round, and
     * makeBadgesSequence avoids badges already used 3 times.
     */
    HashMap<String, Object> mUsedBadgesCounts;
    /**
     * Blocks further taps until the queued badge update for the previous tap has finished.
     */
    private boolean mWalkerTouched;
    private boolean mFirstClicked;
    /**
     * Energy is charged once per round, on its first counted tap, and cleared only when the round
     * is won.
     */
    private boolean mEnergyApplied;

    private PersonController mPersonController;

    private WalkerDelegate mDelegate;

    public interface WalkerDelegate {
        public void onClick();
    }

    /**
     * mBadges is built with the back badge at index 0 and the hidden badges after it; every
     * sequence and the target choice rely on that layout.
     */
    public SameBadgeWalkerSystem(String type, WalkerDelegate delegate) {
        super(type);
        mWalkersCount = AndroidHelpers.getIntValue(mConfig.get("walkersCount"));
        mWalkerClickCost = AndroidHelpers.getIntValue(mConfig.get("walkerClickCost"));
        mBadges.add(String.valueOf(mConfig.get("backBadge")));
        mBadges.addAll((ArrayList<String>) mConfig.get("hiddenBadges"));
        mSequenceSize = AndroidHelpers.getIntValue(mConfig.get("sequenceSize"));
        mTrueBadgeIds = new int[mWalkersCount];
        mWalkersSequences = new int[mWalkersCount][mSequenceSize + 1];
        mIsCurrentlyAddingWalker = false;
        mWalkerTouched = false;
        mFirstClicked = false;
        mEnergyApplied = false;
        mPersonController = ServiceLocator.getMap().getPersonController();
        mDelegate = delegate;
    }

    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("mFirstClicked", mFirstClicked);
        data.put("mEnergyApplied", mEnergyApplied);
        return data;
    }

    public void load(HashMap<String, Object> data) {
        if (data == null)
            return;
        mFirstClicked = (Boolean) data.get("mFirstClicked");
        mEnergyApplied = (Boolean) data.get("mEnergyApplied");
    }

    /**
     * Fresh lookup of the controller here, rather than mPersonController, so walkers are
     * unregistered from the map's current controller.
     */
    public void removeWalkers() {
        PersonController pc = ServiceLocator.getMap().getPersonController();
        for (PairWalker walker : mWalkers) {
            walker.removeSelf();
            pc.removeClickablePerson(walker);
        }
        mWalkers.clear();
    }

    public void checkWalkers() {
        // A rebuild happens whenever the walker count is off, including after a failed spawn, so a
        // short round is thrown away and spawned again.
        if (mWalkers.size() != mWalkersCount && !mIsCurrentlyAddingWalker) {
            mIsCurrentlyAddingWalker = true;

            removeWalkers();

            // Starting at 1 keeps the back badge from ever being the target.
            int index = AndroidHelpers.random_int(1, mBadges.size() - 1);
            mTargetBadge = mBadges.get(index);
            mUsedBadgesCounts = new HashMap<String, Object>();

            PierBuilding pier = (PierBuilding) (ServiceLocator.getMap().getBuildings().get("pier"));
            // Without a pier or controller the round is left empty, and the count check retries on
            // the next call.
            if (pier != null && mPersonController != null) {
                for (int i = 0; i < mWalkersCount; i++)
                    addWalker(pier);
            }

            mIsCurrentlyAddingWalker = false;
        }
    }

    private void addWalker(final PierBuilding pier) {
        final PairWalker walker = new PairWalker(pier.getMap(), pier, AndroidHelpers.random_int(1, 4));
        // A walker is kept only if its path is generated and its first step succeeds; a dropped
        // walker leaves the round short, so checkBadges cannot pass.
        if (walker.genInitialPath()) {
            if (walker.step(0.1f)) {
                mWalkers.add(walker);
                setupWalker(walker);
                mPersonController.addClickablePerson(walker);
            }
        }
    }

    private void setupWalker(final PairWalker walker) {
        // The walker was just appended, so its index is the last one and lines up with its rows in
        // mWalkersSequences and mTrueBadgeIds.
        final int index = mWalkers.indexOf(walker);
        mWalkersSequences[index] = makeBadgesSequence(index);
        final String secondBadge = mBadges.get(mWalkersSequences[index][0 + 1]);

        // The walker starts with the back badge showing and tag 0, and the first sequence entry is
        // preloaded on the hidden side for the first tap.
        walker.setBadge(mBadges.get(0));
        walker.setTag("0");
        walker.setSecondBadge(secondBadge);

        walker.setDelegate(new MapTouchDelegate() {
            @Override
            public void onTouch() {
                onWalkerClick(walker);
            }

            @Override
            public void onShouldBeRemoved() {
                checkWalkers();
            }
        });
    }

    private int[] makeBadgesSequence(int index) {
        final ArrayList<String> bIds = new ArrayList<String>();
        final int[] ret = new int[mSequenceSize + 1];

        // bIds mirrors the sequence being built; the back badge goes first so that indexOf gives
        // positions that match the tags.
        bIds.add(mBadges.get(0));
        ArrayList<String> allBadgesIds = (ArrayList<String>) mBadges.clone();

        int indexToAdd = AndroidHelpers.random_int(1, mSequenceSize);

        for (int i = 0; i < mSequenceSize; i++) {
            String toAdd;
            // The target goes in at a random slot, or at the last slot if it has not appeared yet,
            // so every sequence contains it exactly once.
            if (!bIds.contains(mTargetBadge) && (i == indexToAdd || i == mSequenceSize - 1)) {
                toAdd = mTargetBadge;
                allBadgesIds.remove(toAdd);
            } else {
                int rndBadge = AndroidHelpers.random_int(1, allBadgesIds.size() - 1);
                try {
                    // Candidates already in this sequence or used 3 times are discarded, but at
                    // least two entries stay, so the back badge at 0 and one real badge remain.
                    while ((bIds.contains(allBadgesIds.get(rndBadge)) || AndroidHelpers.getIntValue(mUsedBadgesCounts.get(allBadgesIds.get(rndBadge))) == 3) && allBadgesIds.size() >= 2) {
                        allBadgesIds.remove(rndBadge);
                        rndBadge = AndroidHelpers.random_int(1, allBadgesIds.size() - 1);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                toAdd = allBadgesIds.get(rndBadge);
                allBadgesIds.remove(rndBadge);
            }
            bIds.add(toAdd);
            // Badges picked at random also update the shared count, which limits each badge to
            // about 3 sequences across all walkers.
            mUsedBadgesCounts.put(toAdd, AndroidHelpers.getIntValue(mUsedBadgesCounts.get(toAdd)) + 1);
        }
        // Position of the target in this walker's sequence, counting the back badge at 0, so it
        // runs 1..mSequenceSize. The target is put in when i equals indexToAdd, or at the last
        // slot at the latest (random_int never returns its max, so only a size of 1 needs that),
        // so it always lands within reach of the tags.
        mTrueBadgeIds[index] = bIds.indexOf(mTargetBadge);
        // Converts badge names back into mBadges indices so the click handler can index by tag.
        for (int j = 0; j < mSequenceSize + 1; j++) {
            ret[j] = mBadges.indexOf(bIds.get(j));
        }
        return ret;
    }

    private void onWalkerClick(final PairWalker walker) {
        if (mWalkerTouched)
            return;
        mWalkerTouched = true;

        // The very first tap only shows the intro dialog and does not advance any badge.
        if (!mFirstClicked) { // Show first time dialog
            mFirstClicked = true;
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String title = Game.getStringById((String) mConfig.get("firstClickTitle"));
                    String text = Game.getStringById((String) mConfig.get("firstClickText"));
                    String okText = Game.getStringById(R.string.buttonOkText);
                    Bitmap bitmap = null;
                    try {
                        final String imgName = (String) mConfig.get("firstClickImage");
                        bitmap = ServiceLocator.getContentService().getImage("icons/resources/" + imgName);
                    }
                    catch (Exception ignore) { }
                    new AlertLayer(title, text, okText, null, null, null, null, false, null).setImage(bitmap);
                }
            });
            mWalkerTouched = false;
            return;
        }

        // A failed energy charge releases the tap guard, so the player can retry once energy is
        // available.
        if (!mEnergyApplied) {
            boolean canApplyEnergy = ServiceLocator.getProfileState().tryToApplyEnergy(mWalkerClickCost);
            if (!canApplyEnergy) {
                WindowUtils.showNotEnoughActionEnergyAlert();
                mWalkerTouched = false;
                return;
            }
            else
                mEnergyApplied = true;
        }

        // Tags cycle from 1 to mSequenceSize and never return to 0; with a size of 3 they run
        // 0→1→2→3→1.
        int tag = AndroidHelpers.getIntValue(walker.getTag());
        tag++;
        if (tag > mSequenceSize)
            tag = 1;
        walker.setTag(tag + "");
        final int walkerIndex = mWalkers.indexOf(walker);

        // The badge change runs on the OpenGL thread and reads the tag again there; mWalkerTouched
        // stays set until it finishes.
        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            public void run() {
                int tag = AndroidHelpers.getIntValue(walker.getTag());

                // The new badge is written into the side that is currently hidden, and the swap
                // then brings it into view.
                if (walker.getIsBadgeSwapped())
                    walker.setBadge(mBadges.get(mWalkersSequences[walkerIndex][tag]));
                else
                    walker.setSecondBadge(mBadges.get(mWalkersSequences[walkerIndex][tag]));

                walker.swapBadges();

                // On a win the energy flag is cleared so the next round charges again, and the
                // walkers are rebuilt with a new target.
                if (checkBadges()) {
                    mEnergyApplied = false;
                    reward(walker);
                    removeWalkers();
                    checkWalkers();
                }
                mWalkerTouched = false;
                mDelegate.onClick();
            }
        });
    }

    private boolean checkBadges() {
        // A short round can never be won. For example, with target positions {2,1,3}, the round is
        // won only when the tags read 2, 1 and 3.
        if (mWalkers.size() != mTrueBadgeIds.length)
            return false;
        for (int i = 0; i < mTrueBadgeIds.length; i++) {
            PairWalker walker = mWalkers.get(i);
            int id = AndroidHelpers.getIntValue(walker.getTag());
            if (id != mTrueBadgeIds[i])
                return false;
        }
        return true;
    }

    /**
     * The bonus appears at the position of the walker whose tap completed the match.
     */
    private void reward(PairWalker walker) {
        ArrayList<BonusDropItem> items = Bonus.makeBonus(String.valueOf(mConfig.get("bonus"))).apply();
        ServiceLocator.getBonuses().applyDropItems(items);
        ServiceLocator.getMap().showBonuses(items, walker.position());
    }
}
