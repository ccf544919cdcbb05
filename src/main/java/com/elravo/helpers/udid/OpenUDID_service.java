/*
 * Serves a saved identifier to any client that binds, handing each bind a new Binder whose
 * transactions ignore the code and flags.
 */
package com.elravo.helpers.udid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

// Answers binder calls by echoing the request int and returning the stored OpenUDID
public class OpenUDID_service extends Service {
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new Binder(){
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                final SharedPreferences preferences = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                // The caller must write an int first, and it is copied back before the string.
                reply.writeInt(data.readInt());
                // Null is written if nothing is stored under that key yet, and every transaction
                // reports success.
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}
