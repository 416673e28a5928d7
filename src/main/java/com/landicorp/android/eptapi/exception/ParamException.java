/*
 * An EptException subtype built with or without a detail message, which ParamFormatException
 * extends.
 */
package com.landicorp.android.eptapi.exception;

public class ParamException extends EptException {

	private static final long serialVersionUID = 7119486718600662533L;
	
	public ParamException(String detailMsg) {
        super(detailMsg);
    }
	
	public ParamException() {
    }

}
