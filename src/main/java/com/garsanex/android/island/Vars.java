/*
 * Profile variables, each with a short code and a threshold. A missing threshold defaults to
 * Long.MIN_VALUE, though all three constants here set one.
 */
package com.garsanex.android.island;

public enum Vars {

    PS_Money1("a", 10000),
    PS_Money2("b", 3),
    PS_Exp("c", 100);

    private String mCode;
    private long mThreshold;

    Vars(String code) {
        mCode = code;
        mThreshold = Long.MIN_VALUE;
    }

    Vars(String code, long thresh) {
        mCode = code;
        mThreshold = thresh;
    }

    public String getCode() {
        return mCode;
    }

    public long getThreshold() {
        return mThreshold;
    }

}
