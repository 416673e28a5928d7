// Stand-in for the old Umeng share SDK's UMSocialService (a share service, not served). It contacts
// nothing: postShare records the platform and the share content set before it (getPosts).
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {

    /** One recorded post. */
    public static class Post {
        public final SHARE_MEDIA platform;
        public final String title;
        public final String text;
        public final String imageUrl;
        public final String link;

        Post(SHARE_MEDIA platform, BaseShareContent content) {
            this.platform = platform;
            this.title = content.title;
            this.text = content.text;
            this.imageUrl = content.image == null ? null : content.image.toUrl();
            this.link = content.targetUrl;
        }
    }

    private final List<Post> posts = new ArrayList<>();
    private BaseShareContent shareMedia;

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareMedia(BaseShareContent shareMedia) {
        this.shareMedia = shareMedia;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        posts.add(new Post(platform, shareMedia));
    }

    /** The posts recorded so far, oldest first. */
    public List<Post> getPosts() {
        return posts;
    }
}
