/*
 * Checks FzUDID_service's binder: a UDID stored in FzUDID_manager's preferences for a host is
 * returned to a caller whose bind intent names that host.
 */
package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzUDID_serviceTest {

    @Test
    public void otherAppsAskingForTheUdidOfAHostGetTheStoredOne() throws Exception {
        // Seeds the UDID directly into the preferences the manager uses, under getKeyForHost's
        // key, so the service has one to return.
        RuntimeEnvironment.getApplication().getSharedPreferences(FzUDID_manager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(FzUDID_manager.getKeyForHost("portal.example"), "udid-1").commit();
        Intent intent = new Intent(FzUDID_service.FZUDID_GET_ACTION);
        intent.putExtra(FzUDID_service.FZUDID_HOST_KEY, "portal.example");
        IBinder binder = Robolectric.buildService(FzUDID_service.class, intent).create().get().onBind(intent);

        Parcel data = Parcel.obtain();
        // The reply must echo this 77 first and then the UDID string, which is the order the two
        // asserts read them in.
        data.writeInt(77);
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        // Code 1 is the transaction this test expects to answer with the UDID. The reply is
        // rewound to position 0 before it is read.
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);

        assertEquals(77, reply.readInt());
        assertEquals("udid-1", reply.readString());
    }
}
