package com.garsanex.android.common.gps;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2d.nodes.CCDirector;

/**
 * Play Games sign-in for the game: holds the API client, tracks the sign-in state and tells the
 * listener when a sign-in attempt succeeds or fails.
 */
public class GpsHelper
{
    /**
     * setup moves UNCONFIGURED to DISCONNECTED; onStop and signOut leave UNCONFIGURED as it is
     * until setup runs.
     */
    public static final int STATE_UNCONFIGURED = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    public static class SignInFailureReason
    {
        private final int mServiceErrorCode;

        public SignInFailureReason(int serviceErrorCode)
        {
            mServiceErrorCode = serviceErrorCode;
        }

        public int getServiceErrorCode()
        {
            return mServiceErrorCode;
        }

        @Override
        public String toString()
        {
            return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ")";
        }
    }

    private Activity mActivity;
    private GameHelperListener mListener;
    private GoogleApiClient mApiClient;
    private SignInFailureReason mSignInError;
    private int mState = STATE_UNCONFIGURED;

    /**
     * Play Games is used only where Google Play services are present on the device.
     */
    public static boolean isGpsEnabled()
    {
        // A null CCDirector.theApp counts as Play services being unavailable.
        return CCDirector.theApp != null
                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(CCDirector.theApp) == ConnectionResult.SUCCESS;
    }

    public GpsHelper(Activity activity)
    {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
        mApiClient = new GoogleApiClient() {};
        mState = STATE_DISCONNECTED;
    }

    public GoogleApiClient getApiClient()
    {
        return mApiClient;
    }

    public boolean isSignedIn()
    {
        return mState == STATE_CONNECTED;
    }

    public int getState()
    {
        return mState;
    }

    public SignInFailureReason getSignInError()
    {
        return mSignInError;
    }

    /**
     * The new activity replaces the old one, and its context is the one used for the Play services
     * check in connect.
     */
    public void onStart(Activity activity)
    {
        mActivity = activity;
        connect();
    }

    public void onStop()
    {
        // Before setup the state stays UNCONFIGURED.
        if (mState != STATE_UNCONFIGURED)
            mState = STATE_DISCONNECTED;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // No sign-in resolution activity is started, so no result comes back for this helper.
    }

    public void beginUserInitiatedSignIn()
    {
        connect();
    }

    public void signOut()
    {
        // Sign-out also forgets the last failure reason.
        mSignInError = null;
        if (mState != STATE_UNCONFIGURED)
            mState = STATE_DISCONNECTED;
    }

    /**
     * The client here has no connection to make, so an attempt ends as a failure carrying the
     * Play services status.
     */
    private void connect()
    {
        // Before setup there is no client, so nothing happens and the listener is not told.
        if (mApiClient == null)
            return;
        mState = STATE_CONNECTING;
        // The failure code is the Play services availability status; even ConnectionResult.SUCCESS
        // is kept as the failure code.
        mSignInError = new SignInFailureReason(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity));
        mState = STATE_DISCONNECTED;
        if (mListener != null)
            mListener.onSignInFailed();
    }
}
