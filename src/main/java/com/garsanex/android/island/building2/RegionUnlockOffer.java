/*
 * Map NPC standing for a purchasable region. Activation does nothing until the tutorial is over.
 * It then opens ExpandDialog directly at tick zero, or when the region's grid cell passes
 * isSameCell. Otherwise, for region types 1 and 3, it shows an islander QuestWindow or a warning
 * MessageDialog, depending on hasItem(1). The region is located by parsing regionId and matching
 * it against each grid cell's region_id entry. onPurchase tears the offer down.
 */
package com.garsanex.android.island.building2;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.IslandObject;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.dialogs.ExpandDialog;
import com.garsanex.android.island.dialogs.QuestWindow;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

public class RegionUnlockOffer extends BaseNpc {
    private String regionId;
    private String title;
    private String subtitle;
    private HashMap<String, Object> data;
    /**
     * Chooses the fallback branch in swimAnimName; only 1 and 3 have one, so other types show
     * nothing when the cell check fails.
     */
    private int regionType;

    public RegionUnlockOffer(IslandMap map, int iRegionType, String longname, String iRegionId, String iTitle, HashMap<String, Object> iData, String iSubtitle) {
        super(map, longname);
        regionId = iRegionId;
        title = iTitle;
        data = iData;
        subtitle = iSubtitle;
        regionType = iRegionType;
    }

    public String getRegionId() {
        return regionId;
    }

    @Override
    public void swimAnimName() {
        if (TutorialManager.getInstance().isOver()) {
            // At tick zero the cell check is skipped and the expand dialog opens at once.
            if (ServiceLocator.getGameController().getTick() > 0) {
                // regionId must parse as an integer or Integer.parseInt throws
                // NumberFormatException; an unmatched region yields -1, which is passed to
                // isSameCell as is.
                int cellIndex = indexOfRegion(Integer.parseInt(getRegionId()));
                if (ServiceLocator.getGridState().isSameCell(cellIndex, 1)) {
                    ExpandDialog.show(this);
                } else if (regionType == 1) {
                    // hasItem(1) decides between the islander quest window and the warning dialog.
                    if (ServiceLocator.getGameController().hasItem(1)) {
                        String islanderName = org.cocos2d.h.c.h().b().getString(R.string.islanderName);
                        QuestWindow qw;
                        String text;
                        // An active quest_bridge_upgrade3_5 quest switches the window to its
                        // quest-specific text key.
                        if (ServiceLocator.getQuestManager().hasQuest("quest_bridge_upgrade3_5"))
                            text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextQuest3");
                        else
                            text = IslandGameController.getLocalizedString("cantBuyQuestRegionText");
                        qw = new QuestWindow(islanderName, text, null, "islanderAvatar.png");

                        qw.setNpcName(islanderName);
                        qw.closeOnUiThread();
                    } else {
                        String title = IslandGameController.getLocalizedString("warningTitleText");
                        String message = IslandGameController.getLocalizedString("bridgeNotReadyRegionText");
                        String button = IslandGameController.getLocalizedString("buttonCloseText");
                        MessageDialog.show(title, message, button, null);
                    }
                } else if (regionType == 3) {
                    // Same flow as type 1, with the pharos text keys and the
                    // quest_pharos_upgrade1_6 check.
                    if (ServiceLocator.getGameController().hasItem(1)) {
                        String islanderName = org.cocos2d.h.c.h().b().getString(R.string.islanderName);
                        QuestWindow qw;
                        String text;
                        if (ServiceLocator.getQuestManager().hasQuest("quest_pharos_upgrade1_6"))
                            text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextQuest1Pharos");
                        else
                            text = IslandGameController.getLocalizedString("cantBuyQuestRegionTextPharos");
                        qw = new QuestWindow(islanderName, text, null, "islanderAvatar.png");

                        qw.setNpcName(islanderName);
                        qw.closeOnUiThread();
                    } else {
                        String title = IslandGameController.getLocalizedString("warningTitleText");
                        String message = IslandGameController.getLocalizedString("pharosNotReadyRegionText");
                        String button = IslandGameController.getLocalizedString("buttonCloseText");
                        MessageDialog.show(title, message, button, null);
                    }
                }
            }
            else ExpandDialog.show(this);
        }
    }

    public void onPurchase(IslandObject iObject) {
        // cleanup runs first, then the offer is removed from the map view and then from the
        // island.
        cleanup();
        island.getMapView().removeObject(this);
        island.removeObject(this);
    }

    /**
     * Linear search that returns the index of the first cell whose region_id equals region, or -1
     * when none does. Example: cells with region_id 4, 7 and 9 and region 7 return 1. Each cell
     * must be a HashMap or the cast throws ClassCastException.
     */
    private int indexOfRegion(int region) {
        ArrayList<Object> cells = ServiceLocator.getGridState().getCells();
        for (int i = 0; i < cells.size(); ++i) {
            HashMap<String, Object> cellData = (HashMap) cells.get(i);

            // region_id is unboxed for the comparison, so a cell without that key throws
            // NullPointerException.
            if (((Integer) cellData.get("region_id")) == region) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSize() {
        // Every offer reports the same fixed size of 2, whatever its region.
        return 2;
    }
}
