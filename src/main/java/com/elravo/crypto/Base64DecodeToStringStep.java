package com.elravo.crypto;

public class Base64DecodeToStringStep extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 85;
    }

    @Override
    public void execute() {
        byte[] decodeData = org.apache.a.a.a.b.a_2.b((String) StepRegistry.values[0]);
        StepRegistry.values[0] = new String(org.apache.a.a.a.a.a_2.a(decodeData));
    }
}
