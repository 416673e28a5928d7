// Stand-in for the Umeng push SDK's PushAgent (a push service, not served). It gives the app a
// registration id, keeps aliases by type, and hands a message delivered to it (deliver) to the
// registered message handler, as the push server would.
package com.umeng.message;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private final Map<String, String> aliases = new HashMap<>();
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private String registrationId = "";
    private String resourcePackageName;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setResourcePackageName(String packageName) {
        this.resourcePackageName = packageName;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void register(IUmengRegisterCallback callback) {
        if (!UMConfigure.isInitialized()) {
            callback.onFailure("-1", "UMConfigure.init has not been called");
            return;
        }
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(registrationId);
    }

    public void onAppStart() {
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        if (registrationId.isEmpty()) {
            callback.onMessage(false, "not registered");
        } else if (alias == null || alias.isEmpty()) {
            callback.onMessage(false, "alias is empty");
        } else {
            aliases.put(type, alias);
            callback.onMessage(true, "alias set");
        }
    }

    /** The alias kept under a type, or null. */
    public String getAlias(String type) {
        return aliases.get(type);
    }

    /** Delivers a message as the push server would. */
    public void deliver(UMessage message) {
        messageHandler.dealWithNotificationMessage(context, message);
    }
}
