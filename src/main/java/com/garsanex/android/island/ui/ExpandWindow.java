/*
 * Shows one region-purchase dialog at a time, in two modes. The expand mode looks up a map
 * region's prices and checks affordability, level and a confirmation before buying the region. The
 * plain mode shows a caller-supplied title, text and icon with Buy and Cancel buttons. Each static
 * show method sets a shared flag and posts construction to the OpenGL view's UI queue. The
 * constructor stores a Params holder and calls createDialog, whose orientation callbacks pick a
 * layout and route to one of the two builders by Params.isExpanded; dismissing the dialog or a
 * failed init clears the flag again.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.map.ExpandLabel;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class ExpandWindow extends WindowDialog
{
    /**
     * Shared by all instances. Every show overload sets it before posting, and only
     * onDialogDismiss and initDialogFail clear it, so a show call while a window is pending or
     * open is ignored.
     */
    private static boolean showed = false;

    public interface ExpandWindowDelegate
    {
        public void onOk();
    }

    /**
     * Carries the arguments of one show call to the builders. isExpanded decides which fields are
     * filled (expand and delegate for the region mode, the strings and listener for the plain
     * mode) and which builder makeDialog runs.
     */
    private class Params
    {

        public ExpandLabel expand;
        public ExpandWindowDelegate delegate;
        public boolean isExpanded;
        public String _title, _text, ImageName;
        public AlertLayer.OnClickListener listener1;

        public Params(boolean isExpanded, String _title, String _text, String imageName, AlertLayer.OnClickListener listener12)
        {
            this._title = _title;
            this._text = _text;
            this.ImageName = imageName;
            this.listener1 = listener12;
            this.isExpanded = isExpanded;
        }

        public Params(boolean isExpanded, ExpandLabel expand, ExpandWindowDelegate delegate)
        {
            this.expand = expand;
            this.delegate = delegate;
            this.isExpanded = isExpanded;
        }
    }

    /**
     * Set in each constructor before createDialog, because the orientation callbacks it triggers
     * read it.
     */
    private Params mParams;
    /**
     * Replaced by the orientation callback just before makeDialog; the builders inflate whatever
     * layout it holds at that moment.
     */
    private int mLayout = R.layout.expand_view;
    private ChestWindow.ChestWindowDeleagte mDelegate;

    /**
     * Region mode; the delegate's onOk runs after a confirmed purchase. The flag is set
     * synchronously, so a repeated call made before the posted runnable runs is still rejected.
     */
    public static void show(final ExpandLabel label, final ExpandWindowDelegate delegate)
    {
        if(showed) return;
        showed = true;

        final ExpandLabel expand = label;

        // View.post runs the runnable on the UI thread, where the dialog can be built.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new ExpandWindow(expand, delegate);
            }
        });
    }

    /**
     * Same as the overload above but without a delegate, so a confirmed purchase only buys and
     * dismisses.
     */
    public static void show(final ExpandLabel label)
    {
        if(showed) return;
        showed = true;

        final ExpandLabel expand = label;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new ExpandWindow(expand, null);
            }
        });
    }

    /**
     * Plain mode: Buy dismisses the dialog and then calls the listener, while Cancel and close
     * only dismiss.
     */
    public static void show(final String title, final String text, final String imageName, AlertLayer.OnClickListener listener)
    {
        if(showed) return;
        showed = true;

        final String _title = title;
        final String _text = text;
        final String _imageName = imageName;
        final AlertLayer.OnClickListener _listener = listener;

        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                new ExpandWindow(_title, _text, _imageName, _listener);
            }
        });
    }

    /**
     * Without this reset the flag would stay set after a failed init, and every later show call
     * would return early.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    private ExpandWindow(ExpandLabel expand, ExpandWindowDelegate delegate)
    {
        mParams = new Params(true, expand, delegate);
        createDialog();
    }

    private ExpandWindow(String title, String text, String imageName, AlertLayer.OnClickListener listener1)
    {
        mParams = new Params(false, title, text, imageName, listener1);
        createDialog();
    }

    /**
     * Both orientation callbacks only swap the layout; content and listeners are built the same
     * way by makeDialog.
     */
    @Override
    public void createPortraitDialog()
    {
        mLayout = R.layout.expand_view_port;
        makeDialog();
    }

    @Override
    public void createLandScapeDialog()
    {
        mLayout = R.layout.expand_view;
        makeDialog();
    }

    private void makeDialog()
    {
        if (mParams.isExpanded)
            createLandScapeDialogExpanded();
        else
            createLandScapeDialogNotExpanded();
    }

    /**
     * Lets the base class use createPortraitDialog, which inflates the portrait layout.
     */
    @Override
    public boolean canPortrait()
    {
        return true;
    }

    /**
     * Region-mode builder. Reads the prices with getPrice and shows money1 and money2 in the two
     * price labels. Button 1 pays in money1 (type 0) and button 2 in money2 (type 1). The values
     * are captured once, so the prices shown and charged are those read when the dialog was built.
     */
    public void createLandScapeDialogExpanded()
    {
        final ExpandLabel expand = mParams.expand;
        final ExpandWindowDelegate delegate = mParams.delegate;

        dialog().setContentView(mLayout);

        Button buttonClose = (Button)dialog().findViewById(R.id.button_close);

        buttonClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        });

        ImageView image = (ImageView) dialog().findViewById(R.id.main_image);

        // Regions whose name contains "water" get the water picture; others keep the image from
        // the layout.
        if(expand.name().contains("water"))
        {
            image.setImageResource(R.drawable.expand_water);
        }

        Button button1    =  (Button)dialog().findViewById(R.id.btn_buy_1);
        Button button2    =  (Button)dialog().findViewById(R.id.btn_buy_2);
        TextView txtview1 = (TextView)dialog().findViewById(R.id.textView6);
        TextView txtview2 = (TextView)dialog().findViewById(R.id.TextView01);

        // expand.getId() must parse as an integer, or Integer.parseInt throws
        // NumberFormatException and the build stops here.
        HashMap<String, Object> tmp = getPrice(Integer.parseInt(expand.getId()));

        // Zero stays for any key getPrice did not fill; for example, when no region matches the id
        // both labels read 0.
        long tmpmoney1 = 0;
        int tmpmoney2 = 0;
        int tmpindex = 0;

        if(tmp != null)
        {
            if(tmp.containsKey("money1"))
            {
                // money1 goes through getLongValue because it is a long, while getPrice stores
                // money2 and index as Integer, so they are cast directly.
                tmpmoney1 = AndroidHelpers.getLongValue(tmp.get("money1"));
            }

            if(tmp.containsKey("money2"))
            {
                tmpmoney2 = (Integer)tmp.get("money2");
            }

            if(tmp.containsKey("index"))
            {
                tmpindex = (Integer)tmp.get("index");
            }
        }

        txtview1.setText(String.valueOf(tmpmoney1));
        txtview2.setText(String.valueOf(tmpmoney2));

        final long money1 = tmpmoney1;
        final int money2 = tmpmoney2;
        final int index = tmpindex;

        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionBuy(money1, money2, index, Integer.parseInt(expand.getId()), 0);
            }
        });

        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionBuy(money1, money2, index, Integer.parseInt(expand.getId()), 1);
            }
        });

        // Both ways of closing (the close button and a confirmed purchase) end here, which frees
        // the shared flag.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismiss();
            }
        });

        // appear is deferred until the dialog is actually on screen.
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * Plain-mode builder: fills title, text and icon from Params and labels the two buttons with
     * the shared Buy and Cancel strings instead of prices.
     */
    public void createLandScapeDialogNotExpanded()
    {
        final String _title = mParams._title;
        final String _text = mParams._text;
        final String _iconName = mParams.ImageName;
        final AlertLayer.OnClickListener listener = mParams.listener1;
        dialog().setContentView(mLayout);

        Button button = (Button)dialog().findViewById(R.id.button_close);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        });
        ImageView icon = (ImageView) dialog().findViewById(R.id.main_image);

        // Any exception while loading the icon from the content service is logged, and the
        // layout's own image stays.
        try
        {
            Bitmap bitmap = ServiceLocator.getContentService().getImage(_iconName);
            icon.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            Log.e("ExpandView", "icon lost");
        }

        Button button1    =  (Button)dialog().findViewById(R.id.btn_buy_1);
        Button button2    =  (Button)dialog().findViewById(R.id.btn_buy_2);

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog().dismiss();
            }
        });

        TextView txtview1 = (TextView)dialog().findViewById(R.id.textView6);
        TextView txtview2 = (TextView)dialog().findViewById(R.id.TextView01);

        Resources resource = CCDirector.sharedDirector().getActivity().getResources();

        txtview1.setText(resource.getString(R.string.buttonBuyText));
        txtview2.setText(resource.getString(R.string.buttonCancelText));

        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismisses first, so the listener runs after the window has started closing; the
                // listener is not called on Cancel or close.
                dialog().dismiss();
                listener.onClick();
            }
        });

        TextView title = (TextView) dialog().findViewById(R.id.textView4);
        TextView text = (TextView) dialog().findViewById(R.id.info_text_up);
        title.setText(_title);
        text.setText(_text);

        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismiss();
            }
        });

        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                appear();
            }
        });

        dialog().show();
    }

    /**
     * Clears the shared flag before discard so the next show call can open a new window.
     */
    private void onDialogDismiss()
    {
        showed = false;
        discard();
    }

    /**
     * Buys region id paying with currency type 0, the same type code actionBuy uses for money1.
     */
    private void buyMoney1(int id)
    {
        ServiceLocator.getRegions().buyRegion(id, 0);
    }

    /**
     * Buys region id paying with currency type 1, the type code actionBuy uses for money2.
     */
    private void buyMoney2(int id)
    {
        ServiceLocator.getRegions().buyRegion(id, 1);
    }

    /**
     * Linear scan over the region info list, where each entry is a map with region_id, money1,
     * money2 and level. A matching entry copies those values plus its list position as index. The
     * scan does not stop at a match, so when two entries share an id the later one wins: id 5 at
     * positions 2 and 7 gives index 7. When nothing matches, the returned map is empty, never
     * null.
     */
    private HashMap<String, Object> getPrice(int id)
    {
        HashMap<String, Object> tmp = new HashMap<String, Object>();

        int i = 0;

        ArrayList<Object> info = ServiceLocator.getRegions().regionsInfo();

        while(i < info.size())
        {
            HashMap<String, Object> infomap = (HashMap<String, Object>)info.get(i);

            // Unboxes region_id, so this compares values rather than Integer identity.
            if( (Integer)infomap.get("region_id") == id)
            {
                long m1 = AndroidHelpers.getLongValue(infomap.get("money1"));

                int m2 = (Integer)infomap.get("money2");

                int level = (Integer)infomap.get("level");

                tmp.put("money1", m1);
                tmp.put("money2", m2);
                tmp.put("level", level);
                tmp.put("index", i);
            }

            i++;
        }

        return tmp;
    }

    /**
     * Checks one purchase attempt and, if it passes, asks for confirmation. Type 0 needs enough
     * money1 and a profile level at least the region's level; type 1 needs enough money2 only; any
     * other type returns without showing anything. A failed check shows its own alert instead of
     * the confirmation. Example: type 0, money1 500 affordable, region level 12, player level 10,
     * so the XP alert shows with 12 formatted into its message.
     */
    private void actionBuy(final long money1, final int money2, final int index, final int id, final int type)
    {
        // Both checks pass the negated price, asking whether the balance can take a deduction of
        // that size; both are computed whatever the type.
        boolean canPayMoney1 = ServiceLocator.getMapState().canApplyMoney1(-money1);

        boolean canPayMoney2 = ServiceLocator.getProfileState().canApplyMoney2(-money2);

        boolean wasError = false;

        if(type == 0)
        {
            // money1
            if(canPayMoney1)
            {
                // id is the region id, so the region is looked up again here only to read its
                // required level.
                int level = (Integer)getPrice(id).get("level");
                boolean levelEnough = (ServiceLocator.getProfileState().getLevel() >= level);

                if(levelEnough)
                {

                }
                else
                {
                    wasError = true;

                    String title = CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError);
                    String message = CCDirector.sharedDirector().getActivity().getString(R.string.notEnoughXPError);

                    String btnString = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);

                    AlertLayer.showAlert(title, String.format(message, level), btnString, null, null, null);
                }
            }
            else
            {
                wasError = true;

                WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_DOLLARS);
            }
        }
        else if(type == 1)
        {
            // money2
            if(canPayMoney2)
            {

            }
            else
            {
                wasError = true;

                WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
            }
        }
        else
        {
            return;
        }

        // The confirmation message shows the price in the chosen currency: money1 for type 0,
        // money2 for type 1.
        if(!wasError)
        {
            String title = CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionConfirmTitle);
            String btnString1 = CCDirector.sharedDirector().getActivity().getString(R.string.buttonYesText);
            String btnString2 = CCDirector.sharedDirector().getActivity().getString(
                    R.string.buttonNoText);

            String message = null;

            if(type == 0)
            {
                message = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionDollarsConfirmMessage), money1);
            }
            else
            {
                message = String.format(CCDirector.sharedDirector().getActivity().getString(R.string.buyRegionCoinsConfirmMessage), money2);
            }

            AlertLayer.showAlert
                    (
                            title,
                            message,
                            btnString1,
                            new AlertLayer.OnClickListener() {
                                @Override
                                public void onClick() {
                                    // queueEvent runs the purchase on the OpenGL view's render
                                    // thread, together with the game logic.
                                    CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Passes the list position found by getPrice together
                                            // with the currency type.
                                            ServiceLocator.getRegions().buyRegion(index, type);

                                            // delegate is null when show was called without one.
                                            if(mParams.delegate != null)
                                            {
                                                mParams.delegate.onOk();
                                            }

                                            dialog().dismiss();
                                        }
                                    });
                                }
                            },
                            btnString2,
                            new AlertLayer.OnClickListener() {
                                // The No button does nothing, so the expand dialog stays open and
                                // the player can pick the other currency or close it.
                                @Override
                                public void onClick() {

                                }
                            },
                            true
                    );
        }
    }
}
