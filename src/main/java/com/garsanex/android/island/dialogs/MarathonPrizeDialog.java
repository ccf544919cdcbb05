/*
 * Shows the marathon daily-prize dialog: a horizontally scrolling row of day cells built from the
 * game controller's history map, with the current day highlighted. It also shows social-network
 * bonus buttons, a wobbling gift box and, optionally, a paid restore panel. The static show()
 * guards against duplicates and posts construction. The constructor registers two EventBus
 * listeners that refresh the social buttons, and they are removed on dismissal. Whether the day's
 * prize is paid out is decided only at dismissal: onDismissed reads claimReward, calls grantReward
 * and then pauses the game. In social mode the flag is set only by a paid restore; otherwise it is
 * set up front, so any close grants the prize.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.island.GiftBoxItem;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.clan2.ClanManager;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.cocos2d.h.c;

public class MarathonPrizeDialog
{
    private static boolean showing = false;
    private Dialog dialog;
    /**
     * Base social bonus per day before the level multiplier. Indexes are clamped to the last
     * entry, so day 0 gives 1000, day 3 gives 1700, and day 4 or later gives 2000.
     */
    private int[] dayCosts = {1000, 1200, 1400, 1700, 2000};

    private LinearLayout prizeLayout;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Zero-based day index taken from getLives(). It matches the history map's keys, so cell
     * labels and the restore price are this value plus one.
     */
    private int currentDay;
    /**
     * Read only in onDismissed. It is true after a paid restore or when the dialog opens without
     * the social panel, and false after cancelRestore.
     */
    private boolean claimReward = false;
    private boolean showSocial;
    /**
     * Index 0 is always the Facebook listener and index 1 the Twitter one; the dismiss listener
     * removes them by these positions.
     */
    EventListener[] listeners;

    private enum Direction
    {
        LEFT, RIGHT;
    }

    public static void show(final boolean showSocial)
    {
        if (!showing)
        {
            showing = true;

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    new MarathonPrizeDialog(showSocial);
                }
            };
            c.h().f().post(r);
        }
    }

    /**
     * Same as show(false): the restore panel is hidden and the reward is granted on any close.
     */
    public static void show()
    {
        if (!showing)
        {
            showing = true;

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    new MarathonPrizeDialog(false);
                }
            };
            c.h().f().post(r);
        }
    }

    public MarathonPrizeDialog(boolean showSocial)
    {
        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.infinity_marathon_view);
        this.showSocial = showSocial;

        // This listener runs only at dismissal, after the listeners array has been filled below.
        // Removing both listeners stops bus events from reaching this closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                EventBus bus = EventBus.getInstance();
                bus.removeListener(listeners[0]);
                bus.removeListener(listeners[1]);
                onDismissed();
            }
        });

        listeners = new EventListener[2];
        EventBus bus = EventBus.getInstance();

        listeners[0] = new EventListener("NOTIFICATION_FBREGISTRATION_CHANGED")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                onFbChanged();
            }
        };

        listeners[1] = new EventListener("NOTIFICATION_TWITTERREGISTRATION_CHANGED")
        {
            @Override
            public void onEvent(Object sender, Object data)
            {
                onTwitterChanged();
            }
        };

        bus.addListener(listeners[0]);
        bus.addListener(listeners[1]);

        Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        currentDay = ServiceLocator.getGameController().getLives();

        prizeLayout = (LinearLayout) dialog.findViewById(R.id.prize_list_layout);
        prizeLayout.removeAllViews();
        HashMap<String, HashMap<String, Object>> historyMap = ServiceLocator.getGameController().getHistoryMap();
        // Keys are strings, so they are parsed and sorted as integers: "10" then follows "9"
        // rather than "1". Each cell gets the label key+1, so keys "0", "1", "2" become days 1, 2,
        // 3.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (Object key : historyMap.keySet())
        {
            list.add(CommonUtils.toInt(key));
        }

        Collections.sort(list);
        for (Integer num : list)
        {
            prizeLayout.addView(createDayCell(historyMap.get(String.valueOf(num)), String.valueOf(num + 1)));
        }
        final HorizontalScrollView prizeScroll = (HorizontalScrollView) dialog.findViewById(R.id.prize_scroll_view);

        leftArrow = (ImageView) dialog.findViewById(R.id.arrowLeft);
        leftArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scroll(prizeScroll, Direction.LEFT);
            }
        });

        rightArrow = (ImageView) dialog.findViewById(R.id.arrowRight);
        rightArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scroll(prizeScroll, Direction.RIGHT);
            }
        });

        // A saturation of 0 turns the arrow grey. The left arrow starts grey because the scroll
        // view starts at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);
        leftArrow.setColorFilter(grayscaleFilter);

        // Keeps the arrows' grey state in step with manual swipes, using the same rules as
        // scroll(). Returning false leaves the touch to the scroll view, so scrolling itself is
        // unaffected.
        prizeScroll.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (prizeLayout.getChildCount() > 0)
                {
                    if (prizeScroll.getScrollX() == 0)
                    {
                        leftArrow.setColorFilter(grayscaleFilter);
                        rightArrow.setColorFilter(null);
                    } else if (prizeScroll.getScrollX() + prizeScroll.getWidth() >= prizeLayout.getChildAt(0).getWidth() * prizeLayout.getChildCount())
                    {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(grayscaleFilter);
                    } else
                    {
                        leftArrow.setColorFilter(null);
                        rightArrow.setColorFilter(null);
                    }
                }

                return false;
            }
        });

        setupGiftAnimation();

        // Social mode shows the restore panel and red lines; without it the buttons are hidden and
        // claimReward is set, so closing the dialog grants the prize.
        if (showSocial)
        {
            setupRestore();
        } else
        {
            RelativeLayout buttonsLayout = (RelativeLayout) dialog.findViewById(R.id.buttonsLayout);
            buttonsLayout.setVisibility(View.GONE);
            claimReward = true;
        }

        updateSocialButtons();
        dialog.show();
    }

    private void setupRestore()
    {
        final Button restoreButton = (Button) dialog.findViewById(R.id.restoreButton);
        Button cancelRestoreButton = (Button) dialog.findViewById(R.id.cancelRestoreButton);

        RelativeLayout socialLayout = (RelativeLayout) dialog.findViewById(R.id.socialLayout);
        RelativeLayout buttonsLayout = (RelativeLayout) dialog.findViewById(R.id.buttonsLayout);

        TextView restoreButtonText = (TextView) dialog.findViewById(R.id.restoreButtonTextView);

        TextView additionalText = (TextView) dialog.findViewById(R.id.additionalText);
        additionalText.setText(IslandGameController.getLocalizedStringById(R.string.marathon_forgot));

        TextView restoreText = (TextView) dialog.findViewById(R.id.marathon_restore_text);
        // The restore price is one more than the day index; at currentDay 4 the text and button
        // both show 5.
        restoreText.setText(String.format(IslandGameController.getLocalizedStringById(R.string.marathon_restore), currentDay + 1));

        socialLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);

        restoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String msgTitle = IslandGameController.getLocalizedStringById(R.string.warningTitleText);
                String msgText = IslandGameController.getLocalizedStringById(R.string.piastr_buy_confirm);
                String textOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);
                String textCancel = IslandGameController.getLocalizedStringById(R.string.buttonCancelText);

                MessageDialog.show(msgTitle, msgText, textOk, new MessageDialog.Callback()
                {
                    @Override
                    public void onConfirm()
                    {
                        // Checked and spent as a negated value, the same way as elsewhere in these
                        // dialogs. Only a successful spend leads to closeAndClaim.
                        if (ServiceLocator.getUserProfile().canAfford(-(currentDay + 1)))
                        {
                            ServiceLocator.getUserProfile().spend(-(currentDay + 1));
                            closeAndClaim();
                        } else
                        {
                            // When the player cannot afford it, the marathon dialog stays open and
                            // claimReward is unchanged.
                            WindowUtils.showNotEnoughMoneyDialog(1);
                        }
                    }
                }, textCancel, null);
            }
        });

        restoreButtonText.setText(IslandGameController.getLocalizedStringById(R.string.restore_by) + " " + (currentDay + 1));

        cancelRestoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancelRestore();
            }
        });
    }

    /**
     * The flag must be set before dismiss, because the dismiss listener reads it synchronously
     * through onDismissed.
     */
    private void closeAndClaim()
    {
        claimReward = true;
        dialog.dismiss();
    }

    private void grantReward()
    {
        // The prize is the history entry for the current day index. If none exists, nothing is
        // granted, not even the social or clan bonuses.
        HashMap<String, Object> reward = ServiceLocator.getGameController().getHistoryMap().get(String.valueOf(currentDay));

        String resName;
        int amount;

        if (reward != null)
        {
            resName = String.valueOf(reward.get("mDropName"));
            amount = CommonUtils.toInt(reward.get("mAmount"));
            // Only money1 prizes scale with the level multiplier: an mAmount of 100 at multiplier
            // 3 grants 300. That scaled amount is also what the cell showed.
            if (resName.equals("money1")) amount *= getDailyMultiplier();

            // The history entry itself is modified: "name" and the scaled "count" are added so
            // addItem can read them. The same map object is what the history map holds.
            if (reward.containsKey("mDropName"))
                reward.put("name", reward.get("mDropName"));

            if (reward.containsKey("mAmount"))
                reward.put("count", amount);

            ServiceLocator.getUserProfile().addItem(reward);

            // The reward animation starts at the admin building's position; when getTick() returns
            // 1, the "admin2" building is used instead.
            Building admin = (Building) ServiceLocator.getMapController().getBuildingManager().getBuilding("admin");
            if (ServiceLocator.getGameController().getTick() == 1)
                admin = (Building) ServiceLocator.getMapController().getBuildingManager().getBuilding("admin2");

            if (resName.equals("money1"))
            {
                ServiceLocator.getMapController().spawnReward(amount, "dollarsSmall.png", admin.getPosition());
            } else if (resName.equals("money2"))
            {
                ServiceLocator.getMapController().spawnReward(amount, "piastrSmall.png", admin.getPosition());
            } else
            {
                String imgName = "icons";
                imgName += "/";
                imgName += ServiceLocator.getUserProfile().getResources().getLargeIconPath(resName);
                ServiceLocator.getMapController().spawnReward(amount, imgName, admin.getPosition());
            }

            if (resName.equals("money2"))
            {
                // Only money2 prizes are logged, with the amount negated as the cost.
                EventLogger.getInstance().logEvent("egr", "type", "action", "itemId", "marathon", "cost", -amount);
            }

            boolean isFacebookLocked = SocialSharing.isFacebookLoggedIn();
            boolean isTwitterLocked = SocialSharing.isTwitterLoggedIn();

            // bonus for each connected social network
            int cost = dayCosts[Math.min(currentDay, dayCosts.length - 1)] * getDailyMultiplier();

            // Each logged-in network adds the same sum. For example, at day 1 with multiplier 3
            // each network gives 1200*3 = 3600, so both together add 7200.
            if (isFacebookLocked)
                ServiceLocator.getUserProfile().addCash(cost);

            if (isTwitterLocked)
                ServiceLocator.getUserProfile().addCash(cost);

            // Clan points are sent only when a clan id exists. Points from earlier failed sends
            // are added in, and nothing is sent unless the total is above zero.
            if (ServiceLocator.getTextureCache().getClanId() != null)
            {
                int clanPoints = CommonUtils.toInt(reward.get("clanPoints"));
                // include points whose earlier submission failed
                clanPoints += ServiceLocator.getTextureCache().getFailedClanPoints();
                final int clanPointsParam = clanPoints;

                if (clanPoints > 0)
                {
                    // On success 0 is passed to addFailedClanPoints; on error the whole combined
                    // total, earlier failures included, is passed.
                    ClanManager.ClanCallback callback = new ClanManager.ClanCallback()
                    {
                        @Override
                        public void onSuccess(Object result)
                        {
                            ServiceLocator.getTextureCache().addFailedClanPoints(0);
                            ServiceLocator.getGameController().onClanPointsSent();
                        }

                        @Override
                        public void onError()
                        {
                            ServiceLocator.getTextureCache().addFailedClanPoints(clanPointsParam);
                        }
                    };

                    ServiceLocator.getTextureCache().sendClanLog(clanPoints, callback);
                }
            }
        }
    }

    /**
     * Clearing the flag before dismiss makes onDismissed skip the reward and the pause;
     * clearScreen is called on the game controller first.
     */
    private void cancelRestore()
    {
        claimReward = false;

        ServiceLocator.getGameController().clearScreen();

        dialog.dismiss();
    }

    private void setupGiftAnimation()
    {
        final ImageView buffImage = (ImageView) dialog.findViewById(R.id.buffImage);
        buffImage.setImageBitmap(ServiceLocator.getAssetLoader().loadBitmap("gift_box.png"));

        // The box rocks between -10 and 10 degrees about its centre, taking 1.5 s per swing and
        // reversing forever.
        RotateAnimation rotateAnimation = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        buffImage.setAnimation(rotateAnimation);

        buffImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openGiftBox();
            }
        });
    }

    private void openGiftBox()
    {
        // Every tap builds a fresh "gift_box_1" item and shows it in MarathonBuffDialog without
        // closing this dialog.
        GiftBoxItem item = new GiftBoxItem("gift_box_1");

        MarathonBuffDialog.show(item, false);
    }

    /**
     * The currentDay parameter is the cell's one-based label and shadows the field. Comparisons
     * against the field therefore subtract one to get back to the zero-based history key.
     */
    private View createDayCell(HashMap<String, Object> data, String currentDay)
    {
        LayoutInflater vi = (LayoutInflater) c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout cellView = (RelativeLayout) vi.inflate(R.layout.infinity_marathon_cell, null, false);

        TextView dayText = (TextView) cellView.findViewById(R.id.dayText);

        ImageView lightImage = (ImageView) cellView.findViewById(R.id.lightImage);
        ImageView iconImage = (ImageView) cellView.findViewById(R.id.iconImage);

        final String resName = String.valueOf(data.get("mDropName"));

        String imgName = null;
        // Money prizes use "big_money1.png" or "big_money2.png" and have no tap action. Other
        // items use their large icon under "icons/", and tapping it opens the item info.
        if (resName.equals("money1") || resName.equals("money2"))
        {
            imgName = "big_" + resName + ".png";
        } else
        {
            ResourceManager mRes = ServiceLocator.getUserProfile().getResources();

            Log.e("", "resName:" + resName);
            imgName = "icons";
            imgName += "/";
            imgName += mRes.getLargeIconPath(resName);

            iconImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    WindowUtils.showItemInfo(resName);
                }
            });
        }

        if (imgName != null)
        {
            Bitmap giftBitmap = ServiceLocator.getAssetLoader().loadBitmap(imgName);
            if (giftBitmap != null)
                iconImage.setImageBitmap(giftBitmap);
        }

        ImageView redLine = (ImageView) cellView.findViewById(R.id.iconRedLine);
        // The red line marks days not yet reached, only in social mode. With currentDay 2, cells
        // for keys 2, 3 and later get it and keys 0 and 1 do not.
        if (this.currentDay <= CommonUtils.toInt(currentDay) - 1 && showSocial)
        {
            redLine.setVisibility(View.VISIBLE);
        } else
        {
            redLine.setVisibility(View.GONE);
        }

        ImageView clanPointsIcon = (ImageView) cellView.findViewById(R.id.clanPointsIcon);
        clanPointsIcon.setImageResource(R.drawable.clan_points_small);

        // The clan-points icon appears only for days whose data has a "clanPoints" entry. Without
        // a clan, tapping it shows a message that a clan is needed.
        if (data.containsKey("clanPoints"))
        {
            clanPointsIcon.setVisibility(View.VISIBLE);
            if (ServiceLocator.getTextureCache().getClanId() == null)
            {
                clanPointsIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String msgTitle = IslandGameController.getLocalizedStringById(R.string.rating_points_text);
                        String msgText = IslandGameController.getLocalizedStringById(R.string.marathon_no_clan_warning_text);
                        String textOk = IslandGameController.getLocalizedStringById(R.string.buttonOkText);

                        MessageDialog.show(msgTitle, msgText, textOk, null);
                    }
                });
            }
        } else
        {
            clanPointsIcon.setVisibility(View.GONE);
        }

        TextView countText = (TextView) cellView.findViewById(R.id.countText);
        countText.setText(String.valueOf(data.get("mAmount")));

        // The count is first set from mAmount and then replaced for money1 by the level-scaled
        // value, so the cell matches what grantReward pays.
        if (resName.equals("money1"))
        {
            int realIncome = CommonUtils.toInt(data.get("mAmount")) * getDailyMultiplier();
            countText.setText(String.valueOf(realIncome));
        }

        // Only the cell whose key equals the current day index gets the light and the "today"
        // label. Other cells show "day" plus their one-based number.
        if (this.currentDay == CommonUtils.toInt(currentDay) - 1)
        {
            lightImage.setVisibility(View.VISIBLE);

            // Only the 20 s endless rotation goes into the set applied to the light image.
            AnimationSet set = new AnimationSet(false);

            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(20000);
            rotateAnimation.setRepeatCount(-1);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            set.addAnimation(rotateAnimation);

            ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(1000);
            scaleAnimation.setRepeatCount(-1);
            scaleAnimation.setRepeatMode(Animation.REVERSE);

            lightImage.setAnimation(set);

            dayText.setText(IslandGameController.getLocalizedStringById(R.string.today));
        } else
        {
            lightImage.setVisibility(View.GONE);
            dayText.setText(IslandGameController.getLocalizedStringById(R.string.day) + " " + currentDay);
        }

        return cellView;
    }

    /**
     * Logged-in networks show the active image, a check mark and a disabled button. Logged-out
     * ones show the disabled-looking image but stay clickable to start sharing. Both cost labels
     * use the same clamped formula that grantReward pays per network.
     */
    private void updateSocialButtons()
    {
        boolean isFacebookLogged = SocialSharing.isFacebookLoggedIn();
        boolean isTwitterLogged = SocialSharing.isTwitterLoggedIn();

        int image = isFacebookLogged ? R.drawable.soc_facebook : R.drawable.facebook_button_disabled;
        ImageView button = (ImageView) dialog.findViewById(R.id.facebook_img);
        button.setEnabled(!isFacebookLogged);
        button.setImageResource(image);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareFacebook();
            }
        });
        if (isFacebookLogged)
        {
            dialog.findViewById(R.id.facebook_check).setVisibility(View.VISIBLE);
        }

        int cost = dayCosts[Math.min(currentDay, dayCosts.length - 1)];
        cost *= getDailyMultiplier();

        TextView fbText = (TextView) dialog.findViewById(R.id.facebook_text);
        fbText.setText(String.valueOf(cost));

        TextView twText = (TextView) dialog.findViewById(R.id.twitter_text);
        twText.setText(String.valueOf(cost));

        image = isTwitterLogged ? R.drawable.soc_twitter : R.drawable.twitter_button_disabled;
        button = (ImageView) dialog.findViewById(R.id.twitter_img);
        button.setEnabled(!isTwitterLogged);
        button.setImageResource(image);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareTwitter();
            }
        });

        if (isTwitterLogged)
        {
            dialog.findViewById(R.id.twitter_check).setVisibility(View.VISIBLE);
        }
    }

    public void shareTwitter()
    {
        SocialSharing.postTwitterWall();
    }

    public void shareFacebook()
    {
        SocialSharing.postFacebookAchievement();
    }

    private void onFbChanged()
    {
        // Bus events may arrive on any thread, so the view refresh is moved onto the UI thread
        // through runOnUiThread.
        c.h().b().runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateSocialButtons();
                    }
                }
        );
    }

    private void onTwitterChanged()
    {
        c.h().b().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateSocialButtons();
            }
        });
    }

    /**
     * Snaps the scroll to cell boundaries, one cell per tap, then updates the arrow tint with the
     * same rules as the touch listener.
     */
    private void scroll(HorizontalScrollView scrollView, Direction direction)
    {
        if (prizeLayout.getChildCount() > 0)
        {
            int dir = direction.equals(Direction.LEFT) ? -1 : 1;
            int width = prizeLayout.getChildAt(0).getWidth();
            int scroll = scrollView.getScrollX();
            int vScroll = scrollView.getScrollY();

            // distance to the next cell boundary in the scroll direction
            int remainingWidth = scroll % width;
            if (direction.equals(Direction.RIGHT))
            {
                remainingWidth = width - remainingWidth;
            }

            // With 200 px cells at scroll 450, LEFT moves back by 50 to 400 and RIGHT moves
            // forward by 150 to 600. At exactly 400, RIGHT gets 200 - 0 = 200 and goes to 600.
            if (remainingWidth != 0)
            {
                scrollView.scrollTo(scroll + dir * remainingWidth, vScroll);
            } else if (remainingWidth == 0 && scroll != 0)
            {
                scrollView.scrollTo(scroll + dir * width, vScroll);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            final ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);

            if (scrollView.getScrollX() == 0)
            {
                leftArrow.setColorFilter(grayscaleFilter);
                rightArrow.setColorFilter(null);
            } else if (scrollView.getScrollX() + scrollView.getWidth() >= width * prizeLayout.getChildCount())
            {
                rightArrow.setColorFilter(grayscaleFilter);
                leftArrow.setColorFilter(null);
            } else
            {
                leftArrow.setColorFilter(null);
                rightArrow.setColorFilter(null);
            }
        }
    }

    /**
     * Indexes the parsed "marathonLvlCoeff" list by player level minus one: for a parsed list of
     * 1, 2, 3 at level 2 the multiplier is 2. The list needs an entry for the player's level.
     */
    private int getDailyMultiplier()
    {
        StringBuilder coeffString = new StringBuilder();
        coeffString.append(ServiceLocator.getSettingsReader().getString("marathonLvlCoeff"));

        return CommonUtils.parseIntList(coeffString.toString()).get(ServiceLocator.getUserProfile().getLevel() - 1);
    }

    /**
     * Runs after the listeners are removed. The flag is cleared first so a new show() is accepted;
     * the reward and the pause happen only when claimReward is true.
     */
    private void onDismissed()
    {
        showing = false;

        if (claimReward)
        {
            grantReward();
            ServiceLocator.getGameController().pauseGame();
        }
    }
}
