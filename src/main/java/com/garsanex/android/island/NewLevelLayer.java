/*
 * Shows the level-up window: the new level, the two money rewards, up to four newly available
 * buildings or a region, an optional social post button and, during the tutorial, an arrow and
 * annotation. showNewLevel sets the static showed flag and posts construction to the UI thread.
 * The constructor stores the arguments in Params, and each orientation callback picks a layout and
 * calls makeDialog, which rebuilds all views, listeners and notification observers. Dismissing the
 * window removes those observers, may open a JustForWindow sale offer, and queues the reset of
 * showed so the next level-up can open a window.
 */
package com.garsanex.android.island;

import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.services.MapObjectInfoService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialHelper;
import com.garsanex.android.island.ui.JustForWindow;
import com.garsanex.android.island.ui.SocPostNode;
import com.garsanex.android.island.ui.TutorialArrow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.util.CheckFileSum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;
import org.cocos2d.utils.PlistParser;

public class NewLevelLayer extends WindowDialog {
    /**
     * Static guard shared by every instance, so only one level-up window exists at a time;
     * showNewLevel sets it, and it is cleared on dismiss or when dialog creation fails.
     */
    private static boolean showed = false;
    private int mLevel;
    /**
     * Parsed rows of the level plist, indexed by level minus one; reread on each makeDialog and
     * used again by needJustForSaleWindow after dismiss.
     */
    private ArrayList<Object> mNewLevelData;
    /**
     * Created only once the tutorial is over, so it stays null during the tutorial; updateView,
     * the post button and the dismiss handler all check for null.
     */
    private SocPostNode socialNode;
    /**
     * Screen density, used to turn the fixed 60 arrow offset into pixels, e.g. density 2 gives 120
     * px.
     */
    float density;
    int mLayout;
    private Params mParams;

    NotificationObserver  fbRegisteredObserver;
    private NotificationObserver mNotifyTutorStepChange;
    private NotificationObserver updateObserver;
    /**
     * Private; instances come only from showNewLevel, which keeps the showed guard in force.
     */
    private NewLevelLayer(int level, long money1, long money2)
    {
        density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
        mLayout = R.layout.level_up_view;
        mParams = new Params(level, money1, money2);

        createDialog();
    }

    public static void setShowed(boolean showed) {
        NewLevelLayer.showed = showed;
    }

