// Stand-in for the old Umeng share SDK's SHARE_MEDIA (a share service, not served): the platforms
// the app posts to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
