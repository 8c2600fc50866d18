package com.belrefen.media.decoder;

import com.belrefen.media.player.PlaySource;

/**
 * 本地文件的媒体服务：资源总是从本地文件读取 (PlaySource.serverType == 1)
 */
public class LocalMediaServerRunner extends MediaServerRunner {

	public LocalMediaServerRunner(PlaySource ps) {
		super(ps);
	}

	/**
	 * Always reads local files, ignoring needsProxy.
	 */
	@Override
	protected boolean isLocal(PlaySource ps) {
		return true;
	}
}
