/*
 * Shows a trader dialog that lists the resources an offer needs, prices the ones the player lacks
 * in money2 (piastres), and lets the player pay to receive the offered resource or blueprint part.
 * A static show call checks and sets the _showed flag, then queues construction through the OpenGL
 * view's post. The constructor packs its arguments into Params and calls createDialog.
 * createLandScapeDialog builds every view from the info map and wires the buttons. The flag is
 * cleared only on dismiss or in initDialogFail, so show calls made while a window is up are
 * ignored. The buy handler spends resources, charges money2, grants the reward, calls the callback
 * and posts NotifyTradershopItemBought.
 */
package com.garsanex.android.island.ui.dealershop;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseWindow;
import com.garsanex.android.island.ui.WindowDialog;

import java.util.HashMap;
import java.util.Map;

import org.cocos2d.nodes.CCDirector;

/**
 * Builds on WindowDialog's dialog(), createDialog(), appear() and discard(); everything here adds
 * the trader content and the purchase flow.
 */
public class TraderResourcesWindows extends WindowDialog
{
    /**
     * Process-wide guard shared by every instance: true from the moment a show call accepts a
     * request until that window is dismissed or fails to initialise.
     */
    private static boolean _showed = false;


    /**
     * Opens the window with no callback, no avatar image (0 falls through to the dropRes or
     * resource icon) and the normal avatar layout.
     */
    public static void show(HashMap<String, Object> info)
    {
        show(info, (WindowCallback)null, 0, false);
    }

