/*
 * Shows a modal dialog describing a reward: a title, a description, a chest icon and a horizontal
 * row of reward cells. Each cell is built by getView according to the reward's type, with an icon,
 * a name, a count and a tap action that opens a detail window. The static flag showed keeps at
 * most one window pending or open: show sets it, and both dismissal and initDialogFail clear it.
 * The left and right arrows scroll the row one cell at a time and are grayed out at either end,
 * using state shared with the touch handler through the scroll view and layout fields.
 */
package com.garsanex.android.island.ui.pvp;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.BlueprintWindow;
import com.garsanex.android.island.ui.InfoWindow;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class PvPTopRewardWindow extends WindowDialog{

    /**
     * Shared by all instances. It is true from a show call until dismissal or a failed init, and
     * any show call made during that time is dropped.
     */
    private static boolean showed = false;
    /**
     * Holds the config map that createLandScapeDialog reads, so the constructor sets it before
     * calling createDialog.
     */
    private Params mParams;
    private HorizontalScrollView scrollView;
    private LinearLayout mResourceLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    /**
     * Clears the flag so a later show call can try again after a failed init.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }
    @Override
    public void createLandScapeDialog() {
        // The keys "title", "desc", "topIconText", "icon" and "rewards" are all optional; an
        // absent key leaves the layout's default content.
        final HashMap<String, Object> config = mParams._config;

        dialog().setContentView(R.layout.server_reward_info_view);

        TextView title = (TextView)dialog().findViewById(R.id.title);
        TextView descText = (TextView)dialog().findViewById(R.id.prize_text);
        Button butFirst= (Button)dialog().findViewById(R.id.but_first);
        Button butClose = (Button)dialog().findViewById(R.id.but_close);
        ImageView prize_image = (ImageView)dialog().findViewById(R.id.item_image);
        TextView topIconText = (TextView)dialog().findViewById(R.id.topIconText);

        if(config.containsKey("title")){
            title.setText(String.valueOf(config.get("title")));
        }
        if(config.containsKey("desc")){
            descText.setText(String.valueOf(config.get("desc")));
        }
        TextView tv = (TextView)dialog().findViewById(R.id.textView6);
        tv.setText(Game.getStringById(R.string.buttonCloseText));

        if(config.containsKey("topIconText")){
            topIconText.setText(String.valueOf(config.get("topIconText")));
        }
        // The icon is loaded from "icons/chests/<icon>"; any exception is printed and the layout's
        // image stays.
        if(config.containsKey("icon")){
            String icon = String.valueOf(config.get("icon"));
            try {
                prize_image.setImageBitmap(ServiceLocator.getContentService().getImage("icons/chests/" + icon));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Kept in fields for the scroll arrows; the rewards loop below looks up the same
        // prize_list_layout id, so its cells land in mResourceLayout.
        scrollView = (HorizontalScrollView)dialog().findViewById(R.id.prize_scroll_view);
        mResourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        if(config.containsKey("rewards")){
            ArrayList<HashMap<String, Object> > rewards = (ArrayList<HashMap<String, Object> >)config.get("rewards");
            LinearLayout layout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

            if(rewards!=null) {
                for(HashMap<String, Object> bonus : rewards){
                    layout.addView(getView(bonus));
                }
            }
        }

        // Both buttons only dismiss; cleanup lives in the dismiss listener, so every dismissal
        // path resets the flag.
        butFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        // Plays the click sound, clears the flag so the window can be shown again, then calls
        // discard.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SoundSystem.playSound(R.raw.mouse_click);
                showed = false;
                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        // Must come after the cells are added, because it hides the arrows based on the child
        // count.
        setupScrollButtons();
        dialog().show();
    }

    public PvPTopRewardWindow(HashMap<String, Object> config){
        mParams = new Params(config);
        createDialog();
    }

    /**
     * The flag is set before posting, so a second call made before the runnable runs is rejected.
     */
    public static void show(final HashMap<String, Object> _config){
        if(showed) return;

        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            public void run() {
                PvPTopRewardWindow window = new  PvPTopRewardWindow(_config);
            }
        });
    }

    /**
     * Builds one reward cell from "count", "type" and "id". The icon and name are chosen per type,
     * and a tap on either the info icon or the image opens a detail window.
     */
    public View getView(HashMap<String, Object> config){
        LayoutInflater mInflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.cross_event_resource_item, null, false);

        ImageView info = (ImageView)view.findViewById(R.id.info_image);
        ImageView image = (ImageView)view.findViewById(R.id.bonus_image);
        TextView name = (TextView)view.findViewById(R.id.bonus_name);
        TextView count = (TextView)view.findViewById(R.id.bonus_count);

        int cnt = AndroidHelpers.getIntValue(config.get("count"));
        String type = String.valueOf(config.get("type"));
        String id = String.valueOf(config.get("id"));
        int partNumber = 0;

        String bname = null;
        Bitmap bmp = null;

        // For example, the id "ship_mast_3" gives partNumber 3 and the rebuilt id "ship_mast",
        // with the underscores between the remaining tokens restored.
        if(type.equals("blueprint_part")){
            // the last "_" separated token of a part id is the part number
            String[] partArr = id.split("_");
            partNumber = AndroidHelpers.getIntValue(partArr[partArr.length-1]);
            id = "";
            for(int i=0;i<partArr.length-1;++i){
                id += partArr[i];
                if(i<partArr.length-2) id += "_";
            }
        }

        // The contains test covers both "blueprint" and "blueprint_part"; parts get a short name
        // and a part-specific bitmap.
        if(type.contains("blueprint")){
            BlueprintsManager bm = ServiceLocator.getProfileState().getBlueprintManager();

            if(type.equals("blueprint_part")){
                bmp = bm.createBlueprintShopBitmap(id, String.valueOf(partNumber), false, false);
                bname = bm.getBlueprintShortName(id, partNumber);
            }
            else {
                bmp = bm.createBlueprintShopBitmap(id, null, false, false);
                bname = bm.getBlueprintName(id);
            }
            cnt = AndroidHelpers.getIntValue(config.get("count"));
        }
        else if(type.equals("building") ){
            // A NullPointerException here is printed and leaves both the bitmap and the name null.
            try {
                bmp =BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(id));
                bname = Game.getStringById(id);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        else if(type.equals("stat")){
            // A stat's image is "big_<id>.png", and its name is looked up as a string resource by
            // id.
            String path = "big_"+id+".png";
            bname = Game.getStringById(id);
            bmp = ServiceLocator.getContentService().getImage(path);
        }
        else if(type.equals("unknown")){
            // unknown rewards get neither an icon nor a name
        }
        else {
            // Every other type is treated as a resource, with its icon path and name taken from
            // the resource manager.
            ResourceManager rm = ServiceLocator.getProfileState().getResourceManager();
            String path = "icons/"+ rm.resourceIcon(id);
            bname = rm.resourceName(id);
            bmp = ServiceLocator.getContentService().getImage(path);
        }

        // A null bitmap leaves the layout's placeholder image.
        if(bmp!=null){
            image.setImageBitmap(bmp);
        }

        name.setText(bname);

        // Stats show a bare number; other types append the pieces label, e.g. a count of 5 shows
        // as "5" followed by that label.
        if(type.equals("stat")){
            count.setText(String.valueOf(cnt));
        }
        else {
            String cntString = String.format("%d %s", cnt, Game.getStringById(R.string.soc_pcsText));
            count.setText(cntString);
        }

        View.OnClickListener listener = null;
        if(type!=null) {
            if (type.contains("blueprint")) {
                final String _id = id;
                final int blueprint_part = partNumber;

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        if (type.equals("blueprint")) {
                            BlueprintWindow.showWholeBlueprint(_id, 1);
                        } else if (type.equals("blueprint_part")) {
                            BlueprintWindow.showBlueprintPart(_id, blueprint_part, 1);
                        }
                    }
                };
            } else if (type.equals("stat")) {
                // Stats hide the info icon and get no tap listener.
                info.setVisibility(View.INVISIBLE);
            } else if (type.equals("building")) {
                final String _id = id;

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        InfoWindow.show(_id, true, true);
                    }
                };

            } else if (type.equals("cert")) {
                final String _id = id;

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        // Strips the six-character "build_" prefix, so "build_farm" opens the
                        // building info for "farm"; other cert ids open the resource info.
                        if (_id.startsWith("build_")) {
                            InfoWindow.show(_id.substring(6), true, true);
                        }
                        else {
                            WindowUtils.showResourceInfo(_id);
                        }
                    }
                };
            } else {
                final String _id = id;

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        WindowUtils.showResourceInfo(_id);
                    }
                };
            }
        }

        // The same listener is attached to both the info icon and the reward image.
        if(listener!=null){
            info.setOnClickListener(listener);
            image.setOnClickListener(listener);
        }


        return view;
    }

    /**
     * The left arrow starts grayed, since the row starts at scroll 0. With fewer than three cells,
     * both arrows are hidden.
     */
    public void setupScrollButtons(){
        mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });
        mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        final ColorMatrix matrixA = new ColorMatrix();
        matrixA.setSaturation(0); //0 means grayscale
        final ColorMatrixColorFilter cfA = new ColorMatrixColorFilter(matrixA);
        mArrowLeft.setColorFilter(cfA);
        if (mResourceLayout.getChildCount() < 3) {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        }

        // Re-grays the arrows on each touch; returning false lets the scroll view still handle the
        // gesture.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mResourceLayout.getChildCount() >0 ){
                    if (scrollView.getScrollX()==0){
                        mArrowLeft.setColorFilter(cfA);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX()+scrollView.getWidth()>= mResourceLayout.getChildAt(0).getWidth()*mResourceLayout.getChildCount()){
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(cfA);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }
                return false;
            }
        });
    }

    private enum Direction{
        LEFT,
        RIGHT
    }
    /**
     * Snaps the scroll to a cell boundary. With 200 px cells, scrollX 250 moves to 200 going left
     * or to 400 going right; from an exact boundary such as 400 it moves a whole cell, to 200 or
     * 600. Going left at 0 does nothing, while going right at 0 gives shift 200.
     */
    private void actionScroll(HorizontalScrollView scroll, Direction direction) {
        if(mResourceLayout.getChildCount() >0 ){
            int sign = direction.equals(Direction.LEFT) ? -1 : 1;
            int subviewsize = mResourceLayout.getChildAt(0).getWidth();
            int scrollX = scroll.getScrollX();
            int scrollY = scroll.getScrollY();

            int shift = scrollX % subviewsize;
            if (direction.equals(Direction.RIGHT)) shift = subviewsize - shift;

            if (shift != 0) {
                scroll.scrollTo(scrollX + sign * shift, scrollY);
            }else {
                if (shift == 0 && scrollX!=0) {
                    scroll.scrollTo(scrollX + sign * subviewsize, scrollY);
                }
            }

            // Reads the scroll position again after scrollTo, so the arrow states match the new
            // offset.
            final ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0); //0 means grayscale
            final ColorMatrixColorFilter cfA = new ColorMatrixColorFilter(matrixA);
            if (scroll.getScrollX()==0){
                mArrowLeft.setColorFilter(cfA);
                mArrowRight.setColorFilter(null);
            } else if (scroll.getScrollX()+scroll.getWidth()>= subviewsize*mResourceLayout.getChildCount()){
                mArrowRight.setColorFilter(cfA);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Wraps the config map that the dialog-building code reads through mParams.
     */
    private class Params{
        public HashMap<String, Object> _config;

        public Params(HashMap<String, Object> _config) {
            this._config = _config;
        }
    }
}
