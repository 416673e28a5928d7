// Stand-in for the old Umeng share SDK's QZoneShareContent (a share service, not served): QZone share content.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
