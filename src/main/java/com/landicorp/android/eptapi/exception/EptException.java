/*
 * A checked exception that the other exceptions here extend, built with or without a detail
 * message.
 */
package com.landicorp.android.eptapi.exception;

public class EptException extends Exception {
	private static final long serialVersionUID = 4650234796487835712L;

	public EptException(String detailMsg) {
        super(detailMsg);
    }
	
	public EptException() {
    }
	
}
