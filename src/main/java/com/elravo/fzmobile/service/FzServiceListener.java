/*
 * Callbacks FzService sends to registered views: initialisation done, an error code, or an updated
 * push token.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What FzService tells the views bound to it.
 */
public interface FzServiceListener extends IInterface {

	void onError(int errorCode) throws RemoteException;

	void onInit() throws RemoteException;

	void onPushTokenUpdated() throws RemoteException;

	/**
	 * Subclasses receive calls directly; attaching under the descriptor lets queryLocalInterface
	 * find the stub.
	 */
	abstract class Stub extends Binder implements FzServiceListener {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
