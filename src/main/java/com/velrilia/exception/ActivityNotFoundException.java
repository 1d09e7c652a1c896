/*
 * A checked exception with a message and, optionally, a related exception kept in its own field.
 */
package com.velrilia.exception;

public class ActivityNotFoundException extends Exception {
	private static final long serialVersionUID = 1001L;
	/**
	 * Set only by the two-argument constructor and null otherwise. It is not passed to super, so
	 * getCause() does not return it.
	 */
	private Exception defException;

	public ActivityNotFoundException(String msg) {
		super(msg);
	}

	public ActivityNotFoundException(Exception e, String msg) {
		super(msg);
		this.defException = e;
	}

	public Exception getDefException() {
		return defException;
	}
}
