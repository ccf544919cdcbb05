/*
 * Lists the buffs available for a given type, each in a row whose button text shows either a hire
 * label or the time left on an active buff. show blocks touches, pauses the director and posts
 * construction to the UI thread. The dialog then builds one row per buff in level order, recording
 * each row's text view in mBuffTextView and the indexes of active rows in mInProgress. A
 * single-thread executor ticks once a second and posts updateTimer to the UI thread, which
 * refreshes the countdowns. Dismissal runs onDialogDismiss on the rendering thread, which stops
 * the executor, resumes the director and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.BuffsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class BuffWindow extends WindowDialog
{
    private static boolean showed = false;

    private Params mParams;
    /**
     * One single-entry map per row, in row order: buff name to that row's button text view.
     * updateTimer indexes it with the row numbers stored in mInProgress, so rows must be added in
     * the same order as their indexes.
     */
    private ArrayList<HashMap<String,Object>> mBuffTextView = new ArrayList<HashMap<String,Object>>();
    /**
     * Row indexes whose buff still had time left; updateTimer removes an index once its countdown
     * reaches zero.
     */
    private HashSet<Integer> mInProgress = new HashSet<Integer>();
    private LinearLayout mBuffsLayout;
    private ScheduledThreadPoolExecutor mExecutor;
    private BuffsManager mBuffManager = ServiceLocator.getProfileState().getBuffsManager();

    private BuffWindow(String type)
    {
        mParams = new Params(type);
        createDialog();
    }

    public static void show(final String _type)
    {
        if (showed) {
            return;
        }

        showed = true;
        // Touches and the director are stopped before the dialog exists, and are restored in
        // onDialogDismiss, or by Window.initDialogFail if the dialog cannot be built.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                new BuffWindow(_type);
            }
        });
    }

    /**
     * Orders rows by the last character of each buff name, read as a number: for "speed_1" against
     * "speed_2", 1 < 2 returns -1, so "speed_1" sorts first.
     */
    private void sort(ArrayList<HashMap<String,Object>> $buffs)
    {
        final Comparator<HashMap<String, Object>> comparator = new Comparator<HashMap<String, Object>>()
        {
            @Override
            public int compare(HashMap<String, Object> $left, HashMap<String, Object> $right)
            {
                // Each element holds exactly one entry, so the first key is the buff name.
                String $leftName = $left.keySet().toArray()[0].toString();
                String $rightName = $right.keySet().toArray()[0].toString();
                String $leftLevel = $leftName.substring($leftName.length() - 1, $leftName.length());
                String $rightLevel = $rightName.substring($rightName.length() - 1, $rightName.length());
                int $left_i = AndroidHelpers.getIntValue($leftLevel);
                int $right_i = AndroidHelpers.getIntValue($rightLevel);

                return $left_i < $right_i ? -1 : 0;
            }
        };

        Collections.sort($buffs, comparator);
    }

    /**
     * Inflates one row, fills its title and description from the resource manager, and registers
     * its button text in mBuffTextView under index buff_index.
     */
    private View constractView(String $buffName, int buff_index)
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout $relativeView = (RelativeLayout)inflater.inflate(R.layout.buff_item_cell, null, false);

        ImageView buff_icon = (ImageView)$relativeView.findViewById(R.id.icon);
        TextView buff_title = (TextView)$relativeView.findViewById(R.id.titleTextView);
        TextView buff_desc = (TextView)$relativeView.findViewById(R.id.descTextView);
        TextView buff_apply_text = (TextView)$relativeView.findViewById(R.id.applyButtonText);

        buff_title.setText(ServiceLocator.getProfileState().getResourceManager().resourceName($buffName));
        buff_desc.setText(ServiceLocator.getProfileState().getResourceManager().getResourceDescription($buffName));


        buff_apply_text.setText(Game.getStringById(R.string.butHireText));
        ServiceLocator.getProfileState().getResourceManager().getBuffs($buffName);
        long timeEnd = mBuffManager.getTimeEnd($buffName);
        // Times are compared in whole seconds; for example, with timeEnd 1000 and the clock at 940
        // seconds, the button shows the text for 60 seconds left and the row is marked in
        // progress.
        if(timeEnd > System.currentTimeMillis() / 1000)
        {
            int hour = (int)(timeEnd - System.currentTimeMillis() / 1000);
            buff_apply_text.setText(Helpers.timeStrSecond(hour));
            mInProgress.add(buff_index);
        }

        HashMap<String,Object> hm = new HashMap<String, Object>();
        hm.put($buffName, buff_apply_text);
        mBuffTextView.add(hm);

        return $relativeView;
    }

    /**
     * Touch dispatch is re-enabled before the guard, so it is restored even on a repeated call;
     * the executor shutdown, director resume and discard run only once.
     */
    private void onDialogDismiss()
    {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        if (!showed) {
            return;
        }

        showed = false;
        shutdownExecutor();
        CCDirector.sharedDirector().resume();
        discard();
    }

    private void shutdownExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * For each active row, this recomputes the seconds left from the buff manager; it shows the
     * countdown while the value is positive and the hire label once it reaches zero or less.
     */
    private void updateTimer()
    {
        ArrayList<Integer> $rem = new ArrayList<Integer>();

        for(int i : mInProgress)
        {
            HashMap<String,Object> $hm = mBuffTextView.get(i);
            String buff_name = $hm.keySet().toArray()[0].toString();
            TextView buff_apply_text = (TextView)$hm.get(buff_name);

            long timeEnd = mBuffManager.getTimeEnd(buff_name);
            int timeleft = (int)(timeEnd - System.currentTimeMillis() / 1000);
            if (timeleft > 0)
            {
                buff_apply_text.setText(Helpers.timeStrSecond(timeleft));
            } else {
                buff_apply_text.setText(Game.getStringById(R.string.butHireText));
                $rem.add(i);
            }
        }

        // Removals are collected first and applied after the loop, because removing from
        // mInProgress while iterating it would throw ConcurrentModificationException.
        for(int a : $rem)
            mInProgress.remove(a);
    }

    public void createLandScapeDialog() {
        String type = mParams._type;

        dialog().setContentView(R.layout.buff_window);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Teardown is queued onto the rendering thread, where onDialogDismiss resumes the
                // director.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                {
                    public void run() {
                        onDialogDismiss();
                    }
                });
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });


        ((Button)dialog().findViewById(R.id.button_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);
                 // Cancelling a dialog also dismisses it, so both buttons end in the dismiss
                 // listener and onDialogDismiss.
                 dialog().cancel();
            }
        });

        Button btn = (Button)dialog().findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                 SoundSystem.playSound(R.raw.mouse_click);
                 dialog().cancel();
            }
        });

        mBuffsLayout = (LinearLayout)dialog().findViewById(R.id.buffsLayout);
        HashMap<String, Object> buffs = ServiceLocator.getProfileState().getResourceManager().getBuffsNameForParam(type);

        Set<String> buffScr = buffs.keySet();
        ArrayList<HashMap<String,Object>> $arr = new ArrayList<HashMap<String,Object>>();

        // Each buff is wrapped in its own single-entry map so the list can be sorted, because the
        // key order of the buffs map gives no defined order.
        for(String s: buffScr)
        {
            HashMap<String, Object> buffInfo = (HashMap<String,Object>) buffs.get(s);

            HashMap<String,Object> obj = new HashMap<String, Object>();
            obj.put(s, buffInfo);
            $arr.add(obj);
        }

        sort($arr);
        for(int i = 0; i < $arr.size(); ++i)
        {
            String buff = $arr.get(i).keySet().toArray()[0].toString();
            mBuffsLayout.addView(constractView(buff, i));
        }

        // The first tick comes after one second, then one every second; the task only posts
        // updateTimer, so the views are touched on the UI thread rather than on the executor
        // thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
                    public void run() {
                        updateTimer();
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);

        dialog().show();
    }

    /**
     * Resets the flag on build failure; super.initDialogFail restores the touch dispatch and
     * director pause set in show.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    private class Params {
        public String _type;

        public Params(String type) {
            this._type = type;
        }
    }
}
