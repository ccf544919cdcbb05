/*
 * Holds the state the crypto steps share: a six-slot values array that each step reads and writes
 * by index, and a map from each step's integer key to one instance of that step. The static
 * initializer creates the array and registers twenty-three steps, each under the key its getKey
 * returns. Because the map is a TreeMap, iterating it visits the steps in ascending key order
 * rather than registration order, and a step whose key repeats an earlier one replaces it.
 */
package com.elravo.crypto;

import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class StepRegistry {

    /**
     * In the steps shown, slot 0 is the working value, slot 2 a Cipher, slot 3 Base64 input text,
     * and slot 4 a list of KeyValuePair; being static, one array serves every caller.
     */
    public static Object[] values;
    public static Map<Integer, CryptoStep> steps = new TreeMap<Integer, CryptoStep>();

    static {
        values = new Object[6];

        // This local variable shadows the static field of the same name for the rest of the block,
        // so these assignments never touch the array.
        CryptoStep values = new ParamSortStep();
        steps.put(values.getKey(), values);

        values = new DisplayUrl();
        steps.put(values.getKey(), values);

        values = new QueryStringBuilder();
        steps.put(values.getKey(), values);

        values = new FourthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new PendingWindow();
        steps.put(values.getKey(), values);

        values = new Base64EncodeStep();
        steps.put(values.getKey(), values);

        values = new PrivateKeyParser();
        steps.put(values.getKey(), values);

        values = new Base64DecodeToStringStep();
        steps.put(values.getKey(), values);

        values = new Base64DecodeStep();
        steps.put(values.getKey(), values);

        values = new TenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new EleventhRegisteredStep();
        steps.put(values.getKey(), values);

        values = new ErrorPageHtml();
        steps.put(values.getKey(), values);

        values = new CipherDecryptStep();
        steps.put(values.getKey(), values);

        values = new FourteenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new CipherFinalizeStep();
        steps.put(values.getKey(), values);

        values = new SixteenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new SeventeenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new EighteenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new NineteenthRegisteredStep();
        steps.put(values.getKey(), values);

        values = new TwentiethRegisteredStep();
        steps.put(values.getKey(), values);

        values = new KeySpecConverter();
        steps.put(values.getKey(), values);

        values = new TwentySecondRegisteredStep();
        steps.put(values.getKey(), values);

        values = new TwentyThirdRegisteredStep();
        steps.put(values.getKey(), values);
    }
}
