package com.ixredor.sdk.model.types;

/**
 * Why a session started; sent as its code.
 */
public enum SessionStartReason {
	/**
	 * The codes are fixed per constant, so reordering the constants never changes a code.
	 */
	New(0), Resumed(1);

	private final int code;

	SessionStartReason(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
