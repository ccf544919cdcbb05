/*
 * Shows an exchange window with the resources required on the left, an arrow, and the resources or
 * icons given on the right, plus up to two action buttons and a close button reported to a
 * delegate. A static show method marks a window as open, then posts construction to the UI thread
 * of the OpenGL view. The constructor packs every argument into a Params holder before calling
 * createDialog, and createLandScapeDialog builds the layout from that holder. It fills one cell
 * per item through the two getView overloads; the map-based one derives a resource type, picks an
 * icon and attaches an info click handler. Dismissing the dialog clears the static flag so a later
 * show call is accepted again.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * show refuses to build a new window while sShowed is set, and each button reports to the delegate
 * before dismissing the dialog.
 */
public class ExchangeWalkerWindow extends WindowDialog
{
    /**
     * Callbacks for the three ways out of the window: onOk for the first button, onDeny for the
     * second, onClose for the close button; each is called only when a delegate was given, and
     * always before dismiss().
     */
    public interface ExchangeWindowDelegate
    {
        void onOk();
        void onDeny();
        void onClose();
    }

    /**
     * Set by show before the window is built and cleared only by dismissWindow and initDialogFail;
     * while true, every show call returns at once. Being static, it is shared by all instances.
     */
    private static boolean sShowed = false;

    /**
     * Screen density of the activity, used to turn dp margins into pixels for the arrow and plus
     * images; with density 2.0 a 23 dp top margin becomes (int)(23 * 2.0) = 46 px.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    private Params mParams;

    /**
     * Holds the constructor arguments so createLandScapeDialog can read them after the constructor
     * has passed control to createDialog.
     */
    private class Params
    {
        public ArrayList<HashMap<String, Object>> _needResources;
        public ArrayList<HashMap<String, Object>> _giveResources;
        public ArrayList<String> _giveResIcons;
        public ExchangeWindowDelegate _delegate;
        public String _title;
        public String _text;
        public String _icon;
        public String _btn1Text;
        public Object _btn1Icon;
        public String _btn1IconText;
        public String _btn2Text;
        public Object _btn2Icon;
        public String _btn2IconText;

        public Params( ArrayList<HashMap<String, Object>> needResources, ArrayList<HashMap<String, Object>> giveResources, ArrayList<String> giveResIcons, ExchangeWindowDelegate _delegate, String title, String text, String icon, String btn1Text, Object btn1Icon, String btn1IconText, String btn2Text, Object btn2Icon, String btn2IconText )
        {
            this._needResources = needResources;
            this._giveResources = giveResources;
            this._giveResIcons = giveResIcons;
            // The parameter _delegate shadows the field, so this._delegate is needed for the
            // assignment to reach the field.
            this._delegate = _delegate;
            this._title = title;
            this._text = text;
            this._btn1Text = btn1Text;
            this._btn2Text = btn2Text;
            this._btn1Icon = btn1Icon;
            this._btn2Icon = btn2Icon;
            this._btn1IconText = btn1IconText;
            this._btn2IconText = btn2IconText;
            this._icon = icon;

        }
    }


    public ExchangeWalkerWindow( ArrayList<HashMap<String, Object>> needResources, ArrayList<HashMap<String, Object>> giveResources, ArrayList<String> giveResIcons, ExchangeWindowDelegate _delegate, String title, String text, String icon, String btn1Text, Object btn1Icon, String btn1IconText, String btn2Text, Object btn2Icon, String btn2IconText )
    {
        // mParams is assigned before createDialog() because createLandScapeDialog reads every
        // input from it.
        mParams = new Params(needResources, giveResources, giveResIcons, _delegate, title, text, icon, btn1Text, btn1Icon, btn1IconText, btn2Text, btn2Icon, btn2IconText);
        createDialog();
    }

