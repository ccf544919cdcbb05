/*
 * Base for walker systems: loads the config for the given id from the static walker-system table
 * and reads its "type"; the id must exist there.
 */
package com.garsanex.android.island.persons;

import com.garsanex.android.island.StaticInfo;

import java.util.HashMap;

public class WalkerSystem {

    //Members
    protected String mId;
    protected String mType;
    protected HashMap<String, Object> mConfig;
    protected int mEventId;

    public WalkerSystem(String id) {
        mId = id;
        HashMap allWalkerSets = StaticInfo.instance().getWalkerSystem();
        mConfig = (HashMap<String, Object>)allWalkerSets.get(mId);
        mType = (String)mConfig.get("type");
    }
}
