/*
 * Shows a modal window for a timed holiday event: a countdown, the buildings and resource amounts
 * the event requires, and a button that places the award building once every requirement is met. A
 * static show() guard lets only one window open at a time and builds it on the OpenGL view's
 * queue. createLandScapeDialog reads the event's plist form and fills the layout. It starts a
 * one-thread executor that ticks the countdown every second and registers a NotifyUpdateWindows
 * observer that rebuilds the resource rows. The dismiss listener stops the executor, removes the
 * observer and clears the static flags, so every exit path ends in dialog().dismiss().
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.Helpers;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.util.CheckFileSum;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.utils.PlistParser;

public class HolidayProgressWindow extends WindowDialog
{
    /**
     * Containers whose children are rebuilt from scratch by buildings() and resources() on each
     * call.
     */
    LinearLayout    buildings_buttons;
    LinearLayout    resources_buttons;

    /**
     * Filled from the plist's buttons section: building names, and resource maps of resource name
     * to required count.
     */
    ArrayList<String>       buildings;
    ArrayList<Object>       resources;

    private ScheduledThreadPoolExecutor mExecutor;
    private Params                      mParams;

    /**
     * mTimeEnd and mTimeStart come from the active event; mTime is their difference and is the
     * denominator of the colour percentage in updateTimer().
     */
    private long                        mTimeEnd;
    private long                        mTime;
    private long                        mTimeStart;

    /**
     * Remaining seconds, counted down by updateTimer() and clamped at zero.
     */
    private Long                        mTimer;
    private TextView                    mTimerView;

    private NotificationObserver    mNotifyUpdateWindowObserver;

    /**
     * Static, so shared across instances; showed blocks show() until a dismiss, cancel, failed
     * init or button action clears it.
     */
    private static boolean          isActive    = false;
    private static boolean          showed      = false;
    
    /**
     * Returns at once while a window is already showing, so repeated calls open one window;
     * construction is posted rather than run inline so the dialog is built on the view's thread.
     */
    public static void show(long time, String event) {
        if (showed)
        {
            return;
        }
        
        showed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            public void run()
            {
                new HolidayProgressWindow(time, event);
            }        
        });
    }   
    
    /**
     * Clears the guard after a failed dialog init; without this, show() would return early from
     * then on.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();

        showed = false;
    }
      
    @Override
    public void createLandScapeDialog() {
        
        // The event type keys both the active-event lookup and the plist path
        // config/event_forms/<event>.plist.
        String event = mParams.event;


        dialog().setContentView(R.layout.holiday_progress_view);

        dialog().setOnDismissListener(mDismissListener);
        dialog().setOnCancelListener(mCancelListener);
        dialog().setOnShowListener(mShowListener);

        // Any NotifyUpdateWindows message rebuilds only the resource rows, so counts update after
        // a purchase while the window is open; the dismiss listener removes this observer.
        mNotifyUpdateWindowObserver = new NotificationObserver("NotifyUpdateWindows")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                resources();
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindowObserver);

        TextView        titleView           = (TextView)dialog().findViewById(R.id.title);
        TextView        descriptionView     = (TextView)dialog().findViewById(R.id.event_description);
        ImageView       iconView            = (ImageView)dialog().findViewById(R.id.event_icon);        
        RelativeLayout  window_background   = (RelativeLayout)dialog().findViewById(R.id.mainwindow);
        ImageView       bottomImageView     = null;
        Button          info                = (Button)dialog().findViewById(R.id.info);

        buildings_buttons  = (LinearLayout)dialog().findViewById(R.id.linear_building);
        resources_buttons = (LinearLayout)dialog().findViewById(R.id.linear_resources);

        bottomImageView = (ImageView) dialog().findViewById(R.id.bottom_image);

        mTimerView = (TextView)dialog().findViewById(R.id.timerTextView);

        // mTimeStart is activationTime() divided by 1000, while timeEnd() is used as returned.
        mTimeStart = ServiceLocator.getEvents().getActiveEventByType(event).activationTime()/1000;
        mTimeEnd = ServiceLocator.getEvents().getActiveEventByType(event).timeEnd();
        mTime    = mTimeEnd - mTimeStart;

        // The timer starts from the caller's time, not from the event's end. updateTimer() is
        // called once here, so it shows that value minus one before the first scheduled tick.
        mTimer = mParams.time;
        updateTimer();
        
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // The first tick runs after 1000 ms and then every 1000 ms on the executor's own thread,
        // which is why updateTimer() posts all view changes to the UI thread.
        mExecutor.scheduleAtFixedRate(new Runnable() {
                                          @Override
                                          public void run() {
                                              updateTimer();
                                          }
                                      },
                1000, 1000, TimeUnit.MILLISECONDS);


        // load plist
        String config = String.format("config/event_forms/%s.plist", event);
        CheckFileSum fp = new CheckFileSum(config, 0);
        InputStream plainIs = fp.getInputStream();
        HashMap<String, Object>root = new HashMap<String, Object>();
        // Expected plist layout: an interface map (icon, background, title, text, optional
        // bottom_image), a buttons map (buildings list, resources list) and an award string.
        root = PlistParser.parse(plainIs);

        HashMap<String, Object>interfaceForm   = new HashMap<String, Object>();
        HashMap <String, Object> buttons                = new HashMap<String, Object>();

        interfaceForm = (HashMap)root.get("interface");
        buttons       = (HashMap)root.get("buttons");
        
        buildings = (ArrayList)buttons.get("buildings");
        resources = (ArrayList)buttons.get("resources");
        
        String pName = CCDirector.theApp.getPackageName();
        int viewId = 0;

        String icon         = (String)interfaceForm.get("icon");
        String bg           = (String)interfaceForm.get("background");
        String title        = (String)interfaceForm.get("title");
        String text         = (String)interfaceForm.get("text");

        // title and text are string ids resolved through Game.getStringById, not display text.
        titleView.setText(Game.getStringById(title));
        descriptionView.setText(Game.getStringById(text));
        
        // Opening the window marks a new event as seen and notifies the event service once; later
        // openings find isNew false and skip the notification.
        Event ev = ServiceLocator.getEvents().getActiveEventByType(event);
        if(ev != null)
        {
            if(ev.isNew() == true)
            {
                ev.setIsNew(false);
                ServiceLocator.getEvents().notifyEvents();
            }
        }
        
        Bitmap ava = null;
        try
        {
            // Each image step has its own try block, so a missing icon, background or bottom image
            // is logged and the rest of the window still builds.
            ava = ServiceLocator.getContentService().getImage(icon);
            iconView.setImageBitmap(ava);
        } 
        catch (Exception e) {Log.e("HolidayProgressWidow", "lost icon");}
       
        try
        {
            // The background name is looked up as a drawable in the app package.
            viewId = CCDirector.theApp.getResources().getIdentifier(bg, "drawable", pName);
            window_background.setBackgroundResource(viewId);
        } 
        catch (Exception e) {Log.e("HolidayProgressWidow", "lost background");}
        
        try
        {
            String bottomImageName = (String)interfaceForm.get("bottom_image");
            // The bottom image is optional: the view changes only when the key exists and resolves
            // to a non-zero drawable id.
            if (bottomImageName != null)
            {
                viewId = CCDirector.theApp.getResources().getIdentifier(bottomImageName, "drawable", pName);
                if (viewId != 0)
                {
                    bottomImageView.setImageResource(viewId);
                    bottomImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e) {Log.e("HolidayProgressWidow", "lost bottom image");}

        // The award name is used both as the info window key and as the building placed by the
        // create button.
        final String award = (String)root.get("award");
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoWindow.show(award, true);
            }
        });

        // Place the award building once the event is done
        final Button create = (Button)dialog().findViewById(R.id.build_event_buiding);
        create.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When every requirement holds and the award can be constructed, it hides the shop
                // and starts placement of the award. Otherwise it shows an alert whose text id is
                // the event name plus EventNotDone, e.g. event "snow" gives "snowEventNotDone".
                // The window is dismissed in both cases.
                if(done()) {
                    if (ServiceLocator.getMap().getController().canConstructBuildingByName(award)) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", null, award);
                    }
                } else {
                    AlertLayer.showAlert(Game.getStringById(title), Game.getStringById(String.format("%sEventNotDone", event)), CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText), null);
                }
                dialog().dismiss();
                showed = false;
            }
        });

        final Button cancel = (Button)dialog().findViewById(R.id.cancel_event_button);
        cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        });

        // Resource rows are built before building rows; both need the lists loaded from the plist
        // above.
        resources();
        buildings();

        dialog().show();
    }

    /**
     * Every close path ends here: it stops the countdown thread, clears both static flags, removes
     * the update observer and discards the window.
     */
    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener(){
        @Override
        public void onDismiss(DialogInterface dialog) {
            try {
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showed = false;
            isActive = false;
            NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindowObserver);
            discard();
        }
    };

    /**
     * Cancel only resets the flags; cleanup is left to the dismiss listener.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showed = false;
            isActive = false;
        }
    };

    private DialogInterface.OnShowListener mShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            appear();
        }
    };

    public HolidayProgressWindow(long time, String event)
    {
        super();

        // mParams must be set before createDialog() so that dialog-building code such as
        // createLandScapeDialog can read the time and event.
        mParams = new Params(time, event);

        createDialog();
    }

    /**
     * Builds one row per required building. A positive count_total_<name> counter marks it owned,
     * with the _enable icon, green status and bought text; otherwise it shows the _disable icon,
     * red status and buy text.
     */
    private void buildings()
    {
        LayoutInflater inflater_buildings = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService("layout_inflater");
        int viewId = 0;

        buildings_buttons.removeAllViews();
        
        Bitmap ava = null;
        String pName = CCDirector.theApp.getPackageName();

        // The click listener opens the building's info window through actionBuy, with the building
        // name as the key.
        for(final String building: buildings)
        {
            final View itemView = inflater_buildings.inflate(R.layout.building_button, buildings_buttons, false);
              
            final ImageView imageB = (ImageView)itemView.findViewById(R.id.image_building);
            final TextView status_b = (TextView)itemView.findViewById(R.id.status_building);
            final TextView title_b = (TextView)itemView.findViewById(R.id.title_building);
            final ImageButton buttonB = (ImageButton)itemView.findViewById(R.id.button_buy_building);
            
            try 
            {
               
                if (AchievementsLogic.sharedLogic().valueForCounter("count_total_"+building) > 0)
                {
                    ava = ServiceLocator.getContentService().getImage("event_building_icons/"+building+"_enable.png");
                    status_b.setTextColor(Color.argb(255, 0, 153, 0));
                    status_b.setText(CCDirector.theApp.getResources().getString(R.string.buttonBuyedText));
                    buttonB.setClickable(false);
                }
                else
                {
                    ava = ServiceLocator.getContentService().getImage("event_building_icons/"+building+"_disable.png");
                    status_b.setTextColor(Color.argb(255, 153, 0, 0));
                    status_b.setText(CCDirector.theApp.getResources().getString(R.string.buttonBuyText));
                }
                
                imageB.setImageBitmap(ava);
            } catch (Exception e) {e.printStackTrace();}
            
            // Each building name must also be a string resource name, since its title comes from
            // getIdentifier on the string type.
            viewId = CCDirector.theApp.getResources().getIdentifier(building, "string", pName);
            String itemName = CCDirector.theApp.getResources().getString(viewId);
               
            title_b.setText(itemName);
            buttonB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionBuy(building);
                }
            });
            
            buildings_buttons.addView(itemView);

        }
    }

    /**
     * Returns the keys of collectList that appear as a name in StaticInfo.resourcesPrice(). Order
     * follows collectList's key iteration, and a name that appears twice in the price list is
     * added twice.
     */
    private ArrayList<String> sortByDifficulty( HashMap<String, Object>  collectList)
    {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> resourcesPrice = StaticInfo.resourcesPrice();

        for (String name: collectList.keySet())
        {
            for (int i=0; i<resourcesPrice.size(); i++)
            {
                HashMap<String, Object>elem  = (HashMap)resourcesPrice.get(i);
                if (((String)elem.get("name")).equals(name))
                {
                    names.add(name);
                }
            }
        }

        return names;
    }

    /**
     * Rebuilds the resource rows from the stored plist maps against the player's current counts.
     * It runs on creation and on every NotifyUpdateWindows message.
     */
    private void resources()
    {
        LayoutInflater inflater_builds = (LayoutInflater)CCDirector.sharedDirector().getActivity().getSystemService("layout_inflater");
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        resources_buttons.removeAllViews();

        Bitmap ava = null;

        for (int i=0; i<resources.size(); i++ )
        {       
            HashMap <String, Object> elem =  (HashMap<String, Object>)resources.get(i);
            Set keys = elem.keySet();
            for (Object tmp: keys )
            {
                final String purch = (String)tmp;
                final int count = (int)elem.get(purch);

                // Entries that require zero get no row.
                if (count == 0) {continue;}

                final View itemView = inflater_builds.inflate(R.layout.resources_button_2, resources_buttons, false);
                
                ImageButton buttonB = (ImageButton)itemView.findViewById(R.id.button_buy_building);
                ImageView imageB = (ImageView)itemView.findViewById(R.id.image_resources);
                TextView title = (TextView)itemView.findViewById(R.id.title_resources);
                TextView status = (TextView)itemView.findViewById(R.id.count);


                int viewId = 0;
                ava = ServiceLocator.getContentService().getImage("icons/"+resourceManager.resourceIconLarge(purch));
                imageB.setImageBitmap(ava);
                String itemName = Game.getStringById(resourceManager.resourceNameId(purch));

                viewId = CCDirector.theApp.getResources().getIdentifier(resourceManager.resourceNameId(purch), "string", CCDirector.theApp.getPackageName());
                title.setText(itemName);
                
                String itemStatus;
                int val = (int)resourceManager.resourceCount(purch);
                
                // Example: having 3 of a required 10 shows "3/10" in red. Having 10 or more shows
                // the collected text in green.
                if (val < count)
                {
                    itemStatus = ""+val+"/"+count;
                    status.setTextColor(Color.argb(255, 220, 20, 60));
                
                }
                else
                {
                    itemStatus = CCDirector.theApp.getResources().getString(R.string.resource_collected);
                    status.setTextColor(Color.argb(255, 0, 153, 0));
                }
                
                status.setText(itemStatus);
                
                // A buy listener is attached only when there is a shortfall: 10 required and 3
                // held gives count_res 7, passed to buyResource. A met requirement leaves the
                // button without a listener.
                final int count_res = count - val;
                if (count_res > 0)
                {
                    buttonB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buyResource(purch, count_res);
                        }
                    });
                }

                resources_buttons.addView(itemView);

           }        
        } 
     }

    /**
     * Shared close path for the cancel button and timer expiry; dismissing triggers the dismiss
     * listener's cleanup.
     */
    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
        showed = false;
    }

    private void actionBuy(String value)
    {
        SoundSystem.playSound(R.raw.mouse_click);
        InfoWindow.show(value, false);
        dialog().dismiss();
        showed = false;
    }

    /**
     * Caps the purchase at what the player can afford at the resource's money cost. A shortfall of
     * 7 with an affordable maximum of 4 opens the slider with 4. The capped count is passed as
     * both slider arguments.
     */
    private void buyResource(String item, int count)
    {
        int price = StaticInfo.getResourceMoney2Cost(item);
        int placeInBulkMax = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);

        if( count > placeInBulkMax){
            count = placeInBulkMax;
        }

        SliderWindow.show(item, price, count, count);
    }

    /**
     * All requirements are combined with AND, so one shortfall or one unbuilt building makes the
     * result false. With empty lists the result stays true.
     */
    private boolean done()
    {
        boolean result = true;
        
        ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();
        for (int i=0; i<resources.size(); i++)
        {
            HashMap    elem      = (HashMap)resources.get(i);
            Set keys = elem.keySet();
            for (Object key: keys)
            {
                String      name    = (String)key;
                int count   = (Integer)elem.get(name);
                int val = (int)resourceManager.resourceCount(name);
                // Each resource counts as met when the held count is at least the required count;
                // the resource rows use the same comparison for their green state.
                result  &= (val >= count);
            }
        }
        
        AchievementsLogic al = AchievementsLogic.sharedLogic();
        for(String elem : buildings)
        {
            // A building counts as done once its count_total_ counter is above zero, the same test
            // buildings() uses for the owned state.
            result &= (al.valueForCounter(String.format("count_total_%s", elem)) > 0);
        }
        
        return result;
    }

    private void updateTimer()
    {
        // Runs on the calling thread for the first call and on the executor thread afterwards. The
        // decrement happens before the zero check, so a start value of 1 closes the window on its
        // first call.
        --mTimer;
        mTimer = Math.max(mTimer,0);
        if(mTimer == 0)
        {
            // Expiry stops the executor and closes the window on the UI thread; the early return
            // skips the display update.
            CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        mExecutor.shutdownNow();
                        mExecutor = null;
                        actionCancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return;
        }
        long currentTime = System.currentTimeMillis()/1000;
        // Share of the event's span still remaining, as a percentage: 50 seconds left of a 1000
        // second span gives 5.0, which selects the red colour.
        double percentTime = ((double)(mTimeEnd - currentTime)) / ((double)mTime) * 100;

        ColorStateList CSL;
        CSL = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        if (percentTime > 40.0)
        {
            // green
            CSL = ColorStateList.valueOf(Color.parseColor("#30D451"));
        }
        else if (percentTime <= 40.0 && percentTime > 10.0)
        {
            // yellow
            CSL = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }
        else if (percentTime <= 10.0)
        {
            // red
            CSL = ColorStateList.valueOf(Color.parseColor("#ec3a36"));
        }

        // An event with no end time always uses the yellow colour, overriding the percentage
        // choice.
        if (mTimeEnd == 0)
        {
            CSL = ColorStateList.valueOf(Color.parseColor("#FFFF00"));
        }

        String timerValue = (AndroidHelpers.timeStr(((int)((long)mTimer))));
        // Values above 86400 seconds, one day, are formatted with Helpers.timeStr and its true
        // flag instead of AndroidHelpers.timeStr.
        if (mTimer > 86400)
        {
            timerValue = (Helpers.timeStr(((int)((long)mTimer)), true));
        }

        // Text and colour are copied into final locals so the posted UI-thread runnable uses the
        // values computed on this tick.
        final String text = timerValue;
        final ColorStateList color = CSL;

        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mTimerView.setText(text);
                mTimerView.setTextColor(color);
            }
        });
    }

    /**
     * Holds the constructor arguments until dialog creation reads them.
     */
    private class Params
    {
        public long time;
        public String event;

        public Params(long time, String event)
        {
            this.time = time;
            this.event = event;
        }
    }
}
