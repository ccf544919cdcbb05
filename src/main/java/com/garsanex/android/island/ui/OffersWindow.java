/*
 * Shows a single free-gold offers dialog, guarded by the static mShown flag that showDialog sets
 * before posting construction to the OpenGL view. createLandScapeDialog loads the layout, the
 * avatar images and the close button, then shows the dialog. Its dismiss listener clears mShown
 * and calls dismissDialog. Offer cells built by getItemView set needAlert when their button is
 * tapped, and dismissDialog then shows an alert at most once overall, tracked by an achievements
 * counter.
 */
package com.garsanex.android.island.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsanex.android.island.AchievementsLogic;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.Constants;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

public class OffersWindow extends WindowDialog
{
    private static final String TYPE_TAPJOY = "tapjoy";
    private static final String TYPE_VUNGLE = "vungle";
    
    /**
     * Static so that it blocks a second window while one is pending or open; it is reset on
     * dismissal and on failed creation.
     */
    private static boolean mShown = false;
    /**
     * Set by an offer button tap and read when the window closes.
     */
    private boolean needAlert = false;
    
    public interface OnClickListener
    {
        public void onClick();
    }
    
    public OffersWindow()
    {
        this.createDialog();
    }
    
    public static void showDialog()
    {
        // The flag is set on the calling thread before posting, so calls made before the posted
        // construction runs are ignored.
        if(mShown)
            return;
        mShown = true;
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable()
        {
            @Override
            public void run()
            {
                OffersWindow offersWindow = new OffersWindow();
                
            }
        });
    }
    
    private void dismissDialog()
    {
        // The alert appears only after an offer was tapped in this window and only while the
        // counter is below 1; writing 1 afterwards keeps it from appearing in later windows.
        if (AchievementsLogic.sharedLogic().valueForCounter("free_gold_offer_alert_shown") < 1 && needAlert)
        {
            AlertLayer.showAlert(
                    Game.getStringById(R.string.great_text),
                    Game.getStringById(R.string.free_gold_accent_alert),
                    Game.getStringById(R.string.buttonOkText),
                    null);

            AchievementsLogic.sharedLogic().setValue(1L, "free_gold_offer_alert_shown");
        }

        this.discard();
    }
    
    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        // Reset so that a failed creation does not block later showDialog calls.
        mShown = false;
    }
    
    @Override
    public void createLandScapeDialog()
    {
        dialog().setContentView(R.layout.offers_view);
        dialog().setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Cleared on every dismissal, including by the close button, before dismissDialog
                // runs.
                mShown = false;
                OffersWindow.this.dismissDialog();
            }
        });
        dialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                OffersWindow.this.appear();
            }
        });
        
        ImageView resImageV = (ImageView) dialog().findViewById(R.id.resImageView);
        ImageView resGlassV = (ImageView) dialog().findViewById(R.id.glassImageView);
        // Image loading failures are logged and leave these views as the layout sets them; the
        // dialog is still shown.
        try
        {
            Bitmap res = ServiceLocator.getContentService().getImage("icons/bank/moneyAvatar.png");
            Bitmap resGlass = ServiceLocator.getContentService().getImage("glassAvatar.png");
            resImageV.setImageBitmap(res);
            resGlassV.setImageBitmap(resGlass);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        Button closeB = (Button) dialog().findViewById(R.id.button_close);
        closeB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog().dismiss();
            }
        });

        LinearLayout linearLayout = (LinearLayout) dialog().findViewById(R.id.offersLinearLayout);

        setupOffersLayout();

        dialog().show();
    }
    
    private void setupOffersLayout()
    {
        LinearLayout linearLayout = (LinearLayout) dialog().findViewById(R.id.offersLinearLayout);
    }
    
    
    /**
     * Builds one offer cell from the offers_texts_info entry under key in the global config, and
     * returns null when that key has no entry; the title, message and button text are string ids.
     */
    private View getItemView(final String key, boolean addBeforeLine)
    {
        LayoutInflater linflater = (LayoutInflater) CCDirector.sharedDirector().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell_view = linflater.inflate(R.layout.offer_text_cell, null, false);
        TextView title = (TextView) cell_view.findViewById(R.id.offer_title);
        TextView text = (TextView) cell_view.findViewById(R.id.offer_text);
        TextView button = (TextView) cell_view.findViewById(R.id.button_text);
        
        HashMap<String, Object> textsConfig = (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("offers_texts_info");
        HashMap<String, Object> textConfig = null;
        if(textsConfig.containsKey(key))
            textConfig = (HashMap<String, Object>) textsConfig.get(key);
        
        if(textConfig != null)
        {
            title.setText(Game.getStringById(String.valueOf(textConfig.get("title"))));
            text.setText(Game.getStringById(String.valueOf(textConfig.get("msg"))));
            button.setText(Game.getStringById(String.valueOf(textConfig.get("button_text"))));

            ImageButton offerButton = (ImageButton) cell_view.findViewById(R.id.offer_button);
            offerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Remembers the tap so that closing the window can show the alert, and
                    // completes the active freeGoldAccent event if one exists.
                    OffersWindow.this.needAlert = true;

                    Event event = ServiceLocator.getEvents().getActiveEventByType("freeGoldAccent");
                    if (event != null)
                    {
                        ServiceLocator.getEvents().completeEvent(event.eventId());
                    }
                }
            });
            
            // Adds top padding of 10 scaled by Constants.DENSITY, e.g. 20 px at density 2.
            if(addBeforeLine)
                cell_view.setPadding(0, (int) (Constants.DENSITY * 10), 0, 0);
            
            return cell_view;
            
        }
        
        return null;
    }
}
