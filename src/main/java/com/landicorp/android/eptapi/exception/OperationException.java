/*
 * An EptException subtype that can only be built without a message.
 */
package com.landicorp.android.eptapi.exception;

public class OperationException extends EptException {
	private static final long serialVersionUID = 5534506306308791118L;
}
