/*
 * Builds the clan events tab: the constructor inflates its layout into this RelativeLayout with
 * the application context, records the owning dialog, then unblocks tabs on the current
 * ClanInfoWindow.
 */
package com.garsanex.android.island.ui.clans;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class ClanEventsView extends RelativeLayout {

    /**
     * Static, so every new instance overwrites the view and dialog kept by the previous one.
     */
    private static View mView;
    private static Dialog parentDialog;


    public ClanEventsView(Dialog dialog){
        super(CCDirector.sharedDirector().getActivity().getApplicationContext());

        parentDialog = dialog;

        LayoutInflater li = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = li.inflate(R.layout.clan_events_tab, null, false);
        addView(mView);

        // Skipped when no ClanInfoWindow instance exists.
        if(ClanInfoWindow.getIntance()!= null){
            ClanInfoWindow.getIntance().setTabsBlocked(false);
        }
    }
}
