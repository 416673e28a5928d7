// Stand-in for the old Umeng share SDK's SinaShareContent (a share service, not served): Sina share content.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
