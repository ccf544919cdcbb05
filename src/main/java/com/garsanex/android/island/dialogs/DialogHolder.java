/*
 * Holds a static dialog reference exposed through a read-only getter.
 */
package com.garsanex.android.island.dialogs;

import android.app.Dialog;

public class DialogHolder
{
    private static Dialog currentDialog;

    public static Dialog getCurrentDialog()
    {
        return currentDialog;
    }
}
