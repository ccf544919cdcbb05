/*
 * Resolves a per-host identifier and keeps it in a process-wide static field. sync first reads it
 * from this app's private preferences under "fzudid:" plus the host; only when that is absent does
 * it query the services answering the get action and bind them one at a time. Each connection's
 * reply is tallied in mReceivedFzUDIDs, the connection is unbound and startService moves on to the
 * next candidate. Once the candidates run out, the value with the highest tally is chosen and
 * stored, and mInitialized is set with a notifyAll on mutex. getFzUDID throws until that flag is
 * set, and waitForData blocks on the same monitor until then.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FzUDID manager. Saves fzudid to application related SharedPreferences
 */
public final class FzUDID_manager implements ServiceConnection {
	/**
	 * Shared by every instance and static caller. It stays null when neither the preferences nor
	 * any service supplied a value.
	 */
	private static String FzUDID = null;
	/**
	 * Written only while holding mutex, but isInitialized and getFzUDID read it without the lock.
	 */
	private static boolean mInitialized = false;
	private static final Object mutex=new Object();

	public static final String PREFS_NAME = "funzay_prefs";
	public static final String PREF_KEY = "fzudid";

	private final Logger logger  = Logger.getLogger("FzUDID Manager");
	private final Context mContext;

	private final Random mRandom;
	/**
	 * Tally of each identifier received to the number of services that returned it.
	 */
	private Map<String, Integer> mReceivedFzUDIDs;
	/**
	 * Candidates still to try. startService removes the head on each call, so the list shrinks to
	 * empty and that ends the chain.
	 */
	private List<ResolveInfo> mMatchingIntents; 
	private String mHost;

	public static boolean sharingEnabled = true;
	/**
	 * Becomes true only when one of the candidates belongs to this app's own package. If it is
	 * still false when the chain ends, onServiceNotRegistered throws.
	 */
	private boolean serviceChecked;

	/**
	 * Resets the shared flag under mutex, so a new sync makes getFzUDID throw again until this run
	 * completes.
	 */
	private FzUDID_manager(final Context context, final String host) {
		mContext = context;
		mRandom = new Random();
		mReceivedFzUDIDs = new HashMap<String, Integer>();
		mHost=host;
		synchronized(mutex){
			mInitialized = false;
		}
	}

	/**
	 * Counts a reply only when its leading int equals the int read back from data and its string
	 * is non-null. The connection is unbound and the next candidate is started whether or not the
	 * transaction raised RemoteException.
	 */
	public void onServiceConnected(ComponentName className,IBinder service) {
		try {
			Parcel data = Parcel.obtain();
			int randomToken = mRandom.nextInt();
			data.writeInt(randomToken);

			Parcel reply = Parcel.obtain();

			service.transact(1,Parcel.obtain(),reply,0);

			if (data.readInt() == reply.readInt()) {
				String returnFzUDID = reply.readString();
				if(returnFzUDID != null){
					logger.log(Level.FINE,"Received fzudid: " + returnFzUDID);
					// Two services returning "X" leave {"X": 2}; a first sighting starts the count
					// at 1.
					if (mReceivedFzUDIDs.containsKey(returnFzUDID)) {
						mReceivedFzUDIDs.put(returnFzUDID, (mReceivedFzUDIDs.get(returnFzUDID)) + 1);
					} else {
						mReceivedFzUDIDs.put(returnFzUDID, 1);
					}
				}
			}
			data.recycle();
		} catch (RemoteException e) {
			logger.log(Level.FINE,"Error occured on getting fzudid from service",e);
		}
		// Releases this connection before starting the next bind, so at most one candidate is
		// bound at a time.
		mContext.unbindService(this);
		startService();
	}

	public void onServiceDisconnected(ComponentName className) {
		//Do nothing
	}

	/**
	 * Persists the static FzUDID, not a parameter, under the host's key. commit writes
	 * synchronously.
	 */
	private static void storeFzUDID(final Context context, final String host) {
		Logger.getLogger("FzUDID Manager").log(Level.INFO,"Loading fzudid saving to store");
		SharedPreferences settings=context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString(getKeyForHost(host), FzUDID);
		editor.commit();
	}
	
