/*
 * Builds the events tab of the clan dialog by inflating the clan_events_tab layout into this view,
 * then unblocks the tab dialog if an instance exists.
 */
package com.garsanex.android.island.clan;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsanex.android.island.R;

public class ClanEventsView extends RelativeLayout {

    /**
     * These static fields are overwritten by each new instance, so they refer to the most recently
     * built tab.
     */
    private static View tabView;
    private static Dialog dialog;

    public ClanEventsView(Dialog dialog) {
        super(org.cocos2d.h.c.h().b().getApplicationContext());

        ClanEventsView.dialog = dialog;

        LayoutInflater li = (LayoutInflater) org.cocos2d.h.c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tabView = li.inflate(R.layout.clan_events_tab, null, false);

        addView(tabView);

        if (ClanTabsDialog.getInstance() != null) {
            ClanTabsDialog.getInstance().setBlocked(false);
        }
    }

}
