package com.ixredor.sdk.model.types;

/**
 * Why a session ended; sent as its code.
 */
public enum SessionEndEvent {
	/**
	 * The codes are fixed per constant, so reordering the constants never changes a code.
	 */
	Paused(0), Closed(1);

	private final int code;

	SessionEndEvent(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
