// Stands in for the terminal pinpad library's key info (com.landicorp.pinpad.KeyInfo); nothing is read from it.
package com.landicorp.pinpad;

public class KeyInfo {
}
