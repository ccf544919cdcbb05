/*
 * Shows the marathon reward window. showWithTotalBonus stores the total and the per-day and social
 * bonus lists in static fields, then posts construction of the window to the UI thread. The dialog
 * draws five day slots and two social slots from HashMaps keyed "got", "money" and "moneyType".
 * While it is open, two notification observers listen for Facebook and Twitter registration
 * changes. Each grants its extra bonus at most once per map entry, credits the currency and raises
 * the shown total. The pulsing gift box opens MarathonBuffWindow. Dismissal queues actionClose on
 * the OpenGL view's queue, which removes the observers, clears the guard and discards the window.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.BuffGiftBox;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.SocialHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;

public class MarathonWindow extends WindowDialog {

    /**
     * These counts bound the loops. The day list must hold at least 5 maps and the social list at
     * least 2, or get() throws IndexOutOfBoundsException.
     */
    private final static int DAYS_COUNT = 5;
    private final static int EXTRA_COUNT = 2;
    public enum ExtraBonusType {
        EXTRA_BONUS_FACEBOOK,
        EXTRA_BONUS_TWITTER
    }
    public enum MoneyType {
        MONEY_TYPE1,
        MONEY_TYPE2
    }
    private final static int DOLLAR_IMAGE = R.drawable.money_bucks1;
    private final static int GOLD_IMAGE = R.drawable.money_piastre1;
    private final static int FACEBOOK_IMAGE = R.drawable.soc_facebook;
    private final static int TWITTER_IMAGE = R.drawable.soc_twitter;
    private final static int FACEBOOK_GREY_IMAGE = R.drawable.facebook_button_disabled;
    private final static int TWITTER_GREY_IMAGE = R.drawable.twitter_button_disabled;
    private Params mParams;
    /**
     * Static state set by showWithTotalBonus. _totalBonus is a running total that granted extra
     * bonuses add to.
     */
    private static int _totalBonus;
    private static ArrayList<Object> _daysBonuses;
    private static ArrayList<Object> _extraBonuses;
    /**
     * Static so MarathonBuffWindow can reach it through getDialog(). It is assigned when the
     * layout is built and is not cleared on close.
     */
    private static Dialog mDialog;
    private static boolean showed;
    /**
     * Index 0 handles Facebook and index 1 handles Twitter. Both are added when the layout is
     * built and removed in actionClose().
     */
    NotificationObserver[] observers;


    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clearing the guard lets a later showWithTotalBonus try again after creation fails.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        mDialog = dialog();
        observers = new NotificationObserver[2];
        NotificationCenter center = NotificationCenter.defaultCenter();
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
        center.addObserver(observers[0]);
        center.addObserver(observers[1]);

        mDialog.setContentView(R.layout.marathon_view);

        // MAIN BUCKS LAYOUT
        RelativeLayout mainBuksLayout = (RelativeLayout) mDialog.findViewById(R.id.bucks_layout);
        TextView money1 = (TextView) mDialog.findViewById(R.id.text_money1);
        TextView money2 = (TextView) mDialog.findViewById(R.id.text_money2);
        ImageView imgMoney1 = (ImageView) mDialog.findViewById(R.id.image_money1);

        // A total of zero or less hides the whole total-bonus block. A positive total shows the
        // dollar icon for MONEY_TYPE1 and the gold icon otherwise.
        if (mParams.money1 > 0) {
            int imageMoney1Menu;
            imageMoney1Menu = mParams.totalBonusType == MoneyType.MONEY_TYPE1 ? DOLLAR_IMAGE : GOLD_IMAGE;
            imgMoney1.setImageResource(imageMoney1Menu);
            mainBuksLayout.setVisibility(View.VISIBLE);
            money1.setText(mParams.money1 + "");
        } else {
            mainBuksLayout.setVisibility(View.GONE);
        }

        // DAYS BUCKS
        int[] money_txt_day = {
                R.id.text_money_day1,
                R.id.text_money_day2,
                R.id.text_money_day3,
                R.id.text_money_day4,
                R.id.text_money_day5
        };
        int[] day_img = {
                R.id.moneysack_day1,
                R.id.moneysack_day2,
                R.id.moneysack_day3,
                R.id.moneysack_day4,
                R.id.moneysack_day5
        };
        int[] day_check_img = {
                R.id.marathon_check_day1,
                R.id.marathon_check_day2,
                R.id.marathon_check_day3,
                R.id.marathon_check_day4,
                R.id.marathon_check_day5
        };
        int[] day_icon_img = {
                R.id.img_money_day1,
                R.id.img_money_day2,
                R.id.img_money_day3,
                R.id.img_money_day4,
                R.id.img_money_day5
        };
        int[] day_text = {
                R.id.day1_text,
                R.id.day2_text,
                R.id.day3_text,
                R.id.day4_text,
                R.id.day5_text
        };
        for (int i = 0; i < DAYS_COUNT; i++) {
            HashMap dayItem = (HashMap)_daysBonuses.get(i);
            // "got" is unboxed in the if below, so a day map without that key throws
            // NullPointerException.
            Boolean daySet = (Boolean) dayItem.get("got");

            /*УСТАНОВКА ЗНАЧКОВ*/

            ImageView iconDay = (ImageView) mDialog.findViewById(day_img[i]);
            ImageView iconCheckDay = (ImageView) mDialog.findViewById(day_check_img[i]);
            // A claimed day shows its check mark. The first four days get the enabled dollar sack,
            // and the fifth (i == 4) gets the piastre one. Unclaimed days keep the layout's
            // default icons.
            if(daySet)
            {
                int iconResId;
                if(i!=4){
                    iconResId = R.drawable.marathon_dollar_enabled;
                    iconDay.setImageResource(iconResId);
                    iconCheckDay.setVisibility(View.VISIBLE);
                }else{
                    iconResId = R.drawable.marathon_piastre_enabled;
                    iconDay.setImageResource(iconResId);
                    iconCheckDay.setVisibility(View.VISIBLE);
                }
            }

            TextView textDay = (TextView) mDialog.findViewById(day_text[i]);
            // The label uses a 1-based day number, so i = 0 shows day 1.
            textDay.setText(String.format(
                    CCDirector.sharedDirector().getActivity().getString(R.string.marathonDayText),
                    i + 1)
            );

            int moneyDayCount = (Integer) dayItem.get("money");
            TextView moneyDayText = (TextView) mDialog.findViewById(money_txt_day[i]);
            moneyDayText.setText(moneyDayCount + "");

            // Any code other than 0 maps to MONEY_TYPE2. For example, 0 shows the dollar icon,
            // while 1 or 7 show gold.
            MoneyType moneyType = toMoneyType((Integer) dayItem.get("moneyType"));
            ImageView imgDay = (ImageView) mDialog.findViewById(day_icon_img[i]);
            imgDay.setImageResource(moneyType == MoneyType.MONEY_TYPE1 ? DOLLAR_IMAGE : GOLD_IMAGE);
        }

        // EXTRA BUCKS
        int[] extra_money_txt = {R.id.facebook_text, R.id.twitter_text};
        int[] extra_check_img = {R.id.facebook_check, R.id.twitter_check};
        int[] extra_money_img = {R.id.facebook_money, R.id.twitter_money};

        // Slot 0 is Facebook and slot 1 is Twitter, the same order that giveExtraBonusFrom and the
        // registration handlers use to index _extraBonuses.
        for (int i = 0; i < EXTRA_COUNT; i++) {
            HashMap extraItem = (HashMap)_extraBonuses.get(i);
            Boolean extraSet = (Boolean) extraItem.get("got");
            ImageView extraCheckDay = (ImageView) mDialog.findViewById(extra_check_img[i]);
            if (extraSet) {
                extraCheckDay.setVisibility(View.VISIBLE);
            }
            ExtraBonusType type = i == 0 ? ExtraBonusType.EXTRA_BONUS_FACEBOOK : ExtraBonusType.EXTRA_BONUS_TWITTER;
            // An extra already received draws the colored icon and disables the image. An
            // unreceived one stays grey and clickable.
            SetExtraMenuItemWithType(type, extraSet);

            int moneyCount = (Integer)extraItem.get("money");
            TextView moneyText = (TextView) mDialog.findViewById(extra_money_txt[i]);
            moneyText.setText(moneyCount + "");

            MoneyType moneyType = toMoneyType((Integer)extraItem.get("moneyType"));
            ImageView imgMoney = (ImageView) mDialog.findViewById(extra_money_img[i]);
            imgMoney.setImageResource(moneyType == MoneyType.MONEY_TYPE1 ? DOLLAR_IMAGE : GOLD_IMAGE);
        }

        // BUFF BOX
        ImageView imageView = (ImageView) mDialog.findViewById(R.id.buff_box);
        imageView.setImageBitmap(ServiceLocator.getContentService().getImage("gift_box.png"));
        // Scales from 70% to 100% around the image centre over 750 ms, then reverses, repeating
        // forever so the box pulses.
        ScaleAnimation anim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(750);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        imageView.setAnimation(anim);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarathonWindow.this.showBuffWindow();
            }
        });

        ((Button)mDialog.findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog.cancel() runs the cancel listener and then dismisses, so the close button
                // reaches the dismiss listener too.
                mDialog.cancel();
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // actionClose is handed to the OpenGL view's event queue rather than run directly
                // in the dismiss callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MarathonWindow.this.actionClose();
                    }
                });
            }
        });
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        mDialog.show();
    }


    public MarathonWindow(int money1, MoneyType moneyType1, int money2) {
        // Calling this constructor directly skips the showed guard and leaves the static bonus
        // lists unchanged.
        mParams = new Params(money1, moneyType1, money2);
        createDialog();
    }

    public static Dialog getDialog() {
        // Returns the most recently built dialog, even after it has been dismissed.
        return mDialog;
    }

    public static void showWithTotalBonus(final int totalBonus, final MoneyType totalBonusType, final int money2,
                                          final ArrayList<Object> daysBonuses, final ArrayList<Object> socialBonuses) {
        // The statics are assigned before the post, so they are already in place when the posted
        // constructor draws the layout.
        if (showed)
            return;
        showed = true;
        _totalBonus = totalBonus;
        _daysBonuses = daysBonuses;
        // The lists are kept by reference. The registration handlers write "got" back into the
        // caller's maps, so a grant stays recorded in those maps.
        _extraBonuses = socialBonuses;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                MarathonWindow dialog = new MarathonWindow(totalBonus, totalBonusType, money2);
            }
        });
    }

    private class Params {
        public int money1;
        public MoneyType totalBonusType;
        public int money2;
        public Params(int money1, MoneyType totalBonusType, int money2) {
            this.money1 = money1;
            this.totalBonusType = totalBonusType;
            this.money2 = money2;
        }
    }

    public void onFBPressed() {
        SocialHelper.facebookConnectAndWallWrite();
    }

    public void onTwitterPressed(){
    }

    private void extraBonusAnimation() {
        TextView moneyText = (TextView) mDialog.findViewById(R.id.text_money1);
        ImageView moneyType = (ImageView) mDialog.findViewById(R.id.image_money1);

        CCScaleTo scaleUp = CCScaleTo.action(0.4f, 1.4f);
        CCScaleTo scaleDown = CCScaleTo.action(0.4f, 1.0f);
        CCSequence scaleSeq = CCSequence.actions(scaleUp, scaleDown);

        CCScaleTo scaleUp2 = CCScaleTo.action(0.4f, 1.4f);
        CCScaleTo scaleDown2 = CCScaleTo.action(0.4f, 1.0f);
        CCSequence scaleSeq2 = CCSequence.actions(scaleUp2, scaleDown2);
    }

    /**
     * Facebook reads map 0 and Twitter reads map 1. Type 1 money is credited through the map state
     * and type 2 through the profile state. The shown total grows by the amount whatever its
     * currency; for example, 100 plus a Facebook bonus of 20 shows 120.
     */
    private void giveExtraBonusFrom(ExtraBonusType bonusType) {
        int index = bonusType == ExtraBonusType.EXTRA_BONUS_FACEBOOK ? 0 : 1;
        HashMap dict = (HashMap)_extraBonuses.get(index);
        MoneyType moneyType = toMoneyType((Integer)dict.get("moneyType"));
        int money = (Integer)dict.get("money");
        if (moneyType == MoneyType.MONEY_TYPE1) {
            ServiceLocator.getMapState().applyMoney1(money);
        } else {
            ServiceLocator.getProfileState().applyMoney2(money);
        }
        TextView moneyText = (TextView) mDialog.findViewById(R.id.text_money1);
        _totalBonus += money;
        moneyText.setText(_totalBonus + "");
        extraBonusAnimation();

        // Marks the slot received: colored icon, disabled.
        SetExtraMenuItemWithType(bonusType, true);
    }

    private void SetExtraMenuItemWithType(ExtraBonusType type, boolean active) {
        // Each call sets the enabled state and icon and attaches a new click listener. A received
        // (active) item is disabled.
        if (type == ExtraBonusType.EXTRA_BONUS_FACEBOOK) {
            int iconImage = active ? FACEBOOK_IMAGE : FACEBOOK_GREY_IMAGE;

            ImageView facebookImg = (ImageView) mDialog.findViewById(R.id.facebook_img);
            facebookImg.setEnabled(!active);
            facebookImg.setImageResource(iconImage);
            facebookImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarathonWindow.this.onFBPressed();
                }
            });
        } else {
            int iconImage = active ? TWITTER_IMAGE : TWITTER_GREY_IMAGE;

            ImageView twitterImage = (ImageView) mDialog.findViewById(R.id.twitter_img);
            twitterImage.setEnabled(!active);
            twitterImage.setImageResource(iconImage);
            twitterImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarathonWindow.this.onTwitterPressed();
                }
            });
        }
    }

    /**
     * Called on a registration change notification; the bonus is granted only while "got" is not
     * yet set, and "got" is set when it is granted.
     */
    private void facebookRegistered() {
        HashMap extraItem = (HashMap)_extraBonuses.get(0);
        if (Boolean.TRUE.equals(extraItem.get("got"))) {
            return;
        }
        extraItem.put("got", Boolean.TRUE);
        // The "got" flag is set before crediting, so another notification arriving later returns
        // at the guard above.
        ImageView img = (ImageView) mDialog.findViewById(R.id.facebook_check);
        img.setVisibility(View.VISIBLE);
        giveExtraBonusFrom(ExtraBonusType.EXTRA_BONUS_FACEBOOK);
    }

    private void twitterRegistered(){
        // Same flow as the Facebook handler, using map 1 and the Twitter check mark.
        HashMap extraItem = (HashMap)_extraBonuses.get(1);
        if (Boolean.TRUE.equals(extraItem.get("got"))) {
            return;
        }
        extraItem.put("got", Boolean.TRUE);
        ImageView img = (ImageView) mDialog.findViewById(R.id.twitter_check);
        img.setVisibility(View.VISIBLE);
        giveExtraBonusFrom(ExtraBonusType.EXTRA_BONUS_TWITTER);
    }

    private MoneyType toMoneyType(int i) {
        // Code 0 gives MONEY_TYPE1; every other value gives MONEY_TYPE2.
        return i == 0 ? MoneyType.MONEY_TYPE1 : MoneyType.MONEY_TYPE2;
    }

    private void actionClose() {
        SoundSystem.playSound(R.raw.mouse_click);
        NotificationCenter center = NotificationCenter.defaultCenter();
        // Removing both observers stops registration changes from granting bonuses after the
        // window is closed. Clearing showed then lets showWithTotalBonus open a new window.
        center.removeObserver(observers[0]);
        center.removeObserver(observers[1]);
        showed = false;

        discard();
    }

    private void showBuffWindow() {
        // Always opens the box stored under "gift_box_1", with needActivate true so the accept
        // button is shown.
        BuffGiftBox box = ServiceLocator.getProfileState().getGiftBoxManager().getBoxes().get("gift_box_1");
        MarathonBuffWindow.show(box, true);
    }

}
