/*
 * Shows a one-at-a-time dialog that offers a pack of rewards. It has a title, text and icon, plus
 * one row per entry in the pack's "resources" list; getView builds each row with its own icon,
 * caption, count and optional info action. The static show method sets a shared flag and posts
 * construction to the OpenGL view's thread, and the flag is cleared when dialog setup fails or the
 * dialog is dismissed. The take button runs buy, which compares the pack's "cost" with the
 * player's count of the named resource. If there is enough, buy applies every item, posts a bought
 * notification with the pack id and shows a follow-up alert. A notification observer, registered
 * once the dialog is shown, rewrites the take button's label on request.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class DonatPursuitPackWindow extends WindowDialog
{
	/**
	 * Bound to "ActionUpdateDonatPursuitPackWindow". It is created and registered at the end of
	 * createLandScapeDialog, so it exists only after the dialog has been shown.
	 */
	private NotificationObserver updateWindow;
	/**
	 * Static guard shared by all instances: while it is true, show returns at once, so only one
	 * pack window can be pending or open. It is set in show and cleared by initDialogFail and by
	 * the dismiss handler.
	 */
	private static boolean showed=false;
	/**
	 * Static latch against repeated purchases: the take button calls buy only while this is false.
	 * It is cleared on dismiss and when the last listener of the not-enough alert runs.
	 */
	private static boolean mButtonBlocked=false;
	/**
	 * Same map as mParams.packinfo, stored in createLandScapeDialog. buy reads "cost" from it, so
	 * buy must not run before that method.
	 */
	private HashMap<String, Object> mPackInfo;
    Button mBtn_close;

    /**
     * Holds the arguments of show until createLandScapeDialog reads them, since the dialog content
     * is built in that hook and not in the constructor.
     */
    private class Params
    {
        public HashMap<String, Object> packinfo;
        public String resourceName;
        public String icon;

        public Params(HashMap<String, Object> packinfo, String resourceName, String icon) {
            this.packinfo = packinfo;
            this.resourceName = resourceName;
            this.icon = icon;
        }
    }

    private Params mParams;

	/**
	 * The flag is set before the post, so a second call made before the Runnable runs is also
	 * ignored.
	 */
	public static void show(final HashMap<String, Object> packinfo,final String resourceName,final String icon)
	{
		if(showed)
			return;
		showed = true;
		
		// post runs the Runnable on the thread that owns the view, which is where Android dialogs
		// and views must be created.
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new DonatPursuitPackWindow(packinfo,resourceName,icon);
            }
        });
	}

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        final HashMap<String, Object> packinfo = mParams.packinfo;

        mPackInfo=packinfo;
        dialog().setContentView(R.layout.donat_pursuit_pack_view);

        // The reset of both static flags and discard are queued to the OpenGL thread with
        // queueEvent instead of running on the thread that delivers onDismiss.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    public void run() {
                        showed = false;
                        mButtonBlocked=false;
                        discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        TextView title = (TextView) dialog().findViewById(R.id.textView1);
        title.setText((String) packinfo.get("title"));

        final ImageView icon = (ImageView) dialog().findViewById(R.id.imageView1);
        Bitmap bitmap = ServiceLocator.getContentService().getImage(mParams.icon);
        if (bitmap != null)
            icon.setImageBitmap(bitmap);

        TextView text = (TextView) dialog().findViewById(R.id.textView2);
        text.setText((String) packinfo.get("text"));

        // The take button; update rewrites this same label later.
        mBtn_close = (Button) dialog().findViewById(R.id.btn_close);
        mBtn_close.setText(Game.getStringById("soc_action_take"));
        mBtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The latch is set before buy, so a second tap before the dialog closes or the
                // alert is answered does nothing.
                if(!mButtonBlocked)
                {
                    mButtonBlocked = true;
                    buy(packinfo, mParams.resourceName);
                }
            }
        });

        Button cancel = (Button) dialog().findViewById(R.id.but_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        LinearLayout linLayout = (LinearLayout) dialog().findViewById(R.id.linearLayout1);
        // Each entry is a descriptor map read by getView; buy applies the same list item by item.
        ArrayList<HashMap> items=(ArrayList<HashMap>)packinfo.get("resources");

        for(HashMap<String, Object> map:items)
        {
            View v = getView(map);
            linLayout.addView(v);
        }

        // Shown only after all rows are added; the onShow listener then calls appear.
        dialog().show();

        updateWindow=new NotificationObserver("ActionUpdateDonatPursuitPackWindow") {
            @Override
            public void onMessage(Object sender, Object data) {
                update();
            }
        };

        NotificationCenter.defaultCenter().addObserver(updateWindow);
    }
	
	public DonatPursuitPackWindow(HashMap<String, Object> packinfo, String resourceName, String icon)
	{
        mParams = new Params(packinfo, resourceName, icon);
        createDialog();
	}
	
	/**
	 * Builds one reward row from a descriptor with the keys "count", "id" and "type". The type
	 * picks where the icon and caption come from, and which action is bound to the info button and
	 * the icon. A null type leaves the row with no image, no caption and no listener.
	 */
	private View getView(HashMap<String, Object> descr)
	{
		// A count of 0 leaves the row's count field as the layout has it.
		int count=AndroidHelpers.getIntValue(descr.get("count"));
		String id=(String) descr.get("id");
		String type=(String) descr.get("type");

		LayoutInflater layoutInflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout v = (RelativeLayout) layoutInflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
		
		String descr_text=null;
		ImageView img=(ImageView) v.findViewById(R.id.imageView3);
		Bitmap map=null;
		ResourceManager resourceManager=ServiceLocator.getProfileState().getResourceManager();
		
		int blueprint_part=0;
		String resId=null;
		
        // The blueprint manager handles any type containing "blueprint". Only the exact
        // "blueprint_part" is treated as a single part; every other such type counts as a whole
        // blueprint.
        if(type!=null)
        {
            if(type.contains("blueprint"))
            {
                BlueprintsManager bMan=ServiceLocator.getProfileState().getBlueprintManager();

                if(type.equals("blueprint_part"))
                {
                    // For a part, resId becomes the parent blueprint's name and blueprint_part
                    // becomes the part's number. Both feed the icon, the caption and later
                    // showBlueprintPart.
                    BlueprintPart part=bMan.getBlueprintPart(id);
                    blueprint_part = part.getNumber();
                    String blueprint_id=part.getBlueprintName();
                    resId = blueprint_id;
                    map = bMan.createBlueprintShopBitmap(blueprint_id, String.valueOf(blueprint_part),false,false);
                    descr_text=bMan.getBlueprintShortName(blueprint_id, blueprint_part);
                }
                else
                {
                    resId = id;
                    map = bMan.createBlueprintShopBitmap(id, null,false,false);
                    descr_text=bMan.getBlueprintName(id);
                }
            }
            else if(type.equals("building"))
            {
                resId = id;
                descr_text=Game.getStringById(resId);
                // A NullPointerException while loading the building icon is printed and leaves map
                // null, so the row shows no image.
                try {
                    map = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resId));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                resId=id;
                String icon=null;
                // "stat" entries take their caption from the string table and their image from
                // "big_<id>.png". Any other type is treated as a resource and uses its resource
                // name and the discount icon under "icons/".
                if(type.equals("stat"))
                {
                    descr_text=Game.getStringById(resId);
                    icon="big_"+resId+".png";
                }
                else
                {
                    descr_text=resourceManager.resourceName(resId);
                    icon="icons/"+resourceManager.resourceIconDiscount(resId);
                }
                map=ServiceLocator.getContentService().getImage(icon);
            }
        }
		
		img.setImageBitmap(map);

		TextView descr_field=(TextView) v.findViewById(R.id.TextView1);
		descr_field.setText(descr_text);

		// Example: count 5 with type "wood" shows "5 " followed by the pieces text; count 5 with
		// type "stat" shows just "5".
		if(count!=0)
		{
			TextView count_field=(TextView) v.findViewById(R.id.textView2);
			if(!"stat".equals(type))
				count_field.setText(String.valueOf(count)+" "+Game.getStringById(R.string.soc_pcsText));
			else
				count_field.setText(String.valueOf(count));
		}
		
		ImageView info_button=(ImageView) v.findViewById(R.id.imageView2);
        View.OnClickListener listener=null;
		// Each branch sets the info button's visibility and the click listener. "stat" hides the
		// button and sets no listener. "chest_bonus" sets a listener but leaves visibility as the
		// layout defines it.
		if(type!=null)
		{
			if(type.contains("blueprint"))
			{
				info_button.setVisibility(View.VISIBLE);

				final String tmpResource=resId;
				final int tmp_blueprint_part=blueprint_part;
				
				// A blueprint type that is neither "blueprint" nor "blueprint_part" gets a
				// listener whose click does nothing.
				listener=new View.OnClickListener() {
					public void onClick(View v) {
						if(type.equals("blueprint"))
						{
							BlueprintWindow.showWholeBlueprint(tmpResource, count, true);
						}
						else if(type.equals("blueprint_part"))
						{
							BlueprintWindow.showBlueprintPart(tmpResource, tmp_blueprint_part, count, true);
						}
					}
				};
			}
			else if(type.equals("stat"))
				info_button.setVisibility(View.INVISIBLE);
			else if(type.equals("building"))
			{
				info_button.setVisibility(View.VISIBLE);
				
				final String tmpResource=resId;
				
				listener=new View.OnClickListener() {
					public void onClick(View v) {
						InfoWindow.show(tmpResource, true, true);
					}
				};
			}
			else if(type.equals("cert"))
			{
				info_button.setVisibility(View.VISIBLE);
				
				final String tmpResource=resId;
				
				listener=new View.OnClickListener() {
					public void onClick(View v) {
						// Certificate ids with the "build_" prefix open building info for the rest
						// of the id, so "build_mill" gives "mill"; other ids open resource info.
						if(tmpResource.startsWith("build_"))
						{
							InfoWindow.show(tmpResource.substring(6), true, true);
						}
						else
						{
							WindowUtils.showResourceInfo(tmpResource);
						}
					}
				};
			}
			else if(type.equals("chest_bonus"))
			{
				final String tmpResource=resId;

				listener=new View.OnClickListener() {
					public void onClick(View v) {
						WindowUtils.showChestBonusCraftWindow(tmpResource, null, null, WindowUtils.MODE_SHOW_INFO);
					}
				};
			}
			else
			{
				info_button.setVisibility(View.VISIBLE);
				
				final String tmpResource=resId;
				
				listener=new View.OnClickListener() {
					public void onClick(View v) {
						WindowUtils.showResourceInfo(tmpResource);
					}
				};
			}
		}
		
		// The same listener goes on the info button and the icon, so tapping either one opens the
		// same info.
		if(listener!=null)
		{
			info_button.setOnClickListener(listener);
			img.setOnClickListener(listener);
		}
		
		return v;
	}
	
	public void actionCancel()
	{
		dialog().dismiss();
	}

    /**
     * Example: with cost 50, a count of 40 shows the not-enough alert. A count of 50 or more
     * applies each "resources" item through the profile state, dismisses the dialog and posts
     * "NotifyDonatPursuitPackBought" with the pack "id" as an int. It then shows the after-buy
     * alert.
     */
    private void buy(final HashMap<String, Object> packinfo, String resourceName) {
        int cost= AndroidHelpers.getIntValue(mPackInfo.get("cost"));

        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        long resource = resourceManager.resourceCount(resourceName);
        if(resource >= cost)
        {
            ArrayList<HashMap> items=(ArrayList<HashMap>)packinfo.get("resources");
            for(HashMap<String, Object> map:items)
            {
                ServiceLocator.getProfileState().applyCommonItem(map);
            }

            SoundSystem.playSound(R.raw.click_to_collect_profit);
            // Dismissing fires the dismiss listener, which queues the reset of both static flags
            // and discard.
            dialog().dismiss();
            HashMap<String, Object> data=new HashMap<String, Object>();
            data.put("id",AndroidHelpers.getIntValue(packinfo.get("id")));
            NotificationCenter.defaultCenter().postNotification("NotifyDonatPursuitPackBought",null,data);
            showAfterBuyAlert();
        }
        else
        {
            // The bank button opens the purchase window and closes this dialog. The last listener
            // clears the latch so the take button works again once this alert is closed.
            AlertLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                    Game.getStringById(R.string.cantTakeDonateChestAlert), Game.getStringById(R.string.toBankButton), new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick() {
                            PurchaseWindow.showWithPiastres();
                            actionCancel();
                        }}, null, null,new AlertLayer.OnClickListener() {
                @Override
                public void onClick()
                {
                    mButtonBlocked=false;
                }});
        }
    }
	
	/**
	 * Offers a link to the warehouse; following it posts "ActionCloseDonatPursuit" and opens the
	 * warehouse with argument 2.
	 */
	private void showAfterBuyAlert()
	{
		Activity act = CCDirector.sharedDirector().getActivity();
        
        String text = act.getString(R.string.scrollBoughtText);
        String title = act.getString(R.string.resourcesBuyingTitle);
        String linkText = act.getString(R.string.toWarehouse);
        
        
        AlertLayer.showAlert(title, text, null, null, linkText, new AlertLayer.OnClickListener() {
                @Override
                public void onClick() {
                	NotificationCenter.defaultCenter().postNotification("ActionCloseDonatPursuit",null,null);
                	WarehouseWindow.show(Integer.valueOf(2));
                }}, null);
        
    }
	
	/**
	 * Called by the observer. The label change is posted to the view's thread because view changes
	 * must be made there. It relies on mBtn_close being set, which holds because the observer is
	 * registered only after createLandScapeDialog assigns it.
	 */
	public void update() {
		CCDirector.sharedDirector().getOpenGLView().post(new Runnable() 
		{
            @Override
            public void run() 
            {
    			mBtn_close.setText(Game.getStringById("soc_action_take"));
            }
        });
	}
}
