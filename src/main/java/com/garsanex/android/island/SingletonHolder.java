/*
 * Each construction overwrites the static instance with the newest object.
 */
package com.garsanex.android.island;

public class SingletonHolder {

    private static SingletonHolder instance;

    public SingletonHolder() {
        instance = this;
    }

}
