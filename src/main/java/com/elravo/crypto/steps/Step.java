/*
 * A single action with no input or result, run through execute.
 */
package com.elravo.crypto.steps;

public interface Step {

    void execute();
}
