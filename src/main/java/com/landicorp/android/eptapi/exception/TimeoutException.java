/*
 * An EptException subtype that can only be built without a message.
 */
package com.landicorp.android.eptapi.exception;

public class TimeoutException extends EptException {
	private static final long serialVersionUID = -7125473628326322641L;

}
