/*
 * Shows a pop-up listing the resources a player is missing for a contract, each row with its
 * required count, an icon and, where one applies, an info button. The static show() method is the
 * entry point: it blocks game touches, pauses the cocos2d director and posts construction of the
 * window onto the OpenGL view's thread. The constructor stores the list, and createLandScapeDialog
 * builds the rows and shows the dialog. Closing the dialog in any way runs onDismissDialog, which
 * undoes what show() did and clears the static flag so the window can open again.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ContractNotEnoughResWindow extends WindowDialog {

    /**
     * Shared by every instance: show() sets it and only onDismissDialog clears it, so a second
     * show() while a window is open or still queued does nothing.
     */
    private static boolean mShowed = false;
    private ResourceManager mManager;
    private Params mParams = null;

    /**
     * Both fields are assigned before createDialog() because createLandScapeDialog reads mManager
     * and mParams. Each map in resources is expected to carry a "name" and a "count" entry, since
     * the rows are built from them.
     */
    public ContractNotEnoughResWindow(ArrayList<HashMap<String, Object>> resources) {
        mManager = ServiceLocator.getProfileState().getResourceManager();
        mParams = new ContractNotEnoughResWindow.Params(resources);
        createDialog();
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.contract_not_enough_res_view);
        // Any dismissal, whether from either button or otherwise, reaches onDismissDialog, which
        // restores the touch dispatch and director state that show() changed.
        dialog().setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDismissDialog();
            }
        });

        dialog().setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        LinearLayout missedResources = (LinearLayout) dialog().findViewById(R.id.missedResources);
        // Clears whatever the layout already holds, so only the rows built below are shown.
        missedResources.removeAllViews();
        for (final HashMap<String, Object> resource : mParams.resources) {

            LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View cell = inflater.inflate(R.layout.contract_not_enough_res_view_cell, null, false);

            // String.valueOf turns a missing name into the text "null", which the check below uses
            // to skip that entry. The count goes through AndroidHelpers.getIntValue, so it may
            // arrive as a number or as a string such as "500".
            final String resourceName = String.valueOf(resource.get("name"));
            int count = AndroidHelpers.getIntValue(resource.get("count"));

            if (resourceName.equals("null"))
                continue;

            TextView tvCount = (TextView) cell.findViewById(R.id.countText);
            tvCount.setText("" + count);
            // Counts are drawn in dark red (153, 0, 0 at full alpha), the same colour
            // ContractsWindow uses for costs the player cannot cover.
            tvCount.setTextColor(Color.argb(255, 153, 0, 0));

            ImageView imageView = (ImageView) cell.findViewById(R.id.npcIconImage);
            String imageName;
            // money1 and energy use fixed large images; every other name gets its icon file from
            // the resource manager under the icons/ folder.
            if (resourceName.equals("money1"))
                imageName = "big_money1.png";
            else if (resourceName.equals("energy"))
                imageName = "big_energy.png";
            else
            {
                String resIcon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resourceName);
                imageName = "icons/"+resIcon;
            }
            imageView.setImageBitmap(ServiceLocator.getContentService().getImage(imageName));

            ImageButton btn = (ImageButton) cell.findViewById(R.id.infoButton);
            // A resource of type "none" gets no info button. Subtype "fabric" opens the resource
            // info with its "res_contract_" text and the extra flag set, and every other resource
            // opens the plain resource info.
            if (mManager.resourceType(resourceName).equals("none")) {
                btn.setVisibility(View.GONE);
            }
            else if (mManager.resourceSubType(resourceName).equals("fabric")) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resourceName, Game.getStringById("res_contract_"+resourceName), true);
                    }
                });
            }
            else {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(resourceName);
                    }
                });
            }

            missedResources.addView(cell);
        }

        // Both buttons only dismiss the dialog; the cleanup runs in the dismiss listener.
        Button btn = (Button) dialog().findViewById(R.id.but_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        btn = (Button) dialog().findViewById(R.id.but_first);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        dialog().show();
    }

    /**
     * Blocks touch events and pauses the director first, then posts the construction to the OpenGL
     * view, so the dialog is built on the UI thread rather than on the caller's thread.
     */
    public static void show (final ArrayList<HashMap<String, Object>> resources) {

        if (mShowed)
            return;
        mShowed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ContractNotEnoughResWindow(resources);
            }
        });
    }

    /**
     * Reverses show(): it re-enables touches, resumes the director, clears the flag so show()
     * works again, and then calls discard().
     */
    private void onDismissDialog() {

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
        mShowed = false;
        discard();
    }

    /**
     * Keeps the resource list reference passed to the constructor; the list is not copied.
     */
    private class Params {
        ArrayList<HashMap<String, Object>> resources = null;

        public Params (ArrayList<HashMap<String, Object>> _resources) {
            resources = _resources;
        }
    }

}
