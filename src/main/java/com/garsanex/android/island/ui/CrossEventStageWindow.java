/*
 * Shows a modal reward window for a cross-event stage with a title, text, icon, HTML prize
 * message, optional flag images, a green or red main button and a horizontally scrolling row of
 * prize items. show rejects a second window while the static showed flag is set, then posts
 * construction to the game's OpenGL view. The constructor packs every argument into Params, and
 * createLandScapeDialog reads them back, wires the buttons and dialog listeners, fills the prize
 * row through getView and sets up the arrow scrolling. When the dialog is dismissed and needReward
 * is true, each award is credited to the profile according to its type, after which the flag is
 * cleared and discard is called. The tint of the arrows follows the scroll position, updated both
 * from touches on the scroll view and from actionScroll.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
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
import com.garsanex.android.island.services.ProfileStateSevice;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class CrossEventStageWindow extends WindowDialog
{
    /**
     * Values for buttonColor; createLandScapeDialog checks only these two, so any other value
     * keeps the layout's default button background and leaves the message unchanged.
     */
    public static final int BUTTON_GREEN = 0;
    public static final int BUTTON_RED = 1;

    /**
     * The flag is set before the Runnable is posted, so a second call arriving before construction
     * runs is also dropped rather than queued.
     */
    public static void show(final String title, final String message, final String text, final View.OnClickListener listener, final Bitmap icon, final int buttonColor, final ArrayList<HashMap<String, Object>> awardList, final boolean needReward, final boolean needFlags, final boolean useListenerOnDismiss)
    {
        if (showed)
        {
            return;
        }

        showed = true;

        // View.post runs the Runnable on the thread serving that view's message queue, so the
        // dialog is built there and not on the caller's thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new CrossEventStageWindow(title, message, text, listener, icon, buttonColor, awardList, needReward, needFlags, useListenerOnDismiss);
            }
        });
    }

    @Override
    public void initDialogFail()
    {
        // The flag is set before construction, so it is cleared here; otherwise a failed init
        // would block every later show.
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        String title = mParams.title;
        String message = mParams.message;
        String text = mParams.text;
        final View.OnClickListener listener = mParams.listener;
        Bitmap icon = mParams.icon;
        int buttonColor = mParams.buttonColor;
        final ArrayList<HashMap<String, Object>> awardList = mParams.awardList;
        final boolean needReward = mParams.needReward;
        boolean needFlags = mParams.needFlags;
        final boolean useListenerOnDismiss = mParams.useListenerOnDismiss;

        // The content view must be set first, because every findViewById below looks inside this
        // layout.
        dialog().setContentView(R.layout.cross_event_stage_view);

        ImageView flag1 = (ImageView)dialog().findViewById(R.id.flag1Image);
        ImageView flag2 = (ImageView)dialog().findViewById(R.id.flag2Image);
        // Visibility is set in both branches so the result depends only on needFlags and not on
        // the layout default.
        if (!needFlags)
        {
            flag1.setVisibility(View.GONE);
            flag2.setVisibility(View.GONE);
        }
        else
        {
            flag1.setVisibility(View.VISIBLE);
            flag2.setVisibility(View.VISIBLE);
        }

        ((TextView)dialog().findViewById(R.id.title)).setText(title);
        ((TextView)dialog().findViewById(R.id.textView6)).setText(text);
        ((ImageView)dialog().findViewById(R.id.item_image)).setImageBitmap(icon);

        // Both fields must be assigned before setupScrollButtons runs, since it and actionScroll
        // read them; mResourceLayout is the same view that scrollLayout fetches further down.
        scrollView = (HorizontalScrollView)dialog().findViewById(R.id.prize_scroll_view);
        mResourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        // Every way of closing ends here: the main button, the close button, and cancel (which
        // clicks the main button). So when needReward is true the awards are credited once per
        // dismissal, whichever button was used.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (needReward)
                {
                    for (HashMap<String, Object> item: awardList)
                    {
                        ProfileStateSevice profileState = ServiceLocator.getProfileState();
                        // Each award map is read by the keys count, type and id; type and id go
                        // through String.valueOf, so a missing key becomes the text "null" and
                        // matches no branch below.
                        int count = AndroidHelpers.getIntValue(item.get("count"));
                        String type = String.valueOf(item.get("type"));
                        String id = String.valueOf(item.get("id"));
                        int part = 0;

                        // Blueprint part ids carry the part number as the last underscore field;
                        // for example "tower_big_3" gives part 3 and id "tower_big". Only
                        // blueprint_part is split, so rand_blueprint_part keeps its full id and
                        // part 0.
                        if (type.equals("blueprint_part"))
                        {
                            String[] params = id.split("_");
                            part = AndroidHelpers.getIntValue(params[params.length - 1]);

                            String newId = "";
                            for (int i = 0; i < params.length - 1; i++)
                            {
                                newId += params[i];

                                if (i < params.length - 2)
                                    newId += "_";
                            }
                            id = newId;
                        }

                        // Only money1, money2, and exp or xp are credited for the stat type; any
                        // other stat id is skipped silently.
                        if (type.equals("stat"))
                        {
                            if (id.equals("money1"))
                                ServiceLocator.getProfileState().applyMoney1(count);
                            else if (id.equals("money2"))
                                ServiceLocator.getProfileState().applyMoney2(count);
                            else if (id.equals("exp") || id.equals("xp"))
                                ServiceLocator.getProfileState().applyExp(count);
                        }
                        else if (type.equals("resource") || type.equals("chest_bonus") || type.equals("boss_chest_bonus")
                                || type.equals("bonus_chest") || type.equals("box_in_box"))
                        {
                            profileState.getResourceManager().addResource(id, count);
                        }
                        else if (type.equals("cert"))
                        {
                            profileState.getResourceManager().addCert(id, count);
                        }
                        else if (type.equals("rand_scroll"))
                        {
                            profileState.getResourceManager().addResource(id, count);
                        }
                        else if (type.equals("blueprint_part") || type.equals("rand_blueprint_part"))
                        {
                            profileState.getBlueprintManager().addBlueprintPart(id, part, count);
                        }
                        else if (type.equals("blueprint"))
                        {
                            profileState.getBlueprintManager().addWholeBlueprint(id, count);
                        }
                        else if (type.equals("energy"))
                        {
                            profileState.applyEnergy(count);
                        }
                        else if (type.equals("recipe"))
                        {
                            profileState.getResourceManager().addRecipe(id, count);
                        }
                    }
                }
                // showed is cleared and discard called only once, even if dismiss fires again
                // after the flag has already been reset.
                if (!showed)
                {
                    return;
                }

                showed = false;

                discard();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // appear is called only after the dialog is actually on screen.
                appear();
            }
        });
        final Button button = (Button)dialog().findViewById(R.id.but_first);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs before dismiss, so it finishes before the rewards are
                // credited in the dismiss listener.
                if (listener != null)
                {
                    listener.onClick(view);
                }
                dialog().dismiss();
            }
        });
        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel, such as the back key, is routed through the main button, so the caller's
                // listener runs even when the user backs out.
                button.performClick();
            }
        });

        TextView prizeText = (TextView) dialog().findViewById(R.id.prize_text);

        if (buttonColor == BUTTON_GREEN)
            button.setBackgroundResource(R.drawable.trader_button_green_size);
        else if (buttonColor == BUTTON_RED)
        {
            button.setBackgroundResource(R.drawable.button_red_new);
            // The message is HTML, hence the <br> tag; it is appended here and rendered only at
            // the setText call below, so the red variant adds the localized line and shows the
            // checkStage mark.
            message += "<br>" + Game.getStringById("mission_acomplished_cursive_text");

            ImageView checkStage = (ImageView)dialog().findViewById(R.id.checkStage);
            checkStage.setVisibility(View.VISIBLE);
        }


        prizeText.setText(Html.fromHtml(message));
        ((Button)dialog().findViewById(R.id.but_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundSystem.playSound(R.raw.mouse_click);

                if (useListenerOnDismiss && listener != null)
                {
                    listener.onClick(view);
                }

                dialog().dismiss();
            }
        });

        LinearLayout scrollLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        // A null awardList just leaves the prize row empty here.
        if (awardList != null)
        {
            for (HashMap<String, Object> item : awardList)
            {
                scrollLayout.addView(getView(item));
            }
        }

        // This must come after the rows are added, because the child count decides whether the
        // arrows are shown.
        setupScrollButtons();

        dialog().show();
    }

    /**
     * Arguments are stored in mParams before createDialog is called, since createLandScapeDialog
     * reads every setting from mParams and not from the constructor arguments.
     */
    public CrossEventStageWindow(final String title, final String message, final String text, final View.OnClickListener listener, final Bitmap icon, final int buttonColor, final ArrayList<HashMap<String, Object>> awardList, final boolean needReward, final boolean needFlags, final boolean useListenerOnDismiss)
    {
        mParams = new Params(title, message, text, listener, icon, buttonColor, awardList, needReward, needFlags, useListenerOnDismiss);
        createDialog();
    }

    /**
     * Holds the constructor arguments until the dialog content is built.
     */
    private class Params
    {
        public String title;
        public String message;
        public String text;
        public View.OnClickListener listener;
        public Bitmap icon;
        public int buttonColor;
        public ArrayList<HashMap<String, Object>> awardList;
        public boolean needReward;
        public boolean needFlags;
        public boolean useListenerOnDismiss;

        public Params(String title, String message, String text, View.OnClickListener listener, Bitmap icon, int buttonColor, ArrayList<HashMap<String, Object>> awardList, boolean needReward, boolean needFlags, boolean useListenerOnDismiss)
        {
            this.title = title;
            this.message = message;
            this.text = text;
            this.listener = listener;
            this.icon = icon;
            this.buttonColor = buttonColor;
            this.awardList = awardList;
            this.needReward = needReward;
            this.needFlags = needFlags;
            this.useListenerOnDismiss = useListenerOnDismiss;
        }
    }

    /**
     * Builds one prize row: the icon and name are looked up by type, the count is shown with a
     * pieces suffix except for stats, and a tap on the icon opens a matching info window.
     */
    public View getView(final HashMap<String, Object> item)
    {
        CCDirector director = CCDirector.sharedDirector();
        Activity activity = director.getActivity();
        LayoutInflater inflator = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflator.inflate(R.layout.cross_event_resource_item, null, false);

        ImageView infoImage = (ImageView)view.findViewById(R.id.info_image);
        ImageView bonusImage = (ImageView)view.findViewById(R.id.bonus_image);
        TextView bonusName = (TextView)view.findViewById(R.id.bonus_name);
        TextView bonusCount = (TextView)view.findViewById(R.id.bonus_count);

        int count = AndroidHelpers.getIntValue(item.get("count"));
        final String type = String.valueOf(item.get("type"));
        String itemId = String.valueOf(item.get("id"));
        final int part;

        Bitmap bitmap = null;
        String name = null;

        // blueprint part ids end with "_<part number>"
        if (type.equals("blueprint_part"))
        {
            String[] params = itemId.split("_");
            part = AndroidHelpers.getIntValue(params[params.length - 1]);

            String newId = "";
            for (int i = 0; i < params.length - 1; i++)
            {
                newId += params[i];

                if (i < params.length - 2)
                    newId += "_";
            }
            itemId = newId;
        }
        else
            part = 0;

        final String id = itemId;

        // contains matches blueprint, blueprint_part and rand_blueprint_part; all but
        // blueprint_part take the whole-blueprint bitmap and name for the id as given.
        if (type.contains("blueprint"))
        {
            BlueprintsManager manager = ServiceLocator.getProfileState().getBlueprintManager();
            if (type.equals("blueprint_part"))
            {
                bitmap = manager.createBlueprintShopBitmap(id, String.valueOf(part), false, false);
                name = manager.getBlueprintShortName(id, part);
            }
            else
            {
                bitmap = manager.createBlueprintShopBitmap(id, null, false, false);
                name = manager.getBlueprintName(id);
            }
            count = AndroidHelpers.getIntValue(item.get("count"));
        }
        else if (type.equals("building"))
        {
            // A NullPointerException from looking up or decoding the building icon is caught and
            // printed, leaving bitmap or name null, so the row still shows.
            try
            {
                bitmap = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(id));
                name = Game.getStringById(id);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        else if (type.equals("stat"))
        {
            // Stat icons follow the big_<id>.png naming, e.g. big_money1.png for id money1.
            String iconPath = "big_" + id + ".png";
            name = Game.getStringById(id);

            bitmap = ServiceLocator.getContentService().getImage(iconPath);
        }
        else if (!type.equals("unknown"))
        {
            ResourceManager resources = ServiceLocator.getProfileState().getResourceManager();
            String iconPath = "icons/" + resources.resourceIconDiscount(id);
            name = resources.resourceName(id);

            bitmap = ServiceLocator.getContentService().getImage(iconPath);
        }

        // With no bitmap, the layout's default image is kept.
        if (bitmap != null)
            bonusImage.setImageBitmap(bitmap);

        bonusName.setText(name);

        // Stats show a bare number, while other types get the localized pieces text, for example
        // "5 pcs" when that string is "pcs".
        if (type.equals("stat"))
            bonusCount.setText(String.valueOf(count));
        else
            bonusCount.setText(String.format("%d %s", count, Game.getStringById(R.string.soc_pcsText)));

        View.OnClickListener listener = null;

        if (type != null)
        {
            if (type.contains("blueprint"))
            {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (type.equals("blueprint"))
                            BlueprintWindow.showWholeBlueprint(id, 1);
                        else if (type.equals("blueprint_part"))
                            BlueprintWindow.showBlueprintPart(id, part, 1);
                    }
                };
            }
            else if (type.equals("stat"))
            {
                // Stats get no info window: the info icon is hidden and no listener is attached.
                infoImage.setVisibility(View.INVISIBLE);
            }
            else if (type.equals("building"))
            {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoWindow.show(id, true, true);
                    }
                };
            }
            else if (type.equals("cert"))
            {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A cert id with the six-character build_ prefix opens the building info
                        // window for the rest of the id, e.g. build_farm opens farm; other certs
                        // show resource info.
                        if (id.startsWith("build_"))
                            InfoWindow.show(id.substring(6), true, true);
                        else
                            WindowUtils.showResourceInfo(id);
                    }
                };
            }
            else
            {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WindowUtils.showResourceInfo(id);
                    }
                };
            }
        }

        // The listener is put on both the info icon and the item image, so a tap on either opens
        // the same window.
        if (listener != null)
        {
            infoImage.setOnClickListener(listener);
            bonusImage.setOnClickListener(listener);
        }

        return view;
    }

    /**
     * Set by createLandScapeDialog and setupScrollButtons, then shared with the touch listener and
     * actionScroll.
     */
    private HorizontalScrollView scrollView;
    private LinearLayout mResourceLayout;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;

    public void setupScrollButtons()
    {
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionScroll(scrollView, Direction.LEFT);
            }
        });

        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionScroll(scrollView, Direction.RIGHT);
            }
        });

        // Zero saturation renders an arrow in greyscale to mark it as inactive; the left arrow
        // starts grey because the list opens at scroll position 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        mArrowLeft.setColorFilter(filter);

        // With fewer than three prize rows both arrows are hidden, though their click listeners
        // stay attached.
        if (mResourceLayout.getChildCount() < 3)
        {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        }

        // Updates the arrow tint on touch: the left arrow is grey at the start and the right one
        // is grey at the end.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(mResourceLayout.getChildCount() > 0)
                {
                    if(scrollView.getScrollX() == 0)
                    {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else if(scrollView.getScrollX() + scrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount())
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    }
                    else
                    {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }
                // Returning false leaves the event unconsumed, so the scroll view still performs
                // the drag itself.
                return false;
            }
        });
    }

    /**
     * Scrolls to the next row boundary in the given direction. With rows 200 wide at scrollX 450,
     * LEFT goes to 400 and RIGHT goes to 600 (offset 200 - 50 = 150). From an exact boundary at
     * 400, LEFT goes to 200 and RIGHT goes to 600.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction)
    {
        if (mResourceLayout.getChildCount() > 0) {
            int sign = direction.equals(Direction.LEFT) ? -1 : 1;
            int childWidth = mResourceLayout.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();

            // The offset is how far the view sits past the last row boundary; for RIGHT it becomes
            // the distance to the next boundary, which is never 0.
            int offset = scrollX % childWidth;

            if(direction.equals(Direction.RIGHT))
                offset = childWidth - offset;

            // A LEFT press at scrollX 0 matches neither branch, so nothing scrolls.
            // HorizontalScrollView.scrollTo clamps to the child's bounds, so a RIGHT press near
            // the end stops at the last position.
            if (offset != 0) {
                scrollView.scrollTo(scrollX + sign * offset, scrollY);
            } else if (offset == 0 && scrollX != 0) {
                scrollView.scrollTo(scrollX + sign * childWidth, scrollY);
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // The tint is recomputed from the new scroll position, using the same rules as the
            // touch listener.
            if(scrollView.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else if(scrollView.getScrollX() + scrollView.getWidth() >= childWidth * mResourceLayout.getChildCount())
            {
                mArrowRight.setColorFilter(filter);
                mArrowLeft.setColorFilter(null);
            }
            else
            {
                mArrowLeft.setColorFilter(null);
                mArrowRight.setColorFilter(null);
            }
        }
    }

    /**
     * Scroll direction passed from the arrow buttons to actionScroll.
     */
    private enum Direction
    {
        LEFT, RIGHT;
    }

    /**
     * Assigned in the constructor and read only while the dialog is built.
     */
    private Params mParams;
    /**
     * Static, so one flag covers every instance: at most one window of this kind is open across
     * the app until dismiss or a failed init clears it.
     */
    private static boolean showed = false;
}
