/*
 * Registered under key 39, joins each name=value pair from the list in slot 4, appends the prior
 * slot 0 value, and stores the resulting String in slot 0.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.text.MessageFormat;
import java.util.List;

public class QueryStringBuilder extends CryptoStep {

    @Override
    protected Integer getKey() {
        return 39;
    }

    @Override
    public void execute() {
        StringBuilder builder = new StringBuilder();

        for (KeyValuePair pair : (List<KeyValuePair>) StepRegistry.values[4]) {
            // Pairs are joined with no separator: pairs a=1 and b=2 followed by slot 0 "x" give
            // "a=1b=2x".
            builder.append(MessageFormat.format("{0}={1}", pair.getName(), pair.getValue()));
        }

        // the joined pairs come first, followed by the current value
        StepRegistry.values[0] = builder.append(StepRegistry.values[0]).toString();
    }
}
