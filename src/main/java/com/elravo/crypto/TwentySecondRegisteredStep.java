package com.elravo.crypto;

public class TwentySecondRegisteredStep extends CryptoStep {

    // opcode and body not known: registered apart from the known ones, runs nothing
    @Override
    protected Integer getKey() {
        return -22;
    }

    /**
     * Always throws, so any program reaching this step fails.
     */
    @Override
    public void execute() {
        throw new UnsupportedOperationException("crypto step not available");
    }
}
