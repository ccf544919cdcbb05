/*
 * Shows an offers panel with resource and glass avatars. When TapjoyHelper.isCheatDetected returns
 * true, it also adds one tapjoy offer cell, with texts taken from the offers_texts_info setting.
 * Pressing the offer button records the click, completes the freeGoldAccent game event if one
 * exists, calls TapjoyHelper.showOffers2 and logs the click. On dismissal the static showing flag
 * is reset. If the button was pressed while this dialog was open, a free gold alert is shown; an
 * AchievementManager counter limits it to one showing.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.TapjoyHelper;
import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.ScreenConstants;
import com.garsanex.android.island.events.GameEvent;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.HashMap;

import org.cocos2d.h.c;

public class OffersDialog {
    private Dialog dialog;
    /**
     * Shared by all instances; blocks a second dialog from show until the open one is dismissed.
     */
    private static boolean showing = false;
    /**
     * Set by the offer button and read at dismissal to decide whether the free gold alert is due.
     */
    private boolean goldOfferClicked = false;


    public OffersDialog()
    {
        Activity parent = c.h().b();
        dialog = new Dialog(parent, R.style.SettingsDialogTheme);
        dialog.setContentView(R.layout.offers_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                showing = false;
                showFreeGoldAlert();
            }
        });

        ImageView resImageView = (ImageView) dialog.findViewById(R.id.resImageView);
        ImageView glassImageView = (ImageView) dialog.findViewById(R.id.glassImageView);
        try
        {
            Bitmap bitmap = ServiceLocator.getAssetLoader().getBitmap("icons/bank/moneyAvatar.png");
            Bitmap bitmap2 = ServiceLocator.getAssetLoader().getBitmap("glassAvatar.png");
            resImageView.setImageBitmap(bitmap);
            glassImageView.setImageBitmap(bitmap2);
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        Button closeButton = (Button) dialog.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        LinearLayout haveGoldCheat = (LinearLayout) dialog.findViewById(R.id.offersLinearLayout);
        addOffers();

        dialog.show();
    }

    /**
     * Constructs the dialog in a posted runnable. The flag is set first, so a second call made
     * before the runnable runs is ignored.
     */
    public static void show()
    {
        if (!showing)
        {
            showing = true;
            c.h().f().post(new Runnable()
            {
                public void run()
                {
                    new OffersDialog();
                }
            });
        }
    }

    /**
     * Shows the alert only when the free_gold_offer_alert_shown counter is below 1 and the offer
     * was pressed, then sets the counter to 1 so later dismissals skip it.
     */
    private void showFreeGoldAlert()
    {
        long alert_shown = AchievementManager.getInstance().getCounter("free_gold_offer_alert_shown");
        if(alert_shown < 1L && goldOfferClicked)
        {
            MessageDialog.show(IslandGameController.getLocalizedStringById(R.string.great_text), IslandGameController.getLocalizedStringById(R.string.free_gold_accent_alert),
                    IslandGameController.getLocalizedStringById(R.string.buttonOkText), null);
            AchievementManager.getInstance().setCounter(1L, "free_gold_offer_alert_shown");
        }
    }
    private void addOffers()
    {
        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.offersLinearLayout);

        // The offer cell is added only in this case; otherwise the list stays empty.
        if(TapjoyHelper.isCheatDetected())
        {
            View offerView = createOfferView("tapjoy", false);
            // createOfferView returns null when the settings have no tapjoy entry, and then
            // nothing is added.
            if(offerView != null)
                linearLayout.addView(offerView);
        }
    }

    /**
     * Inflates one offer cell and localizes the title, msg and button_text keys of the offer's
     * settings entry into its three texts. Returns null if offers_texts_info has no entry for
     * offerName. When first is true it adds top padding of 10 scaled by DENSITY, so 15 pixels at a
     * density of 1.5.
     */
    private View createOfferView(final String offerName, boolean first)
    {
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.offer_text_cell, null, false);

        TextView offer_title = (TextView) view.findViewById(R.id.offer_title);
        TextView offer_text = (TextView) view.findViewById(R.id.offer_text);
        TextView button_text = (TextView) view.findViewById(R.id.button_text);

        HashMap<String, Object> offers = (HashMap<String, Object>)ServiceLocator.getSettingsReader().getValue("offers_texts_info");
        HashMap<String, Object> offerInfo = null;
        if(offers.containsKey(offerName))
            offerInfo = (HashMap<String, Object>)offers.get(offerName);
        if(offerInfo != null) {
            offer_title.setText(IslandGameController.getLocalizedString(String.valueOf(offerInfo.get("title"))));
            offer_text.setText(IslandGameController.getLocalizedString(String.valueOf(offerInfo.get("msg"))));
            button_text.setText(IslandGameController.getLocalizedString(String.valueOf(offerInfo.get("button_text"))));
        }
        else
            return null;
        ImageButton button = (ImageButton) view.findViewById(R.id.offer_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set before anything else, so the dismissal alert is still due even if the event
                // lookup finds nothing.
                goldOfferClicked = true;

                GameEvent event = ServiceLocator.getItemRepository().getEvent("freeGoldAccent");
                if(event != null)
                    ServiceLocator.getItemRepository().completeEvent(event.getEventId());

                if(offerName.equals("tapjoy")) {
                    TapjoyHelper.showOffers2();
                    EventLogger.getInstance().logEvent("button_click", "type", "button_more_offers");
                }
            }
        });

        if(first)
            view.setPadding(0, (int)(10*ScreenConstants.DENSITY), 0, 0);

        return view;
    }
}
