// Stand-in for the old Umeng share SDK's QQShareContent (a share service, not served): QQ share content.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
