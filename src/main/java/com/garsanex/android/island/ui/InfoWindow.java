/*
 * Shows a modal info dialog for one building: title, icon, level, footprint size, optional notes,
 * and a requirements panel that lists either a blueprint or the resources needed. The static show
 * overloads only let one window exist at a time, using the shared showed flag, and they build the
 * window on the OpenGL view's UI thread. Each orientation callback inflates its own layout and
 * then calls createWindow, which reads the arguments saved in Params. The build button queues its
 * work on the GL thread: it runs a caller callback, starts a blueprint build, or posts
 * ActionPlaceBuilding. A NotifyUpdateWindows observer rebuilds the panel until the dialog is
 * dismissed, and dismissal resets the static flags.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.BlueprintsManager;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.MapPlacingLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ResourceManager;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.opengl.GLResourceHelper;
import org.cocos2d.types.CGPoint;

/**
 * The dialog subclass that owns all widgets of one info window. The arguments are kept in mParams,
 * so the content can be rebuilt from the same data whenever a layout is inflated again.
 */
public class InfoWindow extends WindowDialog
{
    public static final String DO_NOT_OPEN_SHOP = "doNotOpenShop";

    /**
     * Taken from Params.name in createWindow. It is then used as the lookup key for the icon, for
     * the construction checks, and as the argument of every ActionPlaceBuilding notification this
     * class posts.
     */
    private String _buildingName;
    /**
     * Static, so it is shared by all windows. It stops the default build path from calling
     * actionBuild a second time while a placement is already under way. It is cleared when a
     * window is built and again, on the GL thread, when the dialog is dismissed.
     */
    private static boolean sBuildingInProgress = false;
    /**
     * Read from the "blueprint" key of the building info. When it is non-null, update shows the
     * blueprint cell instead of resources, and the build button uses the blueprint path if the
     * blueprint manager accepts the name.
     */
    private String    mBlueprintName = null;
    /**
     * The resourceLeyout container. It is assigned only inside update, when a panel is actually
     * shown. The arrow handlers, the scroll touch listener and reallyBuy read its children or
     * check it for null.
     */
    private LinearLayout              mResourceLayout = null;
    /**
     * Maps each resource key to its required amount. Only entries whose amount converts to a
     * positive int become visible cells.
     */
    private HashMap<String,Object> mResources = null;
    /**
     * When present and non-empty, this list is used as it stands. The cost-based sort in
     * constructResources is then skipped.
     */
    private ArrayList<String>         mResourcesOrder = null; //in the order in which resources should be presented ("resources_order")
    /**
     * Resolved once, when the instance is created. It supplies icon paths, name ids and the owned
     * count for each resource cell.
     */
    private ResourceManager           mManager = ServiceLocator.getProfileState().getResourceManager();
    /**
     * These three flags are copies of Params fields made in createWindow. update reads the first,
     * and actionBuyBlueprint reads the other two to refuse a blueprint purchase.
     */
    private boolean                   mWithoutResourcePanel;
    private boolean                   mLockBlueprintBuy;
    private boolean                   mWithoutBuild;
    /**
     * Holds the same map as Params.customInfo. A non-null value changes what tapping a resource
     * cell does, and its "secondButton" key turns the cancel button into a custom action.
     */
    private HashMap<String, Object>   mCustomeInfo = null;
    /**
     * Registered at the end of createWindow. It is removed before a new one is registered and
     * again in the dismiss listener, so at most one observer per window stays attached.
     */
    private NotificationObserver      mNotifyUpdateWindow;
    private ImageView mArrowLeft;
    private ImageView mArrowRight;
    /**
     * Static guard that allows a single window at a time. Every show overload sets it before
     * posting, and it is cleared on dismiss, on initDialogFail, or when no building info is found.
     */
    private static boolean showed = false;
    /**
     * Screen density, read when the instance is created. It converts the dp values used for button
     * width and cell margins into pixels.
     */
    float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;
    /**
     * Set by actionBuyResources when not even one unit is affordable. After that, later calls
     * return at once for the rest of this window's life.
     */
    boolean isActive=false;
    private Params mParams;


    /**
     * A callback that takes over the build button. When it is supplied, it runs instead of the
     * blueprint or placement logic.
     */
    public interface OnClick
    {
        public abstract void onClick();
    }

