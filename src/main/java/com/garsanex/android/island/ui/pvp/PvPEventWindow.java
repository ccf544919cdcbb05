/*
 * Shows the PvP event dialog for one arena type. The avatar, building name, texts and three chest
 * previews come from the static PvP config under that type, and a SimpleTimer counts down the
 * given time. The static show() uses a shared showed flag to allow only one window, pauses the
 * game scene and posts construction to the GL view. When the timer reaches zero the dialog
 * dismisses itself. Dismissal removes the timer, plays a click, clears the flag and discards the
 * window.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SimpleTimer;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.pvp.PvPManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BonusChestInfoWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class PvPEventWindow extends WindowDialog {
    /**
     * Static guard shared by all instances; cleared by initDialogFail or on dismissal.
     */
    private static boolean showed = false;
    private TextView mTimerTxt;
    private Params mParams;
    /**
     * Volatile because the field is read inside runnables posted to the UI thread.
     */
    private volatile SimpleTimer mTimer;

    public static void show(final String _pvpArenaType, final int time)
    {
        if ( showed )
            return;

        showed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {

            public void run() {
                new PvPEventWindow(_pvpArenaType, time);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    public void createLandScapeDialog()
    {
        final String _pvpArenaType = mParams._pvpArenaType;
        dialog().setContentView(R.layout.pvp_event_view);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                OnDismissListener();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // The timer text view must be looked up before setupTimer, whose updates write to it.
        mTimerTxt = (TextView) dialog().findViewById(R.id.timerView);

        setupTimer(mParams.time);

        // Reads "building_name" at the top level and "event_window" with title, text1, text2,
        // avatar and addition_building_text. String.valueOf turns a missing key into the text
        // "null", which is then passed to Game.getStringById.
        HashMap <String, HashMap<String,Object>> pvp = (HashMap)StaticInfo.instance().getPvP();
        HashMap<String, Object> pvp_data = pvp.get(_pvpArenaType);
        HashMap<String, String> event_window = (HashMap<String, String>)pvp_data.get("event_window");
        final String building = String.valueOf(pvp_data.get("building_name"));
        final String title = String.valueOf(event_window.get("title"));
        final String text1 = String.valueOf(event_window.get("text1"));
        final String text2 = String.valueOf(event_window.get("text2"));
        final String avatar = String.valueOf(event_window.get("avatar"));
        final HashMap<String,String> windowConfig = event_window;

        ImageView avatarImage = (ImageView) dialog().findViewById(R.id.avatarImage);
        ImageView avatarGlassImage = (ImageView) dialog().findViewById(R.id.avatarGlassImage);

        // Each image load has its own try block, so a failure is printed and leaves the other
        // image and the rest of the dialog intact.
        try {
            avatarGlassImage.setImageBitmap(ServiceLocator.getContentService().getImage("glassAvatar.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            avatarImage.setImageBitmap(ServiceLocator.getContentService().getImage(avatar + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView underAvatarText = (TextView) dialog().findViewById(R.id.underAvaterTxt);
        TextView titleView = (TextView) dialog().findViewById(R.id.titleView);
        TextView pvp_desc_text_1 = (TextView) dialog().findViewById(R.id.pvp_desc_text_1);
        TextView pvp_desc_text_2 = (TextView) dialog().findViewById(R.id.pvp_desc_text_2);

        titleView.setText(Game.getStringById(title));
        underAvatarText.setText(Game.getStringById(building));
        pvp_desc_text_1.setText(Game.getStringById(text1));
        pvp_desc_text_2.setText(Game.getStringById(text2));

        Button closeButton = (Button) dialog().findViewById(R.id.closeButton);
        Button infoButton = (Button) dialog().findViewById(R.id.infoButton);
        Button but_firstBut = (Button) dialog().findViewById(R.id.but_first);

        closeButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // Closes this window first, then opens an info window titled with the building name and
        // showing the config's extra building text.
        but_firstBut.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View view) {
                dialog().dismiss();
                String text = Game.getStringById(String.valueOf(windowConfig.get("addition_building_text")));
                InfoWindow.show(building,false, null, null,text, false,false,false,null,null,null,null);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // The FAQ page name comes from PvPManager for this arena type, with ".html"
                // appended.
                BossFaqWindow.show(PvPManager.getPvPFAQ(_pvpArenaType)+".html");
            }
        });

        // Glass 3, 2 and 1 map to the bronze, silver and gold chests.
        ImageView chest_glass_3 = (ImageView) dialog().findViewById(R.id.chest_glass_3);
        ImageView chest_glass_2 = (ImageView) dialog().findViewById(R.id.chest_glass_2);
        ImageView chest_glass_1 = (ImageView) dialog().findViewById(R.id.chest_glass_1);

        chest_glass_3.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                showChest(_pvpArenaType, "bronze");
            }
        });

        chest_glass_2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                showChest(_pvpArenaType, "silver");
            }
        });

        chest_glass_1.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                showChest(_pvpArenaType, "gold");
            }
        });

        dialog().show();
    }

    public PvPEventWindow(String pvpArenaType, int time) {
        mParams = new Params(pvpArenaType, time);
        createDialog();
    }

    /**
     * The first argument is the arena type. Example: arena "a" with type "gold" reads the strings
     * "pvp_a_gold_chest_title" and "pvp_a_gold_chest_desc", the icon
     * "icons/resources/pvp_chest_gold.png" and the awards of resource "pvp_a_gold_chest".
     */
    private void showChest(String pvpManager, String type)
    {
        String title = Game.getStringById("pvp_"+pvpManager+"_"+type +"_chest_title");
        String desc = Game.getStringById("pvp_"+pvpManager+"_"+type +"_chest_desc");
        String icon = "icons/resources/pvp_chest_"+type+".png";
        ArrayList ar = ((ArrayList)ServiceLocator.getProfileState().getResourceManager().getResourceInfo("pvp_"+pvpManager+"_"+type +"_chest").get("possible_award"));

        SoundSystem.playSound(R.raw.mouse_click);

        BonusChestInfoWindow.show(title,desc,icon,ar);
    }

    /**
     * Runs on every dismissal, including the one the timer triggers at zero, so the timer is
     * removed before discard.
     */
    private void OnDismissListener()
    {
            if ( mTimer != null )
            mTimer.remove();
        SoundSystem.playSound(R.raw.mouse_click);
        showed = false;
        discard();
    }

    private void setupTimer(int time)
    {
        // Each tick is forwarded to the UI thread. At zero the dialog is dismissed, and the label
        // is still updated in the same run.
        mTimer = new SimpleTimer(time, true, new SimpleTimer.TimerUpdateListener(){
            @Override
            public void onTimerUpdate() {
                CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable(){
                    public void run() {
                        if ( mTimer != null ){
                            if(mTimer.getTimer() == 0) {
                                dialog().dismiss();
                            }
                            String timeString = mTimer.toString();
                            mTimerTxt.setText(timeString);
                        }
                    }
                });
            }

            // Cancel needs no action here.
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Carries the arena type and start time from the constructor to createLandScapeDialog.
     */
    private class Params
    {
        public int time;
        public String _pvpArenaType;

        public Params (String pvpArenaType,  int time)
        {
            this._pvpArenaType = pvpArenaType;
            this.time = time;
        }
    }
}
