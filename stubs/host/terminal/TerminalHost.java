// The Android host's part for the terminal service stand-in: registers it under Robolectric where
// ServiceManager.getService("masterCtlService") finds it, as the terminal's system would.
package terminal;

import org.robolectric.shadows.ShadowServiceManager;

public class TerminalHost {

    /** One service for the whole run, as the SDK's ControllerClient keeps the binder it found. */
    private static final TerminalService SERVICE = new TerminalService();

    /** Registers the service (Robolectric forgets it after each test) and resets it; returns it. */
    public static TerminalService install() {
        SERVICE.reset();
        ShadowServiceManager.addBinderService("masterCtlService", TerminalService.class, SERVICE);
        return SERVICE;
    }
}
