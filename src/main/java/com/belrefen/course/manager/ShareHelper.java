/*
 * Holds share content in public fields of a lazily created singleton and sends it to QQ, WeChat,
 * WeChat Moments or Sina Weibo through ShareSDK. Callers fill shareUrl, imageUrl, shareTitle,
 * shareText and imagePath, then call one shareTo method. Each method builds fresh ShareParams from
 * those fields. The values stay until clear resets them, so a share can carry values left by an
 * earlier caller.
 */
package com.belrefen.course.manager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.belrefen.common.util.StringUtil;

public class ShareHelper {
	
	private ShareHelper(){}

	private static ShareHelper instance;
	
	public static final ShareHelper getInstance(){
		synchronized (ShareHelper.class) {
			if(null == instance){
				instance = new ShareHelper();
			}
		}
		return  instance;
	}
     
	 /*分享相关资料*/
     public  String shareUrl;
     public  String  imageUrl;
     public String shareTitle;
     public String shareText;
     public String imagePath;
     
     public void shareToQq(PlatformActionListener listener) {
         ShareParams sp = new ShareParams();  
         sp.setImageUrl(this.imageUrl);  
         // QQ gets imagePath only when it is non-empty, whereas both WeChat methods pass it as it
         // is.
         if(!StringUtil.isEmpty(imagePath)){
        	 sp.setImagePath(imagePath);
         }
         sp.setTitleUrl(this.shareUrl); 
         sp.setUrl(this.shareUrl);
         sp.setTitle(this.shareTitle);  
         sp.setText(this.shareText);  
         Platform qq = ShareSDK.getPlatform (QQ.NAME);
         // Removes the platform's stored account before each share, as both WeChat methods also
         // do; the Weibo method does not.
         qq.removeAccount(true);
         qq.setPlatformActionListener(listener); // 设置分享事件回调  
         // 执行图文分享  
         qq.share(sp);  
	 }
     
     /**
      * Resets all five share fields to null so the next caller starts from empty content.
      */
     public void clear(){
    	 shareUrl = null;
    	 imageUrl = null;
    	 imagePath = null;
    	 shareText = null;
    	 shareTitle = null;
     }

     public void shareToWechat(PlatformActionListener listener) {
         ShareParams sp = new ShareParams();  
         sp.setTitleUrl(this.shareUrl); 
         sp.setUrl(this.shareUrl);
         sp.setTitle(this.shareTitle);  
         sp.setText(this.shareText);  
         // Both WeChat methods use share type 4 and set imageUrl and imagePath whatever their
         // values.
         sp.setShareType(4);
         sp.setImageUrl(this.imageUrl);
         sp.setImagePath(this.imagePath);
         Platform wechat = ShareSDK.getPlatform (Wechat.NAME);
         wechat.removeAccount(true);
         wechat.setPlatformActionListener(listener); // 设置分享事件回调  
         // 执行图文分享  
         wechat.share(sp);  
     }
     
     //微信朋友圈 
     public void shareToWechatMoments(PlatformActionListener listener) {
         ShareParams sp = new ShareParams();  
         sp.setTitleUrl(this.shareUrl); 
         sp.setUrl(this.shareUrl);
         sp.setTitle(this.shareTitle);  
         sp.setText(this.shareText);  
         sp.setShareType(4);
         sp.setImageUrl(this.imageUrl);
         sp.setImagePath(this.imagePath);
         
         Platform wechatMoments = ShareSDK.getPlatform (WechatMoments.NAME);
         wechatMoments.removeAccount(true);
         wechatMoments.setPlatformActionListener(listener); // 设置分享事件回调  
         // 执行图文分享  
         wechatMoments.share(sp);  
     }
     
     /** 新浪微博 */
     public void shareToWeibo(PlatformActionListener listener) {
         // Weibo gets no imageUrl and keeps its stored account.
         ShareParams sp = new ShareParams();  
         sp.setTitleUrl(this.shareUrl); 
         sp.setUrl(this.shareUrl);
         sp.setTitle(this.shareTitle);  
         sp.setText(this.shareText);  
         sp.setImagePath(this.imagePath);
         sp.setShareType(4);
         Platform weibo = ShareSDK.getPlatform (SinaWeibo.NAME);
         weibo.setPlatformActionListener(listener); // 设置分享事件回调  
         // 执行图文分享  
         weibo.share(sp);  
     }
     
}
