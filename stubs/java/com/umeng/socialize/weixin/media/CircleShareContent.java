// Stand-in for the old Umeng share SDK's CircleShareContent (a share service, not served): WeChat moments share content.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
