/*
 * An EptException subtype that can only be built without a message.
 */
package com.landicorp.android.eptapi.exception;

public class ConnectException extends EptException {
	private static final long serialVersionUID = 2005287930847711089L;

}