    /**
     * Variant with extra icon-only gifts in _giveResIcons. The flag is set synchronously before
     * the post, so a second call arriving before the runnable has run is also rejected.
     */
    public static void show(final ArrayList<HashMap<String, Object>> _needResources, final ArrayList<HashMap<String, Object>> _giveResources, final ArrayList<String> _giveResIcons, final ExchangeWindowDelegate _delegate, final String _title, final String _text, final String _icon, final String _btn1Text, final Object _btn1Icon, final String _btn1IconText, final String _btn2Text, final Object _btn2Icon, final String _btn2IconText )
    {
        if ( sShowed )
            return;

        sShowed = true;

        // View.post runs the runnable on the UI thread, where Android views and dialogs must be
        // created.
        CCDirector.sharedDirector().getOpenGLView().post( new Runnable()
        {
            public void run()
            {
                new ExchangeWalkerWindow(_needResources, _giveResources, _giveResIcons, _delegate, _title, _text, _icon, _btn1Text, _btn1Icon, _btn1IconText, _btn2Text, _btn2Icon, _btn2IconText);
            }
        } );
    }

    /**
     * Same as the other show, but with no icon-only gifts: _giveResIcons is passed as null, which
     * createLandScapeDialog skips.
     */
    public static void show(final ArrayList<HashMap<String, Object>> _needResources, final ArrayList<HashMap<String, Object>> _giveResources, final ExchangeWindowDelegate _delegate, final String _title, final String _text, final String _icon, final String _btn1Text, final Object _btn1Icon, final String _btn1IconText, final String _btn2Text, final Object _btn2Icon, final String _btn2IconText )
    {
        if ( sShowed )
            return;

        sShowed = true;

        CCDirector.sharedDirector().getOpenGLView().post( new Runnable()
        {
            public void run()
            {
                new ExchangeWalkerWindow(_needResources, _giveResources, null, _delegate, _title, _text, _icon, _btn1Text, _btn1Icon, _btn1IconText, _btn2Text, _btn2Icon, _btn2IconText);
            }
        } );
    }

    /**
     * Reached from the dialog's dismiss listener, so every exit path (close, first or second
     * button, or any other dismiss) clears the flag before discard() runs.
     */
    private void dismissWindow()
    {
        sShowed = false;
        discard();
    }

    @Override
    public void initDialogFail()
    {
        // Without this reset a failed build would leave sShowed true, and every later show call
        // would be ignored.
        super.initDialogFail();
        sShowed = false;
    }

