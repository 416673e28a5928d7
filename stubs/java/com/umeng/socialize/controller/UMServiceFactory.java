// Stand-in for the old Umeng share SDK's UMServiceFactory (a share service, not served): one
// UMSocialService per descriptor.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

    private static final Map<String, UMSocialService> services = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        if (!services.containsKey(descriptor)) {
            services.put(descriptor, new UMSocialService());
        }
        return services.get(descriptor);
    }
}
