/*
 * Common contract for named insert-type card drivers: a presence check, a stop for listening, and
 * fixed type and name strings.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.ParamFormatException;

public interface CardDriver {
    boolean isCardIn() throws ParamFormatException;
    void stopListening() throws ParamFormatException;
    String getType();
    String getName();
}
