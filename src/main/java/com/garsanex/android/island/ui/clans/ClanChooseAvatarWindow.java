/*
 * Shows a modal dialog where the player picks a clan avatar from a list of image names read from
 * global config, then passes the chosen name to a listener. The static show() blocks a second
 * dialog and posts construction to the OpenGL view. The constructor stores its arguments in Params
 * and calls createDialog(); createLandScapeDialog, which reads mParams, builds the views. Tapping
 * an item moves a check mark, tracked by a static index, and records the chosen name. The confirm
 * button sends that name to the listener, and dismissing clears the static guard.
 */
package com.garsanex.android.island.ui.clans;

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

import com.garsanex.android.island.R;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WindowDialog;
import com.garsanex.android.island.ui.WindowUtils;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class ClanChooseAvatarWindow extends WindowDialog {
    /**
     * Static, so it is shared by every instance; it is true from show() until dismiss or a failed
     * init, and any show() call in that span returns without doing anything.
     */
    private static boolean showed = false;
    /**
     * Static index of the child whose check mark is visible; it is set during setup when an item
     * matches the current avatar and on each tap, and otherwise keeps its earlier value, starting
     * at 0.
     */
    private static int prevAvatarIdx = 0;

    /**
     * Starts as the passed avatar id and is replaced by the tag of each tapped item; the confirm
     * button sends whatever it holds.
     */
    private String avatarName;

    public static void show(String avatarId, final ClanCommonWindow.ClanAvatarListener listener) {
        // The guard is set before the post, so a second call made before the posted Runnable runs
        // is still refused.
        if (showed) return;
        showed = true;

        final String avatarIdFinal = avatarId;
        // The window is built inside a Runnable queued on the game's GL view instead of inline in
        // the caller.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new ClanChooseAvatarWindow(avatarIdFinal, listener);
            }
        });
    }

    private class Params {
        public String avatarId;
        public ClanCommonWindow.ClanAvatarListener listener;

        public Params(String avatarId, ClanCommonWindow.ClanAvatarListener listener) {
            this.avatarId = avatarId;
            this.listener = listener;
        }
    }

    private Params mParams;

    /**
     * Clearing the flag here lets the next show() call open a new window.
     */
    private void onDialogDismiss() {
        showed = false;
        discard();
    }

    @Override
    public void initDialogFail() {
        super.initDialogFail();
        // A failed init also clears the guard, so a later show() can try again.
        showed = false;
    }

    @Override
    public void createLandScapeDialog() {
        dialog().setContentView(R.layout.clan_choose_avatar_view);

        avatarName = mParams.avatarId;

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDialogDismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        Button btClose = (Button) dialog().findViewById(R.id.but_close);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog().dismiss();
            }
        });

        Button button = (Button) dialog().findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no item was tapped, this reports the id the window was opened with.
                mParams.listener.onChoose(avatarName);
                dialog().dismiss();
            }
        });

        // Items are filled in before show(), so the dialog appears with its list and check mark
        // already in place.
        setupAvatarLayout(avatarName);

        dialog().show();
    }

    public ClanChooseAvatarWindow(String avatarId, ClanCommonWindow.ClanAvatarListener listener) {
        mParams = new Params(avatarId, listener);
        createDialog();
    }

    private enum Direction {LEFT, RIGHT}

    // докручивает скролл до границы соседнего итема и обновляет подсветку стрелок
    private void actionScroll(HorizontalScrollView scroll, LinearLayout awardLayout, ImageView arrowLeft, ImageView arrowRight, Direction direction) {
        // With no children nothing happens, so getChildAt(0) below always has an item to measure.
        if (awardLayout.getChildCount() > 0) {
            int dir = direction.equals(Direction.LEFT) ? -1 : 1;
            int itemWidth = awardLayout.getChildAt(0).getWidth();
            int x = scroll.getScrollX();
            int y = scroll.getScrollY();

            // Snaps to an item boundary, e.g. itemWidth 100: x 250 goes LEFT to 200 or RIGHT to
            // 300; x 200 goes LEFT to 100 or RIGHT to 300. At x 0, LEFT does not move, while RIGHT
            // goes to 100.
            int modX = x % itemWidth;
            if (direction.equals(Direction.RIGHT)) modX = itemWidth - modX;

            if (modX != 0) scroll.scrollTo(x + dir * modX, y);
            else if ((modX == 0) && (x != 0)) scroll.scrollTo(x + dir * itemWidth, y);

            // Saturation 0 gives a grayscale filter, which marks an arrow that cannot scroll
            // further.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            if (scroll.getScrollX() == 0) {
                arrowLeft.setColorFilter(filter);
                arrowRight.setColorFilter(null);
            } else if ((scroll.getScrollX() + scroll.getWidth()) >= (itemWidth * awardLayout.getChildCount())) {
                arrowRight.setColorFilter(filter);
                arrowLeft.setColorFilter(null);
            } else {
                arrowLeft.setColorFilter(null);
                arrowRight.setColorFilter(null);
            }
        }
    }

    private void setupAvatarLayout(String curAvatarId) {
        final LinearLayout avatarLayout = (LinearLayout) dialog().findViewById(R.id.avatarLinearLayout);
        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.avatarHorizontalScrollView);
        final ImageView arrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        final ImageView arrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scroll, avatarLayout, arrowLeft, arrowRight, Direction.LEFT);
            }
        });
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionScroll(scroll, avatarLayout, arrowLeft, arrowRight, Direction.RIGHT);
            }
        });

        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        // Clears any earlier items so the list is not added twice.
        avatarLayout.removeAllViews();

        // The config value is cast to a list of names, and each name is loaded as an image under
        // the "clans/" path.
        final ArrayList<String> avatars = (ArrayList<String>) ServiceLocator.getGlobalConfig().get("clan_avatars_list");
        final int avatarsCount = avatars.size();

        for (int i = 0; i < avatarsCount; i++) {
            final LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.clan_avatar_item, null, false);
            String path = "clans/" + avatars.get(i);
            Bitmap image;
            image = ServiceLocator.getContentService().getImage(path);
            final ImageView ic = (ImageView) item.findViewById(R.id.avatar);
            final ImageView check = (ImageView) item.findViewById(R.id.check);
            ic.setImageBitmap(image);
            // Only the item whose name equals the current avatar gets a visible check and becomes
            // the stored index.
            if (curAvatarId.equals(avatars.get(i))) {
                check.setVisibility(View.VISIBLE);
                prevAvatarIdx = i;
            }
            // The tag carries the avatar name that a tap reads back into avatarName.
            item.setTag(avatars.get(i));
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the earlier check using the static index before showing this item's
                    // check.
                    RelativeLayout prevView = (RelativeLayout) avatarLayout.getChildAt(prevAvatarIdx);
                    ImageView prevCheck = (ImageView) prevView.findViewById(R.id.check);
                    prevCheck.setVisibility(View.INVISIBLE);

                    int itemWidth = avatarLayout.getChildAt(0).getWidth();
                    // Scrolls when the tapped item is partly off screen. With itemWidth 100,
                    // scroll width 400 and scrollX 0, index 4 ends at 500 > 400, so it scrolls
                    // right. With scrollX 100, index 0 starts at 0 < 100, so it scrolls left.
                    if (((index + 1) * itemWidth) > (scroll.getScrollX() + scroll.getWidth())) {
                        WindowUtils.actionArrowRight(scroll, avatarLayout, arrowLeft, arrowRight);
                    } else if (index * itemWidth < scroll.getScrollX()) {
                        WindowUtils.actionArrowLeft(scroll, avatarLayout, arrowLeft, arrowRight);
                    }

                    check.setVisibility(View.VISIBLE);
                    avatarName = String.valueOf(view.getTag());
                    prevAvatarIdx = index;
                }
            });
            avatarLayout.addView(item);
        }
        // The scroll starts at 0, so the left arrow begins grayed.
        arrowLeft.setColorFilter(filter);

        // For more than four items, every touch on the scroll view updates which arrow is grayed,
        // by the same edge tests used in actionScroll.
        if (avatarLayout.getChildCount() > 4) {//итемы не вмещаются на лэйаут -- прижимаем влево и вверх
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) avatarLayout.getLayoutParams();
            lParams.gravity = Gravity.LEFT | Gravity.TOP;
            avatarLayout.setLayoutParams(lParams);

            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (scroll.getScrollX() == 0) {
                        arrowLeft.setColorFilter(filter);
                        arrowRight.setColorFilter(null);
                    } else if ((scroll.getScrollX() + scroll.getWidth()) >= (avatarLayout.getChildAt(0).getWidth() * avatarLayout.getChildCount())) {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(filter);
                    } else {
                        arrowLeft.setColorFilter(null);
                        arrowRight.setColorFilter(null);
                    }
                    // Returning false leaves the touch unconsumed, so the scroll view still
                    // scrolls.
                    return false;
                }
            });
        } else if ((avatarLayout.getChildCount() > 0) && (avatarLayout.getChildCount() <= 4)) {// если мало итемов - центруем и скрываем стрелки скрола
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) avatarLayout.getLayoutParams();
            lParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        } else {
            // An empty avatar list hides the whole list area.
            dialog().findViewById(R.id.awardMainLayout).setVisibility(View.GONE);
        }
    }

    private void scrollToItem(HorizontalScrollView scroll, View view, int posX) {
        scroll.getChildCount();
    }
}