    public static void show(final HashMap<String, Object> info, final WindowCallback callback, final int avatarResId)
    {
        // A second request while one is pending or open is dropped silently, not queued.
        if (_showed)
            return;
        _showed = true;

        // Construction runs later from the view's post queue, so the flag is already set before
        // the window exists; this blocks a repeated call that arrives in between.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new TraderResourcesWindows(info, callback, avatarResId, false);
            }
        });
    }

    /**
     * Same as the three-argument overload, but fullAvatar chooses the enlarged avatar layout.
     */
    public static void show(final HashMap<String, Object> info, final WindowCallback callback, final int avatarResId, final boolean fullAvatar)
    {
        if (_showed)
            return;
        _showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new TraderResourcesWindows(info, callback, avatarResId, fullAvatar);
            }
        });
    }

    /**
     * Clears the guard when dialog setup fails, since no dismiss listener will ever fire to do it.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        _showed = false;
    }

    private TextView _textView;
    private boolean _canBuy;
    /**
     * Total money2 cost of the missing resource units, computed while the dialog is built and
     * reused unchanged by the buy handler.
     */
    private int _missedMoney2;

    /**
     * Constructor arguments, read by createLandScapeDialog and by the button handlers.
     */
    private Params _params;

    @Override
    public void createLandScapeDialog() {
        final HashMap<String, Object> info = _params.params;

        dialog().setContentView(R.layout.trader_item_info_window);

        _textView = (TextView)dialog().findViewById(R.id.termsTextView);
        TextView npcNameTextView = (TextView)dialog().findViewById(R.id.npcNameTextView);
        ImageView backView = (ImageView)dialog().findViewById(R.id.imageView1);

        String resName = (String)info.get("name");
        String captionText = null;
        String descText = null;

        // Reset before summing, so the shortfall starts from zero each time the layout is built.
        _missedMoney2 = 0;

        TextView titleTV = (TextView)dialog().findViewById(R.id.titleTextView);
        // Only an explicit title gets the yellow colour and size 20; otherwise the layout's own
        // title text is kept.
        if (info.containsKey("title")) {
            titleTV.setText((String)info.get("title"));
            titleTV.setTextColor(Color.parseColor("#fff38e"));
            titleTV.setTextSize(20);
        }

        // The "resources" entry maps resource ids to required counts and must be present; each
        // count is read through AndroidHelpers.getIntValue.
        HashMap<String, Object> resources = (HashMap<String, Object>)info.get("resources");
        for (Map.Entry<String, Object> elem : resources.entrySet()) {
            String resourceId = elem.getKey();
            int requireCount = AndroidHelpers.getIntValue(elem.getValue());
            long ownCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceId);
            int price = StaticInfo.getResourceMoney2Cost(resourceId);
            Log.e("TraderItemWindow", "res: " + resourceId + " req: " + requireCount + " count: "+ ownCount);

            if (ownCount < requireCount) {
                // Only the missing units are charged: price 5, required 10 and owned 4 add 5 × 6 =
                // 30. Resources the player already has enough of add nothing.
                _missedMoney2 += price * (requireCount - ownCount);
            }
        }

        // Equality counts as affordable: a shortfall of 30 with exactly 30 money2 still enables
        // buying.
        _canBuy = _missedMoney2 <= ServiceLocator.getProfileState().getMoney2();

        Log.e("TraderItemWindow", "can buy: " + _canBuy);
        Log.e("TraderItemWindow", "missed money: " + _missedMoney2);

        float deviceScale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        Bitmap bitmap = null;
        // Any failure loading or scaling the backdrop is ignored. If only the scaling throws, the
        // unscaled image is still used.
        try{
            bitmap = ServiceLocator.getContentService().getImage("glassAvatar.png");
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth()*deviceScale), (int) ((float) bitmap.getHeight()*deviceScale), true);
        } catch (Exception ex) {}
        if(bitmap != null)
            backView.setImageBitmap(bitmap);

        // Picks the icon source in order: explicit avatar resource, then dropRes. A non-null
        // "name" later replaces either with the resource's own icon.
        if (_params.avatarResId != 0) {
            ImageView avatarImage = (ImageView)dialog().findViewById(R.id.resImageView);

            if (_params.fullAvatar) {
                // Sizes are in dp: at density 2 the avatar box is 260 × 260 px with 40 px top and
                // left margins.
                int targetSize = (int) (130 * deviceScale);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetSize, targetSize);
                int padding = (int) (20 * deviceScale);
                params.setMargins(padding, padding, 0, 0);
                avatarImage.setLayoutParams(params);
                avatarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            avatarImage.setImageResource(_params.avatarResId);
        } else if (info.get("dropRes") != null) {

            ImageView icon = (ImageView)dialog().findViewById(R.id.resImageView);

            Bitmap bmp;
            String dropRes = (String)info.get("dropRes");
            // Enchant offers show a scaled random-gems icon instead of the dropRes image, with a
            // smaller caption font.
            if (info.containsKey("enchant")) {
                npcNameTextView.setTextSize(14);

                deviceScale = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
                bmp = ServiceLocator.getContentService().getImage("icons/resources/gems_random_2.png");
                bmp = Bitmap.createScaledBitmap(bmp, (int) ((float) bmp.getWidth()*deviceScale), (int) ((float) bmp.getHeight()*deviceScale), true);

            } else {
                bmp = ServiceLocator.getContentService().getImage("icons/" + dropRes);
            }
            icon.setImageBitmap(bmp);
        }

        if (resName != null) {
            String partNum = null;
            // Blueprint offers take the caption from the string table and the icon for the given
            // partNum; other names go through the resource manager.
            if (info.containsKey("isBlueprint") && (Boolean)info.get("isBlueprint")) {
                partNum = (String) info.get("partNum");
                captionText = Game.getStringById(resName);
            } else {
                captionText = ServiceLocator.getProfileState().getResourceManager().resourceName(resName);
            }

            Bitmap bmp = null;
            try {
                String iconName = null;
                if (info.containsKey("isBlueprint") && (Boolean)info.get("isBlueprint"))
                    iconName = ServiceLocator.getProfileState().getBlueprintManager().resourcesIconPart(resName, partNum);
                else
                    iconName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resName);
                bmp = ServiceLocator.getContentService().getImage("icons/" + iconName);
            } catch(Exception ex) {

            }

            // A missing or failed icon keeps whatever image the avatar or dropRes step set.
            if (bmp != null) {
                ((ImageView)dialog().findViewById(R.id.resImageView)).setImageBitmap(bmp);
            }
        } else {
            captionText = (String)info.get("text");
        }

        if (captionText != null) {
            npcNameTextView.setText(captionText);
        }

        // With a "name" key the caption is inserted into a formatted string. Affordable offers use
        // traderNotEnoughtResources and unaffordable ones traderNotEnoughtPiastres; without a
        // name, "desc" is shown as given.
        if (info.containsKey("name"))
            descText = String.format(Game.getStringById(_canBuy ? "traderNotEnoughtResources" : "traderNotEnoughtPiastres"), captionText);
        else
            descText = (String)info.get("desc");

        _textView.setText(descText);

        TextView priceTextView = (TextView)dialog().findViewById(R.id.priceTextView);
        // If the player can pay, only the cost shows, e.g. "30". Otherwise it shows balance over
        // cost, e.g. 12 money2 against 30 gives "12/30", in red.
        String priceText = String.format("%d/%d", (int)(_canBuy ? _missedMoney2 : ServiceLocator.getProfileState().getMoney2()), _missedMoney2);
        priceTextView.setText((int)ServiceLocator.getProfileState().getMoney2() >= _missedMoney2 ? String.valueOf(_missedMoney2) : priceText);
        priceTextView.setTextColor(_canBuy ? Color.BLACK : Color.RED);

        LinearLayout mainLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout1);

        // One cell per required resource; entries requiring 0 get no cell, though they still take
        // part in the totals above and in the buy loop.
        for (Map.Entry<String, Object> resource : resources.entrySet()) {
            int requireCount = AndroidHelpers.getIntValue(resource.getValue());
            if (requireCount == 0)
                continue;
            RelativeLayout cellView = (RelativeLayout)((LayoutInflater)CCDirector.sharedDirector().getActivity()
            .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.trader_item_info_cell, null, false);

            RelativeLayout iconLayout = (RelativeLayout)cellView.findViewById(R.id.iconLayout);
            Bitmap bmp = null;
            try {
                bmp = ServiceLocator.getContentService().getImage("icons/quests/npc-icon-empty.png");
            } catch (Exception e) {}
            if (bmp != null)
                iconLayout.setBackgroundDrawable(new BitmapDrawable(bmp));
            ImageView icon = (ImageView)cellView.findViewById(R.id.resImage);
            ImageView completeImage = (ImageView)cellView.findViewById(R.id.complete_image);
            TextView countTextView = (TextView)cellView.findViewById(R.id.textView1);

            String resourceId = resource.getKey();
            long ownCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceId);

            // The owned count is capped at the requirement: owning 8 of 5 shows "5/5", owning 3
            // shows "3/5" in red with the completion mark hidden.
            countTextView.setText(String.format("%d/%d", requireCount > ownCount ? ownCount : requireCount, requireCount));
            if (ownCount < requireCount) {
                completeImage.setVisibility(View.GONE);
                countTextView.setTextColor(Color.RED);
            } else {
                countTextView.setTextColor(Color.BLACK);
            }

            bmp = null;
            try {
                String iconName = ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(resourceId);
                Log.e("TraderCell", "iconName: " + iconName);
                bmp = ServiceLocator.getContentService().getImage("icons/" + iconName);
            } catch (Exception ex) {

            }
            if (bmp != null) {
                icon.setImageBitmap(bmp);
            }

            mainLayout.addView(cellView);
        }

        Button buyButton = (Button)dialog().findViewById(R.id.button_buy);
        // The button pays and buys only when the shortfall was affordable at build time; otherwise
        // it sends the player to the piastre purchase window.
        if (_canBuy) {
            buyButton.setText(info.get("buyButton") != null ? (String)info.get("buyButton") : CCDirector.sharedDirector().getActivity().getString(R.string.traderPayAndGet));
            buyButton.setOnClickListener(new View.OnClickListener()
            {
                // Makes the handler run once per dialog, so repeated taps cannot charge twice.
                boolean clicked = false;

                public void onClick(View view)
                {
                    if (clicked)
                        return;

                    clicked = true;

                    SoundSystem.playSound(R.raw.mouse_click);

                    boolean needToBuy = false;
                    // Starts true for a blueprint offer; the assignment inside the loop sets the
                    // same value again.
                    boolean blueprintPart = info.containsKey("name") && info.containsKey("isBlueprint") && (Boolean)info.get("isBlueprint");

                    // owned resources are spent, missing ones are paid for with piastres, and
                    // only once the money2 for the whole shortfall is known to be available
                    boolean affordable = ServiceLocator.getProfileState().getMoney2() >= _missedMoney2
                            && ServiceLocator.getProfileState().canApplyMoney2(-_missedMoney2);
                    // When the balance no longer covers the shortfall, the purchase window opens
                    // and nothing is spent. Execution still reaches the notification and dismiss
                    // at the end of this handler.
                    if (!affordable) {
                        PurchaseWindow.showWithPiastres();
                    }
                    else for (Map.Entry<String, Object> resource : resources.entrySet()) {
                        String resourceId = resource.getKey();
                        int requireCount = AndroidHelpers.getIntValue(resource.getValue());
                        long ownCount = ServiceLocator.getProfileState().getResourceManager().resourceCount(resourceId);

                        // Resources with enough stock, including entries requiring 0, are passed
                        // to applyResource with their full required count.
                        if (ownCount >= requireCount) {
                            ServiceLocator.getProfileState().getResourceManager().applyResource(resourceId, requireCount);
                        } else {
                            // Checked again for each missing resource; such an entry is skipped,
                            // though a later entry can still set needToBuy back to true.
                            if (ServiceLocator.getProfileState().getMoney2() < _missedMoney2) {
                                PurchaseWindow.showWithPiastres();
                                needToBuy = false;
                                continue;
                            }

                            // A short resource is drained by adding minus its owned count; the
                            // missing units are covered by the money2 charged below.
                            ServiceLocator.getProfileState().getResourceManager().addResource(resourceId, -(int)ownCount);
                            if (info.containsKey("name") && info.containsKey("isBlueprint") && (Boolean)info.get("isBlueprint"))
                                blueprintPart = true;
                        }
                        // Set by any processed entry, so an empty resources map never charges or
                        // grants anything.
                        needToBuy = true;
                    }

                    // Charges the whole shortfall at once. If every resource was owned, the
                    // shortfall is 0 and the item is granted after spending resources only.
                    if (needToBuy && ServiceLocator.getProfileState().canApplyMoney2(-_missedMoney2)) {
                        ServiceLocator.getProfileState().applyMoney2(-_missedMoney2);

                        if (_params.callback != null)
                            _params.callback.onOk();

                        // Blueprint offers add one copy of partNum for the named blueprint. Plain
                        // named offers add one unit of that resource, and crystal_glue also bumps
                        // its achievement counter.
                        if (blueprintPart) {
                            ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart((String)info.get("name"), Integer.parseInt((String)info.get("partNum")), 1);
                            LogManager.instance().logEvent("egi", "type", "blueprint_part", "cost", _missedMoney2, "itemId", (String)info.get("name"));
                        } else if (info.containsKey("name")) {
                            String resourceId = (String)info.get("name");
                            ServiceLocator.getProfileState().getResourceManager().addResource(resourceId, 1L);
                            if(resourceId.equals("crystal_glue")) {
                                AchievementsLogic.sharedLogic().addValue(1L, "crystal_glue_money2_bought");
                            }

                            LogManager.instance().logEvent("egi", "type", "resource", "cost", _missedMoney2, "itemId", (String)info.get("name"));
                        }
                    }

                    // Posted with the original info map whether or not anything was bought, so
                    // listeners should check state themselves.
                    NotificationCenter.defaultCenter().postNotification("NotifyTradershopItemBought", null, info);

                    dialog().dismiss();
                }
            });
        } else {
            // The unaffordable case only opens the bank; it changes no resources or money2.
            buyButton.setText(CCDirector.sharedDirector().getActivity().getString(R.string.toBankButton));
            buyButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    SoundSystem.playSound(R.raw.mouse_click);

                    dialog().dismiss();
                    PurchaseWindow.showWithPiastres();
                }
            });
        }

        Button cancelButton = (Button)dialog().findViewById(R.id.button_close);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                actionCancel();
            }
        });

        // The only regular place the static guard is cleared, so every close path, including
        // Cancel, must end in dismiss.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                _showed = false;
                discard();
            }
        });
        // The appear() hook waits for the dialog to be on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });
        dialog().show();
    }

    /**
     * _params is assigned before createDialog() is called, so the values are in place when that
     * call runs.
     */
    public TraderResourcesWindows(HashMap<String, Object> info_, WindowCallback callback_, int avatarResId_, boolean fullAvatar_)
    {
        _params = new Params(info_, callback_, avatarResId_, fullAvatar_);
        createDialog();
    }

    /**
     * Plain holder for the constructor arguments; params is the info map shared with the button
     * handlers, not a copy.
     */
    private class Params {
        public HashMap<String, Object> params;
        public WindowCallback callback;
        public int avatarResId;
        public boolean fullAvatar;

        public Params(HashMap<String, Object> info, WindowCallback callback, int avatarResId, boolean fullAvatar) {
            this.params = info;
            this.callback = callback;
            this.avatarResId = avatarResId;
            this.fullAvatar = fullAvatar;
        }
    }

    /**
     * Closes without buying; the dismiss listener then clears the guard and calls discard().
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Called only after a successful payment, before the reward is added.
     */
    public interface WindowCallback {
        public void onOk();
    }
}
