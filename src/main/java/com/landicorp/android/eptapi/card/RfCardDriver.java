/*
 * Contract for contactless card drivers: stop card detection, a presence check, and fixed type and
 * name strings.
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.ParamFormatException;

public interface RfCardDriver {
    void stopCardListening() throws ParamFormatException;
    boolean isCardIn() throws ParamFormatException;
    String getType();
    String getName();
}
