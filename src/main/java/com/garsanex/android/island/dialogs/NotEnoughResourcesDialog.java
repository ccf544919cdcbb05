/*
 * Lists the resources a player is missing, each with its count in red, an icon and, depending on
 * the resource, an info button; its two buttons both just close it. The static show checks the
 * showing flag, calls d.b().a(false) and c.h().r(), then posts construction through c.h().f(). The
 * dismiss listener runs onDismissed, which calls d.b().a(true) and c.h().s() and clears the flag,
 * so each accepted show is paired with one restore when its dialog closes.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.R;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class NotEnoughResourcesDialog
{
    private Dialog dialog;
    /**
     * Captured once when the dialog object is created; it decides each row's info button.
     */
    private ResourceManager resourceState = ServiceLocator.getProfileManager().getResourceManager();
    private static boolean showing = false;

    /**
     * Each list entry is a map with name and count. String.valueOf turns a missing or null name
     * into the text null, and such entries are skipped. money1 and energy use dedicated big icons,
     * and every other name uses its icon under icons/.
     */
    public NotEnoughResourcesDialog(ArrayList<HashMap<String, Object>> missedResourcesList)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.contract_not_enough_res_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                onDismissed();
            }
        });
        LinearLayout missedResources = (LinearLayout)dialog.findViewById(R.id.missedResources);
        missedResources.removeAllViews();
        for (HashMap<String, Object> missed : missedResourcesList)
        {
            LayoutInflater vi = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View root = vi.inflate(R.layout.contract_not_enough_res_view_cell, null, false);
            final String name = String.valueOf(missed.get("name"));
            int count = CommonUtils.toInt(missed.get("count"));
            if (name.equals("null"))
                continue;
            TextView countText = (TextView)root.findViewById(R.id.countText);
            countText.setText("" + count);
            countText.setTextColor(Color.argb(255, 153, 0, 0));
            ImageView npcIconImage = (ImageView)root.findViewById(R.id.npcIconImage);

            String imagePath;
            if (name.equals("money1"))
            {
                imagePath = "big_money1.png";
            }
            else if (name.equals("energy"))
            {
                imagePath = "big_energy.png";
            }
            else
            {
                imagePath = "icons/" + ServiceLocator.getProfileManager().getResourceManager().getIconName(name);
            }

            Bitmap image = ServiceLocator.getAssetLoader().loadBitmap(imagePath);
            npcIconImage.setImageBitmap(image);
            ImageButton infoButton = (ImageButton)root.findViewById(R.id.infoButton);
            // Info type none hides the button. A fabric source opens the item window with the
            // recipe name looked up under res_contract_ plus the name, and anything else opens the
            // plain item info. Both lookups must return non-null, because equals is called on
            // their results.
            if (resourceState.getInfoType(name).equals("none"))
            {
                infoButton.setVisibility(View.GONE);
            }
            else if (resourceState.getSourceType(name).equals("fabric"))
            {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String recipeName = IslandGameController.getStringByKey("res_contract_"+name);
                        WindowUtils.showItemWindow(name, recipeName, true);
                    }
                });
            }
            else
            {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        WindowUtils.showItemInfo(name);
                    }
                });
            }
            missedResources.addView(root);
        }
        Button butClose = (Button) dialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        Button butFirst = (Button) dialog.findViewById(R.id.but_first);
        butFirst.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * While a dialog is pending or open, further calls are ignored. The flag is set before
     * posting, so calls made before the Runnable runs are dropped too.
     */
    public static void show(final ArrayList<HashMap<String, Object>> missedResourcesList)
    {
        if (!showing)
        {
            showing = true;
            d.b().a(false);
            c.h().r();
            c.h().f().post(new Runnable()
            {
                @Override
                public void run()
                {
                    new NotEnoughResourcesDialog(missedResourcesList);
                }
            });
        }
    }

    /**
     * Runs on every dismissal, by either button or by cancel; it undoes the calls made in show and
     * allows the next show.
     */
    private void onDismissed()
    {
        d.b().a(true);
        c.h().s();
        showing = false;
    }
}
