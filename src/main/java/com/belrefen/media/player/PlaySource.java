/*
 * Describes what the player should open: the source URL and mode, key material, resume position
 * and pause state. Callers set the source, then resolve decides whether encryption applies and
 * resolveUrl fills resolvedUrl from that, so resolve must run first.
 */
package com.belrefen.media.player;

import com.belrefen.media.decoder.UrlDecoder;

public final class PlaySource {

	public String sourceUrl;
	public String resolvedUrl;

	public boolean needsProxy;

	public byte mode;

	public boolean useEncryption;

	public int keyIndex;
	public String videoKey;
	public String videoIv;

	public int resumePosition;

	public int serverType;
	public int pauseState;

	/** 1: 加密音频 (audioKey/audioIv 为密钥/向量) */
	public int mediaType;
	public String audioKey;
	public String audioIv;

	public void reset() {
		sourceUrl = null;
		resolvedUrl = null;
		resumePosition = 0;
		pauseState = 0;
	}

	/**
	 * Copies only the source, mode, proxy flag, key index, key and IV; resolvedUrl, positions and
	 * pause state stay as they were.
	 */
	public final void copyFrom(PlaySource s) {
		sourceUrl = s.sourceUrl;
		mode = s.mode;
		needsProxy = s.needsProxy;
		keyIndex = s.keyIndex;
		videoKey = s.videoKey;
		videoIv = s.videoIv;
	}


	public final void setSource(String url, byte mode) {
		sourceUrl = url;
		this.mode = mode;
	}

	/**
	 * State 6 gives 2 and any other state gives 1; isActive treats both as active.
	 */
	public final void setPauseState(short playerState) {
		if(playerState == 6)
			pauseState = 2;
		else
			pauseState = 1;
	}


	/**
	 * Type 1 forces encryption for proxied sources; otherwise mode 1 alone decides.
	 */
	public final boolean resolve(int type) {

		checkHttp();
		switch (type) {
		case 1:
			if (needsProxy)
				useEncryption = true;
			else
				useEncryption = (mode == 1);
			break;
		default:
			useEncryption = mode == 1;
			break;
		}
		return useEncryption;
	}

	public final boolean isActive() {
		return pauseState == 1 || pauseState == 2;
	}

	public final void markIdle() {
		pauseState = 0;
	}

	// 非 http(s) 地址时 needsProxy 为 true
	public final void checkHttp() {
		needsProxy = true;
		if (sourceUrl != null && sourceUrl.length() > 8) {
			if (sourceUrl.startsWith("http://")
					|| sourceUrl.startsWith("https://")) {
				needsProxy = false;
			}
		}
	}

	public final void resolveUrl() {
		if (useEncryption) {
			// The encrypted address comes from keyIndex, not from sourceUrl.
			resolvedUrl = UrlDecoder.decode(keyIndex);
		} else {
			resolvedUrl = sourceUrl;
		}
	}

	public final int getProtocolCode() {
		return needsProxy ? 2 : 0;
	}

	public final boolean isAvailableLocal() {
		return videoKey != null ? mode == 1 : false;
	}

}
