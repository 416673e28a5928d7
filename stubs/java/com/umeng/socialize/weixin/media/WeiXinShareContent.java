// Stand-in for the old Umeng share SDK's WeiXinShareContent (a share service, not served): WeChat share content.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
