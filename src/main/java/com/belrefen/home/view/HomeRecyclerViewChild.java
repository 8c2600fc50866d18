/*
 * Home section with a title, a RecyclerView of courses and a look-all link. onBind hides the
 * section for a null or empty list, and picks the title, layout manager and adapter from the
 * course type, taken from setType or else from the first course. Tapping look-all reports UI event
 * 85 with that type.
 */
package com.belrefen.home.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.util.AppInfo;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.HomeItemAdapter;
import com.belrefen.home.main.HomeWayAdapter;
import com.belrefen.util.ui.view.BaseRelativeItemView;
import com.sylera.snail.cpa.R;

import java.util.List;

public class HomeRecyclerViewChild extends BaseRelativeItemView implements View.OnClickListener {

	private RecyclerView recyclerView;
	private TextView contentName;

	private int type;

	public HomeRecyclerViewChild(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onInitViews() {
		contentName = (TextView) findViewById(R.id.home_tv_content_name);
		recyclerView = (RecyclerView) findViewById(R.id.home_rlv_content);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		findViewById(R.id.home_tv_look_all).setOnClickListener(this);
	}

	@Override
	protected void onRelease() {

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onBind(Object data) {
		if (null == data) {
			setVisibility(View.GONE);
		} else {
			List<CourseInfo> list = (List<CourseInfo>) data;
			if(list.size() > 0){
				setVisibility(View.VISIBLE);
			}else{
				setVisibility(View.GONE);
				return;
			}
			// A type of 0 means unknown; once read from the first course it sticks for later
			// binds.
			if (type == 0) {
				CourseInfo course = list.get(0);
				if (course!=null) {
					type = course.getCourseType();
				}
			}

			HeaderFooterAdapter adapter = null;
			switch (type) {
			case 1:// 精品课程
				contentName.setText(R.string.home_good_course);
				recyclerView.setLayoutManager(new LinearLayoutManager(context));
				adapter = new HomeItemAdapter(list);
				break;
			case 2:// 免费课程
				contentName.setText(R.string.home_free_course);
				// Free courses show in a two-column grid.
				recyclerView.setLayoutManager(new GridLayoutManager(context,
						2));
				adapter = new HomeWayAdapter(list);
				break;
			case 3:// 系统课程
				contentName.setText(R.string.home_system_course);
				recyclerView.setLayoutManager(new LinearLayoutManager(context));
				adapter = new HomeItemAdapter(list);
				// Pulls the section up by 8dp. The cast requires a LinearLayout parent, and the
				// current layout params are changed in place.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
				lp.topMargin = -(int) (8 * AppInfo.density);
				break;
			// Any other type leaves the adapter null, so the list shows nothing.
			default:
				break;
			}
			recyclerView.setAdapter(adapter);
		}

	}

	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.home_tv_look_all){
			if(uiEventListener != null){
				uiEventListener.onUiEvent((short) 85, type);
			}
		}
	}

	/**
	 * 课程类型
	 * 
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}
}
