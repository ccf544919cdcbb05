package com.google.orkut.orkroid;

import com.google.orkut.a.a.q;

/**
 * The orkut session OrkroidAuthActivity signs in through. The orkut service was shut down and this tree holds no
 * orkut client or consumer key, so no authorization URL is given and no verifier is accepted: the activity ends with
 * the error.
 */
public class a_2 {

    private static a_2 instance;

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /**
     * Always throws, so no caller ever gets a URL back.
     */
    public String d() throws q {
        throw new q("orkut is not available");
    }

    public void b(String verifier) throws q {
        throw new q("orkut is not available");
    }
}
