package com.elravo.fzmobile.fzsecurity;

/**
 * One named request value handed to the Signer.
 */
public class KeyValuePair {
	private final String name;
	private final String value;

	/**
	 * Nothing is checked here: name and value may both be null.
	 */
	public KeyValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
