/*
 * Shows a reward dialog for a map of bonus data, one at a time: show() sets a static flag and
 * builds the window on the OpenGL view's thread. createLandScapeDialog fills the title, the
 * message and a horizontal row of award cells, and the arrows page that row one cell at a time.
 * Each cell comes from getResView, which picks an icon from the award's "value" and wires an info
 * button for blueprints and resources. Dismissing the dialog by either button or by cancelling
 * calls createDrop, which spawns clickable drops at the map's default drop building, then clears
 * the flag and discards the window.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class BonusLinkRewardWindow extends WindowDialog {
    /**
     * Row that holds one inflated cell per award; the arrow and touch logic take the cell width
     * from its first child.
     */
    private LinearLayout awardLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private HorizontalScrollView scroll;

    //Params
    private Params mParams;
    /**
     * Award maps taken from data["bonus"]; set in createLandScapeDialog and read again by
     * createDrop when the dialog is dismissed.
     */
    private ArrayList<HashMap<String, Object>> mAwards;
    /**
     * Static guard shared by all instances: true from show() until dismissal, init failure or a
     * missing "bonus" list, so any show() call in that time is ignored.
     */
    private static boolean sShowed;

    /**
     * The flag is set before posting, so calls made before the posted construction runs are
     * dropped too. The window is built inside a Runnable on the OpenGL view's queue, not on the
     * calling thread.
     */
    public static void show(final HashMap<String, Object> data) {
        if (sShowed){
            return;
        }
        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new BonusLinkRewardWindow(data);
            }
        });
    }

    /**
     * Snaps the scroll back to the previous cell boundary, taking every cell to be as wide as the
     * first. With 200 px cells, scrollX 450 gives val 50 and moves to 400, scrollX 400 gives val 0
     * and moves to 200, and scrollX 0 stays put.
     */
    private void actionArrowLeft(HorizontalScrollView scroll){
        int scrollX = scroll.getScrollX();
        int width;
        if(awardLayout.getChildCount() > 0){
            // Zero saturation turns an arrow grey to show that paging further in that direction is
            // not possible.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            width = awardLayout.getChildAt(0).getWidth();
            int val = scrollX %width;
            if(val != 0){
                scroll.scrollTo(scrollX - val, scroll.getScrollY());
            } else if(val == 0 && scrollX != 0){
                scroll.scrollTo(scrollX - width, scroll.getScrollY());
            }

            // Arrow state uses the position after scrollTo: the left arrow is grey at the start,
            // the right arrow is grey once the viewport's right edge reaches childCount × cell
            // width, and neither is grey in between.
            if(scroll.getScrollX() == 0){
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildCount()*width){
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Moves to the next cell boundary. Since scrollX % width is in 0..width-1, val is in 1..width.
     * With 200 px cells, scrollX 450 gives val 150 and moves to 600, and scrollX 400 gives val 200
     * and also moves to 600. HorizontalScrollView clamps the target to its last scrollable
     * position.
     */
    private void actionArrowRight(HorizontalScrollView scroll){
        int scrollX = scroll.getScrollX();
        int width;
        if(awardLayout.getChildCount() > 0){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            width = awardLayout.getChildAt(0).getWidth();
            int val = width - scrollX %width;
            if(val != 0) {
                scroll.scrollTo(scrollX + val, scroll.getScrollY());
            } else if(val == 0 && scrollX != 0){
                scroll.scrollTo(scrollX + width, scroll.getScrollY());
            }

            // Same greying rules as actionArrowLeft, checked after the move.
            if(scroll.getScrollX() == 0){
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildCount()*width){
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            } else{
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Clears the guard when the base class reports that the dialog could not be set up, so a later
     * show() can try again.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog() {
        // mParams is assigned in the constructor before createDialog() is called, so its data is
        // available here.
        HashMap<String, Object> data = mParams.data;
        dialog().setContentView(R.layout.bonus_link_reward_view);
        // Unchecked cast: "bonus" is expected to hold a list of award maps.
        mAwards = (ArrayList<HashMap<String, Object>>) data.get("bonus");

        // Without a "bonus" list the dialog is given its layout but never shown, so sShowed is
        // cleared here.
        if(mAwards == null) {
            sShowed = false;
            return;
        }

        TextView msg = (TextView)dialog().findViewById(R.id.msgTextView);
        TextView title = (TextView)dialog().findViewById(R.id.titleTextView);

        // String.valueOf turns a null value into the text "null". That text is skipped, so the
        // layout's default text stays.
        if(data.containsKey("message")){
            String text = String.valueOf(data.get("message"));
            if(!text.equals("null")){
                msg.setText(text);
            }
        }

        if(data.containsKey("title")){
            String text = String.valueOf(data.get("title"));
            if(!text.equals("null")){
                title.setText(text);
            }
        }

        // Both buttons only dismiss; the reward work happens in the dismiss listener.
        Button close = (Button)dialog().findViewById(R.id.button_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button btnOk = (Button)dialog().findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        // Runs on every dismissal, whichever button or cancel caused it. Drops are created first,
        // while mAwards is still set, then the guard is cleared and the window is discarded.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                createDrop();
                sShowed = false;
                discard();
            }
        });

        // Cancelling is routed through dismiss so that the same drop-and-clean-up path runs.
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog().dismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });

        // Cells are built before show(), so the row is already filled when the dialog first
        // appears.
        updateDialog();
        dialog().show();
    }

    public BonusLinkRewardWindow(HashMap<String, Object> data){
        mParams = new Params(data);
        createDialog();
    }

    /**
     * Binds the award row and arrows, fills the row, and loads two decorative images from the
     * content service.
     */
    private void updateDialog() {
        final RelativeLayout mainLayout = (RelativeLayout) dialog().findViewById(R.id.awardMainLayout);
        awardLayout = (LinearLayout) dialog().findViewById(R.id.awardLinear);
        scroll = (HorizontalScrollView) dialog().findViewById(R.id.awardHorizontalScroll);

        if (mAwards != null) {
            mainLayout.setVisibility(View.VISIBLE);
            awardLayout.removeAllViews();
            scroll = (HorizontalScrollView) dialog().findViewById(R.id.awardHorizontalScroll);
            mArrowLeft = (ImageView)dialog().findViewById(R.id.arrowLeft);
            mArrowRight = (ImageView)dialog().findViewById(R.id.arrowRight);

            // Three or fewer awards fit without paging, so both arrows are hidden.
            if(mAwards.size() <= 3){
                mArrowLeft.setVisibility(View.INVISIBLE);
                mArrowRight.setVisibility(View.INVISIBLE);
            }

            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Updates arrow greying whenever the row is touched. Returning false lets the scroll
            // view still handle the drag, so the state reflects the position before that drag
            // moves the row.
            scroll.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(awardLayout.getChildCount() > 0){
                        if(scroll.getScrollX() == 0){
                            mArrowLeft.setColorFilter(filter);
                            mArrowRight.setColorFilter(null);
                        } else if (scroll.getScrollX() + scroll.getWidth() >= awardLayout.getChildAt(0).getWidth()*awardLayout.getChildCount()){
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(filter);
                        } else{
                            mArrowLeft.setColorFilter(null);
                            mArrowRight.setColorFilter(null);
                        }
                    }
                    return false;
                }
            });

            mArrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionArrowLeft(scroll);
                }
            });

            mArrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionArrowRight(scroll);
                }
            });

            // Cells are added in list order, so the row order matches data["bonus"].
            for (HashMap<String, Object> award : mAwards) {
                View view = getResView(award);
                if (view != null) {
                    awardLayout.addView(view);
                }
                // For small lists the row is stretched to its parent and centred; the same params
                // are reapplied on each pass of the loop.
                if(mAwards.size() <= 3){
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.gravity = Gravity.CENTER;
                    awardLayout.setLayoutParams(layoutParams);
                }
            }
        } else {
            mainLayout.setVisibility(View.GONE);
        }

        // glass image
        {
            // Image load failures are swallowed, and the ImageView keeps whatever the layout gave
            // it.
            ImageView imageView = (ImageView)dialog().findViewById(R.id.glassImage);

            Bitmap avatar = null;
            try {
                final float IPAD_RETINA_SCALE = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
                String fileName = "glassAvatar.png";
                avatar = ServiceLocator.getContentService().getImage(fileName);
            }
            catch (Exception e){
            }
            if(avatar != null)
                imageView.setImageBitmap(avatar);
        }

        // girl image
        {
            ImageView imageView = (ImageView)dialog().findViewById(R.id.avatarImage);

            Bitmap avatar = null;
            try {
                String fileName = "girlAvatar.png";
                avatar = ServiceLocator.getContentService().getImage(fileName);
            }
            catch (Exception e){
            }
            if(avatar != null)
                imageView.setImageBitmap(avatar);
        }
    }

    /**
     * Builds one award cell with an icon, a count and an info button. The award's "value" chooses
     * the icon: money1, money2 and exp map to big_money1.png, big_money2.png and big_xp.png. A
     * blueprint name gets a bitmap drawn by the blueprint manager for its "part_number". Any other
     * name uses "icons/" plus the resource manager's icon name.
     */
    private View getResView(final HashMap<String, Object> award) {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.quest_award_cell,null, false);
        String imageName = "big_";

        ImageView imageView = (ImageView) cell.findViewById(R.id.resourceImageView);
        final String resourceName = (String) award.get("value");

        boolean infoIsAccessible = false;
        boolean isBlueprint = false;

        // Currency and experience get no info button, because infoIsAccessible stays false.
        if (resourceName.contains("money") || resourceName.equals("exp")) {
            if (resourceName.equals("money1"))
                imageName = "big_" + "money1" + ".png";
            else if (resourceName.equals("money2"))
                imageName = "big_" + "money2" + ".png";
            else if (resourceName.equals("exp"))
                imageName = "big_" + "xp" + ".png";
        } else if (ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(resourceName)) {
            String sPartId = String.valueOf(AndroidHelpers.getIntValue(award.get("part_number")));
            imageView.setImageBitmap(ServiceLocator.getProfileState().getBlueprintManager().createBlueprintShopBitmap(resourceName, sPartId, false, false));
            isBlueprint = true;
            infoIsAccessible = true;
        } else {
            String sIcon = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resourceName);
            imageName = "icons/" + sIcon;
            infoIsAccessible = true;
        }

        // Blueprints already have their bitmap. The others decode from assets, and a failure is
        // only logged, leaving the layout's image in place.
        if (!isBlueprint) {
            try {
                imageView.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(imageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        imageView = (ImageView) cell.findViewById(R.id.awardImageView);
        // The click decides again at tap time. A blueprint opens the whole blueprint when the map
        // has no "part_number", otherwise that part. A certificate named build_X opens the info
        // window for building X, since substring(6) drops "build_". Anything else opens resource
        // info.
        if (infoIsAccessible) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(resourceName)) {
                        if (!award.containsKey("part_number")) {
                            BlueprintWindow.showWholeBlueprint(resourceName, AndroidHelpers.getIntValue(award.get("count")));
                        } else {
                            BlueprintWindow.showBlueprintPart(resourceName,
                                    AndroidHelpers.getIntValue(award.get("part_number")),
                                    AndroidHelpers.getIntValue(award.get("count")));
                        }
                    } else if (ServiceLocator.getProfileState().getResourceManager().isCert(resourceName)) {
                        if (resourceName.startsWith("build_")) {
                            String buildingName = resourceName.substring(6);
                            InfoWindow.show(buildingName, true, true);
                        } else
                            WindowUtils.showResourceInfo(resourceName);
                    } else {
                        WindowUtils.showResourceInfo(resourceName);
                    }
                }
            });
        } else {
            // INVISIBLE rather than GONE, so the cell keeps its layout.
            imageView.setVisibility(View.INVISIBLE);
        }
        TextView text = (TextView) cell.findViewById(R.id.countTextView);
        // The count is shown as the value's toString(), e.g. 50 becomes "50".
        text.setText(award.get("count").toString());
        return cell;
    }

    /**
     * Spawns a clickable drop for each award at the default drop building's status position. Drops
     * use the award's "name" and "type" fields, not "value".
     */
    private void createDrop(){
        int countDrop = 0;
        HashMap<String, Object> dataMap;

        // Counts awards other than exp and xp; only when there is at least one does the map scroll
        // to the drop building.
        for(int i = 0; i < mAwards.size(); i++){
            dataMap = mAwards.get(i);
            String name = String.valueOf(dataMap.get("name"));
            if(name.equals("exp") || name.equals("xp")) continue;
            countDrop++;
        }

        final Building defaultDropBuilding = ServiceLocator.getGameService().getCurrentMap().getDefaultDropBuilding();
        if(countDrop > 0 && defaultDropBuilding != null){
            MainScene.instance().getMapLayer().scrollTo(defaultDropBuilding);
        }

        // Without a drop building no drops are shown at all, experience included.
        if(defaultDropBuilding == null)
            return;

        // Every award, experience included, gets a drop. For type "stat" the name also serves as
        // the type: {name:"money1", type:"stat", count:50} becomes showClickableDrop(50, "money1",
        // "money1", position).
        for(int i = 0; i < mAwards.size(); i++){
            dataMap = mAwards.get(i);
            String name = String.valueOf(dataMap.get("name"));
            String type = String.valueOf(dataMap.get("type"));
            int count = AndroidHelpers.getIntValue(dataMap.get("count"));

            if(type.equals("stat")){
                type = name;
            }

            ServiceLocator.getMap().showClickableDrop(count, type, name, defaultDropBuilding.statusPosition());
        }
    }

    /**
     * Holds the show() data until createLandScapeDialog reads it.
     */
    private class Params{
        public HashMap<String, Object> data;

        public Params(HashMap<String, Object> data){
            this.data = data;
        }
    }
}
