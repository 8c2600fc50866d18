/*
 * Single-method callback for a short event code plus any number of arguments.
 */
package com.belrefen.util.ui.listener;

public interface UiEventListener {
	
	public void onUiEvent(short eventType, Object... objs);
}
