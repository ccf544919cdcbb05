/*
 * Shows a one-at-a-time info dialog with a title, a text and one row per resource with its count.
 * When a gift name is given it offers a Facebook post button; otherwise an OK button opens the
 * warehouse. show sets the static showed flag and posts construction to the GL view thread. The
 * constructor stores the arguments in Params for createLandScapeDialog, which builds the layout
 * and shows it. The dismiss listener and initDialogFail clear the flag.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class InfoWindowWithResources extends WindowDialog
{
    /**
     * Set by show before the window exists and cleared on dismiss or init failure.
     */
    private static boolean showed = false;

	private class Params {
		public Params(ArrayList<HashMap<String, Object>> resources, String text, String title, int warehouseTabToShow, String santaGift){
			_resources = resources;
			_title = title;
			this.text = text;
			this.warehouseTab = warehouseTabToShow;
			this.enchantNameToFbPost = santaGift;
		}
		public ArrayList<HashMap<String, Object>> _resources;
		public String _title;
		public String text;
		public int warehouseTab;
		public String enchantNameToFbPost;
	}

	private Params mParams;
	/**
	 * Static and resolved when the class is first loaded, so the profile state must already be
	 * available through ServiceLocator at that point; used for resource icons and names.
	 */
	private static ResourceManager mResourcesManager = ServiceLocator.getProfileState().getResourceManager();

    /**
     * Ignored while a window is showing or pending.
     */
    public static void show(final ArrayList<HashMap<String, Object>> _resources, final String text, final String _title, final int warehouseTabToShow, final String santaGift)
    {
		if (showed) {
			return;
		}

		showed = true;
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
		{
			@Override
			public void run()
			{
				new InfoWindowWithResources(_resources, text, _title, warehouseTabToShow, santaGift);
			}
		});
	}

	private InfoWindowWithResources(ArrayList<HashMap<String, Object>> _resources, String text, String _title, int warehouseTabToShow, String santaGift)
	{
		mParams = new Params(_resources, text, _title, warehouseTabToShow, santaGift);
		createDialog();
	}
	public void initDialogFail(){
		super.initDialogFail();
		showed = false;
	}
	@Override
    public void createLandScapeDialog()
    {
		final ArrayList<HashMap<String, Object>> mResources = mParams._resources;
		String text = mParams.text;
		String title = mParams._title;
		final int warehouseTab = mParams.warehouseTab;
		// A non-null gift name switches the bottom buttons to the Facebook layout.
		final String santaGift = mParams.enchantNameToFbPost;



        dialog().setContentView(R.layout.info_window);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
				discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        View.OnClickListener closeWindow = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        };
        ((TextView)dialog().findViewById(R.id.title)).setText(title);
        ((Button)dialog().findViewById(R.id.closeButton)).setOnClickListener(closeWindow);
        ((TextView)dialog().findViewById(R.id.infoText)).setText(text);
		((Button)dialog().findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				// Opens the chosen warehouse tab, tells CraftWindow through the notification
				// center to close, then closes this dialog.
				WarehouseWindow.show(Integer.valueOf(warehouseTab));
				NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, "CraftWindow");
				dialog().dismiss();
            }
        });

		((Button)dialog().findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked again because this button's handler is attached whether or not a gift
				// name is present.
				if(santaGift!=null){
					SocialHelper.facebookCraftEnchant(santaGift);
				}
				dialog().dismiss();
			}
		});
		if(santaGift!=null){
			dialog().findViewById(R.id.buttonLayout).setVisibility(View.GONE);
			dialog().findViewById(R.id.fb_button_layout).setVisibility(View.VISIBLE);
		} else {
			dialog().findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
			dialog().findViewById(R.id.fb_button_layout).setVisibility(View.GONE);
		}

        LinearLayout layout = ((LinearLayout)dialog().findViewById(R.id.resourcesLayout));
        // Each resource map needs a "name" string and a "count"; only the last row is built
        // without right padding.
        for (int index = 0, size = mResources.size(); index < size; ++index) {
            HashMap<String, Object> resource = mResources.get(index);
            String resourceName = (String)resource.get("name");
            int countResource = AndroidHelpers.getIntValue(resource.get("count"));
            View rv = (index == size - 1) ? constarctResourcesView(resourceName, countResource, true) :
                    constarctResourcesView(resourceName, countResource, false);
            layout.addView(rv);
        }
        dialog().show();
    }

    /**
     * Builds one resource cell: an icon from the content service under icons/, the localized name,
     * the count in green, and an info icon that opens the resource details. Widths are scaled by
     * screen density; for example, density 2.0 gives 288 and 240 pixels.
     */
    private static View constarctResourcesView(final String _resourceName, int CountResources, boolean last)
    {
        LayoutInflater layoutInflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout linear = (RelativeLayout)layoutInflater.inflate(R.layout.building_resource_cell, null, false);
        ImageView npcEmpty = (ImageView)linear.findViewById(R.id.npcEmpty);
        ImageView resourceIcon = (ImageView)linear.findViewById(R.id.resourceIcon);
        TextView countText = (TextView)linear.findViewById(R.id.countText);
        TextView resource = (TextView) linear.findViewById(R.id.resourceDesc);
        try {
            npcEmpty.setBackgroundResource(R.drawable.npc_icon_empty);
        }catch (Exception e){
            Log.e("Building", "icon item lost");
        }
        resourceIcon.setImageBitmap(ServiceLocator.getContentService().getImage("icons/" + mResourcesManager.resourceIconLarge(_resourceName)));
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        ((RelativeLayout)linear.findViewById(R.id.resourceLayout)).getLayoutParams().width = (int)(144f * density);
        ((RelativeLayout)linear.findViewById(R.id.barLayout)).getLayoutParams().width = (int)(120f * density);
        resource.setText(Game.getStringById(mResourcesManager.resourceNameId(_resourceName)));
        // Opaque green, with 0x99 in the green channel and the other channels at zero.
        int c = Color.argb(0xff, 0, 0x99, 0);
        countText.setTextColor(c);
        countText.setText(String.valueOf(CountResources));
        ImageView infoImage = (ImageView) linear.findViewById(R.id.infoImage);
        infoImage.setVisibility(View.VISIBLE);
        infoImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WindowUtils.showResourceInfo(_resourceName);
            }
        });
        // Right padding of 10 pixels separates a cell from the next one.
        if (!last) {
            linear.setPadding(0, 0, 10, 0);
        }
        return linear;
    }
}
