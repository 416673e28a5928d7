/*
 * Drives DebugActivity through its views as a user would. The registration id is shown and copied
 * to the clipboard, the speak button starts a service with the typed text, two check boxes are
 * bound to the play and notification switches in SettingsStore, and the alias button registers a
 * user_account alias with the push agent. Each test builds the activity afresh through open and
 * reads results back from the clipboard, started services, toasts and the store.
 */
package com.quavarel.shangyunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quavarel.shangyunke.debug.ui.DebugActivity;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private DebugActivity open() {
        // setup() runs create, start and resume, so the views already show current state when the
        // test reads them.
        return Robolectric.buildActivity(DebugActivity.class).setup().get();
    }

    @Test
    public void showsAndCopiesTheRegistrationId() {
        DebugActivity screen = open();
        String id = PushAgent.getInstance(app).getRegistrationId();
        assertEquals(id, ((TextView) screen.findViewById(R.id.token)).getText().toString());
        screen.findViewById(R.id.btn_copy_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("device token复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakPassesTheTypedTextEvenEmpty() {
        DebugActivity screen = open();
        ((EditText) screen.findViewById(R.id.edit_text)).setText("到账1元");
        screen.findViewById(R.id.btn_speak).performClick();
        // getNextStartedService hands intents back in order, so each click is checked against the
        // service it started.
        assertEquals("到账1元", shadowOf(app).getNextStartedService().getStringExtra("text"));
        ((EditText) screen.findViewById(R.id.edit_text)).setText("");
        screen.findViewById(R.id.btn_speak).performClick();
        // An empty field is still passed on as an empty string rather than skipped.
        assertEquals("", shadowOf(app).getNextStartedService().getStringExtra("text"));
    }

    @Test
    public void checkBoxesShowAndStoreTheSettings() {
        SettingsStore store = SettingsStore.getInstance(app);
        // The switch is turned off before open so the check box must show the stored value, not a
        // default.
        store.setPlayEnabled(false);
        DebugActivity screen = open();
        CheckBox play = screen.findViewById(R.id.checkbox_play_setting);
        CheckBox ntf = screen.findViewById(R.id.checkbox_ntf_setting);
        assertFalse(play.isChecked());
        assertTrue(ntf.isChecked());
        // Each click toggles its box and writes the switch at once: play becomes "1", notification
        // "0", and a second notification click writes "1" back.
        play.performClick();
        ntf.performClick();
        assertEquals("1", store.getString(SettingsStore.SettingKeys.PLAY_SETTING_KEY));
        assertEquals("0", store.getString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY));
        ntf.performClick();
        assertEquals("1", store.getString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY));
    }

    @Test
    public void setAliasRegistersItOrReportsTheFailure() {
        DebugActivity screen = open();
        ((EditText) screen.findViewById(R.id.edit_alias)).setText("u42");
        screen.findViewById(R.id.btn_set_alias).performClick();
        assertEquals("u42", PushAgent.getInstance(app).getAlias("user_account"));
        assertEquals("设置别名成功", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_alias)).setText("");
        screen.findViewById(R.id.btn_set_alias).performClick();
        // An empty alias gives the failure toast with its reason appended.
        assertEquals("设置别名失败，alias is empty", ShadowToast.getTextOfLatestToast());
    }
}
