package com.elravo.fzmobile.common;

/**
 * A value holder whose content can be replaced; volatile so that the service thread sees changes.
 */
public class Mutable<T> {
	private volatile T value;

	public Mutable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	/**
	 * Only the reference is volatile; changes inside the held object are not covered.
	 */
	public void set(T value) {
		this.value = value;
	}
}
