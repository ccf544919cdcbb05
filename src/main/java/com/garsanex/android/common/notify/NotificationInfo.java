/*
 * Holds the data for one notification (timing values, id, type, fired flag, icon, ticker, title,
 * text, optional RemoteViews and a tap action) and builds an Android Notification from it. The
 * scalar fields travel through a HashMap via toMap and applyMap, but mRemoteViews is not in that
 * map. Parceling writes the map as a Serializable and then the RemoteViews, and the Parcel
 * constructor reads them back in that same order. buildNotification picks the tap intent from the
 * action type and returns null whenever the intent or the content is missing.
 */
package com.garsanex.android.common.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import java.util.HashMap;

class NotificationInfo implements Parcelable {

    private long mRunDate;
    private long mRemoveDate;
    private long mPeriod;

    private int mNotifyId;
    private int mType;

    private boolean mIsFired;

    private int mIconId;
    private String mTickerText;
    private String mTitle;
    private String mText;
    private RemoteViews mRemoteViews;

    /**
     * 0 means mActionParam is a package name whose launch intent is used, 1 means it is a URI
     * opened with ACTION_VIEW, and any other value makes buildNotification return null.
     */
    private int mActionType;
    private String mActionParam;
    public NotificationInfo() {

    }

    /**
     * Timing, id, type and action fields keep their defaults, so mActionType is 0 (launch a
     * package) until setActionType is called.
     */
    public NotificationInfo(String mTickerText, int mIconId, RemoteViews mRemoteViews, String mTitle, String mText) {
        this.mTickerText = mTickerText;
        this.mIconId = mIconId;
        this.mRemoteViews = mRemoteViews;
        this.mTitle = mTitle;
        this.mText = mText;
    }

    /**
     * Keys match the field names and primitives are boxed, so the map can be written with
     * writeSerializable; mRemoteViews is left out and parcelled separately.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("mRunDate", Long.valueOf(mRunDate));
        dict.put("mRemoveDate", Long.valueOf(mRemoveDate));
        dict.put("mPeriod", Long.valueOf(mPeriod));
        dict.put("mNotifyId", Integer.valueOf(mNotifyId));
        dict.put("mType", Integer.valueOf(mType));
        dict.put("mIsFired", Boolean.valueOf(mIsFired));
        dict.put("mIconId", Integer.valueOf(mIconId));
        dict.put("mTickerText", mTickerText);
        dict.put("mTitle", mTitle);
        dict.put("mText", mText);
        dict.put("mActionType", Integer.valueOf(mActionType));
        dict.put("mActionParam", mActionParam);

        return dict;
    }

    /**
     * A null map leaves every field as it was. Each numeric and boolean entry is unboxed, so a map
     * that lacks one of those keys throws NullPointerException, while missing string entries just
     * become null. mRemoteViews is not touched.
     */
    public void applyMap(HashMap<String, Object> data) {
        if (data == null) {
            return;
        }

        mRunDate = (Long) data.get("mRunDate");
        mRemoveDate = (Long) data.get("mRemoveDate");
        mPeriod = (Long) data.get("mPeriod");

        mNotifyId = (Integer) data.get("mNotifyId");
        mType = (Integer) data.get("mType");

        mIsFired = (Boolean) data.get("mIsFired");

        mIconId = (Integer) data.get("mIconId");
        mTickerText = (String) data.get("mTickerText");
        mTitle = (String) data.get("mTitle");
        mText = (String) data.get("mText");
        mActionParam = (String) data.get("mActionParam");
        mActionType = (Integer) data.get("mActionType");
    }

    /**
     * With a null map the instance keeps default values: zeros, false and nulls.
     */
    public static NotificationInfo fromMap(HashMap<String, Object> data) {
        NotificationInfo instance = new NotificationInfo();
        instance.applyMap(data);
        return instance;
    }

    public long getRunDate() {
        return mRunDate;
    }

    public void setRunDate(long runDate) {
        mRunDate = runDate;
    }

    public long getRemoveDate() {
        return mRemoveDate;
    }

    public void setRemoveDate(long removeDate) {
        mRemoveDate = removeDate;
    }

    public void setPeriod(long period) {
        mPeriod = period;
    }

    public long getPeriod() {
        return mPeriod;
    }

    public int getNotifyId() {
        return mNotifyId;
    }

    public void setNotifyId(int notifyId) {
        mNotifyId = notifyId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setActionType(int actionType) {
        mActionType = actionType;
    }

    public void setActionParam(String actionParam) {
        mActionParam = actionParam;
    }


    public boolean isFired() {
        return mIsFired;
    }

    public void setFired(boolean f) {
        mIsFired = f;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public RemoteViews getRemoteViews() {
        return mRemoteViews;
    }

    public void setRemoteViews(RemoteViews rv) {
        mRemoteViews = rv;
    }

    public Notification buildNotification(Context context) {
        // The notification time is the moment of building, not mRunDate; FLAG_AUTO_CANCEL removes
        // it once the user taps it.
        Notification n = new Notification(mIconId, mTickerText, System.currentTimeMillis());
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent i = null;
        PendingIntent contentIntent;
        if (mActionType == 0) {
            // getLaunchIntentForPackage yields null for a package with no launchable activity,
            // which the check below turns into a null result.
            i = context.getPackageManager().getLaunchIntentForPackage(mActionParam);
        }
        else if (mActionType == 1) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(mActionParam));
        }
        else {
            return null;
        }

        if (i == null) {
            return null;
        }

        // Request code 0 and flags 0 are used for every notification.
        contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        boolean ok = true;
        // Without custom views both title and text are required; if either is null no notification
        // is returned.
        if (mRemoteViews == null) {
            if (mTitle != null && mText != null) {
                n.setLatestEventInfo(context, mTitle, mText, contentIntent);
            }
            else {
                ok = false;
            }
        }
        else {
            // With a custom layout, mTitle and mText are ignored.
            n.contentView = mRemoteViews;
            n.contentIntent = contentIntent;
        }

        return ok ? n : null;
    }

    public static final Parcelable.Creator<NotificationInfo> CREATOR = new Parcelable.Creator<NotificationInfo>() {
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    private NotificationInfo(Parcel in) {
        // Must read in the order writeToParcel writes: the serialized map first, then the
        // RemoteViews.
        applyMap((HashMap<String, Object>) in.readSerializable());
        mRemoteViews = in.readParcelable(RemoteViews.class.getClassLoader());
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(toMap());
        out.writeParcelable(mRemoteViews, flags);
    }

}
