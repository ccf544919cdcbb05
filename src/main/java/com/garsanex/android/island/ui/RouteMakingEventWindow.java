/*
 * Runs the route-making minigame dialog, where the player rotates grid cells against a clock until
 * a route joins the start and finish markers. Opening the window charges the minigame's energy
 * cost first. The config looked up by the minigame name then supplies the title, icons, rank
 * thresholds, award chest and the cell grid built by RouteMakingMinigame. Each cell tap plays a
 * 90-degree turn, updates the cell model and asks the minigame to check the route. A completed
 * route grants the bonus tier earned by the elapsed time and closes the dialog, while a failed
 * check only refreshes the shadow overlays; the static flag keeps to one window at a time.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.expedition.RouteMakingCell;
import com.garsanex.android.island.expedition.RouteMakingMinigame;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class RouteMakingEventWindow extends WindowDialog {

    /**
     * Set as soon as a show request is accepted, before the dialog exists, so calls made while the
     * posted construction is still pending are dropped; cleared only by initDialogFail and
     * dismissWindow.
     */
    private static boolean sShowed = false;
    /**
     * Edge length of a cell and of the start and finish markers in density-independent units,
     * multiplied by density to get pixels.
     */
    private static final float SIZE = 40;

    RouteMakingMinigame minigame = new RouteMakingMinigame();
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    private LinearLayout mLinearLayout;
    /**
     * Grid from the minigame; each inner list is laid out as one vertical column, and this order
     * must match the child order of mLinearLayout that updateCells walks.
     */
    private ArrayList<ArrayList<RouteMakingCell>> mCells;
    private TextView mTimerText;
    /**
     * Whole seconds since the first accepted cell turn, incremented on the UI thread by the timer
     * task and used for the award tier and the award text.
     */
    private int mTime = 0;
    private String mMiniGame;
    /**
     * Created lazily on the first turn and shut down in dismissWindow; null means the clock has
     * not started yet.
     */
    private ScheduledThreadPoolExecutor mExecutorLocal;
    HashMap<String, Object> mConfig;
    private String mPostfix;
    private Params mParams;

    /**
     * Rejects a second window, then posts construction to the OpenGL view so the dialog is built
     * on the UI thread.
     */
    public static void show(final String _minigame) {
        if (sShowed)
            return;

        sShowed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RouteMakingEventWindow(_minigame, null);
            }
        });
    }

    /**
     * Same as the one-argument form, but passes a building, either a name String or a Building,
     * whose icon is used when the config has no icon of its own.
     */
    public static void show(final String _minigame,final Object _building) {
        if (sShowed)
            return;

        sShowed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new RouteMakingEventWindow(_minigame, _building);
            }
        });
    }

    public RouteMakingEventWindow(String minigame, Object building) {
        mParams = new Params(minigame, building);
        createDialog();
    }


    /**
     * Deducts energy only if the profile can afford it, otherwise shows the not-enough-energy
     * alert and leaves the balance alone; a cost of 5 checks canApplyEnergy(-5) before
     * applyEnergy(-5).
     */
    private boolean checkEnergy(int energy) {
        if (ServiceLocator.getProfileState().canApplyEnergy(-energy)) {
            ServiceLocator.getProfileState().applyEnergy(-energy);
            return true;
        }
        else {
            WindowUtils.showNotEnoughActionEnergyAlert();
            return false;
        }
    }

    @Override
    public void preInit() {
        // Recreates the minigame model and reads the display density again, replacing the values
        // set by the field initializers.
        minigame = new RouteMakingMinigame();
        density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // Clears the guard so a later show call can open the window again after a failed setup.
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        String minigameName = mParams._minigame;
        Object building = mParams._building;

        StaticInfo info = StaticInfo.instance();
        HashMap<String, Object> minigames = info.getMinigames();
        HashMap<String, Object> config = (HashMap<String, Object>)minigames.get(minigameName);

        // Energy is paid before any view is built; if it can't be paid the dialog is never shown
        // and the guard is reset.
        if(!checkEnergy(AndroidHelpers.getIntValue(config.get("energy")))) {
            initDialogFail();
            return;
        }

        mMiniGame = minigameName;
        dialog().setContentView(R.layout.route_making_event_window);

        mConfig = config;
        mPostfix = (String)mConfig.get("route_cell_postfix");
        HashMap<String, Object> options = (HashMap<String, Object>)mConfig.get("options");
        // The minigame must be configured from the options before getCells, since the grid and the
        // start and finish rows come from it.
        minigame.configureWithOptions(options);

        mCells = minigame.getCells();

        // Both the close button and a completed route end here through dismiss, so the timer is
        // stopped and the window released whichever way the dialog closes.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                dismissWindow();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button closeButton = (Button)dialog().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        TextView titleText = (TextView)dialog().findViewById(R.id.titleText);

        ImageView locationImage = (ImageView)dialog().findViewById(R.id.locationImage);

        titleText.setText(Game.getStringById((String) mConfig.get("title")));

        //locationImage
        if (mConfig.containsKey("icon")) {
            try {
                String iconName = (String) mConfig.get("icon");
                locationImage.setImageBitmap(ServiceLocator.getContentService().getImage(iconName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (building != null && building instanceof String) {
            try {
                locationImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon((String)building)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (building != null && building instanceof Building) {
            try {
                locationImage.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(((Building)building).name())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //rankLayout
        LinearLayout rankLayout = (LinearLayout)dialog().findViewById(R.id.rankLayout);
        rankLayout.removeAllViews();
        // One rank row per threshold in the time list; the same list later decides the award tier
        // in timeInterval.
        ArrayList<Integer> rankedTime = (ArrayList<Integer>)config.get("time");
        for (int i = 0; i < rankedTime.size(); ++i) {
            rankLayout.addView(getRankView(i));
        }

        final ImageView infoButton = (ImageView)dialog().findViewById(R.id.infoButton);


        ImageView chestImage = (ImageView)dialog().findViewById(R.id.chestImage);
        final String chestImg = (String)mConfig.get("chestIcon");
        try {
            chestImage.setImageBitmap(ServiceLocator.getContentService().getImage(chestImg));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<Object> chestList = (ArrayList<Object>)mConfig.get("possible_award");
        final String chestTitle = Game.getStringById((String)mConfig.get("possibleAwardTitle"));
        final String chestDescription = Game.getStringById((String)mConfig.get("possibleAwardText"));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundSystem.playSound(R.raw.mouse_click);
                BonusChestInfoWindow.show(chestTitle,chestDescription,chestImg,chestList);
            }
        });

        //playGround
        mLinearLayout = (LinearLayout)dialog().findViewById(R.id.cellsLinearLayout);

        ImageView startImage = (ImageView)dialog().findViewById(R.id.startImage);
        ImageView finishImage = (ImageView)dialog().findViewById(R.id.finishImage);

        String startIcon = (String)mConfig.get("startIcon");
        String finishIcon = (String)mConfig.get("finishIcon");
        try {
            startImage.setImageBitmap(ServiceLocator.getContentService().getImage(startIcon));
            finishImage.setImageBitmap(ServiceLocator.getContentService().getImage(finishIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Markers are SIZE dp squares; the start marker's top margin aligns it with its row, so
        // getStart() 2 at density 1.5 gives 2*40*1.5 = 120 px.
        RelativeLayout.LayoutParams sip = new RelativeLayout.LayoutParams(AndroidHelpers.getIntValue(SIZE*density), AndroidHelpers.getIntValue(SIZE*density));
        sip.setMargins(0, AndroidHelpers.getIntValue(minigame.getStart() * SIZE * density), 0, 0);
        startImage.setLayoutParams(sip);

        RelativeLayout.LayoutParams fip = new RelativeLayout.LayoutParams(AndroidHelpers.getIntValue(SIZE*density), AndroidHelpers.getIntValue(SIZE*density));
        // The finish marker sits 280 dp from the left and level with the row given by getFinish().
        fip.setMargins(AndroidHelpers.getIntValue(280 * density), AndroidHelpers.getIntValue(minigame.getFinish() * SIZE * density), 0, 0);
        finishImage.setLayoutParams(fip);

        //cells
        createCellView();

        //timer
        mTimerText = (TextView)dialog().findViewById(R.id.myTimeTimerText);

        dialog().show();
    }

    /**
     * Builds one reward row from the threshold at index, formatted by Helpers.timeStrSecond, and
     * the boss_fighter_level icon numbered index+1, so the first threshold shows level 1.
     */
    private View getRankView(int index) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.route_making_event_reward_cell, null, false);
        int time = AndroidHelpers.getIntValue(((ArrayList<Integer>)mConfig.get("time")).get(index));
        ImageView rankImage = (ImageView)layout.findViewById(R.id.rankImage);
        TextView  timeText = (TextView)layout.findViewById(R.id.timeText);
        timeText.setText(Helpers.timeStrSecond(time));

        try {
            rankImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/boss/boss_fighter_level_"+(index+1)+".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    /**
     * Holds the constructor arguments so createLandScapeDialog can read them.
     */
    private class Params {
        Object _building;
        String _minigame;

        public Params( String minigame, Object building) {
            _building = building;
            _minigame = minigame;
        }
    }

    /**
     * Resets the one-window guard and stops the clock with shutdownNow so no further tick posts
     * are queued, then drops the executor reference before discard.
     */
    public void dismissWindow() {
        sShowed = false;

        if (mExecutorLocal != null) {
            mExecutorLocal.shutdownNow();
            mExecutorLocal = null;
        }

        discard();
    }

    /**
     * Rebuilds the grid as one vertical LinearLayout per inner list of mCells, each holding that
     * list's cell views in order.
     */
    private void createCellView() {
        mLinearLayout.removeAllViews();
        for (ArrayList<RouteMakingCell> arr : mCells) {
            LinearLayout layout = new LinearLayout(CCDirector.sharedDirector().getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (RouteMakingCell _cell : arr) {
                View view = getView(_cell);
                layout.addView(view);
            }
            mLinearLayout.addView(layout);
        }
    }

    /**
     * Inflates one cell view, applies its image and shadow, shows its starting rotation and wires
     * tap handling that turns the cell and then checks the route.
     */
    private  View getView(final RouteMakingCell _cell) {
        Activity activity = CCDirector.sharedDirector().getActivity();
        LayoutInflater inflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.route_making_event_cell, null, false);
        final ImageView image = (ImageView)layout.findViewById(R.id.bg);
        final ImageView shadowImage = (ImageView)layout.findViewById(R.id.shadowImage);

        updateCell(_cell,image,shadowImage);

        // The starting rotation is turnCount quarter turns held by a fill-after animation; degrees
        // are stored modulo 360, so 5 turns show 450 degrees and store 90.
        float count = _cell.getTurnCount();
        float offset = count * 90;

        RotateAnimation anim = new RotateAnimation(0, offset, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        image.startAnimation(anim);
        _cell.setDegrees(AndroidHelpers.getIntValue(offset % 360));

        // One-element array so the anonymous listeners can change the flag; it is true while a
        // turn animation is running.
        final boolean[] turning = new boolean[1];
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored degrees stay in 0, 90, 180 or 270, so a turn from 270 animates to 360 and
                // is stored as 0, which looks the same on screen.
                final float currentDegrees = _cell.getDegrees();
                final float _degrees  = currentDegrees + 90;

                if (_cell.ismShadow()) {
                    return;
                }
                // Clicks during a running turn are ignored, so each visible turn is one turning().
                if (turning[0]) return;

                // The clock starts with the first accepted turn, not when the window opens; after
                // each second the tick posts an increment of mTime and a label update to the UI
                // thread.
                if (mExecutorLocal == null) {
                    mExecutorLocal = new ScheduledThreadPoolExecutor(1);
                    mExecutorLocal.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                @Override
                                public void run() {
                                    ++mTime;
                                    mTimerText.setText(Helpers.timeStrSecond(mTime));
                                }
                            });
                        }
                    }, 1000, 1000, TimeUnit.MILLISECONDS);
                }

                final RotateAnimation anim = new RotateAnimation(currentDegrees, _degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The cell model is updated only when the animation ends, so the route
                        // check sees the finished turn.
                        _cell.setDegrees(AndroidHelpers.getIntValue(_degrees % 360));
                        _cell.turning();
                        turning[0] = false;
                        minigame.checkRoute(new RouteMakingMinigame.CheckRouteDelegate() {
                            @Override
                            public void OnDone() {
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    public void run() {


                                        // Tiers 0 and 1, meaning within the first two thresholds,
                                        // also count toward the minimal-time achievement, keyed by
                                        // the config's counter or else the minigame name.
                                        int timeLevel= timeInterval();
                                        if(timeLevel<=1){
                                            String counter;
                                            if(mConfig.containsKey("counter")){
                                                counter = (String)mConfig.get("counter");
                                            } else {
                                                counter = mMiniGame;
                                            }
                                            AchievementsLogic.sharedLogic().addValue(1,"count_maze_minimal_time_"+counter);
                                        }
                                        LogManager.instance().logEvent("event_expedition_started",
                                                "minigame_time",mTime,
                                                "location",mMiniGame
                                        );

                                        ArrayList<String> timeAward = (ArrayList<String>)mConfig.get("bonus");
                                        // Clamps the tier into the bonus list; with thresholds
                                        // [30, 60, 120], 200 seconds gives tier 3, and a
                                        // three-entry bonus list turns that into index 2.
                                        int index = Math.min(Math.max(timeLevel, 0), timeAward.size() - 1);
                                        String titleId = "awardTitle";
                                        String textId = "awardText";

                                        String bonus = timeAward.get(index);
                                        // The chosen bonus is applied, and its drops are ordered
                                        // by sortItems against possible_award and passed to the
                                        // bonus service. They are then shown in the award window,
                                        // whose text is formatted with the elapsed time.
                                        ArrayList<BonusDropItem> dropItems = Bonus.makeBonus(bonus).apply();
                                        ArrayList<BonusDropItem> items = new ArrayList<BonusDropItem>();
                                        ArrayList<String> possibleAward = (ArrayList<String>)mConfig.get("possible_award");
                                        ArrayList<BonusDropItem> bItems =  AndroidHelpers.sortItems(dropItems,possibleAward);
                                        items.addAll(bItems);
                                        ServiceLocator.getBonuses().applyDropItems(items);

                                        BonusChestAwardWindow.show(
                                                items,
                                                Game.getStringById((String)mConfig.get(titleId)),
                                                String.format(Game.getStringById((String)mConfig.get(textId)), Helpers.timeStrSecond(mTime)),
                                                (String)mConfig.get("chestIcon"),
                                                new BonusChestAwardWindow.onClickListener() {
                                                    @Override
                                                    public void onOk() {	}
                                                },
                                                Game.getStringById(R.string.gift_button_take),
                                                true
                                        );


                                        // Dismissing runs dismissWindow through the dismiss
                                        // listener, which stops the clock.
                                        dialog().dismiss();
                                    };

                                });
                            }

                            @Override
                            public void OnFail() {
                                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                                    public void run() {
                                        // On a failed check only the shadow overlays are
                                        // refreshed; cell images and rotations stay as they are.
                                        updateCells();
                                    };

                                });

                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                // A 200 ms turn; the flag is set just before it starts, so taps during the
                // animation are dropped.
                anim.setDuration(200);
                anim.setFillAfter(true);
                turning[0] = true;
                image.startAnimation(anim);
            }
        });

        return layout;
    }

    /**
     * Walks mCells with the same indices used to build the views, outer index to column child and
     * inner index to the cell within that column, and syncs each shadow's visibility; missing
     * views are skipped.
     */
    private void updateCells() {
        for (int y =0; y < mCells.size(); ++y) {
            ArrayList<RouteMakingCell> row = mCells.get(y);
            for (int x = 0; x < row.size(); ++x) {
                LinearLayout layout = (LinearLayout)mLinearLayout.getChildAt(y);
                View view = layout.getChildAt(x);
                if (view != null) {
                    ImageView shadowImage = (ImageView)view.findViewById(R.id.shadowImage);
                    checkShadow(row.get(x), shadowImage);
                }
            }
        }
    }

    /**
     * Loads minigame/route_cell_<postfix>_<type>.png, so the art follows the config's
     * route_cell_postfix and the cell type; a load failure is printed and leaves the image unset.
     */
    public void updateCell(RouteMakingCell cell,ImageView image, ImageView shadowImage) {
        int type = cell.getType();
        String imageName = "route_cell_"+mPostfix+"_"+String.valueOf(type)+".png";
        try {
            image.setImageBitmap(ServiceLocator.getContentService().getImage("minigame/"+imageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cell.ismShadow()) shadowImage.setVisibility(View.VISIBLE);
        else shadowImage.setVisibility(View.GONE);
    }

    /**
     * A shadowed cell shows the overlay, and getView also ignores taps on it.
     */
    public void checkShadow(RouteMakingCell cell, ImageView shadowImage) {
        if (cell.ismShadow()) shadowImage.setVisibility(View.VISIBLE);
        else shadowImage.setVisibility(View.GONE);
    }

    /**
     * Returns the first index whose threshold is at least mTime, or the list size when slower than
     * all; with [30, 60, 120], 30 seconds gives 0, 45 gives 1 and 200 gives 3.
     */
    public int timeInterval() {
        ArrayList<Integer> ranks = (ArrayList<Integer>)mConfig.get("time");
        for (int i=0; i < ranks.size(); i++) {
            if (mTime <= ranks.get(i)) return i;
        }
        return ranks.size();
    }
}