    @Override
    public void createLandScapeDialog()
    {
        // _needResources and _giveResources are iterated below without a null check, so both must
        // be non-null lists, though either may be empty.
        ArrayList<HashMap<String, Object>> _needResources = mParams._needResources;
        ArrayList<HashMap<String, Object>> _giveResources = mParams._giveResources;
        ArrayList<String> _giveResIcons = mParams._giveResIcons;
        final ExchangeWindowDelegate _delegate = mParams._delegate;
        String _title = mParams._title;
        String _text = mParams._text;
        String _icon = mParams._icon;
        String _btn1Text = mParams._btn1Text;
        Object _btn1Icon = mParams._btn1Icon;
        String _btn1IconText = mParams._btn1IconText;
        String _btn2Text = mParams._btn2Text;
        Object _btn2Icon = mParams._btn2Icon;
        String _btn2IconText = mParams._btn2IconText;

        dialog().setContentView( R.layout.exchange_walker_view );

        // The dismiss listener is the single place that resets sShowed here, since all three
        // buttons end by calling dismiss().
        dialog().setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
                dismissWindow();
            };
        } );

        dialog().setOnShowListener( new DialogInterface.OnShowListener()
        {

            @Override
            public void onShow( DialogInterface di )
            {
                appear();
            }
        } );

        // The close button reports onClose and dismisses; the delegate is optional, so a null one
        // means buttons only close the window.
        Button closeButton = (Button) dialog().findViewById( R.id.closeButton );
        closeButton.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                if ( _delegate != null )
                    _delegate.onClose();
                dialog().dismiss();
            }
        } );
        // A null title keeps whatever text the layout already has.
        if ( _title != null )
        {
            TextView title = (TextView) dialog().findViewById( R.id.window_title );
            title.setText( _title );
        }

        RelativeLayout button2Layout = (RelativeLayout) dialog().findViewById( R.id.button2_layout );
        // The second button area is shown only when both its text and its icon are given; text
        // alone keeps it GONE.
        if ( _btn2Text != null && _btn2Icon != null )
        {
            button2Layout.setVisibility( View.VISIBLE );
        }
        else
            button2Layout.setVisibility( View.GONE );


        TextView btn1Text = (TextView) dialog().findViewById( R.id.button1Text );
        ImageView btn1Icon = (ImageView) dialog().findViewById( R.id.button1Image );

        if ( _btn1Text != null )
            btn1Text.setText( _btn1Text );

        // The caption over the icon is made visible only when caption text is given; otherwise its
        // visibility is left untouched.
        if ( _btn1IconText != null )
        {
            TextView btn1IconText = (TextView) dialog().findViewById( R.id.button1ImageText );
            btn1IconText.setVisibility( View.VISIBLE );
            btn1IconText.setText( _btn1IconText );
        }

        // An icon may be an Integer, used as a drawable resource id, or a String, loaded as a file
        // through the content service; any other type makes the view visible without setting an
        // image.
        if ( _btn1Icon != null )
        {
            btn1Icon.setVisibility( View.VISIBLE );
            if ( _btn1Icon instanceof Integer )
            {
                btn1Icon.setImageResource( AndroidHelpers.getIntValue( _btn1Icon ) );
            }
            else if ( _btn1Icon instanceof String )
            {
                String fileName = (String) _btn1Icon;
                try
                {
                    btn1Icon.setImageBitmap( ServiceLocator.getContentService().getImage( fileName ) );
                }
                catch ( Exception e )
                {
                    // A failed image load is only logged, so the button still appears, showing
                    // whatever image the view already had.
                    e.printStackTrace();
                }
            }

        }
        TextView btn2Text = (TextView) dialog().findViewById( R.id.button2Text );
        ImageView btn2Icon = (ImageView) dialog().findViewById( R.id.button2Image );

        if ( _btn2Text != null )
            btn2Text.setText( _btn2Text );

        if ( _btn2IconText != null )
        {
            TextView btn2IconText = (TextView) dialog().findViewById( R.id.button2ImageText );
            btn2IconText.setVisibility( View.VISIBLE );
            btn2IconText.setText( _btn2IconText );
        }

        // Same rules as the first button's icon: Integer is a resource id, String a content file
        // name.
        if ( _btn2Icon != null )
        {
            btn2Icon.setVisibility( View.VISIBLE );
            if ( _btn2Icon instanceof Integer )
            {
                btn2Icon.setImageResource( AndroidHelpers.getIntValue( _btn2Icon ) );
            }
            else if ( _btn2Icon instanceof String )
            {
                String fileName = (String) _btn2Icon;
                try
                {
                    btn2Icon.setImageBitmap( ServiceLocator.getContentService().getImage( fileName ) );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }

        }

        Button but_first = (Button) dialog().findViewById( R.id.but_first );
        Button but_second = (Button) dialog().findViewById( R.id.but_second );

        // ---- Click first button
        but_first.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                if ( _delegate != null )
                    _delegate.onOk();
                // dismiss() triggers the dismiss listener, which resets sShowed and discards the
                // window.
                dialog().dismiss();
            }
        } );
        // ---- Click second button
        but_second.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View view )
            {
                if ( _delegate != null )
                    _delegate.onDeny();
                dialog().dismiss();
            }
        } );

        TextView priceText = (TextView) dialog().findViewById(R.id.prize_text);
        ImageView iconView = (ImageView) dialog().findViewById(R.id.chest_image);

        // _text is a string id, not display text: it is resolved through Game.getStringById.
        priceText.setText( Game.getStringById( _text ) );
        try
        {
            // _icon is a file name for the content service; a failed load leaves the image unset
            // and only logs the error.
            iconView.setImageBitmap(ServiceLocator.getContentService().getImage(_icon));
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // Cells are appended left to right: needed resources, then the arrow, then icon-only
        // gifts, then resource gifts, with plus signs only between gifts.
        LinearLayout prize_list_layout = (LinearLayout) dialog().findViewById(R.id.prize_list_layout);

        for ( HashMap<String, Object> res : _needResources)
        {
            View vv = getView(res);
            prize_list_layout.addView(vv);
        }

        ImageView arrow= new ImageView(CCDirector.sharedDirector().getActivity());
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left margin 3 dp, top 23 dp, no right or bottom margin, each scaled by density to
        // pixels.
        lParams.setMargins((int)(3f * density), (int)(23f * density),  (int)(0f * density), 0);
        arrow.setLayoutParams(lParams);
        arrow.setImageResource(R.drawable.arrow_next_stage_right);
        // With nothing needed, the arrow is still added but GONE, so it takes no space and the row
        // begins with the gifts.
        if ( _needResources.size() == 0 )
            arrow.setVisibility(View.GONE);
        prize_list_layout.addView(arrow);

        ImageView plus;
        // i is the position in the current gift list and decides whether a plus sign follows the
        // cell.
        int i = 0;
        if (_giveResIcons != null)
        {
            for ( String icon: _giveResIcons)
            {
                View vv = getView(icon);
                prize_list_layout.addView(vv);
                plus = new ImageView(CCDirector.sharedDirector().getActivity());
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lParams1.setMargins((int)(3f * density), (int)(30f * density),  (int)(0f * density), 0);
                plus.setLayoutParams(lParams1);
                plus.setImageResource(R.drawable.startter_pack_plus);
                // A plus goes after every icon but the last, and after the last icon only when
                // resource gifts follow: two icons and one resource gift give icon, plus, icon,
                // plus, gift.
                if ( i < _giveResIcons.size() - 1 )
                    prize_list_layout.addView(plus);
                if ( i== _giveResIcons.size() - 1 && _giveResources.size() != 0 )
                    prize_list_layout.addView(plus);
                i++;
            }
        }
        // i restarts at zero for the resource gifts; a plus is added after each one except the
        // last, so the row never ends in a plus.
        i = 0;
        for ( HashMap<String, Object> gift: _giveResources)
        {
            View vv = getView(gift);
            prize_list_layout.addView(vv);
            // A plus view is created on every pass but added only when another gift follows.
            plus = new ImageView(CCDirector.sharedDirector().getActivity());
            LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams1.setMargins((int)(3f * density), (int)(30f * density),  (int)(0f * density), 0);
            plus.setLayoutParams(lParams1);
            plus.setImageResource(R.drawable.startter_pack_plus);
            if ( i < _giveResources.size() - 1 )
                prize_list_layout.addView(plus);
            i++;
        }
        // Shown only after all cells are added; onShow then calls appear().
        dialog().show();
    }

    /**
     * Ids treated as player stats when the resource manager gives no type; exp and xp both count.
     */
    private boolean isStat(String name)
    {
        return name.equals("exp") || name.equals("xp") || name.equals("money1") || name.equals("money2");
    }

    /**
     * Builds a bare cell for an icon-only gift: count area GONE, rare marker INVISIBLE so it keeps
     * its space, info icon GONE and no click handler. The string is an image file name for the
     * content service; a failed load keeps the layout's own image and only logs.
     */
    private View getView(String gift)
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector()
                .getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.echange_walker_resource_cell, null, false);

        ImageView ivIcon = (ImageView) v.findViewById(R.id.imageView3);
        RelativeLayout countLayout = (RelativeLayout) v.findViewById(R.id.countLayout);
        countLayout.setVisibility(View.GONE);

        ImageView ivRare = (ImageView) v.findViewById(R.id.rareImage);
        ivRare.setVisibility(View.INVISIBLE);

        try
        {
            ivIcon.setImageBitmap(ServiceLocator.getContentService().getImage(gift));
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        ivRare = (ImageView) v.findViewById(R.id.imageView2);
        ivRare.setVisibility(View.GONE);
        return v;
    }

    /**
     * Builds a cell for a resource map with keys name (a String id) and count. The derived type
     * decides where the icon comes from and which info window a tap opens; the have/need counter
     * is filled only for types without a special branch.
     */
    private View getView(HashMap<String, Object> gift)
    {
        LayoutInflater inflater = (LayoutInflater) CCDirector.sharedDirector()
                .getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.echange_walker_resource_cell, null, false);
        final ResourceManager resourceManager = ServiceLocator.getProfileState().getResourceManager();

        ImageView ivIcon = (ImageView) v.findViewById(R.id.imageView3);

        String  resourceId = (String)gift.get("name");

        // count is read through getIntValue; zero or a negative value hides the counter area.
        int countNeed = com.garsanex.android.common.AndroidHelpers.getIntValue(gift.get("count"));

        String type = resourceManager.resourceType( resourceId );

        RelativeLayout countLayout = (RelativeLayout) v.findViewById(R.id.countLayout);
        TextView countText = (TextView) v.findViewById(R.id.countText);
        if ( countNeed <= 0 )
        {
            countLayout.setVisibility(View.GONE);
        }

        ImageView ivRare = (ImageView) v.findViewById(R.id.rareImage);
        // Only these two ids get the rare marker; all others keep it INVISIBLE.
        if ( resourceId.equals("vd15_candys") || resourceId.equals("battle_orbit_spinner") )
            ivRare.setVisibility(View.VISIBLE);
        else
            ivRare.setVisibility(View.INVISIBLE);

        Bitmap bmp = null;

        // Unknown types are derived from the id: stats, blueprint parts ("name_N") or whole blueprints
        if ( type == null || type.equals("none") )
        {
            if ( isStat( resourceId ) )
            {
                // exp is mapped to xp so both load the same big_xp.png image and share the stat
                // handling.
                if ( resourceId.equals( "exp" ) )
                    resourceId = "xp";

                type = "stat";
            }
            else
            {
                // Traced: tower_3 has the numeric suffix 3, so it becomes blueprint_part;
                // stone_wall has the suffix wall, parseInt throws, the trace is printed and it
                // becomes blueprint; an id with no underscore is a whole blueprint.
                if ( resourceId.contains( "_" ) )
                {
                    int pos = resourceId.lastIndexOf("_");
                    String partNoStr = resourceId.substring( pos + 1 );

                    try
                    {
                        Integer.parseInt( partNoStr );
                        type = "blueprint_part";
                    }
                    catch ( Exception exc )
                    {
                        exc.printStackTrace();
                        type = "blueprint";
                    }
                }
                else
                    type = "blueprint";
            }
        }

        // -1 marks no part; it keeps this value for whole blueprints and every other type.
        int blueprint_part = -1;

        if ( type.contains("blueprint") )
        {
            BlueprintsManager blueprintManager = ServiceLocator.getProfileState().getBlueprintManager();
            if ( type.equals("blueprint_part"))
            {
                // A part id is replaced here by its blueprint name, with the number kept in
                // blueprint_part, so the bitmap call and the click handler receive name and part
                // number separately.
                BlueprintPart part = blueprintManager.getBlueprintPart(resourceId);
                blueprint_part = part.getNumber();
                resourceId = part.getBlueprintName();

                boolean even = false;
                int blueprint_part_num = blueprint_part;

                // The part number is passed as a string and the last flag is false; a whole
                // blueprint below passes null instead of a part number.
                Bitmap shopBmp = blueprintManager.createBlueprintShopBitmap( resourceId, String.valueOf( blueprint_part_num ), false, even );
                bmp = shopBmp;
            }
            else
            {
                bmp = blueprintManager.createBlueprintShopBitmap( resourceId, null, false, false );
            }
        }
        else
        {
            String fileName = null;
            if ( type.equals("building") )
            {
                try
                {
                    // Building icons come as a stream decoded into a bitmap; a
                    // NullPointerException is caught and leaves bmp null.
                    bmp = BitmapFactory.decodeStream( BitmapHelpers.getBuildingIcon( resourceId ) );
                }
                catch( NullPointerException exc )
                {
                    exc.printStackTrace();
                }
            }
            else
            {
                // Stat icons use big_<id>.png, for example big_money1.png; other types use the
                // resource manager's discount icon name under icons/.
                if ( type.equals("stat") )
                {
                    fileName = "big_" + resourceId + ".png";
                }
                else if ( type.equals("blueprint") )
                {
                    fileName = null;
                }
                else
                    fileName = "icons/" + resourceManager.resourceIconDiscount( resourceId );

                bmp = ServiceLocator.getContentService().getImage( fileName );
            }
        }

        // A null bitmap keeps the image the layout already has.
        if ( bmp != null )
            ivIcon.setImageBitmap( bmp );

        ImageView ivInfo = (ImageView) v.findViewById(R.id.imageView2);
        View.OnClickListener listener = null;

        if ( type != null )
        {
        // Each branch sets the info button's visibility and, except for stat, builds a handler
        // capturing final copies of the type, the possibly rewritten id and the part number.
        if ( type.contains( "blueprint" ) )
        {
            ivInfo.setVisibility( View.VISIBLE );
            final String tp = type;
            final String resId = resourceId;
            final int part_number = blueprint_part;

            listener = new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    SoundSystem.playSound( R.raw.mouse_click );
                    // Whole blueprints and single parts open different BlueprintWindow views; the
                    // part view also gets part_number.
                    if ( tp.equals( "blueprint" ) )
                    {
                        BlueprintWindow.showWholeBlueprint( resId, 1 );
                    }
                    else if ( tp.equals("blueprint_part") )
                        BlueprintWindow.showBlueprintPart( resId, part_number, 1 );
                }
            };
        }
        else if ( type.equals("stat") )
            ivInfo.setVisibility( View.INVISIBLE );
        else if ( type.equals("building") )
        {
            ivInfo.setVisibility( View.VISIBLE );
            final String resId = resourceId;
            listener = new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                SoundSystem.playSound( R.raw.mouse_click );
                InfoWindow.show( resId, true, true );
              }

            };
        }
        else if ( type.equals("cert") )
        {
            ivInfo.setVisibility( View.VISIBLE );
            final String resId = resourceId;
            listener = new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                SoundSystem.playSound( R.raw.mouse_click );
                // Ids starting with build_ open the building's info window: substring(6) strips
                // that six-character prefix, so build_mill opens mill; other ids show plain
                // resource info.
                if (resId.startsWith("build_")) {
                    InfoWindow.show(resId.substring(6), true, true);
                }
                else
                    WindowUtils.showResourceInfo( resId );
              }
            };
        }
        else if ( type.equals("bonus_chest") )
        {
            ivInfo.setVisibility( View.VISIBLE );
            final String resId = resourceId;
            listener = new View.OnClickListener() {
                @Override
                public void onClick( View view )
                {
                SoundSystem.playSound( R.raw.mouse_click );
                // The chest window's title and description come from string ids built as
                // <id>_title and <id>_desc, its icon from icons/ plus the discount icon name, and
                // its contents from the possible_award entry of the resource info.
                String title = Game.getStringById(resId + "_title");
                String desc = Game.getStringById(resId + "_desc");
                String iconName = ServiceLocator.getProfileState().getResourceManager().resourceIconDiscount(resId);
                String iconPath = "icons/" + iconName;
                ArrayList<HashMap<String, Object>> resources = (ArrayList<HashMap<String, Object>>) ServiceLocator.getProfileState().getResourceManager().getResourceInfo(resId).get("possible_award");
                new BonusChestInfoWindow(title, desc, iconPath, resources, null, null);
                }
            };
        }
        else
        {
            ivInfo.setVisibility( View.VISIBLE );
            final String resId = resourceId;
            listener = new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    SoundSystem.playSound( R.raw.mouse_click );
                    WindowUtils.showResourceInfo( resId );
                }
            };

            // The have/need counter is made visible only in this generic branch and only for a
            // positive needed count.
            if ( countNeed > 0 )
            {
                countLayout.setVisibility(View.VISIBLE);

                ResourceManager manager = ServiceLocator.getProfileState().getResourceManager();
                long countHave = manager.resourceCount(resourceId);

                // The count turns red when fewer are held than needed: holding 3 of 5 shows 3/5 in
                // red, while holding 5 or more keeps the default colour.
                if ( countHave < countNeed )
                    countText.setTextColor(Color.RED);
                countText.setText( String.valueOf(countHave) + "/" + countNeed );
            }
        }
        }

        // The info button and the icon open the same window; stat cells get no listener, so
        // tapping them does nothing.
        if ( listener != null )
        {
            ivInfo.setOnClickListener( listener );
            ivIcon.setOnClickListener( listener );
        }

        return v;
    }
}
