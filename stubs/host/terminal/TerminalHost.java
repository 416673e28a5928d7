// The Android host's part for the terminal service stand-in: registers it under Robolectric where
// ServiceManager.getService("masterCtlService") finds it, as the terminal's system would.
package terminal;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.Map;

public class TerminalHost {

    /** One service until a restart, as the SDK's ControllerClient keeps the binder it found. */
    private static TerminalService SERVICE = new TerminalService();

    /** Registers the service (Robolectric keeps it for later tests too) and resets it; returns it. */
    public static TerminalService install() {
        SERVICE.reset();
        ShadowServiceManager.addBinderService("masterCtlService", TerminalService.class, SERVICE);
        // getService would hand out a new plain Binder with the instance attached, while the SDK
        // transacts on the binder itself: the stand-in is put in as that binder (Robolectric 4.18).
        try {
            Object entry = services().get("masterCtlService");
            Field binder = entry.getClass().getDeclaredField("cachedBinder");
            binder.setAccessible(true);
            binder.set(entry, SERVICE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return SERVICE;
    }

    /** The service's process starts again after a kill: a new service takes the name; returns it. */
    public static TerminalService restart() {
        SERVICE = new TerminalService();
        return install();
    }

    /** A terminal without the service: ServiceManager.getService("masterCtlService") is null. */
    public static void uninstall() {
        try {
            services().remove("masterCtlService");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<?, ?> services() throws ReflectiveOperationException {
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        return (Map<?, ?>) services.get(null);
    }
}
