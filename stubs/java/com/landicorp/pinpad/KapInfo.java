// Stands in for the terminal pinpad library's key-area info (com.landicorp.pinpad.KapInfo); nothing is read from it.
package com.landicorp.pinpad;

public class KapInfo {
}
