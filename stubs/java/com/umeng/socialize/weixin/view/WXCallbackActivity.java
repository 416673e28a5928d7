// Stand-in for the old Umeng share SDK's WXCallbackActivity (the WeChat callback screen of a share
// service that is not served): a plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
