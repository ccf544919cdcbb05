package com.elravo.crypto.steps;

/**
 * The opcode table of the step programs is hidden and not part of this tree: no opcode is parsed,
 * so Signer runs no step and its callers get what they get on a failed run.
 */
public final class Opcodes {

    /**
     * Always throws UnsupportedOperationException, whatever the opcode, null included.
     */
    public static Integer parse(String opcode) {
        throw new UnsupportedOperationException("crypto opcode table not available");
    }
}
