/*
 * Checks that PersistantCookieStore keeps cookies across instances made on the same application.
 * It also checks that clearExpired removes only the cookies expired at the given date and that
 * this removal is persisted too.
 */
package com.elravo.fzmobile.httpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistantCookieStoreTest {

    @Test
    public void sessionCookiesOutliveTheStoreAndExpiredOnesAreDropped() {
        BasicClientCookie session = new BasicClientCookie("session", "s1");
        session.setDomain("portal.example");
        session.setPath("/");
        BasicClientCookie old = new BasicClientCookie("old", "o1");
        old.setDomain("portal.example");
        // Expires ten minutes from now: still present when the store is reopened, but past the
        // one-hour date given to clearExpired. The session cookie has no expiry date, so it isn't
        // expired at that date.
        old.setExpiryDate(new Date(System.currentTimeMillis() + 600000L));
        PersistantCookieStore store = new PersistantCookieStore(RuntimeEnvironment.getApplication());
        store.addCookie(session);
        store.addCookie(old);

        // A new store on the same application must load both cookies the first store added.
        PersistantCookieStore reopened = new PersistantCookieStore(RuntimeEnvironment.getApplication());
        assertEquals(2, reopened.getCookies().size());
        // true here means the call dropped a cookie, the one expiring after ten minutes.
        assertTrue(reopened.clearExpired(new Date(System.currentTimeMillis() + 3600000L)));

        // A third instance checks that the removal was saved and not only made in memory, and that
        // value and domain survive the round trip.
        List<Cookie> left = new PersistantCookieStore(RuntimeEnvironment.getApplication()).getCookies();
        assertEquals(1, left.size());
        assertEquals("s1", left.get(0).getValue());
        assertEquals("portal.example", left.get(0).getDomain());
    }
}
