/*
 * Builds and shows a lottery dialog filled from a string-keyed config map, with three layouts:
 * ticket purchase with a countdown, a finished state with a sharing panel, and a winners list.
 * show() blocks a second window with a static flag and posts construction through c.h().f(). The
 * constructor wires every button, picks the visible panels, counts the tickets the player owns,
 * fills the winners list and shows the dialog last. A single-thread executor calls tick() every
 * second on its own thread, so tick() hands view changes to runOnUiThread. Buttons report choices
 * through LotteryWindowCallback and dismiss the dialog, and the dismiss listener stops the timer
 * and clears the open flag.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.view.StrokedTextView;
import com.garsanex.android.island.PurchaseCache;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;

public class LotteryWindow {

    /**
     * Static so that show() opens only one lottery window at a time. It is set before the window
     * is built and cleared when the dialog is dismissed or the window is not shown.
     */
    static private boolean windowOpen = false;
    /**
     * Static and overwritten by every constructor: true when the given time is zero or negative.
     * That selects the finished layout instead of the countdown.
     */
    static private boolean isFinished = false;

    private Dialog dialog;
    /**
     * Seconds left in the countdown, since each tick removes 1 and ticks come 1000 ms apart.
     * tick() keeps it from going below zero.
     */
    private long remainingTime;
    /**
     * Created only in the countdown branch, so it stays null in the finished state. The dismiss
     * listener and the early return both check for null before stopping it.
     */
    private ScheduledThreadPoolExecutor timerExecutor;

    // Counts the remaining time down by one second; closes the window when it runs out.
    private void tick() {
        remainingTime -= 1;
        // With 61 seconds left, a tick gives 60 and the label shows the formatted 60. With 1 left,
        // it reaches 0 and the window closes.
        remainingTime = Math.max(remainingTime, 0);
        if (remainingTime <= 0) {
            try {
                // Stops further scheduled ticks from inside the running task. Any exception is
                // ignored so the dismiss below is still posted.
                timerExecutor.shutdownNow();
            }
            catch (Exception ignored) {}

            // Dismissing triggers the dismiss listener, which stops the executor again and clears
            // windowOpen.
            c.h().b().runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   dialog.dismiss();
                                               }
                                           }
            );
        }
        else {
            // Formatted on the calling thread. The final copy is what the posted Runnable writes
            // to the label.
            final String text = CommonUtils.formatClockTime((int) remainingTime);
            c.h().b().runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   timerView.setText(text);
                                               }
                                           }
            );
        }
    }

    /**
     * Assigned in the constructor before the first tick() call, which writes to it.
     */
    private TextView timerView;

    /**
     * Does nothing while a window is open. The flag is set at once, before the posted construction
     * runs, so two quick calls still create only one window. A remainingTime of zero or less picks
     * the finished layout, and winners true switches to the winners panel.
     */
    static public void show(final LotteryWindowCallback callback, final long remainingTime, final boolean winners, final HashMap<String, Object> config) {
        if (!windowOpen) {
            windowOpen = true;
            c.h().f().post(
                    new Runnable() {

                        @Override
                        public void run() {
                            // The instance is not stored. It stays reachable through the listeners
                            // attached to its dialog.
                            new LotteryWindow(callback, remainingTime, winners, config);

                        }

                    }
            );

        }
    }

    private LotteryWindow(final LotteryWindowCallback callback, long time, boolean winners, final HashMap<String, Object> config) {

        dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.lotto_window);

        remainingTime = time;
        if (remainingTime <= 0) {
            isFinished = true;
        }
        else {
            isFinished = false;
        }


        // Every close path ends here: the buttons, tick() and a cancel all lead to dismiss. The
        // timer is stopped, and clearing windowOpen is handed to c.h().f().a(...).
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timerExecutor != null) timerExecutor.shutdownNow();
                c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        windowOpen = false;

                    }

                });

            }
        });


        // Each config text is optional. When its key is absent, the layout's own text stays. A
        // present value must be a String or the cast throws.
        if(config.containsKey("title")) {
            StrokedTextView winitle=(StrokedTextView) dialog.findViewById(R.id.lotto_title);
            winitle.setText((String) config.get("title"));
        }


        if(config.containsKey("text")) {
            TextView wintext = (TextView) dialog.findViewById(R.id.lottotext);
            // Makes links inside the HTML text clickable.
            wintext.setMovementMethod(LinkMovementMethod.getInstance());

            wintext.setText(Html.fromHtml((String)config.get("text")));
        }


        if(config.containsKey("ticket1")) {
            TextView ticket_panel = (TextView) dialog.findViewById(R.id.ticket_simple);
            ticket_panel.setText((String) config.get("ticket1"));
        }

        if(config.containsKey("ticket2")) {
            TextView ticket_panel = (TextView) dialog.findViewById(R.id.ticket_cool);
            ticket_panel.setText((String) config.get("ticket2"));
        }

        // Filled later by state: conditionsText for the countdown, fbTitle when finished,
        // winnersText for winners. The winners block runs last, so its text wins.
        final TextView requirements = (TextView) dialog.findViewById(R.id.requirements);


        final View  ticketBottomLayout=(View) dialog.findViewById(R.id.ticket_bottom_layout);
        final View facebookLayout = (View) dialog.findViewById(R.id.facebooklayout);
        final View winlayout = (View) dialog.findViewById(R.id.winnerslayout);



        Button btnClose = (Button) dialog.findViewById(R.id.buttonclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();

            }
        });
        Button ignore = (Button) dialog.findViewById(R.id.buttonignore);
        ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onIgnore is handed to c.h().f().a(...), and close() is then called directly.
                c.h().f().a(
                        new Runnable() {
                            @Override
                            public void run() {
                                callback.onIgnore();
                            }
                        }
                );
                close();
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.buttoncancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here close() itself, with its click sound, is handed to c.h().f().a(...).
                c.h().f().a(
                        new Runnable() {

                            @Override
                            public void run() {
                                close();
                            }

                        }
                );

            }
        });

        Button btn;
        View.OnClickListener l;

        // A panel and its buy button share one listener. Either one reports panel 1 to a non-null
        // callback and dismisses.
        btn = (Button) dialog.findViewById(R.id.item_panel01);
        l = new View.OnClickListener() {
            public void onClick(View arg0) {
                if (callback != null) {
                    callback.onPanel1Selected();
                }
                dialog.dismiss();
            }
        };
        btn.setOnClickListener(l);
        btn = (Button) dialog.findViewById(R.id.buyButton01);
        btn.setOnClickListener(l);

        btn = (Button) dialog.findViewById(R.id.item_panel02);
        l = new View.OnClickListener() {
            public void onClick(View arg0) {
                if (callback != null) {
                    callback.onPanel2Selected();
                }
                dialog.dismiss();
            }
        };
        btn.setOnClickListener(l);
        btn = (Button) dialog.findViewById(R.id.buyButton02);
        btn.setOnClickListener(l);
        btn = (Button) dialog.findViewById(R.id.button1);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {


                // Opens the details window with the same config map. This dialog stays open.
                LotteryDetailsWindow.show(config);
            }
        });



        Button fbshare=(Button) dialog.findViewById(R.id.fbButton);
        fbshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFacebookShare();
                }
                dialog.dismiss();

            }
        });




        timerView = (TextView) dialog.findViewById(R.id.region_disc_timer);
        final TextView youHaveSimple = (TextView) dialog.findViewById(R.id.you_have_ticket_simple);
        final TextView youHaveCool = (TextView) dialog.findViewById(R.id.you_have_ticket_cool);
        View disc_region = dialog.findViewById(R.id.region_disc_timer);

        View timer_clock = dialog.findViewById(R.id.clock);


        // Finished state: only the sharing panel is visible, and the timer views are hidden. The
        // countdown branch below shows the ticket panel instead.
        if (isFinished) {

            ticketBottomLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
            winlayout.setVisibility(View.GONE);
            disc_region.setVisibility(View.GONE);
            timer_clock.setVisibility(View.GONE);

            if(config.containsKey("finishTitle")) {
                StrokedTextView winitle=(StrokedTextView) dialog.findViewById(R.id.lotto_title);
                winitle.setText((String) config.get("finishTitle"));
            }
            if(config.containsKey("finishText")) {
                TextView wintext=(TextView) dialog.findViewById(R.id.lottotext);
                wintext.setMovementMethod(LinkMovementMethod.getInstance());
                wintext.setText(Html.fromHtml((String)config.get("finishText")));
            }

            if(config.containsKey("fbTitle")) {
                requirements.setText((String)config.get("fbTitle"));
            }

            if(config.containsKey("fbText")) {
                TextView fbtext=(TextView) dialog.findViewById(R.id.facebooktext);
                fbtext.setText((String)config.get("fbText"));
            }

        }
        else {

            // Called once right away so the label has a value before the first scheduled run. This
            // also counts one second down: a time of 10 shows the formatted 9 at once.
            tick();

            ticketBottomLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);
            winlayout.setVisibility(View.GONE);

            // A single thread ticks once a second, starting one second after opening. It is
            // stopped by tick() when the time reaches zero, when the window is not shown, or on
            // dismiss.
            timerExecutor = new ScheduledThreadPoolExecutor(1);
            timerExecutor.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            tick();
                        }
                    }, 1000, 1000, TimeUnit.MILLISECONDS);

            if(config.containsKey("conditionsText")) {
                requirements.setText((String)config.get("conditionsText"));
            }

        }

        // Runs after either branch and replaces its panel choice with the winners panel.
        if(winners) {
            ticketBottomLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.GONE);
            winlayout.setVisibility(View.VISIBLE);
            disc_region.setVisibility(View.GONE);
            timer_clock.setVisibility(View.GONE);

            if(config.containsKey("winnersText")) {
                requirements.setText((String) config.get("winnersText"));
            }
        }


        ArrayList<Object> ids = PurchaseCache.getInstance().getTickets();
        // With fewer than two ticket ids the dialog is never shown, so the dismiss listener never
        // fires. Its cleanup is therefore done here.
        if (ids.size() < 2){
            if (timerExecutor != null) {
                timerExecutor.shutdownNow();
            }
            windowOpen = false;
            return;
        }
        // The first id is treated as the simple ticket and the second as the cool one. Both must
        // be Strings.
        String simpleTicket = (String)ids.get(0);
        String coolTicket = (String)ids.get(1);

        PurchaseCache.getInstance().getInfo(simpleTicket);
        PurchaseCache.getInstance().getInfo(coolTicket);

        // Count the tickets of each kind the player already owns
        ResourceManager manager = ServiceLocator.getUserProfile().getResourceManager();
        int simple_found = 0;
        int cool_found = 0;
        // Items missing productId or number are skipped. Each matching item counts once, whatever
        // its number holds; three items with the simple id give 3.
        for (String market : manager.getItemIds()) {
            HashMap<String, Object> info = manager.getItemInfo(market);
            String product_id = (String)info.get("productId");
            String number = (String)info.get("number");
            if (product_id == null || number == null) continue;
            if (product_id.equals(simpleTicket)) {
                simple_found += 1;
            }
            else if (product_id.equals(coolTicket)) {
                cool_found += 1;
            }
        }

        String youHaveText = c.h().b().getResources().getString(R.string.youHaveTextText);

        // The label is the string resource, a space, then the count.
        youHaveSimple.setText(youHaveText + " " + String.valueOf(simple_found));
        youHaveCool.setText(youHaveText + " " + String.valueOf(cool_found));


        LinearLayout vg = (LinearLayout) dialog.findViewById(R.id.winners_layout_list);

        if (winners) {

            // The cast is unchecked, so entries are assumed to be string-keyed maps. A null list
            // leaves the winners list empty.
            ArrayList<HashMap<String, Object>> winnersList = (ArrayList<HashMap<String, Object>>) config.get("winners");


            if (winnersList != null) {
                for (HashMap<String, Object> d : winnersList) {

                    View winnerCell = createWinnerCell(d);
                    vg.addView(winnerCell);

                }

            }

        }

        // Shown only after every view is filled and the timer is started.
        dialog.show();

    }

    /**
     * Inflates one winners-list row from keys companyTitle, avatarId, uid and exp. exp must be a
     * decimal string, or Long.parseLong throws. The face button sends a reward to uid. The reward
     * button opens WinnersLotteryWindow with the same map.
     */
    private View createWinnerCell(final HashMap<String, Object> data) {
        LayoutInflater infalter = (LayoutInflater)c.h().b().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout viewCell = (RelativeLayout)infalter.inflate(R.layout.char_cell, null, false);

        TextView companyTitle = (TextView) viewCell.findViewById(R.id.text_name_char_cell);
        Button btn = (Button) viewCell.findViewById(R.id.face_char_cell);
        TextView exp =  (TextView) viewCell.findViewById(R.id.textView2);

        companyTitle.setText((String)data.get("companyTitle"));
        btn.setBackgroundResource(WindowUtils.getFaceDrawable((String)data.get("avatarId")));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRewardTo((String) data.get("uid"));
            }
        });
        Button btnWinner = (Button) viewCell.findViewById(R.id.reward_btn);
        btnWinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so this window's cleanup runs. WinnersLotteryWindow keeps its
                // own open flag, so the two guards are independent.
                dialog.dismiss();
                WinnersLotteryWindow.show(data);
            }
        });

        // Shows the level that getLevelForExp derives from the experience value, not the raw
        // experience.
        exp.setText(String.valueOf(ServiceLocator.getUserProfile().getLevelForExp(Long.parseLong((String) data.get("exp")))));

        viewCell.setPadding(7, 7, 7, 7);

        return viewCell;
    }

    /**
     * Plays the click sound and dismisses. Cleanup is left to the dismiss listener.
     */
    public void close() {
        SoundManager.playEffect(R.raw.mouse_click);
        dialog.dismiss();

    }

    /**
     * Callbacks for the player's choice. The panel and share handlers check for null before
     * calling; onIgnore is passed through c.h().f().a(...).
     */
    public interface LotteryWindowCallback {
        void onIgnore();
        void onPanel2Selected();
        void onPanel1Selected();
        void onFacebookShare();
    }

    /**
     * Sends the reward through the game controller, then closes this window.
     */
    private void sendRewardTo(String uid) {
        ServiceLocator.getGameController().sendReward(uid);
        dialog.dismiss();
    }
}
