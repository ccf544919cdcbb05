/*
 * Holds one VK user's data: an id fixed at construction, plus first and last name, a photo string
 * and an avatar bitmap that callers fill in later through setters.
 */
package com.garsanex.android.island.social.vk;

import android.graphics.Bitmap;

public class VkUser {
    private String mFirstName;
    private String mLastName;
    private String mPhoto;
    private Bitmap mAvatar;
    private int mId;

    public VkUser(int uid) {
        mId = uid;
    }

    public int id() {
        return mId;
    }

    public String firstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String lastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String photo() {
        return mPhoto;
    }

    /**
     * A null photo is stored as "", so photo() is non-null after this call; before any call it
     * returns null.
     */
    public void setPhoto50(String photo) {
        if (photo == null) {
            mPhoto = "";
        } else {
            mPhoto = photo;
        }
    }

    public Bitmap avatar() {
        return mAvatar;
    }

    /**
     * Stored as given; the other fields stay null until their setters run.
     */
    public void setAvatar(Bitmap avatar) {
        mAvatar = avatar;
    }
}
