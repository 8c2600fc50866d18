/*
 * Shows search results as rows with a title. Tapping a row records the item in search history
 * through KnowledgePointDao, which is created on the first tap. It then places the item in the
 * global map and opens CourseActivity with 609, with "knowledge_from" set to "search". getFilter
 * builds a KnowledgeFilter over the adapter's items on its first call and rebuilds the filter's
 * index on later calls, so searches follow the current list.
 */
package com.belrefen.knowledge.list;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.knowledge.db.KnowledgePointDao;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 搜索适配器
 *
 */
public class KnowledgeSearchAdapter extends SimpleRecyclerAdapter implements Filterable {
	private KnowledgeFilter filter;
	private UiEventListener listener;

	public KnowledgeSearchAdapter(List<KnowledgeItem> items, UiEventListener listener) {
		super(items);
		this.listener = listener;
	}

	@Override
	protected int getLayoutId(int viewType) {
		return R.layout.knowledge_search_item;
	}

	@Override
	protected void bindData(final ItemViewHolder holder, Object data) {
		if (data instanceof KnowledgeItem) {
		final KnowledgeItem knowledge = (KnowledgeItem) data;
			holder.setText(R.id.search_title,knowledge.getTitle());
			ImageView imgView = (ImageView) holder.findView(R.id.search_img);
			/*
			 *  点击条目跳入知识点详情界面
			 */
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchHistory==null) {
						searchHistory = new KnowledgePointDao(context);
					}
					// Only items not already saved are inserted into the history.
					searchHistory.insertIfAbsent(knowledge);
					Intent intent=new Intent();
					CpaApplication.getInstance().getGlobalMap().put("knowledge_details", knowledge);
					intent.putExtra("knowledge_from","search");
					CourseActivity.launchWithIntent((Activity) context, intent, (short) 609);

				}
			});
		}

	}

	@Override
	public Filter getFilter() {
		// The listener passed here receives the filter's event 68 with the matched items.
		if (filter == null) {
			filter = new KnowledgeFilter(items, listener);
		} else {
			filter.buildIndex(items);
		}
		return filter;
	}

	/**
	 * Created lazily on the first row tap and shared by all rows.
	 */
	private KnowledgePointDao searchHistory;
}
