/*
 * Checks ShareDialog against the service UMServiceFactory returns for "com.umeng.share", whose
 * getPosts list gathers each post made. open fills the title, content, image and link as the
 * page's share call does, and clears posts first so each test sees only its own. Tests cover the
 * five platform buttons, the SMS entry, the WeChat entries under the mcc999 qualifier, and that
 * WxEntryActivity resolves and starts.
 */
package com.quavarel.shangyunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quavarel.shangyunke.wechat.WxEntryActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<UMSocialService.Post> posts = UMServiceFactory.getUMSocialService("com.umeng.share").getPosts();

    /** Opens the dialog as the web page's share call does. */
    private ShareDialog open() {
        posts.clear();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setShareTitle("标题");
        dialog.setShareContent("内容");
        dialog.setShareImageUrl("http://img/1.png");
        dialog.setShareUrl("http://link/1");
        dialog.show();
        return dialog;
    }

    @Test
    public void eachPlatformGetsThePost() {
        ShareDialog dialog = open();
        // Buttons are clicked in this order, and posts must come back in the same order, one per
        // click, each with all four fields.
        for (int id : new int[]{R.id.btn_qq, R.id.btn_qzone, R.id.btn_wechat, R.id.btn_circle, R.id.btn_sina}) {
            dialog.findViewById(id).performClick();
        }
        SHARE_MEDIA[] expected = {SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA};
        assertEquals(expected.length, posts.size());
        for (int i = 0; i < expected.length; i++) {
            UMSocialService.Post post = posts.get(i);
            assertEquals(expected[i], post.platform);
            assertEquals("标题", post.title);
            assertEquals("内容", post.text);
            assertEquals("http://img/1.png", post.imageUrl);
            assertEquals("http://link/1", post.link);
        }
    }

    @Test
    public void smsStartsTheMessageApp() {
        open().findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // No recipient is set, so the URI is bare smsto:; the body is content, then link, then the
        // title in brackets.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("内容http://link/1[标题]", sms.getStringExtra("sms_body"));
    }

    /**
     * Runs with the mcc999 resource qualifier, under which the WeChat entries must come up
     * disabled.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void wechatSwitchedOffDisablesItsEntries() {
        ShareDialog dialog = open();
        for (int id : new int[]{R.id.btn_wechat, R.id.img_wechat, R.id.text_wechat, R.id.btn_circle, R.id.img_circle, R.id.text_circle}) {
            assertFalse(dialog.findViewById(id).isEnabled());
        }
        // Clicking a disabled entry posts nothing, while QQ stays enabled.
        dialog.findViewById(R.id.btn_circle).performClick();
        assertTrue(posts.isEmpty());
        assertTrue(dialog.findViewById(R.id.btn_qq).isEnabled());
    }

    @Test
    public void wechatEntryStarts() {
        Intent intent = new Intent().setClassName(activity, WxEntryActivity.class.getName());
        // The class name must resolve through the package manager before the activity is built and
        // set up.
        assertNotNull(activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
        assertNotNull(Robolectric.buildActivity(WxEntryActivity.class, intent).setup().get());
    }
}
