/*
 * A Step that also reports the integer key it is registered under.
 */
package com.elravo.crypto;

import com.elravo.crypto.steps.Step;

public abstract class CryptoStep implements Step {

    protected abstract Integer getKey();
}
