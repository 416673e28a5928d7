/*
 * Empty subclass of the Umeng WeChat callback activity that inherits all of its behaviour.
 */
package com.quavarel.shangyunke.wechat;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WxEntryActivity extends WXCallbackActivity
{

}
