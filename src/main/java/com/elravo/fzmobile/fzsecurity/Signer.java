/*
 * Computes a hash and reads or writes stored values by running encoded lists of steps taken from
 * StepRegistry. Each public method puts its inputs into fixed slots of the shared static
 * StepRegistry.values array, runs one operation list, and reads any outcome back from slot 0.
 * Because the slots are shared, calls that overlap would overwrite each other's inputs. Every
 * exception is caught: getHash then returns null, getStoredValue returns the default, and
 * setStoredValue returns false.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;

import com.elravo.crypto.steps.Opcodes;
import com.elravo.crypto.steps.Step;
import com.elravo.crypto.StepRegistry;
import com.elravo.crypto.XorCipher;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public final class Signer
{
	static final String encodedTableA = "MTwsASIiL0o5JTA6VjgVSgITAwg=";
	static final String encodedTableB = "Iio+";
	static final String encodedTableC = "MTws";
	static final String encodedTableD = "IB0UXhMO";
	static final String encodedTableE = "MCcsHzczIyI=";
	static final String encodedTableF = "BwoLTxINGQ==";

	public static final String encodedPayload = "JwgZAC8UGwo5DHIaBDQiADgmJX5TNg1/KxAVAxsyAQs6A2IjITQaFhEqCXgrLnR/KxATKCxHMHsNY2UOKgQsGGA1JlRFN218IgUmDx9DZQwJPF4xLjkKBjkdBkEydQpOI3gcMD9HY3EUGgQzMgoAPRcmKFFZClhaBAYGcxdBARI9I1kNKydiPWR4LloMeQxnLxBoFGMgETEBCkkmMDUvKREpI1AMMRZwARkkCBMKHg0cPmQCMwAdGgg3C3YFCGRvHhJjAh9CYC0UGmRjFTY7Xj4ldUBddnBHHXUeCDw7ZhsAEkMeKRh4JQMYAHQ4DmoMCTY3LW5FAQI/ZwAjczIwEyk5GGFfKlhPOhYdEy1YGTg2GmNkLgZ4SWEUDm8TDQtTIRUpHxs9ax8ZZ2Q1bXw5XgMpJE8NMXlMGhY6EW4FA2MBEX0WFwkqCDsCeAg7d3ENIhggN2lEMCkgO3RgBWZiHXskKlYfFmdoDxEYATtYHQ0ufQM3Khw5Nyp/Y3ZZDFZOGXIpLHVcPi45L34WBxIMMjcqCXg6InQJISRoECgUZxlTGmFgHGV6PWl6eAA7LF8EOQI7PBUCY3oPGkY6MngvBTwjFlg6BktoMDImLQk9MBo/DwExFhksBBckGkAQBGlqBQloChYVHQ8TJFQudCZ5JmAIAUgnLURTEgp7Nw4cFicUenAyCSoPAmEFBmMHFG8PJjZ/LhVGBnAwLgIccRoxQCV+dXglJVBkPCkUIzU4HDlXeEUVERAKMwgufk8oMVh1XRcaJjsQBgRJEUYmKDAQFwMkO14aCnZfLDIKFzdFOT4sBgY6Ayd9FGUvFA8yBFBxLC83JBZCBH8MKQsVBQEaNAQVCmgANnteBRQjHSMLEy0aOkAgM2t+Bmh+HA8bLk1RDS1mEhYaIH9BJngNNREIMmU6CwgYEEtcAmokATEWHAMpI3RlCjAGAjUKFAAhbg1YXG4ZCz0LAzg+PkQeBAAkADwlGHsjN2t/KRAbBz0iFiwvDEAGJQEhCDcuFnZFEn9HJA4zBGwCPXg7BgUGHx97E2QodG8eBE9RIjISFmwxHnpXAlUONRQCXjh+IVIPJQ0LJQM4JhEmB3lOKmlkKAMqNDohA1IaDGkED3UiDxFDYyYrMAM4CWcvRSYHeE8lJWxQEnEyED4hIiFMPgIFMyR+JT0/AA8TIkhNCxcJDiIQGQMwGQsZIDU+A2AcAFdSI0lqHxU/dTADEDwbP3gWIQINMGI6DQoaagh7UnZiLjQCZSsRGloFKBAwRioCA2AoAGdpGBAxdRQRPiBKOgsFEgVmKBgOI1AHBHd2KxM9PR0bCAstG1kDMyYiHwUINWpcD3d2KBY2ASoaOhgXCVU5cCATPBErOkAwF1BNXHcZDWkiIQA1fVZiNQIDHWIKPk0FCm9bJS1mFDkXAgALI0Y2FCFxWicLC1QcMwVlKRcfKytFOAcvBkszFBcfOwocB3sNB09TUyMhBBI0ZwNNI0c9KTwcBAkcCg4ycG1TBQoWCDwbHyoff1wXFDsIRigdIHFZOHRnJ3YCMgs9Zj8XK3ciEXwKGQEZYw0FO1oMJQllAAkhaxpNGXE4M2YBByZ8NHEZCAttEjcDHSkcKjABPmsHHD8HJmMBOwAmAA1kUw06DQ0DJw4VKWEhHBs4RjoLew07IHoSHhgbDWxGYAwqIHkRNQkIRT0/AVMhKGR3Ky4XBBUBHD0pEXgEbRAFJD0iAFAyMGROIm43NT4pEAQAIgEAHmEzIRcXAU4eKG92QXZpFzsiIgIVGGoMEGMqQzQ/flQrD3pxOQ0ULywHeSU0MXUTMR0iEgcKGBJcAw9VEyklP2NcMzEIEF8YcQsgKTYeGRJSKWQPIg8VfRwpJCU9C2kGHzc7QwosJhZBFEQSEDA1IBwceSorPHsZIRY4OjUMBwErN3FFOxInByw3FwseMUMzEwMfKzQJf1ECOQptPxAFMR8FYikqJXEbMTtxRzIZJFM6FA1kLhk1IWg/O3ktMlweAWUYAh0kOAwteGsNECo3DTIWJSEBJEs9dgoQImMXfnc7CWxlJCcXCSMdYBEwZ0U6MBoQRAIMNX0OB1xKDBIVJzkmHHgbfHAfEz4iFzh4NAogd1sFDg0TBjYfP34sHAIlLAUNFWAufRIwdgxNJBUACRkQfS45PXpp";

	private static final String getHashOpcode = "XUcLBwENCg8GDgcKBwQBDgcMBAcECwsNDw0=";
	private static final String setStoredValueOpcode = "WEcABAQHBAYDAg0CDwAPAg0B";
	private static final String getStoredValueOpcode = "WEcABAQHBAYDAAIADwIOBgIK";

	// Decodes the operation list and runs it two characters at a time; each
	// opcode is XOR-decoded with the previous opcode as key.
	private void runOperations(byte[] serializedOperations) {

		// The bytes passed in are the ASCII of a Base64 string, so they are Base64-decoded before
		// being read as characters.
		String serializedOperationsStr = new String(Base64.decodeBase64(serializedOperations));
		// Starts as null, so the first pair is XORed with the text "null" that String.valueOf
		// gives for a null reference.
		Integer key = null;
		int index = 0;
		while (true) {
			try {
				// The loop has no end test of its own: substring past the end throws
				// IndexOutOfBoundsException, which breaks out, so an odd trailing character is
				// ignored; the same exception raised by any step also ends the loop silently.
				String opcodeStr = serializedOperationsStr.substring(index, index + 2);
				String decodedOpcodeStr = XorCipher.xorWithKey(opcodeStr, String.valueOf(key));
				// The parsed opcode is both the registry key for the step to run and the XOR key
				// for decoding the next pair.
				key = Opcodes.parse(decodedOpcodeStr);
				((Step) StepRegistry.steps.get(key)).execute();

				index += 2;
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
	}

	public String getHash(List fields, String uniqueId) {
		String result = null;

		try {
			// Slots 3 and 4 carry the inputs and slot 5 is cleared; the result is read from slot 0
			// once the steps finish.
			StepRegistry.values[3] = uniqueId;
			StepRegistry.values[4] = fields;
			StepRegistry.values[5] = null;
			runOperations(getHashOpcode.getBytes());

			// String.valueOf turns a null in slot 0 into the text "null" rather than a null
			// result.
			result = String.valueOf(StepRegistry.values[0]);
		} catch (Exception ignored) {}

		return result;
	}

	public String getStoredValue(String fileName, String key, String defaultValue, Context context) {
		String result;

		try {
			// Slot 0 carries the file name in and the stored bytes out; slot 5 holds the Context
			// only while the steps run and is cleared on both paths so the shared array does not
			// keep it.
			StepRegistry.values[0] = fileName;
			StepRegistry.values[3] = key;
			StepRegistry.values[4] = defaultValue;
			StepRegistry.values[5] = context;
			runOperations(getStoredValueOpcode.getBytes());
			StepRegistry.values[5] = null;

			// A null slot 0 gives null, not the default; otherwise the slot must hold a byte
			// array, decoded with the platform default charset, and any other type throws
			// ClassCastException and falls through to the default below.
			if(StepRegistry.values[0] == null)
				result = null;
			else
				result = new String((byte[])StepRegistry.values[0]);
		} catch (Exception e) {
			StepRegistry.values[5] = null;
			result = defaultValue;
		}
		return result;
	}

	public boolean setStoredValue(String fileName, String key, String value, Context context) {
		boolean result;

		try {
			StepRegistry.values[0] = fileName;
			StepRegistry.values[3] = key;
			StepRegistry.values[4] = value;
			StepRegistry.values[5] = context;
			runOperations(setStoredValueOpcode.getBytes());
			StepRegistry.values[5] = null;
			// True means only that the steps ran without throwing.
			result = true;
		} catch (Exception e) {
			StepRegistry.values[5] = null;
			result =  false;
		}
		return result;
	}
}
