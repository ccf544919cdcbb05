package com.ixredor.sdk.model.types;

import java.io.Serializable;

/**
 * A step the player reached in the tutorial.
 */
public class ProgressEvent implements Serializable {
	/**
	 * The step is final, so an event keeps the step it was built with.
	 */
	private final int step;

	public ProgressEvent(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
