// Stand-in for the old Umeng share SDK's BaseShareContent (a share service, not served): the title,
// text, image and link of one share.
package com.umeng.socialize.media;

public class BaseShareContent {

    public String title;
    public String text;
    public UMImage image;
    public String targetUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShareContent(String text) {
        this.text = text;
    }

    public void setShareImage(UMImage image) {
        this.image = image;
    }

    public void setShareMedia(UMImage image) {
        this.image = image;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }
}
