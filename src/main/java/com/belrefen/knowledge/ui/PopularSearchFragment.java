/*
 * Runs a search landing screen. A tappable search label in the title bar opens keyword search. Hot
 * searches come from a HotSearchRequest with code 1129, and search history is loaded from
 * KnowledgePointDao. addSearchTags renders both as tag views that carry their KnowledgeItem.
 * Tapping a tag records it in history, puts it in the global map under "knowledge_details" (the
 * key KnowledgeDetailFragment reads) and launches CourseActivity with 609.
 */
package com.belrefen.knowledge.ui;

import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.ui.AutoWrapLayout;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.request.HotSearchRequest;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.knowledge.db.KnowledgePointDao;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

public class PopularSearchFragment extends TitleBarFragment implements
		ResponseCallback {

	private View popularTitleView;
	private AutoWrapLayout popularTagLayout;
	private AutoWrapLayout historyTagLayout;
	private View historyGroup;
	private HotSearchRequest popularTask;

	private int textColor;

	private KnowledgePointDao searchHistory;

	@Override
	public void initViews() {
		super.initViews();
		createBackButton();
		// 搜索标签
		RelativeLayout searchGroup = new RelativeLayout(activity);
		searchGroup.setId(R.id.knowledge_search_group);
		searchGroup.setOnClickListener(this);
		// -1 is MATCH_PARENT for both sides. The group sits right of the back button with a 12dp
		// right margin and a 1dp left margin.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.gen_btn_topleft);
		params.rightMargin = (int) (12 * AppInfo.density);
		params.leftMargin = (int)  AppInfo.density;
		searchGroup.setLayoutParams(params);
		TitleBarViews.createSearchLabel(activity, searchGroup, getString(R.string.knowledge_search_hint_txt));
		titleLayout.addView(searchGroup);

		// The color is read once and reused for every tag view.
		textColor = getResources().getColor(R.color.gen_txt_normal_content);

		// 热门搜索
		popularTitleView = contentView.findViewById(R.id.know_tv_popular);
		popularTagLayout = (AutoWrapLayout) contentView
				.findViewById(R.id.autoWrapLayout);
		// The hot-search tags are added only when this request succeeds in onRequestDone.
		popularTask = new HotSearchRequest(this, (short) 1129);
		popularTask.start();

		// 搜索历史记录
		historyGroup = contentView.findViewById(R.id.know_rl_history);
		historyTagLayout = (AutoWrapLayout) contentView
				.findViewById(R.id.know_history_search_group);
		contentView.findViewById(R.id.know_tv_clean_history).setOnClickListener(this);
		searchHistory = new KnowledgePointDao(activity);
		// History is loaded synchronously and rendered before the hot-search result arrives; its
		// section appears only if the list is non-empty.
		searchHistory.loadAll();
		addSearchTags(searchHistory.getKnowledgePoints(),
				historyTagLayout, historyGroup);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.popular_search_fm;
	}

	@Override
	public void release() {
		super.release();
		StringUtil.cancelTasks(popularTask);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gen_btn_topleft) {
			finishActivity();
			return;
		}
		if (v.getId() == R.id.knowledge_search_group) {
			// 关键字搜索
			CourseActivity.launch(activity, (short) 607);
			return;
		}
		// 搜索标签点击事件
		if (v.getId() == R.id.know_search_itemview) {
			// Tag views all share one id, so the item comes from the view's tag; views without a
			// KnowledgeItem are ignored.
			Object tag = v.getTag();
			if (tag != null && tag instanceof KnowledgeItem) {
				KnowledgeItem item = (KnowledgeItem) tag;
				searchHistory.insertIfAbsent(item);
				CpaApplication.getInstance().getGlobalMap().put("knowledge_details", item);
				CourseActivity.launch(activity, (short) 609);
			}
			return;
		}

		if (v.getId() == R.id.know_tv_clean_history) {
			if (searchHistory != null) {
				// History is cleared by recreating the table; the tags are removed and the section
				// hidden to match.
				searchHistory.recreateTable();
				historyTagLayout.removeAllViews();
				historyGroup.setVisibility(View.GONE);
			}
			return;
		}
	}

	/**
	 * 向指定位置添加指定标签
	 * 
	 * @param list
	 * @param tagLayout
	 * @param groupView
	 */
	private void addSearchTags(List<KnowledgeItem> list,
			AutoWrapLayout tagLayout, View groupView) {
		// A null list adds nothing. Text is 15dp with 16dp by 5dp padding, e.g. 48px by 15px at
		// density 3. The group is only ever made visible here, never hidden.
		if (list != null) {
			for (KnowledgeItem item : list) {
				TextView tagView = new TextView(activity);
				tagView.setText(item.getTitle());
				tagView.setId(R.id.know_search_itemview);
				tagView.setTag(item);
				tagView.setBackgroundResource(R.drawable.know_bg_item_search);
				tagView.setOnClickListener(this);
				tagView.setTextColor(textColor);
				tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				tagView.setPadding((int) (16 * AppInfo.density), (int) (5 * AppInfo.density),
						(int) (16 * AppInfo.density), (int) (5 * AppInfo.density));
				tagLayout.addView(tagView);
			}
			if (list.size() > 0) {
				groupView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onRequestDone(short cmdId) {
		short requestCode = JsonApiRequest.getCode(cmdId);
		short error = JsonApiRequest.getErrorType(cmdId);
		switch (requestCode) {
		// Only a success with a non-null list adds tags and reveals the popular title; other
		// outcomes add nothing.
		case 1129:
			if (popularTask == null) {
				break;
			}
			switch (error) {
			case 0:
				// 成功
				List<KnowledgeItem> list = popularTask.getResult();
				if (list != null) {
					// 更新知识热门搜索view
					addSearchTags(list, popularTagLayout,
							popularTitleView);
				}
				break;
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		FloatPlayerWindow.getInstance().updateWindowPosition(true);
	}
}
