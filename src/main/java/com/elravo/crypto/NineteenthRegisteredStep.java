package com.elravo.crypto;

public class NineteenthRegisteredStep extends CryptoStep {

    // opcode and body not known: registered apart from the known ones, runs nothing
    @Override
    protected Integer getKey() {
        return -19;
    }

    /**
     * Always throws, so any program reaching this step fails.
     */
    @Override
    public void execute() {
        throw new UnsupportedOperationException("crypto step not available");
    }
}
