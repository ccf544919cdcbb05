package com.elravo.crypto;

public class Base64EncodeStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 79;
    }

    @Override
    public void execute() { // no check for null values.
        StepRegistry.values[0] = new String(org.apache.a.a.a.a.e.a((byte[]) StepRegistry.values[0]));
    }
}