	/**
	 * For example, host "abc" gives "fzudid:abc"; FzUDID_service builds the same key to read its
	 * own preferences.
	 */
	public static String getKeyForHost(final String host) {
		return PREF_KEY+":"+host;
	}
	/**
	 * Tries one candidate per call and relies on onServiceConnected or a failed bind to call
	 * again. With no candidates left it finishes the run.
	 */
	private void startService() {
		if(!mMatchingIntents.isEmpty()) {
			ResolveInfo matchingResult = mMatchingIntents.get(0);
			mMatchingIntents.remove(matchingResult);
			logger.log(Level.FINE,"Trying service " + matchingResult.loadLabel(mContext.getPackageManager()));

			if(mContext.getPackageName().equals(matchingResult.serviceInfo.packageName)) {
				serviceChecked = true;
			}

			ServiceInfo info = matchingResult.serviceInfo;
			Intent i = new Intent();
			// Explicit component plus the host extra, which the service uses to pick the matching
			// key from its preferences.
			i.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
			i.setAction(FzUDID_service.FZUDID_GET_ACTION);
			i.putExtra(FzUDID_service.FZUDID_HOST_KEY,mHost);
			
			boolean bound;
			try {
				// A bind that returns false or throws gets no callback, so the next candidate is
				// tried at once by recursion.
				bound = mContext.bindService(i, this, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				bound = false;
			}
			if (!bound) {
				startService();
			}
		} else {
			if(!serviceChecked) {
				onServiceNotRegistered();
			}

			getMostFrequentFzUDID();

			if(FzUDID == null) {
				logger.log(Level.FINE,"FzUDID not found locally");
			} else {
				storeFzUDID(mContext,mHost);
			}

			// notifyAll wakes threads blocked in waitForData.
			synchronized(mutex){
				mInitialized=true;
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Uses ValueComparator to pick the key with the largest count. For example, {"A": 1, "B": 3}
	 * yields "B". An empty tally leaves FzUDID unchanged.
	 */
	private void getMostFrequentFzUDID() {
		if(!mReceivedFzUDIDs.isEmpty()) {
			Map<String, Integer> sortedFzUDID = new TreeMap<String, Integer>(new ValueComparator());
			sortedFzUDID.putAll(mReceivedFzUDIDs);
			FzUDID = ((TreeMap<String, Integer>) sortedFzUDID).firstKey();
		}
	}

	/**
	 * Get FzUDID
	 * @return The current FzUDID, or NULL if none was found (may be the first run)
	 * @throws FzNotReadyException if the FzUDID is not initialized yet
	 */
	public static String getFzUDID() throws FzNotReadyException {
		if (!mInitialized)
			throw new FzNotReadyException("FzUDID didn't initialized");
		return FzUDID;
	}

	/**
	 * Allowed only after sync has finished. The new value replaces the shared one and is stored
	 * under the key derived from the URI.
	 */
	public static void setNewFzUDID(final Context context, final String udid, final URI uri) throws FzNotReadyException {		
		if (!isInitialized())
			throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");		
		FzUDID = udid;
		storeFzUDID(context,hostForURI(uri));
	}

	public static boolean isInitialized() {
		return mInitialized;
	}
	
	/**
	 * Converts through hostForURI so its key matches the one setNewFzUDID writes for the same URI.
	 */
	public static void sync(final Context context, final URI uri) {
		sync(context,hostForURI(uri));
	}

	public static void sync(final Context context, final String host) {
		FzUDID_manager fusm = new FzUDID_manager(context,host);
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// A local hit skips service discovery entirely and marks the run finished at once.
		FzUDID = settings.getString(getKeyForHost(host), null);
		
		if (FzUDID == null) {
			// Lists every installed service that declares the get action, this app's own included.
			fusm.mMatchingIntents = context.getPackageManager().queryIntentServices(new Intent(FzUDID_service.FZUDID_GET_ACTION), 0);
			fusm.logger.log(Level.FINE,fusm.mMatchingIntents.size() + " services matches FzUDID");
			if(fusm.mMatchingIntents!=null) {
				fusm.serviceChecked = false;	
				fusm.startService();
			} else {
				onServiceNotRegistered();
			}
		} else {
			fusm.logger.log(Level.FINE,"FzUDID found in local storage: " + FzUDID);
			synchronized(mutex){
				mInitialized=true;
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Throws exception if service not registered in manifest
	 */
	public static void onServiceNotRegistered() {
		// Thrown on whichever thread ends the chain: the caller of sync, or the one running the
		// service-connection callback.
		throw new IllegalStateException("Service " + FzUDID_service.class.getName() + " not registered in manifest");
	}
	/**
	 * Runs a loop until data is fetched
	 */
	public static void waitForData() {
		// Rechecks the flag under the lock before waiting, so a notifyAll between the outer check
		// and wait is not lost. Interrupts are swallowed and the loop simply waits again.
		while(!isInitialized()) {

			synchronized(mutex){
				if(!isInitialized()) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {	
					}
				}
			}

		}
	}

	/**
	 * Orders keys by their tallies in mReceivedFzUDIDs, higher counts first.
	 */
	private class ValueComparator implements Comparator<Object> 
	{
		public int compare(Object a, Object b) 
		{
			if (mReceivedFzUDIDs.get(a) < mReceivedFzUDIDs.get(b)) 
			{
				return 1;
			} 
			else if (mReceivedFzUDIDs.get(a) == mReceivedFzUDIDs.get(b)) 
			{
				return 0;
			} 
			else 
			{
				return -1;
			}
		}
	}
	
	/**
	 * The host key is the decimal hashCode of the full URI string, so URIs that differ only in
	 * their text get different keys.
	 */
	public static String hostForURI(final URI uri) {
		return Integer.toString(uri.toString().hashCode());
	}
}
