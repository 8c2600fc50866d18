/*
 * Supplies the layout, resources, height and button action that EmptyView reads; resource getters
 * returning zero or less keep the layout's defaults, and a height below one means screen height.
 */
package com.belrefen.util.empty;

public interface EmptyViewProvider {

	int getEmptyLayoutId();

	int getEmptyImageRes();

	int getEmptyTextRes();

	int getEmptyButtonRes();

	void onEmptyButtonClick();

	int getEmptyHeight();
}
