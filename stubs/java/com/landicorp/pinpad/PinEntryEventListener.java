// Stands in for the terminal pinpad library's PIN entry listener (com.landicorp.pinpad.PinEntryEventListener),
// called on the library's own thread; its method keeps the name the SDK implements.
package com.landicorp.pinpad;

public interface PinEntryEventListener {
    int a(PinEntryEvent event);
}
