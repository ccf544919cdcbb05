/*
 * Declares the calls views make on FzService: listener registration, cookie and host access, state
 * queries, and pause and resume. Stub attaches itself under a fixed descriptor so asInterface can
 * find it in the same process.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The interface FzService binds; the service runs in the application's process, so its binder is
 * used directly.
 */
public interface FzServiceInterface extends IInterface {

	void addListener(FzServiceListener listener) throws RemoteException;

	void removeListener(FzServiceListener listener) throws RemoteException;

	List<String> getCookies() throws RemoteException;

	String getHost() throws RemoteException;

	boolean isAlive() throws RemoteException;

	boolean isLoggedIn() throws RemoteException;

	boolean isPaused() throws RemoteException;

	void onPause() throws RemoteException;

	void onResume() throws RemoteException;

	void resetCookies() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceInterface {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns only a local object; a binder from another process has no local interface, so it
		 * yields null rather than a proxy.
		 */
		public static FzServiceInterface asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof FzServiceInterface ? (FzServiceInterface) local : null;
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder.
			return this;
		}
	}
}