    /**
     * Every show overload follows the same pattern. It returns at once if a window is already up,
     * sets showed, copies its arguments into final locals for the anonymous Runnable, and posts
     * construction to the OpenGL view. This overload adds only an HTML note under the text.
     */
    public static void show(String name, boolean withoutBuild, String additionalText)
    {
        if(showed)
        {
            return;
        }
        // The flag is set before posting. A second call made before the Runnable runs is therefore
        // rejected, instead of queuing a second window.
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final String additionalText2 = additionalText;

        // View.post runs the Runnable on the view's UI thread, where the dialog and its widgets
        // have to be created.
        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,additionalText2,false,false,false,null,null,null,null,null);
            }
        });
    }
    /**
     * Same as the note overload, but it can also pass withoutPrice. That flag makes
     * contexViewByName receive true for its third argument.
     */
    public static void show(String name, boolean withoutBuild, boolean withoutPrice, String additionalText )
    {
        if(showed)
        {
            return;
        }
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final boolean withoutPrice2 = withoutPrice;
        final String additionalText2 = additionalText;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,additionalText2,withoutPrice2,false,false,null,null,null,null,null);
            }
        });
    }

    /**
     * Opens the window with lockBlueprintBuy set. Tapping the blueprint cell then shows a notice
     * instead of buying parts.
     */
    public static void showWithLockBlueprintBuy(String name, boolean withoutBuild)
    {
        if(showed)
        {
            return;
        }
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,null,false,false,true,null,null,null,null,null);
            }
        });
    }

    /**
     * The basic form: a building name, plus a flag that hides the build button and relabels cancel
     * as close.
     */
    public static void show( String name, boolean withoutBuild )
    {
        if(showed)
        {
            return;
        }
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null, null,null,false,false,false,null,null,null,null,null );
            }
        });
    }

    /**
     * Adds withoutPrice to the basic form. Everything else is left at its default.
     */
    public static void show(String name, boolean withoutBuild, boolean withoutPrice)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final boolean withoutPrice2 = withoutPrice;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,null,withoutPrice2,false,false,null,null,null,null,null);
            }
        });
    }

    /**
     * Adds withoutResourcePanel. Resource requirements are then not drawn, but a blueprint
     * requirement is still drawn because update checks the blueprint first.
     */
    public static void show(String name, boolean withoutBuild, boolean withoutPrice, boolean withoutResourcePanel)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final boolean withoutPrice2 = withoutPrice;
        final boolean withoutResourcePanel2 = withoutResourcePanel;


        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,null,withoutPrice2,withoutResourcePanel2,false,null,null,null,null,null);
            }
        });
    }

    /**
     * Lets the caller relabel the build button and replace what it does. A non-null buttonTex also
     * forces the build button to be visible.
     */
    public static void show(String name, boolean withoutBuild, boolean withoutPrice, boolean withoutResourcePanel, String buttonTex, OnClick listener)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final boolean withoutPrice2 = withoutPrice;
        final boolean withoutResourcePanel2 = withoutResourcePanel;
        final String buttonTex2 = buttonTex;
        final OnClick listener2 = listener;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,null,withoutPrice2,withoutResourcePanel2,false,buttonTex2,listener2,null,null,null );
            }
        });
    }


    /**
     * The custom button form of the previous overload, plus an HTML note under the text.
     */
    public static void show(String name, boolean withoutBuild, boolean withoutPrice, boolean withoutResourcePanel, String additionalText, String buttonTex, OnClick listener)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final boolean withoutPrice2 = withoutPrice;
        final boolean withoutResourcePanel2 = withoutResourcePanel;
        final String buttonTex2 = buttonTex;
        final OnClick listener2 = listener;
        final String additionalText2 = additionalText;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,null,null,additionalText2,withoutPrice2,withoutResourcePanel2,false,buttonTex2,listener2, null, null,null);
            }
        });
    }

    /**
     * Snapshot of every construction argument. createWindow reads from it each time a layout is
     * inflated, and onShow stores the measured border height in it.
     */
    private class Params
    {
        public String name;
        public boolean withoutBuild;
        public HashMap<String, Object> pursuit_building;
        public String removeCert;
        public String additionalText;
        public boolean withoutPrice;
        public boolean withoutResourcePanel;
        public boolean lockBlueprintBuy;
        public String buttonText;
        public OnClick listener;
        public String additionalMainText;
        public HashMap<String, Object> customInfo;
        public MapPlacingLayer.ModeListener afterBuildListener;
        /**
         * The height of textLayout, captured in onShow once layout has run. onOrientationChanged
         * applies it to the border image again.
         */
        public int borderHeight;

        public Params(String name, boolean withoutBuild, HashMap<String, Object> pursuit_building, String removeCert, String additionalText, boolean withoutPrice, boolean withoutResourcePanel, boolean lockBlueprintBuy, String buttonText, OnClick listener, String additionalMainText, HashMap<String, Object> customInfo, MapPlacingLayer.ModeListener afterBuildListener) {
            this.name = name;
            this.withoutBuild = withoutBuild;
            this.pursuit_building = pursuit_building;
            this.removeCert = removeCert;
            this.additionalText = additionalText;
            this.withoutPrice = withoutPrice;
            this.withoutResourcePanel = withoutResourcePanel;
            this.lockBlueprintBuy = lockBlueprintBuy;
            this.buttonText = buttonText;
            this.listener = listener;
            this.additionalMainText = additionalMainText;
            this.customInfo = customInfo;
            this.afterBuildListener = afterBuildListener;
        }

        public void setBorderHeight(int borderHeight) {
            this.borderHeight = borderHeight;
        }
    }

    /**
     * Full form without an after-build listener. It passes every argument through unchanged.
     */
    public static void show(String name, boolean withoutBuild, HashMap<String, Object> pursuit_building, String removeCert, String additionalText, boolean withoutPrice, boolean withoutResourcePanel, boolean lockBlueprintBuy, String buttonText, OnClick listener, String additionalMainText, HashMap<String, Object> customInfo)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final HashMap<String, Object> pursuit_building2 = pursuit_building;
        final String removeCert2 = removeCert;
        final String additionalText2 = additionalText;
        final boolean withoutPrice2 = withoutPrice;
        final boolean withoutResourcePanel2 = withoutResourcePanel;
        final boolean lockBlueprintBuy2 = lockBlueprintBuy;
        final String buttonText2 = buttonText;
        final OnClick listener2 = listener;
        final String additionalMainText2 = additionalMainText;
        final HashMap<String, Object> customInfo2 = customInfo;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,pursuit_building2,removeCert2,additionalText2,withoutPrice2,withoutResourcePanel2,lockBlueprintBuy2,buttonText2,listener2,additionalMainText2, customInfo2,null);
            }
        });
    }

    /**
     * Full form. afterBuildListener reaches actionBuild, which puts it into the placement options,
     * and it is also called by the second button handler.
     */
    public static void show(String name, boolean withoutBuild, HashMap<String, Object> pursuit_building, String removeCert, String additionalText, boolean withoutPrice, boolean withoutResourcePanel, boolean lockBlueprintBuy, String buttonText, OnClick listener, String additionalMainText, HashMap<String, Object> customInfo, MapPlacingLayer.ModeListener afterBuildListener)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutBuild2 = withoutBuild;
        final HashMap<String, Object> pursuit_building2 = pursuit_building;
        final String removeCert2 = removeCert;
        final String additionalText2 = additionalText;
        final boolean withoutPrice2 = withoutPrice;
        final boolean withoutResourcePanel2 = withoutResourcePanel;
        final boolean lockBlueprintBuy2 = lockBlueprintBuy;
        final String buttonText2 = buttonText;
        final OnClick listener2 = listener;
        final String additionalMainText2 = additionalMainText;
        final HashMap<String, Object> customInfo2 = customInfo;
        final MapPlacingLayer.ModeListener listener3 = afterBuildListener;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,withoutBuild2,pursuit_building2,removeCert2,additionalText2,withoutPrice2,withoutResourcePanel2,lockBlueprintBuy2,buttonText2,listener2,additionalMainText2, customInfo2,listener3);
            }
        });
    }

    /**
     * Opens the window with pursuit data, which turns the note into red goal text. Blueprint
     * buying is locked in this mode.
     */
    public static void showWithChestPursuit(String name, HashMap<String, Object> pursuit_building)
    {
        if(showed)
        {
            return;
        }
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final HashMap<String, Object> pursuit_building2 = pursuit_building;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,false,pursuit_building2, null,null,false,false,true,null,null,null,null,null);
            }
        });
    }

    /**
     * Delegates with withoutBuild false, so it shares that overload's single-window guard.
     */
    public static void showWithLockBlueprintBuy(String name)
    {
        showWithLockBlueprintBuy(name, false);
    }

    /**
     * Delegates to the two-argument form with the build button visible.
     */
    public static void show( String name )
    {
        show(name, false);
    }

    /**
     * Opens the window for building with a certificate. removeCert later selects the certificate
     * build options and also makes contexViewByName receive true.
     */
    public static void show( String name, String removeCert )
    {
        if(showed)
        {
            return;
        }
        showed = true;
        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final String removeCert2 = removeCert;

        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,false,null, removeCert2,null,false,false,false,null,null,null,null,null );
            }
        });
    }

    /**
     * Opens the window with custom info and an after-build listener, as used for the optional
     * second button. The build button stays visible.
     */
    public static void showWithSecondButton(String name, boolean withoutPrice, HashMap<String, Object> customInfo, MapPlacingLayer.ModeListener afterBuildListener)
    {
        if(showed)
        {
            return;
        }
        showed = true;

        CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();

        final String name2 = name;
        final boolean withoutPrice2 = withoutPrice;
        final HashMap<String, Object> customInfo2 = customInfo;
        final MapPlacingLayer.ModeListener listener3 = afterBuildListener;


        view.post(new Runnable() {
            @Override
            public void run() {
                new InfoWindow(name2,false,null,null,null,withoutPrice2, false,false,null,null,null, customInfo2,listener3);
            }
        });
    }

    /**
     * Keeps every argument in mParams before calling createDialog. This matters because the
     * orientation callbacks read them from there rather than from constructor parameters.
     */
    public InfoWindow(String name, boolean withoutBuild, HashMap<String, Object> pursuit_building, String removeCert, String additionalText, boolean withoutPrice, boolean withoutResourcePanel, boolean lockBlueprintBuy, String buttonText, OnClick listener, String additionalMainText, HashMap<String, Object> customInfo, MapPlacingLayer.ModeListener afterBuildListener)
    {
        mParams=new Params(name, withoutBuild, pursuit_building, removeCert, additionalText, withoutPrice, withoutResourcePanel, lockBlueprintBuy, buttonText, listener, additionalMainText, customInfo, afterBuildListener);
        createDialog();
    }

    /**
     * Clears showed after the base failure handling. Without this, every later show call would
     * return early and no window could open again.
     */
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    @Override
    public void createPortraitDialog()
    {
        dialog().setContentView(R.layout.shop_info_view_new2_vertical);
        createWindow(Configuration.ORIENTATION_PORTRAIT);
        dialog().show();
    }

    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.shop_info_view_new2);
        createWindow(Configuration.ORIENTATION_LANDSCAPE);
        dialog().show();
    }

    /**
     * After the base class handles the change, this writes the saved borderHeight back into the
     * border image's layout params. A rebuilt layout then keeps the height measured in onShow.
     */
    @Override
    public void onOrientationChanged()
    {
        super.onOrientationChanged();
        ImageView border = (ImageView) dialog().findViewById(R.id.ImageView01);
        ViewGroup.LayoutParams layoutParams = border.getLayoutParams();
        layoutParams.height = mParams.borderHeight;
    }

    /**
     * Builds all dialog content from mParams. It resolves the building info, registers the dismiss
     * listener, fills texts and buttons, draws the requirements through update, wires the scroll
     * arrows, and finally registers the show listener and the update observer.
     */
    private void createWindow(int orientation)
    {
        String name = mParams.name;
        boolean withoutBuild = mParams.withoutBuild;
        HashMap<String,Object> pursuit_building = mParams.pursuit_building;
        String removeCert = mParams.removeCert;
        String additionalText = mParams.additionalText;
        boolean withoutPrice = mParams.withoutPrice;
        boolean withoutResourcePanel = mParams.withoutResourcePanel;
        boolean lockBlueprintBuy = mParams.lockBlueprintBuy;
        String buttonText = mParams.buttonText;
        OnClick listener = mParams.listener;
        String additionalMainText = mParams.additionalMainText;
        HashMap<String, Object> customInfo = mParams.customInfo;
        MapPlacingLayer.ModeListener afterBuildListener = mParams.afterBuildListener;



        // These copies go into fields because the click handlers, update and the purchase methods
        // read them later, after this method has returned.
        _buildingName = name;

        mWithoutResourcePanel = withoutResourcePanel;
        mLockBlueprintBuy = lockBlueprintBuy;
        mWithoutBuild = withoutBuild;
        // Each new window starts with the in-progress flag cleared, so a build that was stopped
        // earlier cannot block this one.
        sBuildingInProgress = false;
        mCustomeInfo = customInfo;

        // When customInfo is supplied, it fully replaces the catalog entry looked up by name, so
        // it must carry keys such as size and blueprint itself.
        HashMap<String, Object> buildingInfo = null;
        if(customInfo!=null)
            buildingInfo = customInfo;
        else
            buildingInfo = ServiceLocator.getMapObjectInfo().info( name );
        // If no info is found, showed is cleared so later calls are not blocked, and none of the
        // content or listeners below are set up.
        if(buildingInfo == null)
        {
            showed = false;
            return;
        }

        // A missing "blueprint" key leaves the field null, which selects the resource display in
        // update.
        mBlueprintName = (String) buildingInfo.get("blueprint");

        // resources_order is read only when a "resources" entry exists. Without resources it would
        // have nothing to order.
        if (buildingInfo.containsKey("resources"))
        {
            mResources = (HashMap<String,Object>) buildingInfo.get("resources");
            if (buildingInfo.containsKey("resources_order"))
                mResourcesOrder = (ArrayList<String>) buildingInfo.get("resources_order");
        }

        // On dismiss, the two static flags are reset through a queued task on the GL thread, the
        // same thread that runs the build actions. The observer is removed immediately, and
        // discard is then called on the base class.
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                CCGLSurfaceView view = CCDirector.sharedDirector().getOpenGLView();
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        sBuildingInProgress=false;
                    }
                });
                if (mNotifyUpdateWindow != null)
                    NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
                discard();
            }
        });

        // The note view starts hidden. It is shown again only by the pursuit branch or the
        // additionalText branch.
        TextView additional_text_view = (TextView)dialog().findViewById(R.id.add_info_text);
        additional_text_view.setVisibility(View.GONE);

        // Pursuit data takes priority over additionalText. The "points" value has to be a numeric
        // string, because Integer.valueOf throws on anything else.
        if(pursuit_building != null)
        {
            additional_text_view.setVisibility(View.VISIBLE);
            additional_text_view.setTextColor(Color.RED);

            String action = (String)pursuit_building.get("action");
            int points = Integer.valueOf((String)pursuit_building.get("points"));
            String pointsName2 = (String)pursuit_building.get("points_name_2");

            // An unknown action leaves the template empty, and String.format then produces an
            // empty red line.
            String phrase_action_template="";
            if(action.equals("collect"))
                phrase_action_template = Game.getStringById("pursuit_collect2");
            else if(action.equals("upgrade"))
                phrase_action_template = Game.getStringById("pursuit_upgrade2");
            else if(action.equals("repair"))
                phrase_action_template = Game.getStringById("pursuit_repair2");
            else if(action.equals("destroy"))
                phrase_action_template = Game.getStringById("pursuit_destroy2");
            else if(action.equals("build"))
                phrase_action_template = Game.getStringById("pursuit_build2");

            // The template is filled with the points as an int, followed by the points_name_2
            // string.
            additional_text_view.setText(String.format(phrase_action_template,points,pointsName2 ));
        }
        else if (additionalText!=null && additionalText.length()!=0)
        {
            additional_text_view.setVisibility(View.VISIBLE);
            additional_text_view.setTextColor(Color.parseColor("#733600"));
            additional_text_view.setText(Html.fromHtml(additionalText));
        }
        else
            additional_text_view.setVisibility(View.GONE);

        // An additionalMainText of any non-null value is shown as plain text. A null value hides
        // the view.
        TextView additionalMainTextView = (TextView)dialog().findViewById(R.id.additionalMainText);
        if (additionalMainText!=null)
        {
            additionalMainTextView.setVisibility(View.VISIBLE);
            additionalMainTextView.setText(additionalMainText);
        }
        else
            additionalMainTextView.setVisibility(View.GONE);

        // The dialog is closed first, and the action is then queued on the GL thread. The order of
        // checks is: the caller's OnClick, then a blueprint build if mBlueprintName is a known
        // blueprint, and otherwise actionBuild. actionBuild runs only when sBuildingInProgress was
        // clear, so repeated taps queue only one placement.
        Button but1 = (Button)dialog().findViewById( R.id.build_but );
        RelativeLayout button1Layout = (RelativeLayout)dialog().findViewById(R.id.button1_layout);
        but1.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                dialog().dismiss();
                CCGLSurfaceView view1 = CCDirector.sharedDirector().getOpenGLView();
                view1.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onClick();
                        } else if ((mBlueprintName != null) && (ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(mBlueprintName))) {
                            actionBuildBlueprint();
                        } else {
                            if (sBuildingInProgress == false) {
                                sBuildingInProgress = true;
                                actionBuild(removeCert, customInfo, afterBuildListener);
                            }
                        }
                    }
                });
            }
        });

        // The second button row stays hidden unless custom info asks for it further down.
        RelativeLayout button2Layout = (RelativeLayout)dialog().findViewById(R.id.button2_layout);
        button2Layout.setVisibility(View.GONE);

        // cancel_but's label is the TextView01 text. Its default handler only plays a click and
        // dismisses the dialog.
        Button but2 = (Button)dialog().findViewById( R.id.cancel_but );
        TextView buttonText1 = (TextView)dialog().findViewById( R.id.TextView01 );
        but2.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view)
            {
                actionCancel();
            }
        });

        // The close button ignores taps while the tutorial is not over, so the player cannot leave
        // a tutorial step this way.
        Button closeButton = (Button) dialog().findViewById(R.id.but_close);
        closeButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                if (!TutorialController.sharedController().isOver())
                {
                    return;
                }
                actionCancel();
            }
        });


        // withoutBuild hides the build button and relabels the remaining button as close. A
        // non-null buttonText below makes the build button visible again anyway.
        if (withoutBuild)
        {
            button1Layout.setVisibility(View.GONE);
            buttonText1.setText(CCDirector.theApp.getResources().getString(R.string.buttonCloseText));
        }
        else
        {
            button1Layout.setVisibility(View.VISIBLE);
            buttonText1.setText(CCDirector.theApp.getResources().getString(R.string.buttonCancelText));
        }

        // With a "secondButton" key, the cancel button's handler is replaced. It calls the
        // secondButtonListener from customInfo, dismisses, hides the shop, and calls
        // afterBuildListener.yes when one was given. The button's label becomes the string looked
        // up by the key's value.
        if(mCustomeInfo!= null && mCustomeInfo.containsKey("secondButton"))
        {
            button2Layout.setVisibility(View.VISIBLE);
            but2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ((BlockWindow.OnClickListener)mCustomeInfo.get("secondButtonListener")).onClick();
                    dialog().dismiss();
                    NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
                    if(afterBuildListener!=null)
                        afterBuildListener.yes();
                }
            });
            buttonText1.setText(Game.getStringById(String.valueOf(mCustomeInfo.get("secondButton"))));
        }

        // A custom caption for the build button. It also overrides withoutBuild by forcing the
        // button's row to be visible.
        if(buttonText != null)
        {
            button1Layout.setVisibility(View.VISIBLE);
            TextView textButton = (TextView) dialog().findViewById(R.id.textView6);
            textButton.setText(buttonText);
        }

        ImageView image = (ImageView)dialog().findViewById( R.id.image );

        TextView textView = (TextView)dialog().findViewById( R.id.title );
        textView.setText(Game.getStringById(name));


        // The controller fills linLayout with the building's details. The third argument is true
        // whenever a certificate or withoutPrice is involved.
        LinearLayout linLayout = (LinearLayout)dialog().findViewById(R.id.linearLayout);
        ServiceLocator.getMap().getController().contexViewByName(linLayout,_buildingName,removeCert!=null || withoutPrice,customInfo);

        // building level and size
        ImageView levelImage = (ImageView)dialog().findViewById(R.id.levelImage);
        TextView levelText = (TextView)dialog().findViewById(R.id.levelText);
        ImageView sizeImage = (ImageView)dialog().findViewById(R.id.sizeImage);
        TextView sizeText = (TextView)dialog().findViewById(R.id.sizeText);


        // level handle
        int buildingLevel = 0;
        try {
            buildingLevel = AndroidHelpers.getIntValue(buildingInfo.get("level"));
        }
        catch (Exception e) {}

        if ((buildingLevel > 0) && (ServiceLocator.getMap().getController().checkForConstructingLevel(buildingLevel)==false))
        {
            levelImage.setVisibility(View.VISIBLE);
            levelText.setVisibility(View.VISIBLE);
            levelText.setText(String.format(Game.getStringById(R.string.level_small_text), buildingLevel));
        }
        else
        {
            levelImage.setVisibility(View.INVISIBLE);
            levelText.setVisibility(View.INVISIBLE);
        }

        // size & region handle
        int buildingSize = AndroidHelpers.getIntValue(buildingInfo.get("size"));
        if (buildingSize > 0)
        {
            sizeImage.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);

            int buildingRegion = AndroidHelpers.getIntValue(buildingInfo.get("region"));
            if ((buildingRegion != 1) && (buildingRegion != 2) && (buildingRegion != 4))
                buildingRegion = 1;

            try {
                sizeImage.setImageBitmap(ServiceLocator.getContentService().getImage("icons/building/size_region_"+buildingRegion+".png"));
            } catch (Exception e) {
                Log.e("Building","icon item lost");
            }

            sizeText.setText(String.valueOf(buildingSize) + "x"+String.valueOf(buildingSize));

        }
        else
        {
            sizeImage.setVisibility(View.INVISIBLE);
            sizeText.setVisibility(View.INVISIBLE);
        }

        // The icon key only acts as a switch. The bitmap itself is fetched by building name
        // through BitmapHelpers, and a failure only prints the stack trace.
        if(buildingInfo!=null && (String) buildingInfo.get("icon")!=null)
            try {
                image.setImageBitmap(AndroidHelpers.decodeImage(BitmapHelpers.getBuildingIcon(_buildingName)));
            }catch (Exception e){e.printStackTrace();}

        final HorizontalScrollView scroll = (HorizontalScrollView) dialog().findViewById(R.id.horizontalScrollView1);
        mArrowLeft = (ImageView) dialog().findViewById(R.id.arrowLeft);
        mArrowRight = (ImageView) dialog().findViewById(R.id.arrowRight);

        // update has to run before the arrow and scroll handlers can work, because it assigns
        // mResourceLayout, which they dereference.
        update();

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

        // A saturation of 0 turns an arrow grey to mark it as disabled. The left arrow starts grey
        // because a new scroll view is at offset 0.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mArrowLeft.setColorFilter(filter);

        // On every touch, the arrow tints are recomputed from the current offset. The content
        // width is estimated as the first cell's width times the cell count; with 3 cells of 100px
        // and a 200px view, an offset of 100 reaches 300 and greys the right arrow. Returning
        // false lets the scroll view still handle the touch.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(mResourceLayout != null && mResourceLayout.getChildCount() > 0)
                {
                    if(scroll.getScrollX() == 0)
                    {
                        mArrowLeft.setColorFilter(filter);
                        mArrowRight.setColorFilter(null);
                    }
                    else
                    {
                        int maxScroll = mResourceLayout.getChildAt(0).getWidth() * mResourceLayout.getChildCount();

                        if(scroll.getScrollX() + scroll.getWidth() >= maxScroll)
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

                }

                return false;
            }
        });

        // This runs after the dialog is shown, when views have been measured. It widens a custom
        // build button to 210dp, copies textLayout's height to the border image, sets up tutorial
        // cues, and finally calls appear.
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                if(buttonText != null)
                {

                    RelativeLayout relativeLayout = (RelativeLayout) dialog().findViewById(R.id.button1_layout);
                    try
                    {
                        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                        layoutParams.width = (int)(210 * density);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The height is stored in Params as well as applied, so onOrientationChanged can
                // reapply it later.
                RelativeLayout textLayout = (RelativeLayout) dialog().findViewById(R.id.textLayout);
                mParams.setBorderHeight(textLayout.getHeight());

                ImageView border = (ImageView) dialog().findViewById(R.id.ImageView01);

                ViewGroup.LayoutParams layoutParams = border.getLayoutParams();
                layoutParams.height = mParams.borderHeight;

                // During a tutorial build step, an arrow is placed relative to buttonLayout's
                // position on screen, which is only known once the dialog is visible.
                if (!TutorialController.sharedController().isOver() && TutorialController.sharedController().isBuildStep())
                {
                    RelativeLayout root = (RelativeLayout)dialog().findViewById(R.id.root);
                    RelativeLayout layout = (RelativeLayout)dialog().findViewById(R.id.buttonLayout);
                    CGPoint buttonPoint = CGPoint.zero();

                    int[] xy = new int[2];
                    layout.getLocationOnScreen(xy);
                    buttonPoint = CGPoint.make(xy[0],xy[1]);

                    addTutorArrow(buttonPoint,root,0,0);
                }

                // While the tutorial runs, the dialog cannot be cancelled and does not dim what is
                // behind it, so the game stays visible. The shop is also hidden.
                if (!TutorialController.sharedController().isOver()) {
                    dialog().setCancelable(false);
                    WindowManager.LayoutParams lp = dialog().getWindow().getAttributes();
                    lp.dimAmount = 0f;
                    dialog().getWindow().setAttributes(lp);
                    dialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);

                    if (TutorialController.sharedController().isBuildStep())
                    {
                        int step = TutorialController.sharedController().currentStep();
                        // The annotation text key is built from the step number; step 5, for
                        // example, gives "tutor_step_5_annotation_info".
                        String tutText = Game.getStringById(String.format("tutor_step_%s_annotation_info", step));
                        TutorialController.sharedController().addTutorAnnotationForWindow(tutText,53,dialog(),R.id.root);

                        // Each of the three build steps logs its own fixed step number. Other
                        // steps log nothing here.
                        switch (step) {
                            case TutorialController.TUTORIAL_STEP_BUILD_WINDSTATION: LogManager.instance().logTutorStep(6); break;
                            case TutorialController.TUTORIAL_STEP_BUILD_HOTDOG: LogManager.instance().logTutorStep(16); break;
                            case TutorialController.TUTORIAL_STEP_BUILD_HOUSE: LogManager.instance().logTutorStep(10); break;
                        }
                    }
                }
                appear();

            }
        });

        // Any previous observer is removed first. If createWindow runs again for a new layout,
        // only one observer is left calling update.
        if (mNotifyUpdateWindow != null)
            NotificationCenter.defaultCenter().removeObserver(mNotifyUpdateWindow);
        mNotifyUpdateWindow = new NotificationObserver("NotifyUpdateWindows") {
            @Override
            public void onMessage(Object sender, Object arg) {
                update(); // update resource / blueprint view
            }
        };
        NotificationCenter.defaultCenter().addObserver(mNotifyUpdateWindow);
    }

    /**
     * Counts only the entries whose value converts to an int above zero. For example, {wood:5,
     * stone:0} gives 1. update uses this count to choose alignment and whether to show arrows.
     */
    private int resourcesCount(HashMap<String, Object> resources)
    {
        int count = 0;
        for (String key : resources.keySet())
        {
            if (AndroidHelpers.getIntValue(resources.get(key)) > 0)
                count++;
        }

        return count;
    }

    /**
     * Rebuilds the requirements panel from scratch. The blueprint display takes priority.
     * Otherwise resources are shown unless withoutResourcePanel is set. Arrows start hidden, and
     * the requirements label is hidden when neither panel applies.
     */
    private void update()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout scrollArrowLayout = (RelativeLayout)dialog().findViewById(R.id.scrollArrowLayout);
        scrollArrowLayout.setVisibility(View.GONE);

        if (mBlueprintName != null)
        {
            mResourceLayout = (LinearLayout) dialog().findViewById(R.id.resourceLeyout);

            params.gravity = Gravity.CENTER;
            mResourceLayout.setLayoutParams(params);

            constractBlueprint(mResourceLayout);

            TextView text = (TextView)dialog().findViewById(R.id.requirements);
            text.setVisibility(View.VISIBLE);
        }
        else
        if ((mResources != null) && (mWithoutResourcePanel == false))
        {
            mResourceLayout = (LinearLayout)dialog().findViewById( R.id.resourceLeyout );

            // One positive resource is centered, and two or more are left-aligned so they can
            // scroll. Example: 3 positive resources are left-aligned and also show the arrows,
            // while 2 are left-aligned without arrows.
            if (resourcesCount(mResources) > 1)
            {
                params.gravity = Gravity.LEFT;
                mResourceLayout.setLayoutParams(params);
            }
            else
            {
                params.gravity = Gravity.CENTER;
                mResourceLayout.setLayoutParams(params);
            }

            if (resourcesCount(mResources) > 2)
                scrollArrowLayout.setVisibility(View.VISIBLE);

            constructResources(mResourceLayout);

            TextView text = (TextView)dialog().findViewById(R.id.requirements);
            text.setVisibility(View.VISIBLE);
        }
        else
        {
            TextView text = (TextView)dialog().findViewById(R.id.requirements);
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the view to a cell boundary. With cells of 100px, an offset of 250 moves back to 200,
     * an offset of 200 moves back one cell to 100, and 0 stays put. The arrow tints are then
     * updated.
     */
    private void actionArrowLeft(HorizontalScrollView scroll)
    {
        int x = scroll.getScrollX();

        if(mResourceLayout.getChildCount() > 0)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int cellWidth = mResourceLayout.getChildAt(0).getWidth();
            // The remainder is how far the view sits past the last cell boundary, so removing it
            // aligns the view to the left edge of the cell that is partly visible.
            int offset = x % cellWidth;

            if(offset != 0)
            {
                scroll.scrollTo(x - offset, scroll.getScrollY());
            }
            else
            {
                if(offset == 0)
                {
                    if (x != 0)
                    {
                        scroll.scrollTo(x - cellWidth, scroll.getScrollY());
                    }
                }
            }

            if(scroll.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else
            {
                // Same end check as the touch listener. The right arrow turns grey once the
                // visible width reaches the estimated content width.
                int maxScroll = cellWidth * mResourceLayout.getChildCount();

                if(scroll.getScrollX() + scroll.getWidth() >= maxScroll)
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
    }

    /**
     * Moves forward to the next cell boundary. With cells of 100px, an offset of 250 goes to 300
     * and an offset of 200 goes a full cell to 300. The same tint rules as the left arrow are then
     * applied.
     */
    private void actionArrowRight(HorizontalScrollView scroll)
    {
        int x = scroll.getScrollX();

        if(mResourceLayout.getChildCount() > 0)
        {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            int cellWidth = mResourceLayout.getChildAt(0).getWidth();
            int offset = x % cellWidth;
            // Turning the remainder into the distance to the next boundary means an aligned offset
            // still moves a full cell width.
            offset = cellWidth - offset;

            if(offset != 0)
            {
                scroll.scrollTo( (x + offset), scroll.getScrollY());
            }
            else
            {
                if(offset == 0)
                {
                    if (x != 0)
                        scroll.scrollTo(x + cellWidth, scroll.getScrollY());
                }
            }

            if(scroll.getScrollX() == 0)
            {
                mArrowLeft.setColorFilter(filter);
                mArrowRight.setColorFilter(null);
            }
            else
            {
                int maxScroll = cellWidth * mResourceLayout.getChildCount();

                if(scroll.getScrollX() + scroll.getWidth() >= maxScroll)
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
    }

    /**
     * Replaces the panel with a single blueprint cell. Tapping it opens the purchase flow. The
     * count always reads as one blueprint: "1 pcs" in green once every part is owned, and
     * otherwise "0/1" in red, whatever the partial progress.
     */
    private void constractBlueprint(LinearLayout resources)
    {
        resources.removeAllViews();
        View.OnClickListener listener;

        String icon = "resources/blueprint/" + mBlueprintName + "_price.png";
        String name = CCDirector.sharedDirector().getActivity().getString(R.string.blueprint) + " \"" +
                      Game.getStringById(mBlueprintName) + "\"";
        // count is the number of distinct parts owned and max is the number of parts needed. With
        // 3 of 5 parts, canBuy stays false.
        String count = String.valueOf(ServiceLocator.getProfileState().getBlueprintManager().getBlueprintPartCount_noRepeat(mBlueprintName));
        String max = String.valueOf(ServiceLocator.getProfileState().getBlueprintManager().getCount(mBlueprintName));
        listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionBuyBlueprint();
            }
        };

        boolean canBuy = false;
        if(Integer.parseInt(count)>=Integer.parseInt(max))
        {canBuy = true;}

        int textColor;

        if (canBuy)
        {
            max = "1";
            count = max;

            count = count + " " + Game.getStringById(R.string.soc_pcsText); //show "1 pcs" instead of "1 / 1"

            textColor = Color.argb(255, 0, 153, 0); //dark green
        }
        else
        {
            max = "1";
            count = "0" + "/" + max;

            textColor = Color.argb(255, 220, 20, 60); //red
        }

        // str holds the words of the full label. When the blueprint's own name has exactly two
        // words, the first word of the label goes on its own line, followed by the next two words.
        String[] str = name.split(" ");
        if(Game.getStringById(mBlueprintName).split(" ").length==2)
        {
            name = str[0] + "\n" + str[1] + " " + str[2];
        }

        // rightIcon is false here, so the blueprint image goes into the npcEmpty slot rather than
        // the resource icon slot.
        View cell = constractView( icon, name, count, textColor, false, listener, true  );
        resources.addView( cell );
    }

    /**
     * Rebuilds one cell for each required resource. Entries whose required amount is not positive
     * are skipped. n counts only the cells added, so the first visible cell is the one created
     * differently even when zero entries come before it.
     */
    private void constructResources(LinearLayout resourcesPanel)
    {
        int n = 0;

        resourcesPanel.removeAllViews();

        ArrayList<String> sortedResourceNames = new ArrayList<String>();

        if (mResourcesOrder != null && mResourcesOrder.size() > 0)
        {
            sortedResourceNames = mResourcesOrder;
        }
        else
        {
            for (String key : mResources.keySet())
            {
                sortedResourceNames.add(key);
            }

            // Without an explicit order, keys are sorted ascending by their money2 price. Costs of
            // 5 and 12 give a negative difference, which puts the 5-cost resource first.
            Collections.sort(sortedResourceNames, new Comparator<String>()
            {
                @Override
                public int compare(String s1, String s2) {
                    return StaticInfo.getResourceMoney2Cost(s1) - StaticInfo.getResourceMoney2Cost(s2);
                }
            });
        }

        for (final String key : sortedResourceNames)
        {
            String icon = mManager.resourceIconLarge(key);
            String name = Game.getStringById(mManager.resourceNameId(key));
            int min = AndroidHelpers.getIntValue(mResources.get(key));
            int have = (int)mManager.resourceCount(key);
            String count = "";

            final String resource = key;
            // The shortage, which is negative when the player has more than needed. It is captured
            // in the tap handler as the amount to buy.
            final int count1 = min - have;
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Without custom info, a tap opens the resource info page when nothing is
                    // missing or the resource is a fabric one, and otherwise offers to buy exactly
                    // the shortage. With custom info, buying is offered only for fabric resources,
                    // and only when buyingFabricResourcesAllowed is true.
                    if (mCustomeInfo==null)
                    {
                        if(count1<=0 || ServiceLocator.getProfileState().getResourceManager().isFabricResource(resource))
                            WindowUtils.showResourceInfo(resource);
                        else
                            actionBuyResources(resource, count1);
                    }
                    else
                    {
                        if (AndroidHelpers.getBooleanValue(mCustomeInfo.get("buyingFabricResourcesAllowed")) && ServiceLocator.getProfileState().getResourceManager().isFabricResource(resource))
                        {
                            actionBuyResources(resource, count1);
                        }
                        else
                            WindowUtils.showResourceInfo(resource);
                    }
                }
            };

            int textColor;

            // Having 3 of 10 shows "3/10" in red, and having 12 of 10 shows "10 pcs" in green.
            if (min > 0)
            {
                if (have < min)
                {
                    textColor = Color.argb(255, 220, 20, 60); //red
                    count = String.valueOf(have) + "/"  + String.valueOf(min);
                }
                else
                {
                    textColor = Color.argb(255, 0, 153, 0); //dark green
                    count = String.valueOf(min) + " " + Game.getStringById(R.string.soc_pcsText); //show "1 pcs" instead of "1 / 1"
                }

                View cell;
                // The first visible cell is built with addMargin true, which leaves its layout
                // params alone. Every later cell gets a 4dp left margin to separate it from the
                // one before.
                if(n == 0)
                    cell = constractView( icon, name, count, textColor, true, listener, true );
                else
                    cell = constractView( icon, name, count, textColor, true, listener, false );

                resourcesPanel.addView(cell);

                n++;
            }
        }


    }

    /**
     * Opens the quantity slider for a resource, limited to what the player can afford at its
     * money2 price. With 12 needed and room for 5, both slider values become 5. If even one unit
     * is unaffordable, no UI appears and isActive blocks every later call.
     */
    private void actionBuyResources(String resource, int needed) {

        // The StaticInfo calls come before the price lookup below, which depends on StaticInfo.
        StaticInfo.instance();
        StaticInfo.resourcesShop();

        if(isActive) return;

        int price = StaticInfo.getResourceMoney2Cost(resource);
        int maxCount = ServiceLocator.getProfileState().getResourceManager().getMaxResourceCountDueThePrice(price);

        if(maxCount <= 0) {
            isActive = true;
            return;
        }
        if(needed>=maxCount)
            needed = maxCount;
        SliderWindow.show(resource, price, needed, needed);

    }

    /**
     * Inflates one requirement cell and attaches the tap listener if one is given. With rightIcon,
     * the icon loads into resourceIcon over the empty frame drawable; without it, the icon goes
     * straight into npcEmpty. Icon paths are prefixed with "icons/", and load failures are only
     * logged.
     */
    private View constractView( String icon, String name, String count, int color, boolean rightIcon, View.OnClickListener listener, boolean addMargin)
    {
        Activity owner = CCDirector.sharedDirector().getActivity();
        LayoutInflater inflater = (LayoutInflater) owner.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.building_resource_cell, null, false);

        if(!addMargin)
        {
            TableRow.LayoutParams rl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            rl.setMargins(AndroidHelpers.getIntValue(4*density),0,0,0);
            layout.setLayoutParams(rl);
        }

        if (listener!=null)
        {
            layout.setOnClickListener( listener );
        }

        TextView name_text = (TextView)layout.findViewById(R.id.resourceDesc);
        ImageView icon_image = (ImageView)layout.findViewById(R.id.resourceIcon);
        TextView count_text = (TextView)layout.findViewById(R.id.countText);

        ImageView npc_empty = (ImageView)layout.findViewById(R.id.npcEmpty);

        if(rightIcon)
        {
            try {
                npc_empty.setBackgroundResource(R.drawable.npc_icon_empty);
            } catch (Exception e) {
                Log.e("Building","icon item lost");
            }


            try {
                icon_image.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+icon));
            } catch (Exception e) {
                Log.e("Building","icon item lost");
            }
        }
        else
        {
            try {
                npc_empty.setImageBitmap(ServiceLocator.getContentService().getImage("icons/"+icon));
            } catch (Exception e) {
                Log.e("Building","icon item lost");
            }
        }

        name_text.setText(name);

        count_text.setText(count);
        // A color of -1 keeps the layout's default text color.
        if (color!=-1)
            count_text.setTextColor(color);

        return layout;
    }

    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        dialog().dismiss();
    }

    /**
     * Starts placement mode when the controller allows it. A free build or a certificate build
     * passes false as the third check argument; only a regular build passes true. The sixth
     * argument is true only when there is no custom info.
     */
    private void actionBuild(String removeCert, HashMap<String, Object> customInfo, MapPlacingLayer.ModeListener listener)
    {
       boolean result = true;

        if (customInfo != null && customInfo.containsKey("forFree"))
        {
            result = ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName, true, false, true, true, customInfo==null, customInfo);
        }
        else
        if (removeCert != null)
        {
            result = ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName, true, false, true, true, customInfo==null, customInfo);
        }
        else
            result = ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName, true, true, true, true, customInfo==null, customInfo);

            if(result) //the building can be constructed
            {
                SoundSystem.playSound(R.raw.mouse_click);

            // The certificate is handed to the warehouse before placement starts. This happens
            // only when the construction check passed.
            if (removeCert!=null)
            {
                ServiceLocator.getWarehouse().setRemoveCert(removeCert);
            }

                HashMap<String,Object> options = new HashMap<String, Object>();

            // A certificate picks the world-wonder option or the generic certificate option. A
            // forFree key is put afterwards, so it overwrites either of them.
            if (removeCert!=null)
            {
                if (removeCert.equals("build_world_wonder")) {
                    options.put("buildOptions", "instant_world_wonder");
                } else {
                    options.put("buildOptions", "building_by_cert");
                }
            }
            if (customInfo != null && customInfo.containsKey("forFree"))
            {
                options.put("buildOptions", "building_for_free");
            }
            if (listener != null)
            {
                options.put("listener", listener);
            }
            if (customInfo != null)
            {
                options.put("customInfo", customInfo);
            }

            // The hide notifications are posted first and ActionPlaceBuilding last, with the
            // options as sender and the building name as argument. Nothing is posted when the
            // check fails.
            NotificationCenter.defaultCenter().postNotification("ActionHideShop", null, null);
            NotificationCenter.defaultCenter().postNotification("ActionValentineWindowHide", null, null);
            NotificationCenter.defaultCenter().postNotification("ActionCloseChestPursuit", null, null);
            NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding", options, _buildingName);
        }

    }

    /**
     * Requires every distinct blueprint part, otherwise it shows an alert. When the parts are
     * complete, the dialog closes and the warehouse and shop hide whether or not the building can
     * be constructed. Placement is posted only if construction is allowed.
     */
    private void actionBuildBlueprint()
    {
        BlueprintsManager bpm = ServiceLocator.getProfileState().getBlueprintManager();
        int blueprintPartCount = bpm.getBlueprintPartCount_noRepeat(mBlueprintName);
        if( blueprintPartCount >= bpm.getCount(mBlueprintName) )
        {
            if(ServiceLocator.getMap().getController().canConstructBuildingByName(_buildingName) == true)
            {
                dialog().dismiss();

                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse",null,null);
                NotificationCenter.defaultCenter().postNotification("ActionHideShop",null,null);

                // The placement notification is sent from inside a GLResourceHelper task, which
                // receives the GL10 context.
                GLResourceHelper.sharedHelper().perform(new GLResourceHelper.GLResorceTask() {
                    @Override
                    public void perform(GL10 gl) {
                        NotificationCenter.defaultCenter().postNotification("ActionPlaceBuilding",null,_buildingName);
                    }
                });
            }
            else
            {
                dialog().dismiss();
                NotificationCenter.defaultCenter().postNotification("ActionHideWarehouse",null,null);
                NotificationCenter.defaultCenter().postNotification("ActionHideShop",null,null);
            }
        }
        else
        {
            AlertLayer.showAlert(CCDirector.sharedDirector().getActivity().getString(R.string.cantBuyRegionTitleError),CCDirector.sharedDirector().getActivity().getString(R.string.notCompletedBlueprintError),null,null,CCDirector.sharedDirector().getActivity().getString(R.string.buttonCloseText),null);
        }
    }


    /**
     * The total price is the per-part money2 price times the parts still missing; 3 missing parts
     * at 20 cost 60. When blueprint purchase is locked or the build button is hidden, it only
     * shows the unique-building notice.
     */
    private void actionBuyBlueprint()
    {
        final ArrayList<Integer> partYouDontHave = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(mBlueprintName);
        int price = (Integer)ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(mBlueprintName).get("money2");
        final int priceAll = price * partYouDontHave.size();

        Resources r =CCDirector.sharedDirector().getActivity().getResources();

        if(!mLockBlueprintBuy && !mWithoutBuild)
        {
            // With enough money, owning every part gives an "already have all" alert. The unique
            // quantum_generator only gets the notice, and anything else continues to reallyBuy.
            if(ServiceLocator.getProfileState().getMoney2()>= priceAll)
            {
                if(partYouDontHave!=null)
                {
                    if(partYouDontHave.size()==0)
                    {
                        AlertLayer.showAlert(Game.getStringById(mBlueprintName),CCDirector.sharedDirector().getActivity().getString(R.string.youHaveAllBlueprintText),null,null,CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText),null);
                    }
                    else
                    {
                        if(mBlueprintName.equals("quantum_generator"))
                        {
                            AlertLayer.showAlert(Game.getStringById(mBlueprintName), CCDirector.sharedDirector().getActivity().getString(R.string.blueprintUniqueBuildingAlert), null, null,CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText), null);
                        }
                        else
                            reallyBuy();
                    }
                }
            }
            else
            {
                if(mBlueprintName.equals("quantum_generator"))
                {
                    AlertLayer.showAlert(Game.getStringById(mBlueprintName), CCDirector.sharedDirector().getActivity().getString(R.string.blueprintUniqueBuildingAlert), null, null,CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText), null);
                }
                else //offer to buy all missing parts
                {
                    String str = String.format(r.getString(R.string.blueprintBuyAllAcception), ServiceLocator.getProfileState().getBlueprintManager().getBlueprintName(mBlueprintName), priceAll);
                    AlertLayer.showAlert( r.getString(R.string.warningTitleText), str, r.getString(R.string.buttonYesText), new AlertLayer.OnClickListener() {
                        @Override
                        public void onClick()
                        {
                            reallyBuy();
                        }
                    }, r.getString(R.string.buttonNoText), null );
                }
            }
        }
        else
        {
            String title = Game.getStringById(mBlueprintName);
            String message = CCDirector.sharedDirector().getActivity().getString(R.string.blueprintUniqueBuildingAlert);
            String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);

            AlertLayer.showAlert(title, message, CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText), null, null, null);
        }


    }

    /**
     * Recomputes the missing parts and the total, stops with an alert if money2 falls short, and
     * otherwise asks for confirmation. On Buy, it adds each missing part once, deducts the total,
     * logs the purchase, redraws the blueprint cell, and posts NotifyBlueprintBought.
     */
    protected void reallyBuy()
    {
        final ArrayList<Integer> partYouDontHave = ServiceLocator.getProfileState().getBlueprintManager().partYouHavent(mBlueprintName);
        int price = (Integer)ServiceLocator.getProfileState().getBlueprintManager().getBlueprint(mBlueprintName).get("money2");
        final int priceAll = price * partYouDontHave.size();
        if(ServiceLocator.getProfileState().getMoney2() < priceAll)
        {
            WindowUtils.showNotEnoughMoneyAlert(WindowUtils.TYPE_PIASTRES);
            return;
        }
        Resources r =CCDirector.sharedDirector().getActivity().getResources();
        String title = Game.getStringById(mBlueprintName);
        String message = String.format(r.getString(R.string.blueprintBuyAllAcception), Game.getStringById(mBlueprintName), String.valueOf(priceAll));
        String cancel = CCDirector.sharedDirector().getActivity().getString(R.string.buttonCancelText);
        AlertLayer.showAlert( title, message, CCDirector.sharedDirector().getActivity().getString(R.string.buttonBuyText), new AlertLayer.OnClickListener() {
            @Override
            public void onClick()
            {
                for (int i =0;i < partYouDontHave.size();i++)
                {
                    ServiceLocator.getProfileState().getBlueprintManager().addBlueprintPart(mBlueprintName, partYouDontHave.get(i),1);
                }

                ServiceLocator.getProfileState().applyMoney2(-priceAll);
                LogManager.instance().logEvent("egi","type","blueprint","cost",priceAll,"itemId",mBlueprintName);

                // The cell is redrawn only if a panel was created. Otherwise the requirements
                // label is hidden.
                if(mResourceLayout!=null)
                {
                    constractBlueprint(mResourceLayout);
                    TextView text = (TextView)dialog().findViewById(R.id.requirements);
                    text.setVisibility(View.VISIBLE);
                }
                else
                {
                    TextView text = (TextView)dialog().findViewById(R.id.requirements);
                    text.setVisibility(View.GONE);
                }
                NotificationCenter.defaultCenter().postNotification("NotifyBlueprintBought",null,null);
            }
        }, cancel, null );
    }

    /**
     * Lets the base dialog choose the vertical layout through createPortraitDialog.
     */
    @Override
    public boolean canPortrait()
    {
        return true;
    }
    /**
     * Adds a tutorial arrow to the root layout near the build button. The left margin is the touch
     * x plus half the width difference between buttonLayout and mainButtonLayout, minus 56dp and
     * 30dp. With density 2, widths of 600 and 400, and x 300, that gives 100 - 172 + 300 = 228.
     */
    private void addTutorArrow(CGPoint touchLocation, RelativeLayout layout, float offset_x, float offset_y)
    {

        DisplayMetrics metrics = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics();
        float density = metrics.density;

        RelativeLayout arrowField = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams arrowFieldParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        arrowField.setLayoutParams(arrowFieldParam);

        RelativeLayout arrowLayout = new RelativeLayout(CCDirector.theApp);
        RelativeLayout.LayoutParams paramRelative = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout mainLayout = (RelativeLayout)dialog().findViewById(R.id.mainButtonLayout);
        int buttonWidth = mainLayout.getWidth();

        RelativeLayout buttonLayout = (RelativeLayout)dialog().findViewById(R.id.buttonLayout);
        int containerWidth = buttonLayout.getWidth();

        // The width difference is divided as an int before being stored as a float, so an odd
        // difference loses its half pixel.
        float margin = (containerWidth - buttonWidth)/2;

        margin -= (56 * density) + (30 * density);

        Log.e("density",String.valueOf(density));
        paramRelative.leftMargin = (int)(touchLocation.x + margin);
        paramRelative.topMargin = (int)(touchLocation.y + offset_y);

        arrowLayout.setLayoutParams(paramRelative);
        arrowField.addView(arrowLayout, paramRelative);

        layout.addView(arrowField, arrowField.getLayoutParams());
        // The arrow is created with the dialog, a fixed value of 270 and the arrow's layout. No
        // reference to it is kept here.
        TutorialArrow arrow = new TutorialArrow(dialog(), 270, arrowLayout);


    }
}
