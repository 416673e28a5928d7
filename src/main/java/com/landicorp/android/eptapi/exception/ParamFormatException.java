/*
 * A narrower ParamException. SamDevice requests let it propagate, while verifyPair catches it and
 * returns false.
 */
package com.landicorp.android.eptapi.exception;

public class ParamFormatException extends ParamException {

	private static final long serialVersionUID = 7119486718600662533L;
	
	public ParamFormatException(String detailMsg) {
        super(detailMsg);
    }
	
	public ParamFormatException() {
    }

}
