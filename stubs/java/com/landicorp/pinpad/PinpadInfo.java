// Stands in for the terminal pinpad library's device info (com.landicorp.pinpad.PinpadInfo); nothing is read from it.
package com.landicorp.pinpad;

public class PinpadInfo {
}
