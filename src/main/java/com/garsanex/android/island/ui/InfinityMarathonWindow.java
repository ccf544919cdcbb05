/*
 * Shows the daily marathon reward dialog and grants that day's reward when it closes. A static
 * showDialog call posts construction through the GL view, and the constructor builds through
 * createDialog. The portrait or landscape builder runs the shared setup in createWindow, then adds
 * either the single current-day prize or a scrollable strip of all days, a gift box, and either
 * the social bonus panel or a paid restore offer. Closing the dialog unregisters the social
 * observers and clears the static showing flag. Only when needApplyMarathonOnDismiss is set does
 * it pay the reward, social and clan bonuses and call applyMarathon. The zero-based mMarathonDay
 * is read in createWindow, so it is set before any prize, restore or social view is built.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.BuffGiftBox;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.clans.ClanManager;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class InfinityMarathonWindow extends WindowDialog
{
    private enum Direction
    {
        LEFT,
        RIGHT,
    }

    /**
     * Two observers: index 0 reacts to Facebook and index 1 to Twitter registration changes. They
     * are registered in createWindow and removed by these indices in the dismiss listener.
     */
    NotificationObserver[] observers;
    /**
     * Static guard shared by all instances. It is set before the window is posted, so repeated
     * showDialog calls are ignored even before the posted runnable runs. It is cleared in
     * initDialogFail and dismissDialog so a later call can open the window again.
     */
    private static boolean sShowed = false;
    /**
     * Strip of per-day cells, filled only by the landscape builder. actionScroll and the touch
     * listener take its first child's width as the width of every cell.
     */
    private LinearLayout mResourceLayout;


    /**
     * Coloured icon when the network is connected and grey icon when it is not; setupSocialLayout
     * picks between them.
     */
    private final static int FACEBOOK_IMAGE = R.drawable.soc_facebook;
    private final static int FACEBOOK_GREY_IMAGE = R.drawable.facebook_button_disabled;
    private final static int TWITTER_IMAGE = R.drawable.soc_twitter;
    private final static int TWITTER_GREY_IMAGE = R.drawable.twitter_button_disabled;

    // Social connection bonus per marathon day, before the level coefficient
    private int[] socialMoneys = { 1000, 1200, 1400, 1700, 2000 };

    /**
     * The arrows are greyed with a zero-saturation filter when the strip sits at that end.
     */
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Zero-based index of today's reward, looked up in the reward map as a string key. The UI
     * shows it plus one, so index 2 displays as day 3 and costs 3 piastres to restore.
     */
    private int mMarathonDay;
    /**
     * When true, dismissal pays today's reward and calls applyMarathon. It is set at build time
     * for the normal view, set by a paid restore, and cleared by cancelMarathon.
     */
    private boolean needApplyMarathonOnDismiss = false;

    /**
     * Chooses the restore offer instead of the social panel, and turns on the red strike lines in
     * landscape cells.
     */
    private boolean mShowRestore;

    /**
     * The mode is stored before createDialog because the dialog builders read mShowRestore.
     */
    public InfinityMarathonWindow(boolean _showRestore)
    {
        mShowRestore = _showRestore;
        createDialog();
    }

    @Override
    public void initDialogFail() {
        // Releases the static guard so that a failed build does not block every later showDialog.
        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createPortraitDialog() {
        // Portrait shows only today's prize. With restore, the restore layout is revealed;
        // otherwise the button row is hidden, the social panel is filled and the reward is armed
        // for dismissal.
        dialog().setContentView(R.layout.infinity_marathon_view_vertical);
        createWindow();

        createPrizeLayout();
        createBuff();
        if(mShowRestore)
        {
            createRestoreButton();
            RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.restoreLayout);
            buttonLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonsLayout);
            buttonLayout.setVisibility(View.GONE);
            setupSocialLayout();
            needApplyMarathonOnDismiss = true;
        }
        dialog().show();
    }

    @Override
    public void createLandScapeDialog()
    {
        // Landscape shows the whole scrollable day strip and always fills the social panel. Only
        // this orientation wires the cancel button, in createRestoreButton.
        dialog().setContentView(R.layout.infinity_marathon_view);
        createWindow();

        createResourceLayout();
        createBuff();
        if(mShowRestore)
        {
            createRestoreButton();
        }
        else
        {
            RelativeLayout buttonLayout = (RelativeLayout) dialog().findViewById(R.id.buttonsLayout);
            buttonLayout.setVisibility(View.GONE);
            needApplyMarathonOnDismiss = true;
        }
        setupSocialLayout();
        dialog().show();
    }

    @Override
    public boolean canPortrait()
    {
        return true;
    }


    /**
     * Common setup that both builders call first: dismiss and show listeners, social observers,
     * the close button, and the marathon day that the later builders depend on.
     */
    private void createWindow()
    {
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                NotificationCenter defaultCenter =  NotificationCenter.defaultCenter();
                // Observers are removed before dismissDialog runs, so social registration changes
                // no longer reach this closing window.
                defaultCenter.removeObserver(observers[0]);
                defaultCenter.removeObserver(observers[1]);

                dismissDialog();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        // Both observers only rebuild the social panel; neither grants anything by itself.
        observers = new NotificationObserver[2];
        NotificationCenter defaultCenter =  NotificationCenter.defaultCenter();
        observers[0] = new NotificationObserver("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object data) {
                facebookRegistered();
            }
        };

        observers[1] = new NotificationObserver("NOTIFICATION_TWITTERREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object data) {
                twitterRegistered();
            }
        };
        defaultCenter.addObserver(observers[0]);
        defaultCenter.addObserver(observers[1]);

        Button button = (Button)dialog().findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through dismiss, so the dismiss listener performs all cleanup and
                // reward logic.
                dialog().dismiss();
            }
        });

        // Both builders call createWindow before anything else, so every later step sees this
        // value.
        mMarathonDay = ServiceLocator.getGameService().getMarathonDay();
    }

    /**
     * Rebuilds the landscape strip with one cell per reward entry in day order. It also wires the
     * arrows to snap-scroll one cell at a time.
     */
    private void createResourceLayout()
    {
        mResourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);
        mResourceLayout.removeAllViews();
        final HashMap<String, HashMap<String, Object>> marathons = ServiceLocator.getGameService().getMarathonReward();

        // Keys are parsed to integers and sorted numerically, because HashMap order is undefined
        // and a string sort would put "10" before "2".
        ArrayList<Integer> dayList = new ArrayList<Integer>();
        for(String day:marathons.keySet())
        {
            dayList.add(AndroidHelpers.getIntValue(day));
        }
        Collections.sort(dayList);

        for(Integer day:dayList)
        {
            // Each cell receives the key plus one as its displayed day, so key "0" becomes day 1.
            View v = getView(marathons.get(String.valueOf(day)), String.valueOf(day+1));
            mResourceLayout.addView(v);
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionScroll(scrollView, Direction.LEFT);
            }
        });
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        mArrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Zero saturation renders an arrow in greyscale, marking it unavailable. The left arrow
        // starts grey because the strip starts at scroll offset 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Retints the arrows on every touch from the current scroll offset. It returns false so
        // the scroll view still handles the gesture itself.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(mResourceLayout.getChildCount()>0)
                {
                    // At offset 0 the left arrow is grey. At the end, judged as cell width times
                    // cell count, the right arrow is grey. In between, both are coloured.
                    if(scrollView.getScrollX() == 0)
                    {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else if(scrollView.getScrollX()+scrollView.getWidth()>=mResourceLayout.getChildAt(0).getWidth()*mResourceLayout.getChildCount())
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    }
                    else
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Fills the portrait single-prize view from today's entry, using mMarathonDay as the key.
     */
    private void createPrizeLayout()
    {
        final HashMap<String, HashMap<String, Object>> marathons = ServiceLocator.getGameService().getMarathonReward();
        HashMap<String, Object> value = marathons.get(String.valueOf(mMarathonDay));

        TextView dayText = (TextView)dialog().findViewById(R.id.dayText);
        ImageView lightImage = (ImageView)dialog().findViewById(R.id.lightImage);

        final ImageView iconImage = (ImageView)dialog().findViewById(R.id.iconImage);
        final String resName = String.valueOf(value.get("mDropName"));
        String imageUrl = null;

        // Currency rewards use the bundled big_ images. Other resources use their large icon from
        // the resource manager, and tapping the icon opens resource info.
        if(resName.equals("money1") || resName.equals("money2"))
        {
            imageUrl = "big_"+resName+".png";
        }
        else
        {
            ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
            Log.e("", "resName:"+resName);
            imageUrl = "icons/"+resourceManager.resourceIconLarge(resName);

            iconImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    WindowUtils.showResourceInfo(resName);
                }
            });
        }

        if(imageUrl!=null)
        {
            Bitmap b = ServiceLocator.getContentService().getImage(imageUrl);
            // A missing bitmap leaves whatever image the layout already has.
            if(b!=null)
            {
                iconImage.setImageBitmap(b);
            }
        }

        ImageView iconRedLine = (ImageView)dialog().findViewById(R.id.iconRedLine);
        // The strike line is always hidden here, since the portrait view shows only today.
        iconRedLine.setVisibility(View.GONE);
        final ImageView clanPointsIcon = (ImageView)dialog().findViewById(R.id.clanPointsIcon);
        clanPointsIcon.setImageResource(R.drawable.clan_points_small);

        // The clan-points badge appears only if the entry carries clanPoints. For a player without
        // a clan, tapping it shows a warning alert.
        if(value.containsKey("clanPoints"))
        {
            clanPointsIcon.setVisibility(View.VISIBLE);
            if(ServiceLocator.getClanManager().getPlayerClanId() == null)
            {
                clanPointsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AlertLayer.showAlert(Game.getStringById(R.string.rating_points_text), Game.getStringById(R.string.marathon_no_clan_warning_text), Game.getStringById(R.string.buttonOkText), null);
                    }
                });
            }
        }
        else
        {
            clanPointsIcon.setVisibility(View.GONE);
        }

        TextView countText = (TextView)dialog().findViewById(R.id.countText);
        countText.setText(String.valueOf(value.get("mAmount")));

        // money1 amounts are scaled by the level coefficient, as applyReward scales the granted
        // amount, so the label matches the payout. For example, 500 at coefficient 3 shows 1500.
        if(resName.equals("money1"))
        {
            int count = AndroidHelpers.getIntValue(value.get("mAmount"))*getLvlCoeff();
            countText.setText(String.valueOf(count));
        }

        lightImage.setVisibility(View.VISIBLE);
        AnimationSet as = new AnimationSet(false);
        // The light behind the prize turns a full circle every 20 seconds and restarts
        // indefinitely.
        RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(20*1000);
        ra.setRepeatCount(Animation.INFINITE);
        ra.setRepeatMode(RotateAnimation.RESTART);
        as.addAnimation(ra);

        ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.f, 0.8f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatCount(Animation.INFINITE);
        scaleAnim.setRepeatMode(RotateAnimation.REVERSE);
        lightImage.setAnimation(as);

        // The label shows the one-based day.
        dayText.setText(Game.getStringById(R.string.day)+" "+String.valueOf(mMarathonDay +1));
    }

    /**
     * Opens the window at most once at a time. Construction is posted to the GL view so that it
     * runs on that view's UI thread rather than the caller's thread.
     */
    public static void showDialog(final boolean showRestore)
    {
        if(sShowed)
            return ;
        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                InfinityMarathonWindow window = new InfinityMarathonWindow(showRestore);
            }
        });
    }

    /**
     * Same as showDialog(false): the normal reward view without the restore offer.
     */
    public static void showDialog()
    {
        if(sShowed)
            return ;
        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                InfinityMarathonWindow window = new InfinityMarathonWindow(false);
            }
        });
    }

    /**
     * Swaps the social panel for the restore offer, where the player pays one piastre per day
     * reached (mMarathonDay + 1) to restore the marathon.
     */
    private void createRestoreButton()
    {
        Button button = (Button)dialog().findViewById(R.id.restoreButton);

        RelativeLayout itemLayout = (RelativeLayout)dialog().findViewById(R.id.socialLayout);
        RelativeLayout buttonLayout = (RelativeLayout)dialog().findViewById(R.id.buttonsLayout);


        TextView buttonTextView = (TextView)dialog().findViewById(R.id.restoreButtonTextView);
        TextView infinityTextView = (TextView)dialog().findViewById(R.id.additionalText);
        infinityTextView.setText(Game.getStringById(R.string.marathon_forgot));

        TextView marathonRestoreTextView = (TextView)dialog().findViewById(R.id.marathon_restore_text);
        // Both texts use the one-based day, so index 4 reads as day 5 with a cost of 5.
        marathonRestoreTextView.setText(String.format(Game.getStringById(R.string.marathon_restore),mMarathonDay+1));

        itemLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                String title = Game.getStringById(R.string.warningTitleText);
                String message = Game.getStringById(R.string.piastr_buy_confirm);
                String okText = Game.getStringById(R.string.buttonOkText);
                String cancelText = Game.getStringById(R.string.buttonCancelText);

                // Confirmation comes first. Only on OK is the balance checked, charged and the
                // marathon restored; otherwise the not-enough-piastres alert appears and the
                // dialog stays open.
                AlertLayer.showAlert(title, message, okText, new AlertLayer.OnClickListener() {
                    @Override
                    public void onClick() {
                        final int piastrsCost = mMarathonDay + 1;
                        // applyMoney2 takes a signed delta, so the cost is passed negated and
                        // checked with canApplyMoney2 before charging.
                        if ( ServiceLocator.getProfileState().canApplyMoney2(-piastrsCost) )
                        {
                            ServiceLocator.getProfileState().applyMoney2(-piastrsCost);
                            restoreMarathon();
                        } else {
                            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
                        }
                    }
                }, cancelText, null);
            }
        });
        buttonTextView.setText(Game.getStringById(R.string.restore_by)+" "+(mMarathonDay+1));

        // Only landscape wires the cancel button.
        if(WindowsManager.orientation()==Configuration.ORIENTATION_LANDSCAPE)
        {
            Button cancelButton = (Button)dialog().findViewById(R.id.cancelRestoreButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelMarathon();
                }
            });
        }
    }

    /**
     * Arms the reward and closes the dialog; the dismiss listener then pays it through
     * dismissDialog.
     */
    private void restoreMarathon()
    {
        needApplyMarathonOnDismiss = true;
        dialog().dismiss();
    }

    /**
     * Grants today's entry, shows a drop for it, adds per-network social bonuses and reports clan
     * points. It is called only from dismissDialog, when the reward is armed.
     */
    private void applyReward()
    {
        HashMap<String, HashMap<String, Object>> marathons = ServiceLocator.getGameService().getMarathonReward();
        HashMap<String, Object> value = marathons.get(String.valueOf(mMarathonDay));
        // With no entry for the day, nothing is granted, including the social and clan bonuses.
        if(value==null) return;
        String dropName = String.valueOf(value.get("mDropName"));
        int count = AndroidHelpers.getIntValue(value.get("mAmount"));

        if(dropName.equals("money1"))
        {
            count = count*getLvlCoeff();
        }
        // applyCommonItem is given the reward map itself with name and count added, copied from
        // mDropName and the scaled amount.
        if(value.containsKey("mDropName")) {
            value.put("name", value.get("mDropName"));
        }
        if(value.containsKey("mAmount")) {
            value.put("count", count);
        }

        ServiceLocator.getProfileState().applyCommonItem(value);

        // The drop animation needs the map's default drop building. Without one it is skipped,
        // while the grant above still applies.
        Building building = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        if(building!=null)
        {
            if(dropName.equals("money1"))
            {
                ServiceLocator.getMap().showClickableDrop2(count, "dollarsSmall.png", building.statusPosition());
            }
            else if(dropName.equals("money2"))
            {
                ServiceLocator.getMap().showClickableDrop2(count, "piastrSmall.png", building.statusPosition());
            }
            else
            {
                String url = "icons/"+ServiceLocator.getProfileState().getResourceManager().resourceIconLarge(dropName);
                ServiceLocator.getMap().showClickableDrop2(count, url, building.statusPosition());
            }
        }

        // Piastre rewards are logged with a cost equal to the negated amount.
        if(dropName.equals("money2"))
        {
            LogManager.instance().logEvent("egr", "type", "action",
                    "itemId", "marathon",
                    "cost",-count);
        }


        boolean isFB = SocialHelper.isFacebookConnected();
        boolean isTW = SocialHelper.isTwitterConnected();

        // Each connected network pays the day's social bonus once. The index is capped at the last
        // entry, so days past index 4 pay 2000 times the coefficient; day index 1 at coefficient 3
        // pays 3600.
        int count2 = socialMoneys[Math.min(mMarathonDay, socialMoneys.length-1)]*getLvlCoeff();
        if(isFB)
        {
            ServiceLocator.getProfileState().applyMoney1(count2);
        }
        if(isTW)
        {
            ServiceLocator.getProfileState().applyMoney1(count2);
        }

        // Clan points are sent only for clan members and include any total that failed to send
        // earlier. On success the stored failure is reset to 0 and the game saved; on error the
        // whole sum is kept for the next attempt.
        if(ServiceLocator.getClanManager().getPlayerClanId() != null)
        {
            final int clanPoints = ServiceLocator.getClanManager().getFailedClanPoint() + AndroidHelpers.getIntValue(value.get("clanPoints"));

            // Nothing to report; returning here skips no other work, because this is the method's
            // last step.
            if(clanPoints <= 0)
                return;

            ServiceLocator.getClanManager().sendClanLog(clanPoints, new ClanManager.RequestDelegate()
            {
                @Override
                public void onSuccess(Object response)
                {
                    ServiceLocator.getClanManager().setFailedClanPoint(0);
                    ServiceLocator.getGameService().saveGame();
                }

                @Override
                public void onError()
                {
                    ServiceLocator.getClanManager().setFailedClanPoint(clanPoints);
                }
            });
        }
    }

    /**
     * Declines the restore: it disarms the reward so dismissal pays nothing, tells the game
     * service to cancel without restore, then closes.
     */
    private void cancelMarathon()
    {
        needApplyMarathonOnDismiss = false;
        ServiceLocator.getGameService().cancelMarathonNoRestore();
        dialog().dismiss();
    }

    /**
     * The gift box rocks between -10 and 10 degrees every 1.5 seconds and opens the marathon buff
     * window when tapped.
     */
    private void createBuff()
    {
        ImageView buffImage = (ImageView)dialog().findViewById(R.id.buffImage);
        Bitmap image = ServiceLocator.getContentService().getImage("gift_box.png");
        buffImage.setImageBitmap(image);

        RotateAnimation rotate = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f );
        rotate.setDuration(1500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(RotateAnimation.REVERSE);
        buffImage.setAnimation(rotate);

        buffImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuffWindow();
            }
        });
    }

    private void showBuffWindow()
    {
        BuffGiftBox buffGiftBox = new BuffGiftBox("gift_box_1");
        MarathonBuffWindow.show(buffGiftBox, false);
    }

    /**
     * Builds one landscape cell. day is the one-based label (key plus one), and it is compared
     * with mMarathonDay after subtracting one.
     */
    private View getView(HashMap<String, Object> value, String day)
    {
        // Inflated with no parent, because createResourceLayout adds the cell to the strip.
        LayoutInflater inflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.infinity_marathon_cell, null, false);

        TextView dayText = (TextView)relativeLayout.findViewById(R.id.dayText);
        ImageView lightImage = (ImageView)relativeLayout.findViewById(R.id.lightImage);

        final ImageView iconImage = (ImageView)relativeLayout.findViewById(R.id.iconImage);
        final String resName = String.valueOf(value.get("mDropName"));
        String imageUrl = null;

        if(resName.equals("money1") || resName.equals("money2"))
        {
            imageUrl = "big_"+resName+".png";
        }
        else
        {
            ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
            Log.e("", "resName:"+resName);
            imageUrl = "icons/"+resourceManager.resourceIconLarge(resName);

            iconImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    WindowUtils.showResourceInfo(resName);
                }
            });
        }

        if(imageUrl!=null)
        {
            Bitmap b = ServiceLocator.getContentService().getImage(imageUrl);
            if(b!=null)
            {
                iconImage.setImageBitmap(b);
            }
        }

        ImageView iconRedLine = (ImageView)relativeLayout.findViewById(R.id.iconRedLine);
        // In restore mode, today and every later day are struck out. With mMarathonDay 2, cells
        // labelled 3 and up get the red line and cells 1 and 2 do not.
        if(mMarathonDay<=AndroidHelpers.getIntValue(day)-1 && mShowRestore)
        {
            iconRedLine.setVisibility(View.VISIBLE);
        }
        else
        {
            iconRedLine.setVisibility(View.GONE);
        }
        final ImageView clanPointsIcon = (ImageView)relativeLayout.findViewById(R.id.clanPointsIcon);
        clanPointsIcon.setImageResource(R.drawable.clan_points_small);
        if(value.containsKey("clanPoints"))
        {
            clanPointsIcon.setVisibility(View.VISIBLE);
            if(ServiceLocator.getClanManager().getPlayerClanId() == null)
            {
                clanPointsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AlertLayer.showAlert(Game.getStringById(R.string.rating_points_text), Game.getStringById(R.string.marathon_no_clan_warning_text), Game.getStringById(R.string.buttonOkText), null);
                    }
                });
            }
        }
        else
        {
            clanPointsIcon.setVisibility(View.GONE);
        }


        TextView countText = (TextView)relativeLayout.findViewById(R.id.countText);
        countText.setText(String.valueOf(value.get("mAmount")));

        // Scaled the same way applyReward scales money1, so the cell shows the amount actually
        // paid.
        if(resName.equals("money1"))
        {
            int count = AndroidHelpers.getIntValue(value.get("mAmount"))*getLvlCoeff();
            countText.setText(String.valueOf(count));
        }

        // Only today's cell gets the spinning light and the "today" label; other cells show "day
        // N".
        if(mMarathonDay == AndroidHelpers.getIntValue(day)-1)
        {
            lightImage.setVisibility(View.VISIBLE);
            AnimationSet as = new AnimationSet(false);
            RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(20*1000);
            ra.setRepeatCount(Animation.INFINITE);
            ra.setRepeatMode(RotateAnimation.RESTART);
            as.addAnimation(ra);

            ScaleAnimation scaleAnim = new ScaleAnimation(0.8f, 1.f, 0.8f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(1000);
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setRepeatMode(RotateAnimation.REVERSE);
            lightImage.setAnimation(as);

            dayText.setText(Game.getStringById(R.string.today));
        }
        else
        {
            lightImage.setVisibility(View.GONE);
            dayText.setText(Game.getStringById(R.string.day)+" "+day);
        }

        return relativeLayout;
    }

    /**
     * Refreshes the Facebook and Twitter controls from the current connection state. It is called
     * at build time and again from the registration observers, so it only sets state on existing
     * views and adds none.
     */
    private void setupSocialLayout()
    {
        boolean isFB = SocialHelper.isFacebookConnected();
        boolean isTW = SocialHelper.isTwitterConnected();

        int resImg = isFB ? FACEBOOK_IMAGE : FACEBOOK_GREY_IMAGE;

        ImageView img = (ImageView) dialog().findViewById(R.id.facebook_img);
        // Each icon stays enabled only while its network is unconnected; once connected, it shows
        // the coloured image and a check mark.
        img.setEnabled(!isFB);
        img.setImageResource(resImg);
        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFBPressed();
            }
        });
        if (isFB)
        {
            dialog().findViewById(R.id.facebook_check).setVisibility(View.VISIBLE);
        }

        // The label shows the same bonus that applyReward pays per connected network.
        int count = socialMoneys[Math.min(mMarathonDay, socialMoneys.length-1)]*getLvlCoeff();
        ((TextView)dialog().findViewById(R.id.facebook_text)).setText(String.valueOf(count));
        ((TextView)dialog().findViewById(R.id.twitter_text)).setText(String.valueOf(count));

        resImg = isTW ? TWITTER_IMAGE : TWITTER_GREY_IMAGE;
        img = (ImageView) dialog().findViewById(R.id.twitter_img);
        img.setEnabled(!isTW);
        img.setImageResource(resImg);
        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTwitterPressed();
            }
        });
        if (isTW)
        {
            dialog().findViewById(R.id.twitter_check).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the Facebook connect and wall post. The panel updates later, when the registration
     * notification reaches observers[0].
     */
    public void onFBPressed()
    {
        SocialHelper.facebookConnectAndWallWrite();

    }

    public void onTwitterPressed()
    {
    }

    /**
     * The rebuild runs through runOnUiThread because setupSocialLayout changes views, which
     * Android allows only on the UI thread.
     */
    private void facebookRegistered()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupSocialLayout();
            }
        });
    }
    /**
     * Same UI-thread hop as facebookRegistered, triggered by the Twitter observer.
     */
    private void twitterRegistered()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupSocialLayout();
            }
        });
    }

    /**
     * Scrolls the strip by snapping to cell edges, taking every cell to be as wide as the first,
     * then retints the arrows.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction dir)
    {
        if(mResourceLayout.getChildCount()>0)
        {
            int xDir = dir.equals(Direction.LEFT)?-1:1;
            int width = mResourceLayout.getChildAt(0).getWidth();
            int x = scrollView.getScrollX();
            int y = scrollView.getScrollY();


            // k is the distance to the previous cell edge for LEFT, or to the next edge for RIGHT.
            // With width 200 and x 450, LEFT goes to 400 and RIGHT goes to 600.
            int k = x%width;
            if(dir.equals(Direction.RIGHT)){
                k = width-k;
            }

            // When aligned, LEFT falls to the second branch and moves a whole cell, for example
            // from 400 to 200. RIGHT always takes the first branch, because k becomes width, so
            // 400 goes to 600. At x 0, going left moves nothing.
            if(k!=0)
            {
                scrollView.scrollTo(x + xDir*k, y);
            }else if(k==0 && x!=0)
            {
                scrollView.scrollTo(x + xDir*width, y);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            // The offset is read back after scrollTo because the scroll view keeps it within its
            // content.
            if(scrollView.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if(scrollView.getScrollX()+scrollView.getWidth() >= width*mResourceLayout.getChildCount())
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Parses the global marathonLvlCoeff setting into numbers and picks the entry for the player's
     * level, counting from one: level 1 uses the first number and level 5 the fifth.
     */
    private  int getLvlCoeff()
    {
        String s = String.valueOf(ServiceLocator.getGlobalConfig().get("marathonLvlCoeff"));
        ArrayList<Integer> array = AndroidHelpers.parseStringToNumericArray(s);

        int level = ServiceLocator.getProfileState().getLevel();
        return array.get(level-1);
    }

    /**
     * Runs from the dismiss listener. It frees the static guard, pays the reward and calls
     * applyMarathon only when the reward is armed, then discards the window.
     */
    private void dismissDialog()
    {
        sShowed = false;

        if(needApplyMarathonOnDismiss)
        {
            // The reward uses the mMarathonDay read when the window was built, and applyMarathon
            // is called after it.
            applyReward();
            ServiceLocator.getGameService().applyMarathon();
        }
        this.discard();
    }


}
