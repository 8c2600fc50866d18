/*
 * Callback for player engine messages, each given as a short code.
 */
package com.belrefen.media.player;

public interface PlayerMessageListener {

	void onPlayerMessage(short what);
}
