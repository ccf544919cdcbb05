/*
 * Runs the lucky-star bonus event. Status 0 pushes the configured multipliers into the game
 * controller and keeps a hint button on the side panel, re-adding it after every
 * "NotifyMapLoaded". Status 1 or 2 resets all three multipliers to 1.0, drops that listener and
 * removes the hint unless other purchase offers still exist. refresh shows a message dialog built
 * from the "title" and "text" options, with this object as its callback. Clicking the hint opens
 * MoneyTypeDialog.
 */
package com.garsanex.android.island.events;

import android.util.Log;

import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.island.IslandInfoPanel;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.dialogs.MoneyTypeDialog;
import com.garsanex.android.island.dialogs.PurchaseGiftWindow;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.h.c;
import org.cocos2d.opengl.g;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class LuckyStarEvent extends EventActionBase implements MessageDialog.Callback, EventHandler
{
    /**
     * Kept so that the listener registered on status 0 can be removed on status 1 or 2.
     */
    private EventListener hintListener;

    public LuckyStarEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "luckyStar";
    }

    /**
     * Reads "mult", defaulting to 2.0. Only a Float or a String is read; any other type, an
     * unparsable string or a value not above 0.1 keeps the default. For example, "1.5" gives 1.5
     * and "0.05" gives 2.0. A float 0.1 widens to slightly more than the double 0.1 and is
     * accepted.
     */
    private float getMultiplier()
    {
        float mult = 2.0f;
        if (options != null)
        {
            Object optMult = options.get("mult");

            if (optMult != null)
            {
                float check = 0.0f;
                if (optMult instanceof Float)
                    check =  (Float)optMult;
                else if (optMult instanceof String)
                {
                    try {
                        check = Float.parseFloat((String)optMult);
                    }
                    catch (Exception e) {
                        check = 0.0f;
                    }
                }

                if (check > 0.1)
                {
                    mult = check;
                }
            }
        }

        return mult;
    }

    /**
     * Works like getMultiplier but prefers "mult1", falling back to "mult" when "mult1" is absent
     * or null. The same type, parse and 0.1 rules apply.
     */
    private float getMultiplier1()
    {
        float mult = 2.0f;
        if (options != null)
        {
            Object optMult = options.get("mult1");
            if (optMult == null)
            {
                optMult = options.get("mult");
            }

            if (optMult != null)
            {
                float check = 0.0f;
                if (optMult instanceof Float)
                    check =  (Float)optMult;
                else if (optMult instanceof String)
                {
                    try {
                        check = Float.parseFloat((String)optMult);
                    }
                    catch (Exception e) {
                        check = 0.0f;
                    }
                }

                if (check > 0.1)
                {
                    mult = check;
                }
            }
        }

        return mult;
    }

    /**
     * Same as getMultiplier1, but for "mult2".
     */
    private float getMultiplier2()
    {
        float mult = 2.0f;
        if (options != null)
        {
            Object optMult = options.get("mult2");
            if (optMult == null)
            {
                optMult = options.get("mult");
            }

            if (optMult != null)
            {
                float check = 0.0f;
                if (optMult instanceof Float)
                    check =  (Float)optMult;
                else if (optMult instanceof String)
                {
                    try {
                        check = Float.parseFloat((String)optMult);
                    }
                    catch (Exception e) {
                        check = 0.0f;
                    }
                }

                if (check > 0.1)
                {
                    mult = check;
                }
            }
        }

        return mult;
    }

    @Override
	public void setStatus(int status)
	{
        // options must be non-null here. A "mult1" key chooses getMultiplier1, and a key holding
        // null still ends up reading "mult" through its fallback. setMultiplier is not set here;
        // it is only reset on status 1 or 2.
        if (status == 0)
        {
            if (options.containsKey("mult1"))
            {
                float mult = getMultiplier1();
                ServiceLocator.getGameController().setMultiplier1(mult);
            }
            else {
                float mult = getMultiplier();
                ServiceLocator.getGameController().setMultiplier1(mult);
            }

            if (options.containsKey("mult2"))
            {
                float mult = getMultiplier2();
                ServiceLocator.getGameController().setMultiplier2(mult);
            }
            else {
                float mult = getMultiplier();
                ServiceLocator.getGameController().setMultiplier2(mult);
            }

            // The button is added now and again after every "NotifyMapLoaded" event while this
            // listener stays registered.
            hintListener = new EventListener("NotifyMapLoaded")
            {
                @Override
                public void onEvent(Object sender, Object param)
                {
                    addHintListener();
                }
            };
            EventBus.getInstance().addListener(hintListener);
            addHintListener();
        }
        else if (status == 1 || status == 2)
        {
            // All three multipliers go back to 1.0 before the hint is updated. Passing true keeps
            // the button when another purchase offer remains.
            ServiceLocator.getGameController().setMultiplier(1.0f);
            ServiceLocator.getGameController().setMultiplier1(1.0f);
            ServiceLocator.getGameController().setMultiplier2(1.0f);
            EventBus.getInstance().removeListener(hintListener);
            updateHint(true);
        }
	}

    @Override
    public String ignoreEvent()
    {
        return "lucky_star.png";
    }

    @Override
    public void refresh()
    {
        // Returns without showing anything when options, either key or either value is missing.
        // Both values must be Strings.
        if (options == null)
            return;
        if (!options.containsKey("title") || !options.containsKey("text"))
            return;

        Object titleValue = options.get("title");
        Object textValue = options.get("text");

        if (titleValue == null || textValue == null)
            return;

        String title = (String)titleValue;
        String content = (String)textValue;

        String acceptText =  c.a.getString(R.string.toBankButton);
        String declineText = c.a.getString(R.string.ignoreText);

        MessageDialog.Callback callback = new MessageDialog.Callback()
        {
            @Override
            public void showIgnoreConfirmation()
            {
                showIgnoreWarning();
            }
        };

        MessageDialog.show(title, content, acceptText, this, null, null, null);
    }

    /**
     * MessageDialog is handed this object, so its ignore-confirmation callback lands here and
     * opens the gift purchase window.
     */
    @Override
    public void showIgnoreConfirmation()
    {
        PurchaseGiftWindow.show();
    }

    protected void addHintListener()
    {
        IslandInfoPanel.ClickAction toDo = new IslandInfoPanel.ClickAction() {
            @Override
            public void onClick(){
                onOfferOpened();
            }
        };
        IslandScene.getInstance().getSidePanel().addHintButton(toDo);
    }
    /**
     * Removal is handed to g.a().a inside an a(GL10) callback instead of running directly.
     */
    protected void removeHint()
    {
        g.a().a(new g.a_2()
        {
            @Override
            public void a(GL10 gl)
            {
                IslandScene.getInstance().getSidePanel().removeHintButton();
            }
        });
    }
    /**
     * Without a hint button, only an error is logged. A positive update removes the button only
     * when hasPurchaseOffers is false; a negative one always removes it.
     */
    protected void updateHint(boolean positive)
    {
        if (IslandScene.getInstance().getSidePanel().getHintButton() == null)
        {
            Log.e("HintButton", "try to remove illegal Special Offers HintButton");
        }
        else if (positive)
        {
            if (!hasPurchaseOffers())
            {
                removeHint();
            }
        }
        else
        {
            removeHint();
        }
    }
    private void onOfferOpened()
    {
        MoneyTypeDialog.show();
    }

    /**
     * True when a "purchaseGifts" event exists, or when a "freeGoldAccent" event exists and its
     * handler reports isClicked. That handler must be a FreeGoldAccentEvent, or the cast throws.
     */
    private boolean hasPurchaseOffers()
    {
        boolean result = false;

        GameEvent pushOffer = ServiceLocator.getItemRepository().getEvent("purchaseGifts");
        GameEvent freeGoldOffer = ServiceLocator.getItemRepository().getEvent("freeGoldAccent");

        boolean freeAdv =  false;
        if (freeGoldOffer != null)
        {
            freeAdv = ((FreeGoldAccentEvent)freeGoldOffer.getHandler()).isClicked();
        }

        result = pushOffer != null || freeAdv;

        return result;
    }
}
