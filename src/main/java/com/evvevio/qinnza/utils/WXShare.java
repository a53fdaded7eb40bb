/*
 * Shares to the WEIXIN platform through the social share SDK as soon as an instance is built. The
 * constructor stores its arguments and calls share, which fills the share content and hands it to
 * performShare for posting. The result arrives in a listener that shows a success or failure
 * toast.
 */
package com.evvevio.qinnza.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class WXShare {
	private String imgUrl, title, name, mobile, targetUrl;
	private Context context;

	public WXShare(Context context, String imgUrl, String targetUrl, String title, String name, String mobile) {
		Log.e("share", "333");
		this.context = context;
		this.imgUrl = imgUrl;
		this.name = name;
		this.title = title;
		this.mobile = mobile;
		this.targetUrl = targetUrl;
		
		Log.e("share", "WXShare");
		share();

	}

	/**
	 * Field initializers run before the constructor body, so the controller already exists when
	 * the constructor calls share.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	private void share() {

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// The body text comes from the global Constants.userBean, not from the name and mobile
		// arguments, so userBean must be set before an instance is built.
		weixinContent.setShareContent("联系方式：" + Constants.userBean.getName() + "\n" + Constants.userBean.getMobile());
		weixinContent.setTitle(title);
		weixinContent.setShareImage(new UMImage(context, imgUrl));
		// A null or empty target URL is left unset.
		if (!TextUtils.isEmpty(targetUrl)) {
			weixinContent.setTargetUrl(targetUrl);
		}
		mController.getConfig().closeToast();
		mController.setShareMedia(weixinContent);
		performShare(SHARE_MEDIA.WEIXIN);
	}

	private static final int THUMB_SIZE = 150;

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(context, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				platform.toString();
				// Only code 200 counts as success; any other code is logged with the entity's
				// descriptor before the failure toast.
				if (eCode == 200) {
					Toast.makeText(context, "成功", Toast.LENGTH_SHORT).show();
				} else {
					Log.e("share", "eCode=" + eCode + "entity=" + entity.mDescriptor);
					Toast.makeText(context, "失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
