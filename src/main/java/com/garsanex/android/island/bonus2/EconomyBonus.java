/*
 * Shows the configured value as a percentage in an info dialog, then keeps the config as saved
 * state until add clears it.
 */
package com.garsanex.android.island.bonus2;

import android.content.res.Resources;

import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.R;

import java.util.HashMap;

public class EconomyBonus implements Bonus
{
    private HashMap<String, Object> config;

    @Override
    public String getKind()
    {
        return "economyBonus";
    }

    @Override
    public void loadWithCallback(HashMap<String, Object> data, BonusCallback callback)
    {
        config = data;

        // findIndex ignores its argument; a "value" of 0.2 gives 20 for the dialog text.
        int value = findIndex(null);
        Resources resources = org.cocos2d.h.c.h().b().getResources();

        MessageDialog.show(resources.getString(R.string.infoTitleText), String.format(resources.getString(R.string.economyBonusDesc), value), resources.getString(R.string.buttonOkText), null);

        // The callback runs right away, without waiting for the dialog to close.
        if (callback != null)
        {
            callback.execute();
        }
    }

    @Override
    public HashMap<String, Object> toMap()
    {
        return config;
    }

    @Override
    public void load(HashMap<String, Object> state)
    {
        if (state != null)
        {
            config = state;
        }
    }

    @Override
    public void add(Object data)
    {
        // Clearing config makes findIndex return 0 and toMap return null, so saveState then drops
        // this kind.
        config = null;
    }

    @Override
    public int findIndex(Object data)
    {
        // "value" must be stored as a Double, since it is cast to Double before rounding.
        return (config == null) ? 0 : (int)Math.round((Double)config.get("value") * 100);
    }
}
