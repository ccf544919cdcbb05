/*
 * Shows a one-at-a-time dialog for a treasure map's final reward: a chest picture, title and text
 * keyed by the step's name, and one cell for each item of the step's bonus. The static show() sets
 * a guard flag and posts construction to the OpenGL view. The constructor stores the arguments in
 * Params before createDialog(), and createLandScapeDialog() reads them to build the layout. The
 * awardTaken and congrat flags choose the chest, texts and button label, and whether closing
 * grants the bonus. Dismissal queues the flag reset and discard() on the GL view, so a later
 * show() can open a new window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class TreasureMapFinalAwardWindow extends WindowDialog
{
    /**
     * Folder prefix joined to the chest icon name before it is loaded from the content service.
     */
    private static final String PATH = "icons/chests/";
    /**
     * Guard shared by all instances so that a second show() call is ignored while a window is
     * pending or open; initDialogFail() and the dismiss listener clear it.
     */
    private static boolean showed = false;
    private static final String DEFAULT_CLOSED_CHEST_ICON = "event_metalchest_02.png";
    private static final String DEFAULT_OPENED_CHEST_ICON = "event_metalchest_01.png";

    public static void show(final HashMap<String, Object> stepInfo, final boolean awardTaken, final boolean congrat)
    {
        // Checked and set on the calling thread before posting, so two quick calls create only one
        // window.
        if (showed)
            return;

        showed = true;

        // Construction is posted to the OpenGL view rather than run inline, so the dialog is built
        // from that view's message queue.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new TreasureMapFinalAwardWindow(stepInfo, awardTaken, congrat);
            }
        });
    }

    private Params mParams;
    private HashMap<String, Object> mStepInfo;
    Button mBtn_close;

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        boolean awardTaken = mParams.awardTaken;
        boolean congrat = mParams.congrat;
        // stepInfo supplies the keys "name", "bonus" and the optional "opened_chest_icon" and
        // "closed_chest_icon".
        mStepInfo = mParams.stepInfo;

        dialog().setContentView(R.layout.treasure_map_final_award_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The reset and discard() are queued on the GL view's event queue, not run on the
                // thread that delivers the dismiss callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showed = false;
                        TreasureMapFinalAwardWindow.this.discard();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        String name = (String)mStepInfo.get("name");

        TextView tv = null;
        tv = (TextView)dialog().findViewById(R.id.textView1);
        // Title text is looked up by the step name plus "_title", e.g. "map1" becomes
        // "map1_title".
        tv.setText(Game.getStringById(name + "_title"));

        ImageView im = (ImageView)dialog().findViewById(R.id.imageView1);
        TextView descriptionTextView = (TextView) dialog().findViewById(R.id.textView2);

        TextView yourRewardTextView = (TextView) dialog().findViewById(R.id.your_reward_text);
        // Opened chest once the award is taken or being congratulated, closed otherwise
        String icon;
        if(awardTaken || congrat)
        {
            icon = DEFAULT_OPENED_CHEST_ICON;
            if (mStepInfo.containsKey("opened_chest_icon"))
                icon = (String) mStepInfo.get("opened_chest_icon");

            yourRewardTextView.setText(Game.getStringById(R.string.did_and_got_award_text));
            descriptionTextView.setText(Game.getStringById(name + "_description"));
        }
        else
        {
            icon = DEFAULT_CLOSED_CHEST_ICON;
            if (mStepInfo.containsKey("closed_chest_icon"))
                icon = (String) mStepInfo.get("closed_chest_icon");
            descriptionTextView.setText(Game.getStringById(R.string.final_prize_click_alert));
        }

        // If the content service returns null, the ImageView keeps whatever image the layout gives
        // it.
        Bitmap bitmap = ServiceLocator.getContentService().getImage(PATH  + icon);
        if (bitmap != null)
            im.setImageBitmap(bitmap);

        mBtn_close = (Button)dialog().findViewById(R.id.btn_close);
        String closeText = "";
        // Label priority: awardTaken wins over congrat, e.g. both true gives the close text, not
        // the complete text.
        if (awardTaken)
            closeText = Game.getStringById(R.string.buttonCloseText);
        else if (congrat)
            closeText = Game.getStringById(R.string.button_complete_text);
        else
            closeText = Game.getStringById(R.string.buttonOkText);

        mBtn_close.setText(closeText);
        // Brown background only in the already-taken state without a congratulation.
        if (awardTaken && !congrat)
            mBtn_close.setBackgroundResource(R.drawable.button_brown);

        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The bonus is granted only in the congratulation state when it has not been taken
                // yet; in every state both buttons then dismiss the dialog.
                if (!awardTaken && congrat)
                {
                    String bonusName = (String)mStepInfo.get("bonus");
                    applyBonus(bonusName);
                }
                actionCancel();
            }
        };
        Button but_close = (Button)dialog().findViewById(R.id.but_cancel);
        mBtn_close.setOnClickListener(listener);
        but_close.setOnClickListener(listener);

        LinearLayout ll = (LinearLayout)dialog().findViewById(R.id.linearLayout1);
        // The bonus named by "bonus" is listed even when the award is already taken, one inflated
        // cell per item in list order.
        Bonus bn = StaticInfo.getBonus((String)mStepInfo.get("bonus"));
        ArrayList<BonusItem> items = bn.getItems();
        for (BonusItem bonusItem : items)
        {
            View v = getView(bonusItem);
            ll.addView(v);
        }

        // Shown only after all views are filled; the show listener then calls appear().
        dialog().show();
    }

    public TreasureMapFinalAwardWindow(HashMap<String, Object> stepInfo, boolean awardTaken, boolean congrat)
    {
        // mParams is set before createDialog(), since createLandScapeDialog() reads its three
        // fields.
        mParams = new Params(stepInfo, awardTaken, congrat);
        createDialog();
    }

    private class Params
    {
        public Params(HashMap<String, Object> stepInfo, boolean awardTaken, boolean congrat)
        {
            this.awardTaken = awardTaken;
            this.stepInfo = stepInfo;
            this.congrat = congrat;
        }

        public boolean awardTaken;
        public HashMap<String, Object> stepInfo;
        public boolean congrat;
    }

    private void applyBonus(String bonusName)
    {
        final Bonus bonus = StaticInfo.getBonus(bonusName);
        // Applies the bonus through the bonus service and gets the drops, then shows them as
        // flying from the map's default drop building.
        final ArrayList<BonusDropItem> list = ServiceLocator.getBonuses().applyBonus(bonus);
        CCSprite defaultBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding().getSpr();
        float rx = defaultBuilding.getContentSize().width/2;
        float ry = defaultBuilding.getContentSize().height/2;
        // The drop point is the sprite position plus half its content size, e.g. position (100,
        // 200) with size 64×48 gives (132, 224).
        CGPoint pos = CGPoint.ccp(defaultBuilding.getPosition().x + rx, defaultBuilding.getPosition().y + ry);
        ServiceLocator.getMap().showBonuses(list, pos);
    }

    private boolean isStat(String s)
    {
        // Marks the three stat rewards, which use large stat icons and localized stat names
        // instead of resource lookups.
        return (s.equals("money2") || s.equals("money1") || s.equals("exp"));
    }

    private View getView(BonusItem item)
    {
        View.OnClickListener listener = null;
        boolean blueprint = item.getType().equals("blueprint");
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout)inflater.inflate(R.layout.donat_pursuit_chestbutton, null, false);
        ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
        final String resName = item.getValue();
        String type = item.getType();

        ImageView icon = (ImageView)cell.findViewById(R.id.imageView3);


        String image = null;
        try
        {
            // Icon path by type: blueprints share one fixed icon; "exp" maps to "big_xp.png" and
            // "money1" to "big_money1.png"; buildings take the stream below; other types use the
            // resource manager's discount icon under "icons/".
            if(blueprint)
            {
                image = "icons/resources/blueprint/aqua_price.png";
            }
            else if (isStat(type))
            {
                if (type.equals("exp"))
                    image = "big_xp.png";
                else
                    image = "big_" + type + ".png";
            }
            else if (type.equals("building"))
            {
                image = null;
            }
            else
            {
                String imageNameExt = rm.resourceIconDiscount(resName);
                image = "icons/" + imageNameExt;
            }

            Bitmap bitmap;
            if (type.equals("building"))
            {
                // Buildings load their bitmap from a stream, so the image path stays null.
                InputStream is = BitmapHelpers.getBuildingIcon(resName);
                bitmap = BitmapFactory.decodeStream(is);
            }
            else
            {
                bitmap = ServiceLocator.getContentService().getImage(image);
            }
            icon.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            Log.e("MasterPack", "icon lost: " + image);
        }


        TextView textView = (TextView)cell.findViewById(R.id.TextView1);
        // Name by type: blueprints and buildings use the string keyed by the value; "exp" uses the
        // "xp" string; the other stats use the string keyed by their type; anything else asks the
        // resource manager for its name.
        String resNameLoc = (blueprint) ? Game.getStringById(resName) : (isStat(type)) ? type.equals("exp") ? Game.getStringById("xp") : Game.getStringById(type) : (type.equals("building")) ? Game.getStringById(resName) : rm.resourceName(resName);
        textView.setText(resNameLoc);

        final TextView countTextView = (TextView) cell.findViewById(R.id.textView2);
        // The item's count is turned into an int by getIntValue and then into decimal text.
        final String count = String.valueOf(AndroidHelpers.getIntValue(item.getCount()));
        if (count != null)
            countTextView.setText(String.valueOf(count));

        ImageView info = (ImageView)cell.findViewById(R.id.imageView2);
        // Stats get a hidden info button and no listener; every other type opens an info window
        // for the value.
        if (blueprint)
        {
            info.setVisibility(View.VISIBLE);
            listener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    WindowUtils.showBlueprintInfo(resName);
                }
            };
        }
        else if (isStat(type))
        {
            info.setVisibility(View.INVISIBLE);
        }
        else if (type.equals("building"))
        {

            listener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    InfoWindow.show(resName, true, true);
                }
            };
            info.setVisibility(View.VISIBLE);
        }
        else if (type.equals("cert"))
        {
            listener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Certificates for buildings drop the six-character "build_" prefix, e.g.
                    // "build_tower" opens the building info for "tower".
                    if (resName.startsWith("build_"))
                        InfoWindow.show(resName.substring(6), true, true);
                    else
                        WindowUtils.showResourceInfo(resName);
                }
            };
            info.setVisibility(View.VISIBLE);
        }
        else
        {
            listener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    WindowUtils.showResourceInfo(resName);
                }
            };
            info.setVisibility(View.VISIBLE);
        }

        // The same listener goes on the info button and the icon; for stats it is null, so neither
        // responds to taps.
        info.setOnClickListener(listener);

        icon.setOnClickListener(listener);

        return cell;
    }

    public void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        // Dismissing fires the dismiss listener, which frees the guard and discards the window.
        dialog().dismiss();
    }

    public void update()
    {
        // Relabels the close button from the OpenGL view's message queue, looking up the complete
        // text by its string name.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                mBtn_close.setText(Game.getStringById("button_complete_text"));
            }
        });
    }
}