    /**
     * Returns at once if a window is already open. During the tutorial it clears the map arrow and
     * the shop highlight first. Construction is posted to the OpenGL view, so the views are built
     * on the UI thread rather than on the caller's thread.
     */
    public static void showNewLevel(final int level, final long money1, final long money2)
    {
        if(showed)
            return;
        showed = true;
        if(!TutorialController.sharedController().isOver())
        {
            ServiceLocator.getMap().removeArrow();
            MainScene.instance().getMainPanel().highlightShop(false);
        }
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new NewLevelLayer(level, money1, money2);
            }
        });
    }

    /**
     * Inflates with attachToRoot false and then adds the cell itself, so the cell keeps the layout
     * params of its parent. If the icon fails to decode, the stack trace is printed and the cell
     * is kept without an image.
     */
    private void addCell(LinearLayout unlockedLayout, String iconPack, String name)
    {
        LayoutInflater ltInflater = (LayoutInflater) CCDirector.theApp.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View cell = ltInflater.inflate(R.layout.level_up_cell, unlockedLayout, false);
        unlockedLayout.addView(cell);

        TextView tv = (TextView) cell.findViewById(R.id.label_name);
        tv.setText(name);

        ImageView imageView = (ImageView) cell.findViewById(R.id.image);
        try
        {
            imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(iconPack)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void createPortraitDialog() {
        mLayout = R.layout.level_up_view_port;
        makeDialog();
    }

    @Override
    public void createLandScapeDialog() {
        mLayout = R.layout.level_up_view;
        makeDialog();
    }

    /**
     * Rebuilds the whole window from mParams, so calling it again on an orientation change gives
     * the same content in the new layout.
     */
    private void makeDialog() {
        int level = mParams.level;
        long money1 = mParams.money1;
        long money2 = mParams.money2;
        // makeDialog runs for each orientation. Every call removes the observers of the previous
        // call before registering new ones, and the last set is removed on dismiss.
        if(updateObserver != null)
            NotificationCenter.defaultCenter().removeObserver(updateObserver);
        if(mNotifyTutorStepChange != null)
            NotificationCenter.defaultCenter().removeObserver(mNotifyTutorStepChange);
        if(fbRegisteredObserver != null)
            NotificationCenter.defaultCenter().removeObserver(fbRegisteredObserver);
        // Rechecks the border line whenever a NotifyUpdateWindows message arrives while the window
        // is open.
        updateObserver = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object data) {
                updateView();
            }
        };
        NotificationCenter.defaultCenter().addObserver(updateObserver);
        mNotifyTutorStepChange = new NotificationObserver("NotifyTutorialStepChanged") {
            @Override
            public void onMessage(Object sender, Object data) {
            }
        };

        NotificationCenter.defaultCenter().addObserver(mNotifyTutorStepChange);


        // Replaces every view, so every findViewById lookup and listener below must be redone on
        // each call.
        dialog().setContentView(mLayout);

        mLevel = level;
        if(TutorialController.sharedController().isOver())
        {
            // The social node gets half of money1, rounded down and cast to int; e.g. money1 101
            // gives 50, and a money1 of zero or less gives 0.
            long moneyMax = money1 > 0 ? money1 / 2 : 0;
            SocPostNode soc = new SocPostNode(dialog(), (int)moneyMax, money1, money2);
            socialNode = soc;
        }
        ((TextView)dialog().findViewById(R.id.lvltxt)).setText(""+level);
        
        RelativeLayout layout_money1 = (RelativeLayout)dialog().findViewById(R.id.layout_money1);
        TextView text_money1 = (TextView)dialog().findViewById(R.id.text_money1);
        RelativeLayout layout_money2 = (RelativeLayout)dialog().findViewById(R.id.layout_money2);
        TextView text_money2 = (TextView)dialog().findViewById(R.id.text_money2);
        // A reward row is shown only for a positive amount; zero or negative hides it with GONE,
        // so it takes no space.
        if(money1 > 0)
        {
        	layout_money1.setVisibility(View.VISIBLE);
        	text_money1.setText(""+money1);
        }
        else
        	layout_money1.setVisibility(View.GONE);
        
        if(money2 > 0)
        {
        	layout_money2.setVisibility(View.VISIBLE);
        	text_money2.setText(""+money2);
        }
        else
        	layout_money2.setVisibility(View.GONE);


        ArrayList<String> unlocked = new ArrayList<String>(4);
        final CheckFileSum fs = new CheckFileSum("config/new_level_data.plist", 0);
        // The plist root is an array of per-level dictionaries.
        mNewLevelData = PlistParser.parseArray(fs.getInputStream());
        HashMap lvlInfo;
        // Levels are 1-based, so level 1 reads index 0; level 0, a negative level or one past the
        // end of the data unlocks no buildings.
        if(level > 0 && level <= mNewLevelData.size())
        {
            lvlInfo = (HashMap)mNewLevelData.get(level - 1);
            String lvlBuildings = (String)lvlInfo.get("level_up_buildings");
            // The buildings are a comma-separated list of ids. Empty pieces, such as the single
            // piece an empty string gives, are skipped by the length check.
            String[] buildArr = lvlBuildings.split(",");
            for(String s : buildArr)
            {
                if(s.length() > 0)
                {
                    HashMap info = ServiceLocator.getMapObjectInfo().info(s);
                    String key = (String)info.get("pack");
                    // A building is listed only if its content pack is present in the profile's
                    // content manager.
                    if(ServiceLocator.getProfileState().contentManager().containsPack(key))
                        unlocked.add(s);
                }
            }
        }

        HashMap regionInfo = null;
        // Sorts by descending order value, so the trimming below keeps the highest-order
        // buildings.
        Collections.sort(unlocked, new OrderSort());
        // Takes the first region whose level equals the new level; a region with no Integer level
        // counts as level 0.
        Iterator<Object> i = ServiceLocator.getRegions().regionsInfo().iterator();
        while(i.hasNext())
        {
            HashMap elem = (HashMap)(i.next());
            int num = 0;
            try{
                num = ((Integer)(elem.get("level"))).intValue();
            }
            catch(Exception e){};
            if(num == level)
            {
                regionInfo = elem;
                break;
            }
        }

        // Together with the trim below, this caps the cells at four: with 3 buildings a matching
        // region adds a fourth cell, while with 5 buildings the region is dropped and the list is
        // cut to 4.
        if(unlocked.size() > 3)
            regionInfo = null;

        int cnt = 0;
        while(unlocked.size() > 4)
            unlocked.remove(unlocked.size()-1);

        // The unlocked caption text is set only when there is at least one cell; otherwise the
        // layout's own text stays.
        if(unlocked.size() > 0 || regionInfo != null)
        {
            TextView text  = (TextView)dialog().findViewById(R.id.text_unlocked);
            text.setText(R.string.yourNewFacilitiesText);

            cnt = unlocked.size();


            LinearLayout unlockedLayout  = (LinearLayout)dialog().findViewById(R.id.unlocked_layout);
            Iterator<String> iter = unlocked.iterator();
            while(iter.hasNext())
            {
                String key = iter.next();
                HashMap info = ServiceLocator.getMapObjectInfo().info(key);
                // Building names come from the game string table keyed by the building id, and
                // icons from the info entry's icon field.
                String name = Game.getStringById(key);
                String iconPack = (String)info.get("icon");

                addCell(unlockedLayout, iconPack, name);
            }

            if(regionInfo != null)
            {
                String iconPack = (String)regionInfo.get("icon");
                // The region label is the region string resource formatted with the region's
                // index.
                String name = CCDirector.theApp.getString(R.string.region, ((Integer)regionInfo.get("index")).intValue());

                addCell(unlockedLayout, iconPack, name);
            }

        }

        final RelativeLayout mainLayoutToArrow = (RelativeLayout)dialog().findViewById(R.id.main_layout_to_arrow);
        final RelativeLayout rootLayout  = (RelativeLayout)dialog().findViewById(R.id.root);



        final CCDirector director = CCDirector.sharedDirector();

        // Tapping anywhere during tutorial step 8 advances the tutorial, points the arrow at the
        // close button and swaps in the step-9 annotation. Any exception inside is swallowed, so a
        // missing view leaves the tutorial advanced but without the arrow.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TutorialController.sharedController().isOver())
                {
                    if(TutorialController.sharedController().currentStep() == 8)
                    {
                        TutorialController.sharedController().nextStep();
                        try {
                            CGPoint point = CGPoint.zero();
                            RelativeLayout rootLayout  = (RelativeLayout)dialog().findViewById(R.id.root);
                            Button buttonClose = (Button)dialog().findViewById(R.id.but_close);
                            int[] location = new int[2];
                            buttonClose.getLocationOnScreen(location);
                            CGPoint p = CGPoint.make(location[0], location[1]);

                            addTutorArrow(p, rootLayout, 60 * density, 0, false);

                            TextView annotation = (TextView)dialog().findViewById(R.id.annotationText);
                            String annotStr = Game.getStringById("tutor_step_9_annotation");
                            // Plain text is used unless the string has bold, italic or font tags;
                            // then it is parsed as HTML, and newlines become br tags because HTML
                            // ignores raw newlines.
                            if(!annotStr.contains("<b>") && !annotStr.contains("<i>") && !annotStr.contains("<font"))
                                annotation.setText(annotStr);
                            else
                                annotation.setText(Html.fromHtml(annotStr.replaceAll("\n", "<br/>")));

                            LogManager.instance().logTutorStep(13);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        Button b = (Button)dialog().findViewById(R.id.but_close);

        // At tutorial step 8 the close button does nothing, so the player has to tap the window
        // first, which moves the tutorial to the next step.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TutorialController.sharedController().isOver())
                {
                    if(TutorialController.sharedController().currentStep() == 8)
                        return;
                }
                // cancel also leads to dismiss, so both the cancel listener and the dismiss
                // listener below run.
                dialog().cancel();
            }
        });

        dialog().setOnDismissListener(
                new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dlg)
                    {
                        // Passes false here; the post button passes true before dismissing.
                        if(socialNode != null) {
                            socialNode.onOk(false);
                        }

                        // The flag is reset on the OpenGL thread through queueEvent, after the
                        // UI-thread cleanup below.
                        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                NewLevelLayer.setShowed(false);
                            }
                        });

                        // These are the observers from the latest makeDialog; earlier sets were
                        // already removed at the start of each rebuild.
                        NotificationCenter.defaultCenter().removeObserver(updateObserver);
                        NotificationCenter.defaultCenter().removeObserver(mNotifyTutorStepChange);
                        NotificationCenter.defaultCenter().removeObserver(fbRegisteredObserver);

                        // Runs after the window closes and uses mLevel and mNewLevelData from the
                        // last build.
                        needJustForSaleWindow();

                        discard();
                    }
                }
        );

        dialog().setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // The tutorial step is checked and advanced on the OpenGL thread.
                        // actionClose runs after that advance, so its step check sees the step as
                        // changed here.
                        director.getOpenGLView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if(!TutorialController.sharedController().isOver())
                                {
                                    if(TutorialController.sharedController().currentStep() == 9 ||
                                            TutorialController.sharedController().currentStep() == 8)
                                        TutorialController.sharedController().nextStep();
                                }
                                actionClose();
                            }
                        });
                    }
                }
        );

        // Runs before show, once socialNode has been created or left null for this build.
        updateView();

        dialog().setOnShowListener(
                new DialogInterface.OnShowListener()
                {
                    public void onShow(DialogInterface dialog)
                    {
                        if(!TutorialController.sharedController().isOver())
                        {
                            // The step-8 arrow is added with rotatedY true and the step-9 arrow
                            // with false; the arrow helper uses this flag to set the visibility of
                            // the layout's own arrow.
                            if(TutorialController.sharedController().currentStep() == 8)
                            {
                                CGPoint point = CGPoint.zero();
                                RelativeLayout rootLayout  = (RelativeLayout)dialog().findViewById(R.id.root);
                                Button buttonClose = (Button)dialog().findViewById(R.id.but_close);
                                int[] location = new int[2];
                                buttonClose.getLocationOnScreen(location);
                                CGPoint p = CGPoint.make(location[0], location[1]);

                                addTutorArrow(p, rootLayout, 60 * density, 0, true);

                                String annotStr = Game.getStringById("tutor_step_8_annotation");
                                TutorialController.sharedController().addTutorAnnotationForWindow(annotStr, Gravity.LEFT | Gravity.BOTTOM, dialog(), R.id.root);
                                LogManager.instance().logTutorStep(12);

                            }
                            else if(TutorialController.sharedController().currentStep() == 9)
                            {
                                CGPoint point = CGPoint.zero();
                                RelativeLayout rootLayout  = (RelativeLayout)dialog().findViewById(R.id.root);
                                Button buttonClose = (Button)dialog().findViewById(R.id.but_close);
                                int[] location = new int[2];
                                buttonClose.getLocationOnScreen(location);
                                CGPoint p = CGPoint.make(location[0], location[1]);

                                addTutorArrow(p, rootLayout, 60 * density, 0, false);

                                String annotStr = Game.getStringById("tutor_step_9_annotation");
                                TutorialController.sharedController().addTutorAnnotationForWindow(annotStr, Gravity.LEFT | Gravity.BOTTOM, dialog(), R.id.root);
                                LogManager.instance().logTutorStep(13);
                            }


                        }
                        appear();
                    }
                }
        );

        // During the tutorial the dim behind the window is turned off, so the game scene stays
        // fully visible around it.
        if(!TutorialController.sharedController().isOver())
        {
            WindowManager.LayoutParams params;
            params = dialog().getWindow().getAttributes();
            params.dimAmount = 0.0f;
            dialog().getWindow().setAttributes(params);
            dialog().getWindow().clearFlags(params.FLAG_DIM_BEHIND);

            // The map arrow is removed on the OpenGL thread, while the shop highlight is cleared
            // on the UI thread where this method runs.
            CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    ServiceLocator.getMap().removeArrow();
                }
            });
            MainScene.instance().getMainPanel().highlightShop(false);
        }

        // Re-evaluates the post button whenever the Facebook registration state changes while the
        // window is open.
        fbRegisteredObserver = new NotificationObserver("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onMessage(Object sender, Object data) {
                updateSocial();
            }
        };

        NotificationCenter.defaultCenter().addObserver(fbRegisteredObserver);

        // Called once directly so the button state is right before the first show.
        updateSocial();

        dialog().show();
    }

    /**
     * Clears the guard when dialog creation fails; otherwise showed would stay true and block
     * every later level-up window.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();

        showed = false;
    }

    /**
     * The post button area is shown only when Facebook is connected and the post permission is
     * granted. INVISIBLE rather than GONE keeps its space in the layout.
     */
    private void updateSocial() {
        boolean fbc = SocialHelper.isFacebookConnected();
        boolean permissionGranted = fbc && Facebook3.isPostPermissionGranted();
        if(fbc && permissionGranted)
        {
            dialog().findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
            ((Button)dialog().findViewById(R.id.but_first)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls onOk(true) before dismissing; the dismiss listener then runs its own
                    // cleanup.
                    if(socialNode != null)
                        socialNode.onOk(true);
                    dialog().dismiss();
                }
            });
        }
        else
        {
            dialog().findViewById(R.id.buttonLayout).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean canPortrait() {
        return true;
    }

    /**
     * The border line is hidden when there is no social node, as during the tutorial, or when the
     * node reports itself hidden.
     */
    private void updateView() {
        boolean main_hidden = ((socialNode == null) || socialNode.isHidden());
        ((RelativeLayout)dialog().findViewById(R.id.border_line)).setVisibility(main_hidden?View.GONE:View.VISIBLE);
    }

    /**
     * Plays the click sound and, if the tutorial is at step 9 at this point, advances it once
     * more.
     */
    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        if(!TutorialController.sharedController().isOver())
        {
            if(TutorialController.sharedController().currentStep() == 9)
                TutorialController.sharedController().nextStep();
        }
    }

    /**
     * Places the arrow at the given point plus the offsets using margins in a wrap-content
     * wrapper. E.g. with the close button at screen point (300, 500), density 2 and offsetX 0, the
     * margins are left 300 and top 620.
     */
    private void addTutorArrow(CGPoint point, RelativeLayout parentLayout, float offset, float offsetX, boolean rotatedY)
    {
        RelativeLayout mainLayoutToArrow = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams parseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainLayoutToArrow.setLayoutParams(parseParams);

        RelativeLayout arrowLayout = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins come from screen coordinates of getLocationOnScreen, truncated to int.
        layoutParams.leftMargin = (int)(point.x + offsetX);
        layoutParams.topMargin = (int)(point.y + offset);
        arrowLayout.setLayoutParams(layoutParams);

        mainLayoutToArrow.addView(arrowLayout, layoutParams);

        parentLayout.addView(mainLayoutToArrow, mainLayoutToArrow.getLayoutParams());

        TutorialArrow arrow = new TutorialArrow(dialog(), 180.0f, arrowLayout, new float[] {1.0f, 1.0f, 1.1f, 0.9f});

        // the static arrow from the layout is hidden while the animated one is shown
        RelativeLayout tutArrowLayout = (RelativeLayout)dialog().findViewById(R.id.tutArrowLayout);
        if(!rotatedY)
        {
            tutArrowLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            tutArrowLayout.setVisibility(View.INVISIBLE);
        }

        tutArrowLayout.requestLayout();
    }

    /**
     * Uses the same 1-based level check as makeDialog; levels outside the data, or rows without
     * sale_buildings, show no offer.
     */
    private void needJustForSaleWindow()
    {
        if(mLevel <= 0 || mLevel > mNewLevelData.size())
            return;

        HashMap lvlInfo = (HashMap)mNewLevelData.get(mLevel - 1);
        if(!lvlInfo.containsKey("sale_buildings"))
            return;

        HashMap sale_buildings = (HashMap)lvlInfo.get("sale_buildings");
        String building_id = (String)sale_buildings.get("building");
        // The sale and price values are read through getIntValue from the raw plist objects.
        int sale = AndroidHelpers.getIntValue(sale_buildings.get("sale"));
        int new_price = AndroidHelpers.getIntValue(sale_buildings.get("new_price"));

        JustForWindow.show(mLevel, building_id, sale, new_price);
    }

    /**
     * Keeps the constructor arguments so makeDialog can rebuild the window with the same values
     * after an orientation change.
     */
    private class Params {
        public int level;
        public long money1;
        public long money2;

        public Params(int level, long money1, long money2) {
            this.level = level;
            this.money1 = money1;
            this.money2 = money2;
        }
    }

    /**
     * Orders ids by their order field, largest first. A missing or non-Integer order counts as 0;
     * e.g. lhs order 2 against rhs order 5 gives 3, so the order-5 id sorts first.
     */
    private class OrderSort implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            MapObjectInfoService info = ServiceLocator.getMapObjectInfo();
            int f = 0;
            try{
                f = ((Integer)(info.info(lhs).get("order"))).intValue();
            }
            catch(Exception e){};
            int s = 0;
            try{
                s = ((Integer)(info.info(rhs).get("order"))).intValue();
            }
            catch(Exception e){};
            return (s - f);
        }
    }
}
