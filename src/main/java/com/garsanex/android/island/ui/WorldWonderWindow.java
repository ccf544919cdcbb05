/*
 * Runs the modal window for a world wonder building: the player taps to add energy up to 150, then
 * starts one of three chest crafts, each unlocked at an energy threshold. While a craft runs, the
 * window shows a countdown and offers an instant finish paid with money2. show() lets only one
 * window open at a time, pauses the cocos2d scene and its touches, and builds the window on the UI
 * thread. updateDialog redraws everything after each state change. A single-thread executor calls
 * updateTimer every second, which closes the window once the craft completes; on dismissal the
 * timer stops, the guard flag clears and discard runs.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.buildings.WorldWonderBuilding;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.GLResourceHelper;

public class WorldWonderWindow extends WindowDialog
{
    /**
     * Energy each chest tier needs: tier 1 at 50, tier 2 at 100, tier 3 at the full 150.
     * MAX_ENERGY is also the progress bar maximum and the cap on adding energy.
     */
    private final static int ENERGY_LEVEL_1 = 50;
    private final static int ENERGY_LEVEL_2 = 100;
    private final static int MAX_ENERGY = 150;

    /**
     * Class-wide guard against a second window. It is set in show() and cleared on dismissal or in
     * initDialogFail.
     */
    private static boolean sShowed = false;
    
    private TextView mTextView;
    private TextView mTimerTextView;
    private RelativeLayout mLayoutRopes;
    private RelativeLayout mLayoutTimer;
    private RelativeLayout mPalmOffset;
    private RelativeLayout mProgressLayout;
    private Button mProgressButton;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private ImageView mButton1Light;
    private ImageView mButton2Light;
    private ImageView mButton3Light;
    private ProgressBar mProgress;
    private WorldWonderBuilding mWonder;
    private Params mParams;
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Holds the building passed to the constructor until createLandScapeDialog copies it into
     * mWonder.
     */
    private class Params
    {
        WorldWonderBuilding wonder;

        public Params (WorldWonderBuilding wonder)
        {
            this.wonder = wonder;
        }
    }

    /**
     * The flag is set before posting, so repeated calls made before the posted runnable runs are
     * ignored. Touch dispatch is switched off and the director paused so the game scene does not
     * react behind the window.
     */
    public static void show(final WorldWonderBuilding wonder)
    {
        if(sShowed)
            return;
        sShowed = true;
        {
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents( false );
            CCDirector.sharedDirector().pause();
            
            // View.post queues the construction on the UI thread, where dialog views must be
            // created.
            CCDirector.sharedDirector().getOpenGLView().post(new Runnable(){
                
                @Override
                public void run() {

                    new WorldWonderWindow(wonder);
                    
                }
                });
        }
    }
    
    private WorldWonderWindow(WorldWonderBuilding wonder)
    {
        mParams = new Params(wonder);
        createDialog();
    }

    /**
     * Clears the guard so a failed build does not block every later show() call.
     */
    public void initDialogFail()
    {
        super.initDialogFail();
        sShowed = false;
    }


    @Override
    public void createLandScapeDialog() {
        mWonder = mParams.wonder;
        // One thread is enough because its only job is the once-a-second timer task.
        mExecutor = new ScheduledThreadPoolExecutor(1);

        dialog().setContentView(R.layout.wwonder_window);

        mTextView = (TextView)dialog().findViewById(R.id.termsTextView);
        mTimerTextView = (TextView) dialog().findViewById(R.id.timerTextView);
        mLayoutRopes = (RelativeLayout) dialog().findViewById(R.id.layout_ropes);
        mLayoutTimer = (RelativeLayout) dialog().findViewById(R.id.layout_timer);
        mPalmOffset = (RelativeLayout) dialog().findViewById(R.id.palm_offset);
        mProgressLayout = (RelativeLayout)dialog().findViewById(R.id.progressLayout);
        mProgressButton = (Button)dialog().findViewById(R.id.Button01);
        mProgressButton.setOnClickListener(mAddEnergyButtonListener);

        mButton1 = (Button) dialog().findViewById(R.id.button1);
        // Tags 1 to 3 carry the tier into the shared chest listener, which uses them for
        // haveEnoughEnergy and actionCraft and, minus one, as the index into mBonusChests.
        mButton1.setTag(1);
        mButton1Light = (ImageView) dialog().findViewById(R.id.panel_border);
        mButton2 = (Button) dialog().findViewById(R.id.button2);
        mButton2.setTag(2);
        mButton2Light = (ImageView) dialog().findViewById(R.id.imageView6);
        mButton3 = (Button) dialog().findViewById(R.id.button3);
        mButton3.setTag(3);
        mButton3Light = (ImageView) dialog().findViewById(R.id.imageView7);

        final View.OnClickListener chestListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int craftNum = (Integer) view.getTag();
                String chestName = WorldWonderBuilding.mBonusChests[craftNum - 1];
                
                boolean haveEnough = haveEnoughEnergy(craftNum);
                // A craft action is offered only when no craft is running and the energy suffices.
                // Otherwise null is passed, so the chest window gets no craft callback from here.
                WindowUtils.CallbackDelegate craftCallback = (!mWonder.hasActiveCraft() && haveEnough) ? new WindowUtils.CallbackDelegate() {
                    @Override
                    public void call() {
                        actionCraft(craftNum);
                    }
                } : null;
                WindowUtils.showChestBonusCraftWindow(chestName, craftCallback, null, 0);
            }
        };
        mButton1.setOnClickListener(chestListener);
        mButton2.setOnClickListener(chestListener);
        mButton3.setOnClickListener(chestListener);

        mProgress = (ProgressBar) dialog().findViewById(R.id.progressBar1);

        ClipDrawable d = null;
        // The clip drawable reveals its image from the left in proportion to progress over max, so
        // 75 of 150 shows the left half of the bar.
        d = new ClipDrawable(CCDirector.sharedDirector().getActivity().getResources().getDrawable(R.drawable.npc_progress_bar),
            Gravity.LEFT, ClipDrawable.HORIZONTAL);

        mProgress.setProgressDrawable(d);
        mProgress.setMax(MAX_ENERGY);
        mProgress.setProgress(0);

        ImageView iconView = (ImageView)dialog().findViewById(R.id.imageView1);
        Bitmap bmp = null;
        // Any load failure is swallowed and leaves bmp null, so the icon keeps whatever image the
        // layout gives it.
        try{
            bmp = ServiceLocator.getContentService().getImage("wonderAvatar.png");
        }catch(Exception e){
        }
        if(bmp != null)
        {
            iconView.setImageBitmap(bmp);
        }

        String wwName = Game.getStringById("worldWonderName");
        ((TextView)dialog().findViewById(R.id.titleTextView)).setText(wwName);
        ((TextView)dialog().findViewById(R.id.npcNameTextView)).setText(wwName);

        final Button closeBtn = (Button)dialog().findViewById(R.id.button_close);
        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // shutdownNow stops the repeating task so it no longer updates this window after
        // dismissal. It runs on every dismissal path, including cancel, move, instant finish and
        // craft completion.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                try
                {
                    mExecutor.shutdownNow();
                }
                catch(Exception e)
                {

                }
                sShowed = false;
                discard();
            }
        });

        // Fills the countdown before the window first appears. updateDialog then runs after show()
        // to set the plates, the progress bar and the bottom panel.
        updateTimer();
        dialog().show();
        updateDialog();

        // refresh the craft timer once a second on the UI thread
        mExecutor.scheduleAtFixedRate(new Runnable() {
            // This runs on the executor thread, so it hands updateTimer to the UI thread because
            // views may only be touched there. The first run comes one second after scheduling.
            public void run() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Maps a tier to its threshold. For example, with 120 energy tiers 1 and 2 return true and
     * tier 3 returns false; any other tag returns false.
     */
    private boolean haveEnoughEnergy(int itemNumber)
    {
        switch (itemNumber)
        {
            case 1:
                return (mWonder.getEnergyCount() >= ENERGY_LEVEL_1);
            case 2:
                return (mWonder.getEnergyCount() >= ENERGY_LEVEL_2);
            case 3:
                return (mWonder.getEnergyCount() >= MAX_ENERGY);
        }
        return false;
    }

    /**
     * Checks the threshold again before acting, and an unknown item falls back to the tier 1 cost
     * of 50. collectEnergy receives the full current count, not needEnergy: starting tier 1 with
     * 120 energy passes 120.
     */
    private void actionCraft(int item)
    {
        int needEnergy = ENERGY_LEVEL_1;
        switch (item)
        {
            case 1:
                needEnergy = ENERGY_LEVEL_1;
                break;
            case 2:
                needEnergy = ENERGY_LEVEL_2;
                break;
            case 3:
                needEnergy = MAX_ENERGY;
                break;
        }

        int energy = mWonder.getEnergyCount();
        if (energy >= needEnergy)
        {
            mWonder.collectEnergy(energy);
            mWonder.activateCraft(item);
            
            LogManager.instance().logEvent("ww_start_craft", "itemId", item);
            
            updateDialog();
        }
    }
    
    /**
     * Only plays the click and dismisses; the dismiss listener does the cleanup.
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }
    
    /**
     * Energy is added only below the cap, and the sound plays only when applyEnergy returns true.
     * The window redraws in every case. As a field initializer, this listener already exists when
     * createLandScapeDialog attaches it.
     */
    private View.OnClickListener mAddEnergyButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(mWonder.getEnergyCount() < MAX_ENERGY &&
                    mWonder.applyEnergy())
                SoundSystem.playSound(R.raw.energy_applied);

            updateDialog();
        }
    };
    
       
    /**
     * Calls mWonder.update first so the craft state and energy read below are current. The whole
     * window is redrawn from that state.
     */
    private void updateDialog()
    {
        mWonder.update();
        
        boolean isWorking = mWonder.hasActiveCraft();

        String title = (isWorking) ? Game.getStringById("worldWonderWorking") : Game.getStringById("worldWonderDesc");

        // While crafting, the move container is hidden; this method never shows it again. When
        // idle, the move button closes the window and starts relocation through GLResourceHelper,
        // so the map call runs as a GL task.
        if (mWonder.hasActiveCraft())
            dialog().findViewById(R.id.move_button_container).setVisibility(View.GONE);
        else
           ((Button)dialog().findViewById(R.id.button_move))
                   .setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           dialog().dismiss();
                           GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
                               @Override
                               public void perform(GL10 gl) {
                                   ServiceLocator.getMap().getController().relocateBuildingBegan(mWonder);
                               }
                           });
                       }
                   });

        mTextView.setText(title);

        boolean maxEnergy = (MAX_ENERGY <= mWonder.getEnergyCount());
        int resGreyed1 = R.drawable.ww_plate_1_disable;
        int resGreyed2 = R.drawable.ww_plate_2_disable;
        int resGreyed3 = R.drawable.ww_plate_3_disable;
        int res1 = R.drawable.ww_plate_1;
        int res2 = R.drawable.ww_plate_2;
        int res3 = R.drawable.ww_plate_3;

        // During a craft the energy input is disabled and the bar reads empty. The active tier's
        // plate is in colour and pulses, while the other two are greyed.
        if (isWorking)
        {
            mProgressLayout.setOnClickListener(null);
            mProgressButton.setEnabled(false);
            mProgress.setProgress(0);

            int craft = mWonder.getmActiveCraft();
            switch (craft)
            {
                case 1:
                    try
                    {
                        mButton1.setBackgroundResource(res1);
                    }
                    catch (Exception e)
                    {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    // Passing 80 by 80 puts the scale pivot at the plate's centre, 40 dp on each
                    // axis.
                    mButton1.startAnimation(animation(80, 80));
                    mButton2.setBackgroundResource(resGreyed2);
                    mButton3.setBackgroundResource(resGreyed3);
                    break;
                case 2:
                    try
                    {
                        mButton2.setBackgroundResource(res2);
                    }
                    catch (Exception e)
                    {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    mButton1.setBackgroundResource(resGreyed1);
                    mButton3.setBackgroundResource(resGreyed3);
                    mButton2.startAnimation(animation(80, 80));
                    break;
                case 3:
                    try
                    {
                        mButton3.setBackgroundResource(res3);
                    }
                    catch (Exception e)
                    {
                        Log.e("WorldWonderWindow", "icon lost");
                    }
                    mButton1.setBackgroundResource(resGreyed1);
                    mButton2.setBackgroundResource(resGreyed2);
                    mButton3.startAnimation(animation(80, 80));
                    break;
            }
            setViewVisible(true);

            ((RelativeLayout)dialog().findViewById(R.id.bottom_layout)).setVisibility(View.VISIBLE);

            // The cost is read once per redraw and captured by the confirm listener, so the alert
            // charges the amount shown in the text.
            final int instantlyMoney = mWonder.craftInstantlyCompleteCost();
            ((TextView)dialog().findViewById(R.id.textView6)).setText(CCDirector.theApp.getString(R.string.worldWonderCraftInstantly, instantlyMoney));

            ((Button)dialog().findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    String message = CCDirector.theApp.getString(R.string.worldWonderName);
                    String text = CCDirector.theApp.getString(R.string.worldWonderCraftInstantlyDesc, instantlyMoney);
                    String ok = CCDirector.theApp.getString(R.string.buttonOkText);
                    String cancel = CCDirector.theApp.getString(R.string.buttonCancelText);
                    AlertLayer.showAlert(message, text, ok,
                            new AlertLayer.OnClickListener() {
                                public void onClick() {
                                    // canApplyMoney2 is given the negative amount to check that
                                    // the player can afford it. Only then is the money deducted,
                                    // the purchase logged, the craft finished and the window
                                    // closed.
                                    if (!ServiceLocator.getProfileState().canApplyMoney2(-instantlyMoney)) {
                                        WindowUtils.showNotEnoughMoneyAlert(1);
                                    } else {
                                        ServiceLocator.getProfileState().applyMoney2(-instantlyMoney);
                                        LogManager.instance().logEvent("egi", "type", "action", "cost", instantlyMoney, "itemId", "instantCraft");
                                        mWonder.instantlyCompleteCraft();
                                        dialog().dismiss();
                                    }
                                }
                            }, cancel, null);
                }
            });

        }
        else
        {
            // When idle, each plate turns coloured once its threshold is reached. For example, at
            // 100 energy plates 1 and 2 are coloured and plate 3 is greyed, and the bar stays
            // clickable until energy reaches 150.
            int energyCount = mWonder.getEnergyCount();
            int currentRes1;
            int currentRes2;
            int currentRes3;

            if(energyCount < ENERGY_LEVEL_1)
            {
                currentRes1 = resGreyed1;
            }
            else
            {
                currentRes1 = res1;
            }

            if(energyCount < ENERGY_LEVEL_2)
            {
                currentRes2 = resGreyed2;
            }
            else
            {
                currentRes2 = res2;
            }

            if(energyCount < MAX_ENERGY)
            {
                currentRes3 = resGreyed3;
            }
            else
            {
                currentRes3 = res3;
            }

            mButton1.setBackgroundResource(currentRes1);
            mButton2.setBackgroundResource(currentRes2);
            mButton3.setBackgroundResource(currentRes3);

            setViewVisible(false);

            if(!maxEnergy)
            {
                mProgressLayout.setOnClickListener(mAddEnergyButtonListener);
                mProgressButton.setEnabled(true);
            }
            else
            {
                mProgressLayout.setOnClickListener(null);
                mProgressButton.setEnabled(false);
            }

            mProgress.setProgress(energyCount);
        }
    }

    /**
     * Closes the window as soon as the building reports the craft complete. Otherwise the
     * countdown text changes only while a craft is active.
     */
    private void updateTimer()
    {
        mWonder.update();
        boolean isWorking = mWonder.hasActiveCraft();
        if(mWonder.isCraftComplete())
        {
            dialog().dismiss();
            return;
        }

        if (isWorking)
            mTimerTextView.setText(AndroidHelpers.timeStr(mWonder.timeToCraft()));
    }

    /**
     * Passing true shows the timer and palm layers and hides the ropes; passing false does the
     * opposite.
     */
    private void setViewVisible(boolean isVisible)
    {
        if (isVisible)
        {
            mLayoutRopes.setVisibility(View.GONE);
            mLayoutTimer.setVisibility(View.VISIBLE);
            mPalmOffset.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutRopes.setVisibility(View.VISIBLE);
            mLayoutTimer.setVisibility(View.GONE);
            mPalmOffset.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a pulse that scales from 1.05 to 1.0 over 250 ms and reverses forever. The pivot is
     * given in dp and converted to pixels: with width 80 and density 2, 80 / 2 * 2 puts it at 80
     * px.
     */
    private Animation animation(final int height, final int width) {
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        ScaleAnimation fade_out = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, (width / 2 * density), (height / 2 * density));
        fade_out.setInterpolator(new LinearInterpolator());
        fade_out.setRepeatCount(Animation.INFINITE);
        fade_out.setRepeatMode(Animation.REVERSE);
        fade_out.setDuration(250);

        return fade_out;
    }
}
