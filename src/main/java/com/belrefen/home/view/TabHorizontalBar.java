/*
 * Builds a horizontally scrolling strip of radio-button tabs from parallel title and id arrays,
 * tracks the checked index, and scrolls the chosen tab into view. Each user selection is reported
 * to a UiEventListener as event 204, carrying the current type and the selected item id. Call
 * setDrawId and setType before setData, because setData reads drawId and type while it builds the
 * buttons. When type is 4, the strip also reads the initial selection from the UserInfo
 * singleton's subject id and writes later selections back to it.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrefen.account.UserInfo;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

/**
 * 水平滚动按钮Tab条<br>
 */
public class TabHorizontalBar extends HorizontalScrollView implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Saved from the constructor so that setData can create the RadioGroup and its buttons.
	 */
	private Context context;

	/**
	 * checkedPosition:当前选择位<br>
	 * 
	 */
	private int drawId, checkedPosition, type, selectedOffset = 0;
	private String[] titles;
	private int[] textColors, itemIds;
	private int[][] colorStates;
	private UiEventListener listener;
	private RadioGroup radioGroup;

	public TabHorizontalBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Returns the scroll x that centres the tab at position, shifted toward the next tab by
	 * positionOffset times half the two widths. For example, with left 200, width 100, bar width
	 * 400 and offset 0, the result is 200 + 50 - 200 = 50. Position must be an existing child,
	 * because curView is dereferenced.
	 */
	private int getChildCenterOffset(int position, float positionOffset) {
		int currentWidth = 0, nextWidth = 0;

		View curView = radioGroup.getChildAt(position);
		View nextView = position + 1 < radioGroup.getChildCount() ? radioGroup
				.getChildAt(position + 1) : null;
		currentWidth = curView != null ? curView.getWidth() : 0;
		nextWidth = nextView != null ? nextView.getWidth() : 0;

		return (int) ((currentWidth + nextWidth) * positionOffset * 0.5f)
				+ curView.getLeft() + curView.getWidth() / 2 - this.getWidth()
				/ 2;
	}

	/**
	 * The fields are assigned before validation, so null or unequal-length arrays still replace
	 * the listener and arrays but build nothing.
	 */
	public void setData(String[] texts, int[] ids, UiEventListener listener) {
		this.titles = texts;
		itemIds = ids;
		this.listener = listener;
		if (titles == null || itemIds == null
				|| titles.length != itemIds.length)
			return;
		if (drawId < 1) {
			drawId = R.drawable.home_sel_tab_app_color_circle_bg;
		}
		radioGroup = new RadioGroup(context);
		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setGravity(Gravity.CENTER_VERTICAL);
		// HorizontalScrollView allows only one direct child, so the old group is removed before
		// each rebuild.
		this.removeAllViews();
		this.addView(radioGroup);
		Resources res = getResources();
		RadioGroup.LayoutParams params;
		RadioButton rb;
		float density = res.getDisplayMetrics().density;
		int size = res.getDimensionPixelSize(R.dimen.home_subject_name_size);
		// ColorStateList pairs states and colours by index: the unchecked state gets the title
		// colour and the checked state gets the selected colour.
		textColors = new int[] { res.getColor(R.color.gen_txt_title),
				res.getColor(R.color.gen_subject_selected) };
		// colorStates里两维数组必须注意所在位置
		colorStates = new int[][] { new int[] { -android.R.attr.state_checked },
				new int[] { android.R.attr.state_checked } };

		// The first tab is the default unless a type-4 match below overrides it.
		checkedPosition = 0;
		// One params object is shared by every button: a height of 25dp and a left margin of 10dp.
		params = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
				(int) (density * 25));
		params.setMargins((int) (density * 10), 0, 0, 0);
		for (int i = 0; i < texts.length; i++) {
			rb = new RadioButton(context);
			rb.setText(titles[i]);
			rb.setBackgroundResource(drawId);
			rb.setTextColor(new ColorStateList(colorStates, textColors));
			rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			rb.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
			rb.setButtonDrawable(R.color.transparent);
			rb.setGravity(Gravity.CENTER);
			// Ids start at 0x4101 so that onCheckedChanged can recover the index by subtracting
			// the same base. The two values must stay equal.
			rb.setId(0x4101 + i);
			// 类型4时默认选中用户当前的科目
			if (type == 4 && ids[i]==UserInfo.getInstance().getSubjectId()) {
				// If several ids match the subject, the last match wins.
				checkedPosition = i;
			}
			radioGroup.addView(rb, params);
		}

		// The group listener is attached after this call, so the initial check sends no 204 event
		// and does not write to UserInfo.
		setRadioButtonChecked(checkedPosition);
		radioGroup.setOnCheckedChangeListener(this);
	}

	public int getCheckPosition() {
		return checkedPosition;
	}

	/**
	 * Derives the index from the checked id. Scrolling, the UserInfo update and the notification
	 * all happen only when a listener is set.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 在这里确定当前的位置
		checkedPosition = checkedId - 0x4101;
		if (this.listener != null) {
			for (int i = 0; i < group.getChildCount(); i++) {
				if (((RadioButton) group.getChildAt(i)).getId() == checkedId) {
					// Jumps without animation so that the checked tab sits centred in the bar.
					this.scrollTo(getChildCenterOffset(i, 0), 0);
					// Guards against a checked index past the id array.
					if (itemIds != null && itemIds.length > checkedPosition) {
						if (type == 4) {
							UserInfo.getInstance().setSubjectId(
									itemIds[checkedPosition]);
							UserInfo.getInstance().setDefaultSubjectName(
									titles[checkedPosition]);
						}
						// 通知选中项变化
						listener.onUiEvent((short) 204, type,
								itemIds[checkedPosition]);
					}
				}
			}
		}
	}

	/**
	 * 设置背景图
	 * 
	 * @param drawId
	 */
	public void setDrawId(int drawId) {
		this.drawId = drawId;
	}

	/**
	 * Needs radioGroup from a successful setData. The scroll target is estimated from widths. For
	 * the first nine positions it is the width of rb times position. Beyond that it is the first
	 * tab's width times 9 plus rb's width times (position - 9); for example, position 11 with
	 * widths 80 and 100 gives 720 + 200 = 920. Before layout, the widths are 0 and the scroll goes
	 * to 0.
	 */
	public void setRadioButtonChecked(int position) {
		RadioButton rb = (RadioButton) radioGroup.getChildAt(position);
		if (rb != null) {
			int count = 9;
			int w = position + 1 > count ? radioGroup.getChildAt(0).getWidth()
					* count + rb.getWidth() * (position - count)
					: rb.getWidth() * position;
			this.smoothScrollTo(w, 0);
			// If the group listener is already attached, this fires onCheckedChanged.
			rb.setChecked(true);
		}
	}

	/**
	 * @param type
	 *            切换界面控件类型
	 */
	public void setType(int type) {
		this.type = type;
	}
}
