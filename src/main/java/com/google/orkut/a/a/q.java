package com.google.orkut.a.a;

/**
 * The orkut client's failure, as OrkroidAuthActivity reports it to its caller.
 */
public class q extends Exception {

    /**
     * Carries only a message; a_2 throws it from both of its calls.
     */
    public q(String message) {
        super(message);
    }
}
