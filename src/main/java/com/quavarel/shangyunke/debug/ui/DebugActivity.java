/*
 * Debug screen for push and playback tools. It shows the push registration id and lets the user
 * copy it. It can send typed text to PlayerService. Its two checkboxes mirror the play and
 * notification flags kept in SettingsStore. It can register a push alias under the user-account
 * type. onCreate runs initViews before setListeners, so the checkboxes get their stored values
 * before any listener exists. That order keeps the initial setChecked calls from writing back to
 * SettingsStore.
 */
package com.quavarel.shangyunke.debug.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.quavarel.lib.account.AccountConstants;
import com.quavarel.shangyunke.App;
import com.quavarel.shangyunke.JsBridge;
import com.quavarel.shangyunke.R;
import com.quavarel.shangyunke.base.BaseActivity;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.quavarel.shangyunke.util.SystemUtils;
import com.quavarel.shangyunke.service.PlayerService;

public class DebugActivity extends BaseActivity {

    private TextView tokenText;
    private EditText speakInput;
    private CheckBox playSettingCheck;
    private CheckBox notificationSettingCheck;
    private EditText aliasInput;

    /**
     * Starts the debug screen from an existing activity; no extras are passed.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, DebugActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        setListeners();
    }

    private void initViews() {
        tokenText = (TextView) findViewById(R.id.token);
        // Reads the push registration id once, when the view is built; later changes to the id are
        // not reflected in tokenText.
        final String deviceToken = PushAgent.getInstance(this).getRegistrationId();

        tokenText.setText(deviceToken);

        speakInput = (EditText) findViewById(R.id.edit_text);

        playSettingCheck = (CheckBox) findViewById(R.id.checkbox_play_setting);
        notificationSettingCheck = (CheckBox) findViewById(R.id.checkbox_ntf_setting);
        // Seeds both checkboxes from storage; listeners are attached only afterwards in
        // setListeners, so these calls do not trigger writes.
        playSettingCheck.setChecked(SettingsStore.getInstance(this).isPlayEnabled());
        notificationSettingCheck.setChecked(SettingsStore.getInstance(this).isNotificationEnabled());

        aliasInput = (EditText) findViewById(R.id.edit_alias);
    }

    private void setListeners() {
        findViewById(R.id.btn_copy_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies whatever tokenText currently shows; context is the field set in
                // BaseActivity.onCreate, which has already run by the time a click can arrive.
                SystemUtils.copyToClipboard(context, tokenText.getText().toString());

                Toast.makeText(context, "device token复制成功", Toast.LENGTH_LONG).show();

                // A new JsBridge is built just to log its token beside the push id, for comparison
                // in the log.
                JsBridge bridge = new JsBridge();
                Log.d("kai", "token:" + bridge.getToken());
            }
        });

        findViewById(R.id.btn_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, even if it is empty; PlayerService.launch decides
                // what to do with it.
                String tts = speakInput.getEditableText().toString();

                PlayerService.launch(context, tts);

            }
        });

        playSettingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is persisted at once as "1" or "0" through SettingsStore.
                SettingsStore.getInstance(context).setPlayEnabled(isChecked);
            }
        });

        notificationSettingCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance(context).setNotificationEnabled(isChecked);
            }
        });

        findViewById(R.id.btn_set_alias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alias = aliasInput.getEditableText().toString();

                // The push agent is fetched with the application instance rather than this
                // activity, while the toasts in the callback still use the activity context.
                PushAgent mPushAgent = PushAgent.getInstance(App.getInstance());
                // The alias is registered under the AccountConstants.USER_ACCOUNT type; the result
                // arrives later through the UTrack callback.
                mPushAgent.setAlias(alias, AccountConstants.USER_ACCOUNT, new UTrack.ICallBack() {
                    @Override
                    public void onMessage(final boolean isSuccess, final String message) {

                        // Toasts must be shown on the UI thread, so the result is posted there. On
                        // failure, message is appended to the toast text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    Toast.makeText(context, "设置别名成功", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, "设置别名失败，" + message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public int getLayoutId() {
        // Supplies the layout that BaseActivity.onCreate inflates before initViews looks up the
        // widgets.
        return R.layout.activity_debug;
    }
}
