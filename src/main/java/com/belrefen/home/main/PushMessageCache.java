/*
 * Process-wide holder of the latest push message, index item, QR code data and read or click
 * flags, kept as public fields on one lazily created instance.
 */
package com.belrefen.home.main;

import com.belrefen.index.model.IndexItem;
import com.umeng.message.entity.UMessage;

public class PushMessageCache {

	public UMessage message;
	public IndexItem 	indexItem;
	public String 	qrcode;
	public String 	qrcodeMoreInfo;
	public int		qrcodeType,unreadCount;
	public boolean	read,clicked;

	private static PushMessageCache instance;

	public static final PushMessageCache getInstance(){
		if (instance == null) {
			instance = new PushMessageCache();
		}
		return instance;
	}

}
