/*
 * Builds a "more games" list by fetching a catalogue from a remote endpoint and marking each entry
 * against the user-installed packages as not installed, installed or needing an update.
 * updateMoreGames first scans installed apps into mInstalledPackages, then posts the request; its
 * success callback parses the JSON and hands the "data" array to handleMoreGames. handleMoreGames
 * rebuilds mPackageList, refreshes the adapter and starts an IconDownloader that fills mImageCache
 * one icon at a time. The weakly held delegate hears success, failure and item clicks, and
 * onPackageChanged re-evaluates one entry after its package state changes.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garsanex.android.common.RequestManager;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreGamesController {
    private static final String MG_URL = "https://offer.17bullets.com/ourgames.php";

    private final Activity mActivity;
    /**
     * Catalogue entries in server order; the adapter and the icon downloader both index into it by
     * position.
     */
    private ArrayList<AppInfo> mPackageList = new ArrayList<AppInfo>();
    /**
     * Installed-package records keyed by package name. It is never cleared, so a package stays
     * listed until addInstalledPackageInfo is called for it again and the lookup fails.
     */
    private HashMap<String, AppInfo> mInstalledPackages = new HashMap<String, AppInfo>();

    /**
     * Icons keyed by package name rather than URL, shared by the downloader (writer) and the
     * adapter (reader); a package whose icon is already cached is not fetched again on later
     * updates.
     */
    final HashMap<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();
    private ListViewAdapter mAdapter;
    /**
     * Held weakly so the controller does not keep the delegate alive; null when no delegate was
     * set.
     */
    WeakReference<MoreGamesDelegate> mDelegate;
    private RequestManager mRequestManager;

    private IconDownloader mDownloader;

    public interface MoreGamesDelegate {
        void onSuccess();
        void onFailure();
        void onItemClicked();
    }

    /**
     * Used in two roles: installed records, where the name and description are empty and the build
     * is the installed versionCode, and catalogue entries, where the build is the server's
     * latestBuild.
     */
    private class AppInfo {
        public static final int APPSTATUS_NOT_INSTALLED = 0;
        public static final int APPSTATUS_INSTALLED = 1;
        public static final int APPSTATUS_NEEDS_UPDATE = 2;

        String mPackageName;
        String mName;
        String mDesc;
        String mIconUrl;
        String mAppUrl;

        int mAppStatus;
        int mBuild;

        Intent mLaunchIntent;

        public AppInfo(String packageName, String name, String desc, Intent launchIntent, int status, int build) {
            mPackageName = packageName;
            mName = name;
            mDesc = desc;
            mLaunchIntent = launchIntent;
            mAppStatus = status;
            mBuild = build;
        }

        public String getName() {
            return mName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getDesc() {
            return mDesc;
        }

        public int getAppStatus() {
            return mAppStatus;
        }

        public void setAppStatus(int status) {
            mAppStatus = status;
        }

        public int getBuild() {
            return mBuild;
        }

        public Intent getLaunchIntent() {
            return mLaunchIntent;
        }

        public void setLaunchIntent(Intent intent) {
            mLaunchIntent = intent;
        }

        /**
         * Prefers the server-supplied appUrl; without one, it builds a market details URI from the
         * package name.
         */
        public Intent getMarketIntent() {
            String url = mAppUrl;
            if (url == null) {
                url = "market://details?id=" + mPackageName;
            }
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        public String getAppUrl() {
            return mAppUrl;
        }

        public void setAppUrl(String url) {
            mAppUrl = url;
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String url) {
            mIconUrl = url;
        }
    }

    /**
     * The adapter is created once here, so getAdapter always returns the same instance that later
     * notifyDataSetChanged calls refresh.
     */
    public MoreGamesController(Activity activity) {
        mActivity = activity;
        mAdapter = new ListViewAdapter(activity);
        mRequestManager = new RequestManager(activity);
        mRequestManager.setIgnoreHash(true);
    }

    public void setDelegate(MoreGamesDelegate delegate) {
        if (delegate != null) {
            mDelegate = new WeakReference<MoreGamesDelegate>(delegate);
        } else {
            mDelegate = null;
        }
    }


    /**
     * On success the record stores the installed versionCode and the launcher intent, which may be
     * null for a package without a launcher activity. If the package is gone, its stale record is
     * removed so packageStatus falls back to not installed.
     */
    protected void addInstalledPackageInfo(String packageName) {
        final PackageManager pm = mActivity.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
            AppInfo ai = new AppInfo(packageName, "", "", pm.getLaunchIntentForPackage(packageName), AppInfo.APPSTATUS_INSTALLED, pi.versionCode);
            mInstalledPackages.put(packageName, ai);
        } catch (PackageManager.NameNotFoundException e) {
            mInstalledPackages.remove(packageName);
        }
    }

    /**
     * Only packages without the system or updated-system flags are recorded, so preinstalled apps
     * always count as not installed.
     */
    protected void listInstalledPackages() {
        final PackageManager pm = mActivity.getPackageManager();
        List<ApplicationInfo> packages;
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;
            if ((packageInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                continue;
            }

            addInstalledPackageInfo(packageName);
        }
    }

    /**
     * Example: installed build 5 with server latestBuild 7 gives NEEDS_UPDATE; a latestBuild of 5
     * or 4 gives INSTALLED; a package missing from the map gives NOT_INSTALLED.
     */
    protected int packageStatus(String packageName, int versionCode) {
        int result = AppInfo.APPSTATUS_NOT_INSTALLED;
        AppInfo ai = mInstalledPackages.get(packageName);
        if (ai != null) {
            result = AppInfo.APPSTATUS_INSTALLED;
            if (versionCode > ai.getBuild()) {
                result = AppInfo.APPSTATUS_NEEDS_UPDATE;
            }
        }
        return result;
    }

    protected Intent packageIntent(String packageName) {
        AppInfo ai = mInstalledPackages.get(packageName);
        if (ai != null) {
            return ai.getLaunchIntent();
        }
        return null;
    }

    /**
     * An entry needs package, name, latestBuild and iconUrl, while desc and appUrl are optional.
     * An entry with a value of the wrong type is skipped through the ClassCastException. iconUrls
     * is appended in the same step as mPackageList, so index i in both refers to the same app,
     * which IconDownloader relies on. Returns true when at least one entry was kept.
     */
    public boolean handleMoreGames(ArrayList<HashMap<String, Object>> list) {
        ArrayList<String> iconUrls = new ArrayList<String>();

        mPackageList.clear();
        for (HashMap<String, Object> addInfo : list) {
            try {
                String packageName = (String) addInfo.get("package");
                String name = (String) addInfo.get("name");
                String desc = null;
                if (addInfo.containsKey("desc")) {
                    desc = (String) addInfo.get("desc");
                }
                String appUrl = null;
                if (addInfo.containsKey("appUrl")) {
                    appUrl = (String) addInfo.get("appUrl");
                }
                // Casting to Number accepts whatever numeric type the JSON parser produced;
                // intValue truncates a fractional value.
                int latestBuild = ((Number) addInfo.get("latestBuild")).intValue();
                String iconUrl = (String) addInfo.get("iconUrl");

                int status = packageStatus(packageName, latestBuild);
                Intent launchIntent = null;
                // A launch intent is kept for both installed and needs-update entries, while the
                // click handler uses it only for INSTALLED.
                if (status != AppInfo.APPSTATUS_NOT_INSTALLED) {
                    launchIntent = packageIntent(packageName);
                }

                AppInfo ai = new AppInfo(packageName, name, desc, launchIntent, status, latestBuild);
                ai.setIconUrl(iconUrl);
                ai.setAppUrl(appUrl);
                mPackageList.add(ai);
                iconUrls.add(iconUrl);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        mAdapter.notifyDataSetChanged();
        // Cancelling the previous downloader makes its pending callbacks stop, so two chains never
        // walk the new list at once.
        if (mDownloader != null) {
            mDownloader.cancel();
        }
        mDownloader = new IconDownloader();

        mDownloader.go(iconUrls);

        return mPackageList.size() > 0;
    }

    /**
     * Nothing is reported when no delegate was set or the referenced one has been collected.
     */
    protected void onGotMoreGames(boolean success) {
        if (mDelegate != null) {
            MoreGamesDelegate delegate = mDelegate.get();
            if (delegate != null) {
                if (success) {
                    delegate.onSuccess();
                } else {
                    delegate.onFailure();
                }
            }
        }
    }


    /**
     * Returns -1 when the app's own package info cannot be read, and that value is then sent as
     * vercode.
     */
    protected int getCurrentBuild() {
        int build = -1;
        try {
            build = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return build;
    }

    public void updateMoreGames() {
        listInstalledPackages();

        String params = "mg&platform=android&proj=" + mActivity.getPackageName() + "&vercode=" + String.valueOf(getCurrentBuild());
        SharedPreferences settings = mActivity.getSharedPreferences(PREFERENCES, 0);
        // The device id is appended only when stored; a non-string value under that key throws
        // inside getString, leaves offerUdid null and so is left out.
        if (settings.contains(EMU_DEVICE_ID)) {
            String offerUdid = null;
            try {
                offerUdid = settings.getString(EMU_DEVICE_ID, "");
            } catch (ClassCastException e) {}
            if (offerUdid != null) {
                params += "&offerUdid=" + offerUdid;
            }
        }

        mRequestManager.sendPostRequest(MG_URL, params, 10000, 2, new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int statusCode, byte[] result) {
                String stringResult = new String(result);
                HashMap<String, Object> response = mRequestManager.parseJSONResponse(statusCode, stringResult);
                // A null parse result or a response with an "error" key counts as failure.
                if (response == null || response.containsKey("error")) {
                    Log.v("MoreGamesController", "bad response for moregames");
                    onGotMoreGames(false);
                    return;
                }

                try {
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) response.get("data");
                    // When "data" is absent or not a list, no delegate callback is made at all.
                    if (list != null) {
                        onGotMoreGames(handleMoreGames(list));
                    }
                } catch (ClassCastException e) {
                }
            }

            @Override
            public void onDataReceived(ByteArrayOutputStream receivedData) {
            }

            @Override
            public void onFailure() {
                Log.v("MoreGamesController", "failed to get moregames");
                onGotMoreGames(false);
            }

            @Override
            public boolean getCancelFlag() {
                return false;
            }
        });
    }


    public ListAdapter getAdapter() {
        return mAdapter;
    }


    /**
     * Downloads icons strictly one after another: each request's callback starts the next, and
     * mCancelFlag, also exposed through getCancelFlag, stops the chain.
     */
    private class IconDownloader {
        private volatile boolean mCancelFlag;
        private int mCurrentIconIndex;
        private ArrayList<String> mIconsToDownload = new ArrayList<String>();

        public IconDownloader() {
        }

        /**
         * Takes over the given URL list and restarts from index 0 with the flag cleared.
         */
        public void go(ArrayList<String> icons) {
            mIconsToDownload = icons;
            mCancelFlag = false;
            mCurrentIconIndex = 0;
            downloadIcons();
        }
        /**
         * Falls back to the noicon drawable when the download failed or the bytes do not decode,
         * so a row never waits forever for an icon; notifying the adapter rebinds visible rows
         * with the new bitmap.
         */
        protected void onGotIcon(byte[] data, String packageName) {
            if (packageName == null) {
                return;
            }

            Bitmap icon = null;

            if (data != null) {
                icon = BitmapFactory.decodeByteArray(data, 0, data.length);

                if (icon == null) {
                    icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
                }
            } else {
                icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.noicon);
            }

            if (icon != null) {
                mImageCache.put(packageName, icon);
                mAdapter.notifyDataSetChanged();
            }
        }

        public void cancel() {
            mCancelFlag = true;
        }

        /**
         * The skip loop reads mPackageList at the same index as mIconsToDownload, which holds
         * because handleMoreGames fills both in step. Example: with icons cached for entries 0 and
         * 1, the index advances to 2, URL 2 is requested, and the index becomes 3 so the callback
         * continues there.
         */
        public void downloadIcons() {
            if (mCancelFlag) {
                return;
            }

            // Skip entries whose icon is already cached
            String packageName = null;
            while (mCurrentIconIndex < mIconsToDownload.size()) {
                AppInfo ai = mPackageList.get(mCurrentIconIndex);
                packageName = ai.getPackageName();
                Bitmap cached = mImageCache.get(packageName);
                if (cached != null) {
                    mCurrentIconIndex++;
                } else {
                    break;
                }
            }

            if (mCurrentIconIndex < mIconsToDownload.size()) {
                // Copied into a final local so the callback can file the icon under this entry's
                // package name.
                final String fPackageName = packageName;
                // Advanced before sending, so the recursive call from either callback moves on;
                // once the index reaches the list size, the chain ends.
                mCurrentIconIndex++;
                mRequestManager.sendGetRequest(mIconsToDownload.get(mCurrentIconIndex - 1), "", 15000, 2, new RequestManager.RequestAdapter() {
                    @Override
                    public void onSuccess(int statusCode, byte[] result) {
                        // A cancelled downloader drops the result and does not continue the chain.
                        if (!mCancelFlag) {
                            onGotIcon(result, fPackageName);
                            downloadIcons();
                        }
                    }

                    @Override
                    public void onDataReceived(ByteArrayOutputStream receivedData) {
                    }

                    @Override
                    public void onFailure() {
                        if (!mCancelFlag) {
                            onGotIcon(null, fPackageName);
                            downloadIcons();
                        }
                    }

                    @Override
                    public boolean getCancelFlag() {
                        return mCancelFlag;
                    }
                });
            }
        }
    }

    /**
     * Reads the outer mPackageList and mImageCache directly; getItem and getItemId return
     * placeholders, so callers must look entries up by position themselves.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        public ListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mPackageList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void clearImageCache() {
            mImageCache.clear();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views keep old state, so every field below is reset on each bind.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.moregames_cell, parent, false);
            }

            mActivity.getResources();

            final TextView caption = (TextView) v.findViewById(R.id.package_caption);
            final TextView desc = (TextView) v.findViewById(R.id.package_desc);

            final ImageView image = (ImageView) v.findViewById(R.id.image);

            AppInfo ai = mPackageList.get(position);
            caption.setText(ai.getName());

            String descText = ai.getDesc();
            // The description row is hidden when the text is null or empty.
            if (descText != null && descText.length() != 0) {
                desc.setVisibility(View.VISIBLE);
                desc.setText(descText);
            } else {
                desc.setVisibility(View.GONE);
            }

            final Button button = (Button) v.findViewById(R.id.button_action);
            // An unknown status leaves 0, and setBackgroundResource(0) removes the button
            // background.
            int buttonBg = 0;

            switch (ai.getAppStatus()) {
                case AppInfo.APPSTATUS_NOT_INSTALLED:
                    buttonBg = R.drawable.install;
                    break;
                case AppInfo.APPSTATUS_INSTALLED:
                    buttonBg = R.drawable.play;
                    break;
                case AppInfo.APPSTATUS_NEEDS_UPDATE:
                    buttonBg = R.drawable.update;
                    break;
                default:
                    break;
            }
            button.setBackgroundResource(buttonBg);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is looked up again at click time so it reflects the list as it
                    // stands then, not as it was when the row was bound.
                    AppInfo clicked = mPackageList.get(position);

                    try {
                        // Only INSTALLED launches the app; NEEDS_UPDATE and NOT_INSTALLED both
                        // open the store page.
                        mActivity.startActivity((clicked.getAppStatus() == AppInfo.APPSTATUS_INSTALLED) ? clicked.getLaunchIntent() : clicked.getMarketIntent());
                        MoreGamesDelegate delegate = mDelegate.get();
                        if (delegate != null) {
                            delegate.onItemClicked();
                        }
                    } catch (ActivityNotFoundException e) {
                        // When no activity can handle the intent, the package is re-checked so the
                        // entry's status and button match the device again.
                        onPackageChanged(clicked.getPackageName());
                    }
                }
            });

            Bitmap bmp = mImageCache.get(ai.getPackageName());
            if (bmp != null) {
                image.setImageBitmap(bmp);
                image.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows keep their layout
                // until the icon arrives.
                image.setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }

    /**
     * Call after a package is installed, updated or removed. It refreshes the installed record,
     * then recomputes the first matching entry's status against its latestBuild and refreshes the
     * list.
     */
    public void onPackageChanged(String packageName) {
        addInstalledPackageInfo(packageName);
        for (AppInfo ai : mPackageList) {
            if (ai.getPackageName().equals(packageName)) {
                int status = packageStatus(packageName, ai.getBuild());
                ai.setAppStatus(status);
                Intent launchIntent = (status == AppInfo.APPSTATUS_NOT_INSTALLED) ? null : packageIntent(packageName);
                ai.setLaunchIntent(launchIntent);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * File name and key used by updateMoreGames to find the optional device id.
     */
    public static final String PREFERENCES = "OfferWallPrefrences";
    public static final String EMU_DEVICE_ID = "emuDevID";
}
