/*
 * Maps three profile-state values to fixed short code strings, read through getCode.
 */
package com.garsanex.android.island;

public enum CheatVars {
    PS_Money1 ("a"),
    PS_Money2 ("b"),
    PS_Exp    ("c");

    private String mCode;

    private CheatVars (String code)
    {
        mCode = code;
    }

    public String getCode ()
    {
	return mCode;
    }
};
