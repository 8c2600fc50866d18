/*
 * Subclasses RadioGroup with only its two standard constructors and adds no behaviour of its own.
 */
package com.belrefen.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 分段选择控件 (一组并排的单选按钮)
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
