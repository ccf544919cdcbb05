/*
 * Shows a one-at-a-time reward dialog that lists the bonus items dropped from a chest, with a
 * title, a description, a chest image and a row of item cells that scrolls sideways. Each static
 * show overload sets the shared showed flag and posts construction onto the OpenGL view. The
 * constructor stores its arguments in Params, and createLandScapeDialog reads them from there to
 * inflate and wire the views. getView builds one cell per item with a positive amount.
 * actionScroll and the scroll view's touch listener move the row and grey out whichever arrow sits
 * at an end, and any dismissal clears showed and calls the caller's onOk.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class BonusChestAwardWindow extends WindowDialog {

    /**
     * Holds the constructor arguments until createLandScapeDialog builds the views; it is assigned
     * before createDialog runs because the layout code reads every value from it.
     */
    private Params mParams;
    /**
     * The two arrows and the cell row are kept as fields because createLandScapeDialog, the touch
     * listener and actionScroll all read or tint them.
     */
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    private LinearLayout mResourceLayout;

    /**
     * Overload that takes showFlags and uses a green button and no icon text; like every overload,
     * it drops the call silently while another window is pending or open, so that call's listener
     * never fires.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String title,
                            final String description, final Object icon,
                            final onClickListener listener, final String buttonText, final boolean showFlags) {
        if(showed)
            return;
        // The flag is set before posting, so a second call made before the posted Runnable runs is
        // still rejected.
        showed = true;
        // View.post queues the construction on the view's UI thread, so callers on another thread
        // can use show.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                // The instance is not kept; the constructor builds and shows the dialog itself.
                BonusChestAwardWindow wnd = new BonusChestAwardWindow(items, title, description, icon, listener, buttonText, showFlags, false, null);
            }
        });
    }

    /**
     * Defaults showFlags to true and redButton to false.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String title,
                            final String description, final Object icon,
                            final onClickListener listener, final String buttonText) {
        if(showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                BonusChestAwardWindow wnd = new BonusChestAwardWindow(items, title, description, icon, listener, buttonText, true, false, null);
            }
        });
    }

    /**
     * redButton is a Boolean but is stored unboxed in Params, so it must not be null.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String title,
                            final String description, final Object icon,
                            final onClickListener listener, final String buttonText, final boolean showFlags, final Boolean redButton) {
        if(showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                BonusChestAwardWindow wnd = new BonusChestAwardWindow(items, title, description, icon, listener, buttonText, showFlags, redButton, null);
            }
        });
    }

    /**
     * The only overload that passes caption text for the chest image.
     */
    public static void show(final ArrayList<BonusDropItem> items, final String title,
                            final String description, final Object icon,
                            final onClickListener listener, final String buttonText, final boolean showFlags, final Boolean redButton, final String iconText) {
        if(showed)
            return;
        showed = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                BonusChestAwardWindow wnd = new BonusChestAwardWindow(items, title, description, icon, listener, buttonText, showFlags, redButton, iconText);
            }
        });
    }

    /**
     * Clears the guard when the dialog cannot be set up, otherwise every later show call would be
     * ignored.
     */
    @Override
    public void initDialogFail() {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        ArrayList<BonusDropItem> items = mParams.items;
        String title = mParams.title;
        String description = mParams.description;
        String buttonText = mParams.buttonText;
        final onClickListener listener = mParams.listener;
        String _iconText = mParams._iconText;
        Object icon = mParams.icon;
        boolean showFlags = mParams.showFlags;
        boolean redButton = mParams.redButton;

        // The content view must be set before any findViewById below, or those lookups find
        // nothing.
        dialog().setContentView(R.layout.bonus_chest_award_view);

        // Every way of closing runs this: both buttons go through actionCancel, which dismisses.
        // So onOk is called exactly once per shown window, whichever button was pressed, and the
        // guard is reset before it.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showed = false;
                if(listener != null) {
                    listener.onOk();
                }

                discard();
            }
        });

        Button button1 = (Button)dialog().findViewById(R.id.button_close);
        Button button2 = (Button)dialog().findViewById(R.id.button_ignore);

        TextView chestText = (TextView) dialog().findViewById(R.id.chest_text);

        // INVISIBLE rather than GONE keeps the caption's space, so the image position doesn't
        // shift when there is no text.
        if(_iconText != null) {
            chestText.setText(_iconText);
            chestText.setVisibility(View.VISIBLE);
        }
        else {
            chestText.setText("");
            chestText.setVisibility(View.INVISIBLE);
        }

        // Both buttons share this handler, so the close and ignore buttons behave the same.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCancel();
            }
        };

        TextView titleView = (TextView)dialog().findViewById(R.id.window_title);
        TextView descriptionView = (TextView)dialog().findViewById(R.id.prize_text);

        // Only text containing a bold tag is parsed as HTML; raw newlines are turned into br tags
        // because HTML rendering would otherwise fold them into spaces. The description must not
        // be null.
        if(description.contains("<b>")) {
            descriptionView.setText(Html.fromHtml(description.replaceAll("\n", "<br/>")));
        }
        else {
            descriptionView.setText(description);
        }

        titleView.setText(title);
        button2.setText(buttonText);
        if(redButton) {
            button2.setBackgroundResource(R.drawable.button_red_new);
        }
        else {
            button2.setBackgroundResource(R.drawable.trader_button_green_size);
        }

        button1.setOnClickListener(clickListener);
        button2.setOnClickListener(clickListener);

        ImageView chestImage = (ImageView) dialog().findViewById(R.id.chest_image);

        RelativeLayout layout = (RelativeLayout) dialog().findViewById(R.id.scroll_buttons_layout);

        // This visibility is replaced by the more-than-two check further down, which is the one
        // that takes effect; both counts include items with zero amount that get no cell.
        if(items.size() < 6) {
            layout.setVisibility(View.INVISIBLE);
        }
        else {
            layout.setVisibility(View.VISIBLE);
        }

        Bitmap bitmap = null;

        // The icon is either a content path, loaded through the content service, or a ready
        // Bitmap; any other type sets a null bitmap, and load errors are printed and leave the
        // image unchanged.
        try {
            if(icon instanceof String) {
                bitmap = ServiceLocator.getContentService().getImage(String.valueOf(icon));
            }
            else if(icon instanceof Bitmap) {
                bitmap = (Bitmap)icon;
            }

            chestImage.setImageBitmap(bitmap);
        }
        catch (Exception ex) {
            ex.printStackTrace();

        }

        layout = (RelativeLayout)dialog().findViewById(R.id.scroll_buttons_layout);
        if (items.size() > 2) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        LinearLayout linearLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);
        // Items whose amount is zero or negative get no cell.
        for(BonusDropItem item : items) {
            if(item.getAmount() > 0)
                linearLayout.addView(getView(item));
        }

        final HorizontalScrollView scrollView = (HorizontalScrollView) dialog().findViewById(R.id.prize_scroll_view);

        mResourceLayout = (LinearLayout)dialog().findViewById(R.id.prize_list_layout);

        // With two or fewer items the row is centred; the cast requires the row's parent to be a
        // TableLayout.
        if(items.size() <= 2)
        {
            TableLayout.LayoutParams param = (TableLayout.LayoutParams)mResourceLayout.getLayoutParams();
            param.gravity = Gravity.CENTER;
        }

        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.LEFT);
            }
        });

        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scrollView, Direction.RIGHT);

            }
        });

        // Zero saturation renders the arrow in grey to mark it as inactive; the left one starts
        // grey because the row opens at scroll 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // Re-tints the arrows on each touch event and returns false, so the scroll view still
        // handles the drag. The end test assumes all cells share the first cell's width: 5 cells
        // of 120 px give 600, so with scrollX 300 and a 300 px view the right arrow turns grey.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mResourceLayout.getChildCount() > 0) {
                    if (scrollView.getScrollX() == 0) {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    } else if (scrollView.getScrollX() + scrollView.getWidth() >= mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount()) {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(filter);
                    } else {
                        mArrowLeft.setColorFilter(null);
                        mArrowRight.setColorFilter(null);
                    }
                }

                return false;
            }
        });

        ImageView flag1Image = (ImageView) dialog().findViewById(R.id.flag1Image);
        ImageView flag2Image = (ImageView) dialog().findViewById(R.id.flag2Image);

        // Both flag images are shown or hidden together.
        if(!showFlags)
        {
            flag1Image.setVisibility(View.GONE);
            flag2Image.setVisibility(View.GONE);
        }
        else
        {
            flag1Image.setVisibility(View.VISIBLE);
            flag2Image.setVisibility(View.VISIBLE);
        }

        dialog().show();
    }

    /**
     * Shared by all instances as a single-window guard; set in show, cleared on dismissal or
     * failed setup.
     */
    private static boolean showed = false;

    /**
     * Calling this directly skips the guard and the post; it never sets showed, though dismissal
     * still clears it.
     */
    public BonusChestAwardWindow(final ArrayList<BonusDropItem> items, final String title,
                                 final String description, final Object icon,
                                 final onClickListener listener, final String buttonText, boolean showFlags, Boolean redButton, final String _iconText) {
        mParams = new Params(items, title, description, icon, listener, buttonText, showFlags, redButton, _iconText);
        createDialog();
    }

    /**
     * Caller's hook, fired from the dismiss listener after the window closes.
     */
    public interface onClickListener {
        public void onOk();
    }

    private enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * Exact, case-sensitive match on the four stat names; a null type would throw.
     */
    private boolean isStat(String big_prize) {
        return (big_prize.equals("exp") ||
                big_prize.equals("xp") ||
                big_prize.equals("money1") ||
                big_prize.equals("money2"));
    }

    private View getView(BonusDropItem item) {
        RelativeLayout relativeLayout;
        // The cell is inflated without a parent, so addView in createLandScapeDialog attaches it.
        LayoutInflater layoutInflater = (LayoutInflater)CCDirector.sharedDirector().getActivity().
                getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        relativeLayout = (RelativeLayout)layoutInflater.inflate(R.layout.random_chests_prize_cell, null, false);

        ImageView infoImage = (ImageView) relativeLayout.findViewById(R.id.info_image);

        ImageView bonusImage = (ImageView) relativeLayout.findViewById(R.id.bonus_image);
        TextView bonusName = (TextView) relativeLayout.findViewById(R.id.bonus_name);
        TextView bonusCount = (TextView) relativeLayout.findViewById(R.id.bonus_count);

        Bitmap bitmap = null;
        String name = null;
        int count = item.getAmount();
        String type = item.getType();
        String resId = item.getDropName();
        // Stat rewards (xp, money) carry the stat in the type; show them as "stat" items
        if(resId==null || resId.equals("none") || resId.equals("exp") || resId.equals("xp") ||
                resId.contains("money")) {
            // Example: type exp gives resId xp and type stat; type money1 keeps money1 as resId.
            // Any other type with a placeholder drop name becomes unknown and gets no icon or
            // name.
            if (isStat(type)) {
                resId = type.equals("exp") ? "xp" : type;
                type = "stat";
            }
            else
                type = "unknown";
        }
        // Logs every cell's id and type at error level with an empty tag.
        Log.e("",resId+" "+type);
        // Any type containing blueprint lands here. A part passes its amount as text to both the
        // bitmap and the short name, and a whole blueprint passes none. The shown count then comes
        // from getCount instead of the amount.
        if(type.contains("blueprint")) {
            BlueprintsManager blueprintsManager = ServiceLocator.getProfileState().getBlueprintManager();

            if(type.equals("blueprint_part")) {
                int neighbourCount = item.getAmount();
                bitmap = blueprintsManager.createBlueprintShopBitmap(
                        resId,String.valueOf(neighbourCount), false, false);
                name = blueprintsManager.getBlueprintShortName(resId, neighbourCount);
            } else {
                bitmap = blueprintsManager.createBlueprintShopBitmap(
                        resId, null, false, false);
                name = blueprintsManager.getBlueprintName(resId);
            }
            count = item.getCount();
        } else if (type.equals("building")) {
            try {
                bitmap = BitmapFactory.decodeStream(BitmapHelpers.getBuildingIcon(resId));
                name = Game.getStringById(resId);
            } catch (NullPointerException e) {
                e.printStackTrace();
                name = null;
            }
        } else {
            // Stats use a big_ prefixed image, such as big_xp.png. Other resources use the
            // resource manager's icon under icons/. Unknown items load no image.
            String iconPath = null;
            if(type.equals("stat")) {
                iconPath = "big_"+resId+".png";
                name = Game.getStringById(resId);
            }
            else if (!type.equals("unknown")) {
                ResourceManager rManager = ServiceLocator.getProfileState().getResourceManager();
                iconPath = "icons/"+rManager.resourceIconDiscount(resId);
                name = rManager.resourceName(resId);
            }

            if(iconPath != null) {
                bitmap = ServiceLocator.getContentService().getImage(iconPath);
            }
            else {
                bitmap = null;
            }
        }

        // A null bitmap leaves whatever image the cell layout defines.
        if(bitmap != null) {
            bonusImage.setImageBitmap(bitmap);
        }

        bonusName.setText(name);

        // Captured for the blueprint-part click, which needs the part amount rather than the
        // display count.
        final int neighbourCount = item.getAmount();
        // Stats show a bare number such as 250; everything else appends the localized pieces word,
        // such as 3 followed by that word.
        if(type.equals("stat")) {
            bonusCount.setText(String.valueOf(count));
        }
        else {
            bonusCount.setText(String.format("%d %s", count, Game.getStringById(R.string.soc_pcsText)));
        }

        View.OnClickListener listener = null;
        // Chooses what tapping the cell opens. Blueprints open the whole or part view, buildings
        // and certificates open building info, and other resources open resource info. Stats get
        // no action and hide the info icon.
        if(type != null) {
            if (type.contains("blueprint")) {
                final String finaltype = type;
                final String finalresId = resId;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        if(finaltype.equals("blueprint"))
                            BlueprintWindow.showWholeBlueprint(finalresId, 1);
                        else if(finaltype.equals("blueprint_part"))
                            BlueprintWindow.showBlueprintPart(finalresId, neighbourCount, 1);
                    }
                };
            }  else if(type.equals("stat")) {
                infoImage.setVisibility(View.INVISIBLE);
            } else if(type.equals("building")) {
                final String finalresId = resId;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        InfoWindow.show(finalresId, true, true);
                    }
                };
            } else if(type.equals("cert")) {
                final String finalresId = resId;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        // A build_ prefix marks a building certificate, so build_mill opens
                        // building info for mill; other certificates open resource info.
                        if(finalresId.startsWith("build_")) {
                            InfoWindow.show(finalresId.substring("build_".length()), true, true);
                        }
                        else {
                            WindowUtils.showResourceInfo(finalresId);
                        }
                    }
                };
            } else {
                final String finalresId = resId;
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SoundSystem.playSound(R.raw.mouse_click);
                        WindowUtils.showResourceInfo(finalresId);
                    }
                };
            }
        }

        // The same action is bound to both the info icon and the item image.
        if(listener != null) {
            infoImage.setOnClickListener(listener);
            bonusImage.setOnClickListener(listener);
        }

        return relativeLayout;
    }

    /**
     * Steps the row so a cell edge lines up with the left side. The first cell must already have a
     * nonzero width, since it is the modulo divisor.
     */
    private void actionScroll(HorizontalScrollView scrollView, Direction direction) {
        if (mResourceLayout.getChildCount() > 0) {

            int x = direction.equals(Direction.LEFT) ? -1 : 1;

            int childWidth = mResourceLayout.getChildAt(0).getWidth();
            int scrollX = scrollView.getScrollX();
            int scrollY = scrollView.getScrollY();

            // Part of the current cell scrolled past. Example with 120 px cells at scrollX 300:
            // 60. Left scrolls to 240, and right uses 120 - 60 = 60 to reach 360.
            int pileWidth = scrollX % childWidth;

            if (direction.equals(Direction.RIGHT)) {
                pileWidth = childWidth - pileWidth;
            }

            // When already aligned, right gets a full 120 px step from the line above. Only left
            // takes the else branch, moving one whole cell back unless it is already at 0.
            if (pileWidth != 0) {
                scrollView.scrollTo(scrollX + x * pileWidth, scrollY);
            } else {
                if (pileWidth == 0 && scrollX != 0) {
                    scrollView.scrollTo(scrollX + x * childWidth, scrollY);
                }
            }

            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            // Read after scrollTo, so the tint matches the new, clamped position; this uses the
            // same end rules as the touch listener.
            if (scrollView.getScrollX() == 0) {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            } else {
                if (scrollView.getScrollX() + scrollView.getWidth() >= childWidth * mResourceLayout.getChildCount()) {
                    mArrowRight.setColorFilter(filter);
                    mArrowLeft.setColorFilter(null);
                } else {
                    mArrowLeft.setColorFilter(null);
                    mArrowRight.setColorFilter(null);
                }
            }
        }
     }

    /**
     * Plays the click sound, then dismisses, which runs the dismiss listener's cleanup and onOk.
     */
    public void actionCancel() {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Inner holder that copies the show arguments unchanged; redButton is unboxed here.
     */
    private class Params {
        public ArrayList<BonusDropItem> items;
        public String title;
        public String description;
        public String buttonText;
        public onClickListener listener;
        public String _iconText;
        public boolean showFlags;
        public boolean redButton;
        public Object icon;

        public Params(ArrayList<BonusDropItem> items, String title, String description,
                      Object icon, onClickListener listener, String buttonText, boolean showFlags, Boolean redButton, String iconText) {
            this.items = items;
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.listener = listener;
            this._iconText = iconText;
            this.showFlags = showFlags;
            this.redButton = redButton;
            this.icon = icon;
        }
    }
}
