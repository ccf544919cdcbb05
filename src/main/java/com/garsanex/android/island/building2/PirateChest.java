/*
 * A tappable pirate chest that shows a dialog or asks the chest manager to open it, and hands
 * itself to that manager when collected. Taps do nothing until the tutorial is over. A chest
 * number at or beyond the grid-state width counts as locked while that width is non-zero. When the
 * player lacks item 1 and getTick() returns 1, a bridge-not-ready dialog is shown instead, on
 * either side of that check. Every dialog is built on the activity's UI thread.
 */
package com.garsanex.android.island.building2;

import android.app.Activity;

import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.services.ServiceLocator;

public class PirateChest extends BaseNpc {
    /**
     * Slot index passed back to the chest manager on collection.
     */
    private int slot;
    /**
     * Kept as text and parsed on every tap; a non-numeric value makes the tap throw
     * NumberFormatException.
     */
    private String chestNumber;

    public PirateChest(IslandMap controller, String label, String chestNumber, int slot) {
        super(controller, label);
        this.chestNumber = chestNumber;
        this.slot = slot;
    }

    @Override
    public void swimAnimName() {
        if (!TutorialManager.getInstance().isOver()) {
            return;
        }

        // Declared final so the dialog Runnables below can read it.
        final int count = Integer.parseInt(chestNumber);
        // Chests beyond the currently unlocked range cannot be opened yet
        if (count >= ServiceLocator.getGridState().getWidth() && ServiceLocator.getGridState().getWidth() != 0) {

            if (!ServiceLocator.getGameController().hasItem(1) && ServiceLocator.getGameController().getTick() == 1) {
                Activity activity = org.cocos2d.h.c.h().b();
                // Android views must be created on the UI thread, so dialog construction is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageDialog md = new MessageDialog(
                                IslandGameController.getLocalizedString("chestPirateName"),
                                IslandGameController.getLocalizedString("bridgeNotReadyChestOpen"),
                                IslandGameController.getLocalizedString("buttonCloseText"),
                                null,
                                null,
                                null,
                                null,
                                false,
                                null);
                        md.setImage(R.drawable.chest_little);
                    }

                });
            } else {
                Activity activity = org.cocos2d.h.c.h().b();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageDialog pd = new MessageDialog(IslandGameController.getLocalizedString("chestPirateName"),
                                String.format(IslandGameController.getLocalizedString("chestIsUnavailable"), count - 1),
                                org.cocos2d.h.c.h().b().getString(R.string.buttonCloseText),
                                null,
                                null,
                                null,
                                null,
                                false,
                                null);
                        pd.setImage(R.drawable.chest_little);
                    }
                });
            }
        } else {
            ChestManager chestManager = ServiceLocator.getGameController().getWorldState();
            if (!ServiceLocator.getGameController().hasItem(1) && ServiceLocator.getGameController().getTick() == 1) {
                Activity activity = org.cocos2d.h.c.h().b();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageDialog md = new MessageDialog(
                                IslandGameController.getLocalizedString("warningTitleText"),
                                IslandGameController.getLocalizedString("bridgeNotReadyChestOpen"),
                                IslandGameController.getLocalizedString("buttonCloseText"),
                                null,
                                null,
                                null,
                                null,
                                false,
                                null);
                        md.setImage(R.drawable.chest_little);
                    }

                });

            } else {
                // Reached only when the chest is in range and the item-1 and tick check above
                // fails.
                chestManager.tryOpenChest(this);
            }
        }
    }

    public String getChestNumber() {
        return chestNumber;
    }

    public int getSlot() {
        return slot;
    }

    public void onCollected(IslandObject islandObject) {
        ChestManager chestManager = ServiceLocator.getGameController().getWorldState();
        // Takes itself off the scene, the NPC layer and the map before reporting slot, sprite
        // position and size, and chest number to the chest manager.
        detachFromScene();
        islandMap.getNpcLayer().removeNpc(this);
        islandMap.removeObject(this);
        chestManager.collectChest(slot, spriteNode.getPosition(), spriteNode.getContentSize(), chestNumber);
    }

}
