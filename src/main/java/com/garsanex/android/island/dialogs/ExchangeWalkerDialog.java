/*
 * Builds and shows a modal exchange dialog with a close button, two option buttons and a
 * horizontal prize row. Each option button can carry a title, a description and an image. The
 * prize row holds resource cells for items, one arrow, optional icon cells and then bonus resource
 * cells, with plus images between them. The static showDialog overloads set a static showing flag
 * and defer construction to a posted Runnable, and the dismiss listener clears the flag.
 * createResourceCell sorts each item name into a type, and that type chooses the cell's icon
 * source, its info-click action and whether a have/need count is shown.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BlueprintManager;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.h.c;

public class ExchangeWalkerDialog {
    /**
     * Each of the three buttons calls exactly one of these methods before dismissing the dialog. A
     * dismissal that does not go through these buttons calls none of them.
     */
    public interface ExchangeWalkerListener {
        void onFirstButton();
        void onSecondButton();
        void onClose();
    }

    private Dialog dialog;
    /**
     * Screen density, read once per instance, turns the dp margins below into pixels. For example,
     * at density 2.0 a 23 dp top margin becomes 46 px.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;

    /**
     * Shared by all instances and set to true before construction is posted. While it is true,
     * further showDialog calls are dropped rather than queued; only onDismissed sets it back to
     * false.
     */
    private static boolean showing = false;

    /**
     * These names count as stats only when the resource manager reports no type for them.
     * createResourceCell then renames "exp" to "xp".
     */
    private boolean isCurrencyKey(String name) {
        return (name.equals("exp") || name.equals("xp") || name.equals("money1") || name.equals("money2"));
    }

    /**
     * The flag is set right away but the dialog is built later inside the posted Runnable, so two
     * quick calls in a row still produce only one dialog.
     */
    public static void showDialog(final ArrayList<HashMap<String, Object> > items,
                                  final ArrayList<HashMap<String, Object> > bonusItems,
                                  final ArrayList<String> iconPathList,
                                  final ExchangeWalkerListener listener,
                                  final String windowTitle,
                                  final String prizeTitle,
                                  final String chestIconPath,
                                  final String button1Title,
                                  final Object button1Object,
                                  final String button1Descrition,
                                  final String button2Title,
                                  final Object button2Object,
                                  final String button2Descrition)
    {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExchangeWalkerDialog(items, bonusItems, iconPathList, listener, windowTitle, prizeTitle, chestIconPath, button1Title, button1Object, button1Descrition, button2Title, button2Object, button2Descrition);
                }
            });
        }
    }

    /**
     * Passes a null icon list, so the prize row gets no icon cells and no plus separators from
     * that part.
     */
    public static void showDialog(final ArrayList<HashMap<String, Object> > items,
            final ArrayList<HashMap<String, Object> > bonusItems,
            final ExchangeWalkerListener listener,
            final String windowTitle,
            final String prizeTitle,
            final String chestIconPath,
            final String button1Title,
            final Object button1Object,
            final String button1Descrition,
            final String button2Title,
            final Object button2Object,
            final String button2Descrition)
    {
        if (!showing) {
            showing = true;
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new ExchangeWalkerDialog(items, bonusItems, null, listener, windowTitle, prizeTitle, chestIconPath, button1Title, button1Object, button1Descrition, button2Title, button2Object, button2Descrition);
                }
            });
        }
    }
    
    /**
     * Preconditions: items and bonusItems must be non-null because both are iterated; iconPathList
     * may be null. Calling this constructor directly skips the showing check, but dismissing the
     * dialog still clears the flag.
     */
    public ExchangeWalkerDialog(final ArrayList<HashMap<String, Object> > items,
            final ArrayList<HashMap<String, Object> > bonusItems,
            final ArrayList<String> iconPathList,
            final ExchangeWalkerListener listener,
            final String windowTitle,
            final String prizeTitle,
            final String chestIconPath,
            final String button1Title,
            final Object button1Object,
            final String button1Descrition,
            final String button2Title,
            final Object button2Object,
            final String button2Descrition)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.exchange_walker_view);

        // Runs however the dialog closes, including after a button's own dismiss() call, so the
        // static flag is always released.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                onDismissed();
            }
        });

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onClose();
                dialog.dismiss();
            }
        });

        if (windowTitle != null) {
            TextView titleTv = (TextView) dialog.findViewById(R.id.window_title);
            titleTv.setText(windowTitle);
        }

        RelativeLayout button2Layout = (RelativeLayout) dialog.findViewById(R.id.button2_layout);
        // The second option appears only when it has both a title and an image object; a
        // description alone does not make it visible.
        if ((button2Title != null) && (button2Object != null))
            button2Layout.setVisibility(View.VISIBLE);
        else
            button2Layout.setVisibility(View.GONE);

        final TextView button1TextView = (TextView) dialog.findViewById(R.id.button1Text);
        final ImageView button1ImageView = (ImageView)dialog.findViewById(R.id.button1Image);

        if (button1Title != null) {
            button1TextView.setText(button1Title);
        }

        if (button1Descrition != null)
        {
            TextView button1DescTextView = (TextView) dialog.findViewById(R.id.button1ImageText);
            button1DescTextView.setVisibility(View.VISIBLE);
            button1DescTextView.setText(button1Descrition);
        }

        // An Integer is used as a drawable resource id and a String as an asset path. Any other
        // type leaves the image view visible but empty, and so does a load failure, which is only
        // printed.
        if (button1Object != null) {
            button1ImageView.setVisibility(View.VISIBLE);
            if (button1Object instanceof Integer) {
                int resId = CommonUtils.toInt(button1Object);
                button1ImageView.setImageResource(resId);
            }
            else if (button1Object instanceof String){
                String iconPath = (String)button1Object;
                try {
                    Bitmap bmp =  ServiceLocator.getAssetLoader().loadBitmap(iconPath);
                    button1ImageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        final TextView button2TextView = (TextView) dialog.findViewById(R.id.button2Text);
        final ImageView button2ImageView = (ImageView)dialog.findViewById(R.id.button2Image);

        if (button2Title != null) {
            button2TextView.setText(button2Title);
        }

        if (button2Descrition != null)
        {
            TextView button2DescTextView = (TextView) dialog.findViewById(R.id.button2ImageText);
            button2DescTextView.setVisibility(View.VISIBLE);
            button2DescTextView.setText(button2Descrition);
        }

        if (button2Object != null) {
            button2ImageView.setVisibility(View.VISIBLE);
            if (button2Object instanceof Integer) {
                int resId = CommonUtils.toInt(button2Object);
                button2ImageView.setImageResource(resId);
            }
            else if (button2Object instanceof String){
                String iconPath = (String)button2Object;
                try {
                    Bitmap bmp =  ServiceLocator.getAssetLoader().loadBitmap(iconPath);
                    button2ImageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both click handlers are attached even when the second button's layout is GONE.
        final Button firstButton = (Button) dialog.findViewById(R.id.but_first);
        final Button secondButton = (Button) dialog.findViewById(R.id.but_second);

        firstButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onFirstButton();
                dialog.dismiss();
            }
        });

        secondButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onSecondButton();
                dialog.dismiss();
            }
        });

        TextView prizeTitleTv = (TextView) dialog.findViewById(R.id.prize_text);
        ImageView chestImageVw = (ImageView) dialog.findViewById(R.id.chest_image);
        // prizeTitle is used as a localization key, not as display text.
        prizeTitleTv.setText(IslandGameController.getLocalizedString(prizeTitle));

        try {
            Bitmap bmp =  ServiceLocator.getAssetLoader().loadBitmap(chestIconPath);
            chestImageVw.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout prizeListLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
        // Resource cells for items come first, in list order.
        for (int i = 0; i < items.size(); ++i) {
            View resCell = createResourceCell(items.get(i));
            prizeListLayout.addView(resCell);
        }
        // This single arrow separates items from what follows. It is still added when items is
        // empty, but as GONE it then takes no space.
        ImageView arrowIcon1 = new ImageView(c.h().b());
        LinearLayout.LayoutParams arrowIcon1LP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowIcon1LP.setMargins((int) (3 * density), (int) (23 * density), (int) (0 * density), 0);

        arrowIcon1.setLayoutParams(arrowIcon1LP);
        arrowIcon1.setImageResource(R.drawable.arrow_next_stage_right);
        if (items.size() == 0)
            arrowIcon1.setVisibility(View.GONE);
        prizeListLayout.addView(arrowIcon1);

        // n is the index within iconPathList. A plus goes after every icon except the last, and
        // after the last icon only when bonus cells follow. For example, 2 icons and 1 bonus give
        // icon, plus, icon, plus, bonus, while 2 icons and no bonus give icon, plus, icon.
        int n = 0;
        if (iconPathList != null) {
            for (String iconPath : iconPathList) {
                View resCell = createIconCell(iconPath);
                prizeListLayout.addView(resCell);
                ImageView arrowIcon = new ImageView(c.h().b());
                LinearLayout.LayoutParams arrowIconLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                arrowIconLp.setMargins((int)(3*density), (int)(30*density), (int)(0*density), 0);
                arrowIcon.setLayoutParams(arrowIconLp);
                arrowIcon.setImageResource(R.drawable.startter_pack_plus);
                if (n < iconPathList.size() -1)
                    prizeListLayout.addView(arrowIcon);
                if (n == iconPathList.size()-1 && bonusItems.size() != 0)
                    prizeListLayout.addView(arrowIcon);
                ++n;
            }
        }
        n = 0;
        // Bonus cells get a plus between each pair and none after the last one. For example, 3
        // bonus items give b, plus, b, plus, b.
        for (HashMap<String, Object> item : bonusItems) {
            View resCell = createResourceCell(item);
            prizeListLayout.addView(resCell);
            ImageView arrowIcon = new ImageView(c.h().b());
            LinearLayout.LayoutParams arrowIconLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowIconLp.setMargins((int)(3*density), (int)(30*density), (int)(0*density), 0);
            arrowIcon.setLayoutParams(arrowIconLp);
            arrowIcon.setImageResource(R.drawable.startter_pack_plus);
            if (n < bonusItems.size() -1)
                prizeListLayout.addView(arrowIcon);
            ++n;
        }

        dialog.show();
    }

    /**
     * Reuses the resource cell layout but hides the count, the info icon and the rare badge. The
     * badge is INVISIBLE, so it keeps its space. No click action is attached to this cell.
     */
    private View createIconCell(String iconPath) {
        LayoutInflater li = (LayoutInflater) c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) li.inflate(
                R.layout.echange_walker_resource_cell, null, false);

        ImageView iconVw = (ImageView) view.findViewById(R.id.imageView3);

        RelativeLayout countLayout = (RelativeLayout) view.findViewById(R.id.countLayout);
        countLayout.setVisibility(View.GONE);

        ImageView rareImageVw = (ImageView) view.findViewById(R.id.rareImage);
        rareImageVw.setVisibility(View.INVISIBLE);

        try {
            Bitmap bmp = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
            iconVw.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView infoImageVw = (ImageView) view.findViewById(R.id.imageView2);
        infoImageVw.setVisibility(View.GONE);

        return view;
    }

    /**
     * The map must hold a String "name" and a "count" that CommonUtils.toInt can read. The type
     * comes first from the resource manager; a fallback then fills it in, and the result decides
     * the icon, the info action and the count display.
     */
    private View createResourceCell(HashMap<String, Object> item) {
        LayoutInflater li = (LayoutInflater) c.h().b().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) li.inflate(
                R.layout.echange_walker_resource_cell, null, false);

        ResourceManager resourceManager = ServiceLocator.getUserProfile().getResourceManager();

        ImageView iconVw = (ImageView) view.findViewById(R.id.imageView3);
        String itemName = (String) item.get("name");
        int count = CommonUtils.toInt(item.get("count"));

        String itemType = resourceManager.getType(itemName);

        RelativeLayout countLayout = (RelativeLayout) view.findViewById(R.id.countLayout);
        TextView countTextVw = (TextView) view.findViewById(R.id.countText);

        // A count of zero or less keeps the count hidden. Only the generic-resource branch further
        // down can show it again, and only when count is positive.
        if (count <= 0)
            countLayout.setVisibility(View.GONE);

        ImageView rareImageVw = (ImageView) view.findViewById(R.id.rareImage);
        // INVISIBLE rather than GONE keeps the badge's space, so cells with and without it stay
        // the same size.
        if (itemName.equals("vd15_candys") ||
            itemName.equals("battle_orbit_spinner"))
            rareImageVw.setVisibility(View.VISIBLE);
        else
            rareImageVw.setVisibility(View.INVISIBLE);

        // Fallback when the manager reports no type or "none". For example, "exp" becomes stat
        // "xp" with icon "big_xp.png". "ship_3" becomes blueprint_part. "ship_mast" and "ship_"
        // both fail parseInt and become blueprint, and "ship" also becomes blueprint.
        if (itemType == null || itemType.equals("none")) {
            if (isCurrencyKey(itemName)) {
                itemType = "stat";
                if (itemName.equals("exp"))
                    itemName = "xp";
            }
            else if (itemName.contains("_")) {
                // a numeric suffix after the last underscore marks a blueprint part
                int lastUnderscorePosition = itemName.lastIndexOf("_") + 1;
                try{
                    Integer.parseInt(itemName.substring(lastUnderscorePosition));
                    itemType = "blueprint_part";
                }
                catch(Exception e) {
                    e.printStackTrace();
                    itemType = "blueprint";
                }
            }
            else
                itemType = "blueprint";
        }

        Bitmap bmp = null;
        String iconPath = null;
        int partNum = -1;

        // contains() matches both "blueprint" and "blueprint_part", along with any manager type
        // that includes that word.
        if (itemType.contains("blueprint")) {
            BlueprintManager bm = ServiceLocator.getUserProfile().getBlueprintManager();
            if (itemType.equals("blueprint_part")) {
                // itemName is replaced by the base blueprint name, so the icon and the later info
                // window both use the base name together with partNum.
                BlueprintEntry bEntry = bm.parseBlueprintItem(itemName);
                partNum = bEntry.getNumber();
                itemName = bEntry.getBlueprintName();
                bmp = bm.createBlueprintIcon(itemName, String.valueOf(partNum), false, false);
            }
            else {
                bmp = bm.createBlueprintIcon(itemName, null, false, false);
            }
        }
        else if (itemType.equals("building")) {
            try {
                // Only a NullPointerException is caught here; on that path bmp stays null.
                bmp = BitmapFactory.decodeStream(ResourceHelper.openBuildingIcon(itemName));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        else {
            // Stats load "big_<name>.png". Other types load "icons/" plus the manager's discount
            // icon path.
            if (itemType.equals("stat"))
                iconPath = "big_" + itemName + ".png";
            else if (!itemType.equals("blueprint")) {
                iconPath = "icons/";
                iconPath += resourceManager.getDiscountIconPath(itemName);
            }

            bmp = ServiceLocator.getAssetLoader().loadBitmap(iconPath);
        }

        // A null bitmap leaves whatever image the inflated layout already holds.
        if (bmp != null)
            iconVw.setImageBitmap(bmp);

        View.OnClickListener infoCallback = null;
        // These are final copies for the click listeners. The name may already have been renamed
        // (exp to xp) or reduced to a blueprint base name.
        final String fItemType = itemType;
        final String fItemName = itemName;
        final int fPartNum = partNum;

        ImageView infoImageVw = (ImageView) view.findViewById(R.id.imageView2);
        if (itemType != null) {
            // Blueprint types open BlueprintWindow, passing the part number for parts.
            if (itemType.contains("blueprint")) {
                infoImageVw.setVisibility(View.VISIBLE);
                infoCallback = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        if (fItemType.equals("blueprint"))
                            BlueprintWindow.show(fItemName, 1);
                        else if (fItemType.equals("blueprint_part"))
                            BlueprintWindow.show(fItemName, fPartNum, 1);
                    }
                };
            }
            else if (itemType.equals("stat")) {
                // Stats get no info action, and INVISIBLE keeps the info icon's space.
                infoImageVw.setVisibility(View.INVISIBLE);
            }
            else if (itemType.equals("building")) {
                infoImageVw.setVisibility(View.VISIBLE);
                infoCallback = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        BuildingInfoWindow.show(fItemName, true, true);
                    }
                };
            }
            else if (itemType.equals("cert")) {
                infoImageVw.setVisibility(View.VISIBLE);
                infoCallback = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // A "build_" prefix marks a building certificate. Its first 6 characters
                        // are stripped, so "build_tower" opens the building info for "tower".
                        if (fItemName.startsWith("build_")){
                            BuildingInfoWindow.show(fItemName.substring(6), true, true);
                        } else {
                            WindowUtils.showItemInfo(fItemName);
                        }
                    }
                };
            }
            else if (itemType.equals("bonus_chest")) {
                infoImageVw.setVisibility(View.VISIBLE);
                infoCallback = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundManager.playEffect(R.raw.mouse_click);
                        // The title and description are looked up as "<name>_title" and
                        // "<name>_desc". The chest's possible awards come from the
                        // "possible_award" entry of the manager's description map.
                        String nameKey = fItemName+"_title";
                        String descKey = fItemName+"_desc";
                        String title = IslandGameController.getLocalizedString(nameKey);
                        String desc = IslandGameController.getLocalizedString(descKey);
                        String iconPath = "icons/" + ServiceLocator.getUserProfile().getResourceManager().getDiscountIconPath(fItemName);
                        Map<String, Object> itemDescription = ServiceLocator.getUserProfile().getResourceManager().getDescription(fItemName);
                        ArrayList<Object> possibleAwards = (ArrayList<Object>)itemDescription.get("possible_award");

                        new ChestRewardDialog2(title, desc, iconPath, possibleAwards, null,null);
                    }
                };
            }
            else {
                infoImageVw.setVisibility(View.VISIBLE);
                infoCallback = new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        SoundManager.playEffect(R.raw.mouse_click);
                            WindowUtils.showItemInfo(fItemName);
                    }
                };

                // Shows "have/need" and turns the text red when the player holds fewer than
                // needed. For example, holding 3 of 5 shows "3/5" in red.
                if (count > 0) {
                    countLayout.setVisibility(View.VISIBLE);
                    long haveCount = ServiceLocator.getUserProfile().getResourceManager().getResourceCount(itemName);
                    if (haveCount < count)
                        countTextVw.setTextColor(Color.RED);
                    countTextVw.setText(String.valueOf(haveCount)+"/"+String.valueOf(count));
                }
            }
        }

        // The same action is attached to both the info icon and the item icon. Stats have no
        // action, so they get neither.
        if (infoCallback != null) {
            infoImageVw.setOnClickListener(infoCallback);
            iconVw.setOnClickListener(infoCallback);
        }

        return view;
    }


    /**
     * Releases the static guard so the next showDialog call can open a dialog.
     */
    private void onDismissed() {
        showing=false;

    }
}
