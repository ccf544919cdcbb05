package com.elravo.crypto;

public class Base64DecodeStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 84;
    }

    @Override
    public void execute() {
        byte[] decodeData = org.apache.a.a.a.b.a_2.b((String) StepRegistry.values[0]);
        StepRegistry.values[0] = decodeData;
    }
}
