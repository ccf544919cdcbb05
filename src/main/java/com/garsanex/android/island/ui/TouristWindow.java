/*
 * Shows an offer or reward dialog with a title, image, text, optional money, xp, energy and
 * resource amounts, and two buttons answered by a delegate. The static showTouristHelper overloads
 * block a second window with a volatile flag, turn off cocos2d touch dispatch, and post
 * construction to the OpenGL view. The constructor packs its arguments into Params and calls
 * createDialog(). The create overrides pick a portrait or landscape layout and pass an orientation
 * code to createMainDialog, which fills the views from Params and attaches the listeners.
 * Dismissal clears the flag.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class TouristWindow extends WindowDialog {
    /**
     * Set by each showTouristHelper overload before posting, and cleared on dismiss or failed
     * creation. It is volatile because it can be written from different threads.
     */
    private static volatile boolean sTouristHelperShowed = false;

    /**
     * Read by the two button listeners when they are clicked, not when they are created.
     */
    private TouristWindowDelegate mDelegate;
    private Params mParams;

    /**
     * Each method returns whether the dialog should be dismissed after its button is pressed;
     * returning false keeps it open.
     */
    public interface TouristWindowDelegate {
        public boolean onOk();
        public boolean onCancel();
    };

    /**
     * Forwards with isEnchant false and no button labels, ending in the overload below.
     */
    public static void showTouristHelper(final String title, final String image, final String message, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final TouristWindowDelegate delegate)
    {
        showTouristHelper(title, image, message, money1, money2, xp, resources, delegate, false, null, null);
    }

    /**
     * isEnchant, acceptButton and cancelButton are not forwarded; the call always passes false,
     * null and null, and energy 0.
     */
    public static void showTouristHelper(final String title, final String image, final String message, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final TouristWindowDelegate delegate, final boolean isEnchant, final String acceptButton, final String cancelButton)
    {
        showTouristHelper(title, image, message, money1, money2, xp, 0 ,resources, delegate, false, null, null);
    }

    /**
     * Main overload. Energy is passed through, the achievement name is always the empty string,
     * and the remaining values reach the constructor unchanged.
     */
    public static void showTouristHelper(final String title, final String image, final String message, final int money1, final int money2, final int xp, final int energy, final ArrayList<HashMap<String, Object>> resources, final TouristWindowDelegate delegate, final boolean isEnchant, final String acceptButton, final String cancelButton) {
        if (sTouristHelperShowed) {
            return;
        }

        sTouristHelperShowed = true;
        // Touch dispatch is switched off from here on, before the window even exists.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new TouristWindow(title, image, message, money1, money2, xp, resources, energy, "", delegate, isEnchant, acceptButton, cancelButton);
            }
        });
    }

    /**
     * Single-resource variant. Inside the runnable, it wraps the name and count into a one-element
     * list using the keys "name" and "count", the shape createMainDialog reads.
     */
    public static void showTouristHelper(final String title, final String image, final String message, final int money1, final int money2, final int xp, final String resources, final int resourcesCount, final int energy, final TouristWindowDelegate delegate)
    {
        if (sTouristHelperShowed) {
            return;
        }

        sTouristHelperShowed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("name", resources);
                map.put("count", resourcesCount);
                ArrayList<HashMap<String, Object>> resourcesArray = new ArrayList<HashMap<String, Object>>();
                resourcesArray.add(map);

                new TouristWindow(title, image, message, money1, money2, xp, resourcesArray, energy, "", delegate, false, null, null);
            }
        });
    }

    /**
     * Same as the main overload, but without enchant mode or button labels.
     */
    public static void showTouristHelper(final String title, final String image, final String message, final int money1, final int money2, final int xp, final ArrayList<HashMap<String, Object>> resources, final int energy, final TouristWindowDelegate delegate)
    {
        if (sTouristHelperShowed) {
            return;
        }

        sTouristHelperShowed = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new TouristWindow(title, image, message, money1, money2, xp, resources, energy, "", delegate, false, null, null);
            }
        });
    }

    /**
     * Holds the constructor arguments so the create overrides can read them, whichever orientation
     * is built.
     */
    private class Params
    {
        public String title;
        /**
         * Either a String image name for the content service or a Bitmap. Any other value leaves
         * the image view untouched.
         */
        public Object image;
        public String text;
        public int money1;
        public int money2;
        public int xp;
        public ArrayList<HashMap<String, Object>> resources;
        public int energy;
        public String achiev_name;
        public TouristWindowDelegate delegate;
        public boolean isEnchant;
        public String acceptButton;
        public String cancelButton;

        public Params(String title, Object image, String text, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, int energy, String achievName, TouristWindowDelegate delegate, final boolean isEnchant, String acceptButton, String cancelButton) {
            this.title = title;
            this.image = image;
            this.text = text;
            this.money1 = money1;
            this.money2 = money2;
            this.xp = xp;
            this.resources = resources;
            this.energy = energy;
            this.achiev_name = achievName;
            this.delegate = delegate;
            this.isEnchant = isEnchant;
            this.acceptButton = acceptButton;
            this.cancelButton = cancelButton;
        }
    }

    @Override
    public void initDialogFail() {
        // Clearing the guard after a failed creation keeps later helper calls from being ignored
        // forever.
        super.initDialogFail();
        sTouristHelperShowed = false;
    }

    @Override
    public void createPortraitDialog() {
        // Portrait layout. Code 1 hides the image and uses the OK and Cancel labels.
        dialog().setContentView(R.layout.tourist_view_vertical);
        createMainDialog(1);
    }

    @Override
    public void createLandScapeDialog() {
        // Landscape layout. Code 2 shows the image and uses the agree and disagree labels.
        dialog().setContentView(R.layout.tourist_view);
        createMainDialog(2);
    }

    /**
     * orientation is 1 for portrait and 2 for landscape; it picks button labels and whether the
     * image is shown.
     */
    private void createMainDialog(int orientation) {
        String title = mParams.title;
        Object image = mParams.image;
        String text = mParams.text;
        int money1 = mParams.money1;
        int money2 = mParams.money2;
        int xp = mParams.xp;
        ArrayList<HashMap<String, Object>> resources = mParams.resources;
        int energy = mParams.energy;
        String achievName = mParams.achiev_name;
        TouristWindowDelegate delegate = mParams.delegate;
        boolean isEnchant = mParams.isEnchant;

        String acceptButton=null, cancelButton=null;

        // Button labels depend only on orientation; the acceptButton and cancelButton stored in
        // mParams are not used here, so the null fallbacks below never apply.
        acceptButton = orientation == 2 ? Game.getStringById(R.string.agreeText) : Game.getStringById(R.string.buttonOkText);
        cancelButton = orientation == 2 ? Game.getStringById(R.string.disagreeText) : Game.getStringById(R.string.buttonCancelText);


        // Kept in a field so the click listeners can reach the delegate.
        mDelegate = delegate;

        //title
        TextView tv = (TextView)dialog().findViewById(R.id.title_text);
        tv.setText(title);

                //buttons
        if (mDelegate != null) {
            TextView b1tv = (TextView) dialog().findViewById(R.id.textView6);
            TextView b2tv = (TextView) dialog().findViewById(R.id.TextView01);

            Button but_first = (Button) dialog().findViewById(R.id.but_first);
            if (acceptButton != null) {
                b1tv.setText(acceptButton);
            } else {
                b1tv.setText(Game.getStringById("agreeText"));
            }

            Button but_second = (Button) dialog().findViewById(R.id.but_second);
            if (cancelButton != null) {
                b2tv.setText(cancelButton);
            } else {
                b2tv.setText(Game.getStringById("disagreeText"));
            }

            but_first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);

                    // The dialog is dismissed unless the delegate returns false. The second button
                    // applies the same rule with onCancel.
                    boolean d = true;
                    if (mDelegate != null) {
                        d = mDelegate.onOk();
                    }

                    if (d) {
                        dialog().dismiss();
                    }
                }
            });

            but_second.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundSystem.playSound(R.raw.mouse_click);

                    boolean d = true;
                    if (mDelegate != null) {
                        d = mDelegate.onCancel();
                    }

                    if (d) {
                        dialog().dismiss();
                    }
                }
            });
        }

        //image
        ImageView imView = (ImageView)dialog().findViewById(R.id.image);
        TextView section = (TextView)dialog().findViewById(R.id.text_info);

        section.setText(text);

        // A String name is loaded through the content service, and a Bitmap is used as given. Any
        // other object, including null, leaves the view as the layout defined it.
        if (image instanceof String)
        {
            final Bitmap res = ServiceLocator.getContentService().getImage((String)image);
            imView.setImageBitmap(res);
        }
        else if (image instanceof Bitmap)
        {
            Bitmap res;
            try {
                res = (Bitmap)image;
                imView.setImageBitmap(res);
            } catch (Exception e) {

            }
        }

        if (orientation == 2) {
            imView.setVisibility(View.VISIBLE);
        } else {
            imView.setVisibility(View.GONE);
        }

        //money
        RelativeLayout layout;
        TextView tw;
        layout = (RelativeLayout)dialog().findViewById(R.id.layout_money1);
        tw = (TextView)dialog().findViewById(R.id.text_money1);
        RelativeLayout layout2 = (RelativeLayout)dialog().findViewById(R.id.layout_money2);
        TextView tw2 = (TextView)dialog().findViewById(R.id.text_money2);

        //xp
        RelativeLayout layout4 = (RelativeLayout)dialog().findViewById(R.id.layout_xp);
        TextView tw4 = (TextView)dialog().findViewById(R.id.text_xp);

        //energy
        RelativeLayout layout5 = (RelativeLayout)dialog().findViewById(R.id.layout_energy);
        TextView tw5 = (TextView)dialog().findViewById(R.id.text_energy);
        ImageView iw5 = (ImageView)dialog().findViewById(R.id.image_energy);

        // Each amount section is shown only when its value counts. xp and money2 must be positive,
        // while money1 may be any non-zero value. For example, money1 = -50 shows "-50" with text
        // color 0xffff0000, set below.
        if(xp>0)
        {
            layout4.setVisibility(View.VISIBLE);
            tw4.setText(""+String.valueOf(xp));
        }
        else
        {
            layout4.setVisibility(View.GONE);
        }

        if(money1!=0)
        {
            layout.setVisibility(View.VISIBLE);
            tw.setText(""+String.valueOf(money1));
            if (money1 < 0) {
                tw.setTextColor(0xffff0000);
            }
        }
        else
        {
            layout.setVisibility(View.GONE);
        }

        if(money2>0)
        {
            layout2.setVisibility(View.VISIBLE);
            tw2.setText(""+String.valueOf(money2));
        }
        else
        {
            layout2.setVisibility(View.GONE);
        }

        //resources
        if(resources!=null) {

            // Non-enchant windows have two slot ids and show at most the first two entries.
            // Enchant windows have three slot ids and use resources.size() as the count, so their
            // list must hold at most three entries.
            int[] layouts;
            int countLayouts = 2;
            if (isEnchant) {
                layouts = new int[]{R.id.layout_resources, R.id.layout_resources2, R.id.layout_resources3};
                countLayouts = resources.size();
            } else {
                layouts = new int[]{R.id.layout_resources, R.id.layout_resources2};
                countLayouts = resources.size() >= 2 ? 2 : resources.size();
            }


            for (int index = 0; index < countLayouts; ++index) {
                layout = (RelativeLayout) dialog().findViewById(layouts[index]);
                HashMap<String, Object> map = resources.get(index);
                Integer cnt = (Integer) map.get("count");
                // count must be an Integer and name a String. An entry with count 0 is skipped,
                // and its slot keeps the visibility the layout gives it.
                if (cnt != 0) {
                    String resName = (String) map.get("name");
                    layout.setVisibility(View.VISIBLE);
                    initResourcesLayout(layout, cnt, resName);
                }
            }
        }

        // A failed icon load is logged, and the energy count is still shown.
        if(energy > 0) {
            try {
                iw5.setImageBitmap(ServiceLocator.getContentService().getImage("action_energy_drop.png"));
            } catch (Exception ex) {
                Log.e("AwardsWindow", "icon lost");
            }

            layout5.setVisibility(View.VISIBLE);
            tw5.setText(String.valueOf(energy));
        } else {
            layout5.setVisibility(View.GONE);
        }

        Button but_close = (Button)dialog().findViewById(R.id.but_close);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs the cancel listener and then dismisses, so this button plays the
                // click sound and also clears the guard.
                dialog().cancel();
            }
        });

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                // The guard is cleared on every dismiss, with or without a delegate, so later
                // helper calls show again.
                sTouristHelperShowed = false;
                discard();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialog) {
                appear();
            }
        });

        dialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The sound is queued on the OpenGL view's render thread through queueEvent, not
                // played on the UI thread.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        TouristWindow.this.actionClose();
                    }
                });
            }
        });

        // The dialog is shown only after all listeners are set, so appear() runs on a fully wired
        // window.
        dialog().show();
    }

    @Override
    public boolean canPortrait() {
        return true;
    }

    public TouristWindow(Object image, String section, int money1, int money2, int xp, String achievName, TouristWindowDelegate delegate)
    {
        // Uses gratsTitleText as the title, with no resources or energy and no enchant mode or
        // labels. Unlike the static helpers, it neither checks nor sets the guard and leaves touch
        // dispatch alone.
        this(CCDirector.theApp.getString(R.string.gratsTitleText), image, section, money1, money2, xp, null, 0, achievName, delegate, false, null, null);
    }

    public TouristWindow(String title, Object image, String section, int money1, int money2, int xp, ArrayList<HashMap<String, Object>> resources, int energy, String achievName, TouristWindowDelegate delegate, final boolean isEnchant, String acceptButton, String cancelButton)
    {
        // createDialog() needs mParams to be assigned first, because the create overrides read
        // everything from it.
        mParams = new Params(title, image, section, money1, money2, xp, resources, energy, achievName, delegate, isEnchant, acceptButton, cancelButton);
        createDialog();
    }

    private void initResourcesLayout(RelativeLayout layout, int cnt, String resource)
    {
        TextView tw3;
        ImageView iw3;
        tw3 = (TextView)layout.findViewById(R.id.text_resources);
        iw3 = (ImageView)layout.findViewById(R.id.image_resources);
        String tmp = ServiceLocator.getProfileState().getResourceManager().resourceIcon(resource);
        String name = "icons/"+tmp;
        try {
            iw3.setImageBitmap(BitmapHelpers.cropTransparent(ServiceLocator.getContentService().getImage(name)));
        } catch (Exception ex) {
            Log.e("AwardsWindow", "icon lost: " + name);
        }
        tw3.setText(String.valueOf(cnt));
        if (cnt < 0) {
            tw3.setTextColor(0xffff0000);
        }
    }

    private void actionClose()
    {
        SoundSystem.playSound(R.raw.mouse_click);
    }
}
