package com.elravo.crypto;

import java.util.Collections;
import java.util.List;

public class ParamSortStep extends CryptoStep {

    // opcode not known: registered apart from the known ones
    @Override
    protected Integer getKey() {
        return -1;
    }

    @Override
    public void execute() {
        // Sorts StepRegistry.values[4] in place; that slot must hold a List.
        Collections.sort((List) StepRegistry.values[4], new NameComparator(this));
    }
}
