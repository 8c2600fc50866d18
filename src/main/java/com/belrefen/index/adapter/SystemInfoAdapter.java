/*
 * Feeds a list of IndexItem rows into SystemInfoHolder views inflated from system_item_info. It
 * acts as each holder's removal target, dropping an item from the list after a successful delete.
 * The list is held by reference, so removals here also change the list passed to the constructor.
 */
package com.belrefen.index.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrefen.index.model.IndexItem;
import com.sylera.snail.cpa.R;

import java.util.List;

public class SystemInfoAdapter extends RecyclerView.Adapter implements
		SystemInfoHolder.OnItemRemovedListener{
	private List<IndexItem> items;
	private Activity activity;

	public SystemInfoAdapter(Activity activity, List<IndexItem> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((SystemInfoHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	public void bindHolder(SystemInfoHolder holder, int position) {
		IndexItem item = items.get(position);
		// Gives the holder its item and activity, which its click handling needs.
		holder.setItem(item, activity);
		holder.contentView.setText(item.getContent());
		holder.timeView.setText(item.getTime());
		holder.titleView.setText(item.getTitle());
		// The unread dot is visible only while the item is unread.
		holder.unreadDot.setVisibility(item.isRead() ? View.GONE : View.VISIBLE);
		// Each bind registers the adapter again, so recycled holders always report to this
		// adapter.
		holder.setRemoveListener(this);
	}
	
	@Override
	public void onItemRemoved(IndexItem item) {
		// List.remove removes the first element equal to the item. The full refresh then redraws
		// all rows.
		items.remove(item);
		notifyDataSetChanged();
	}

	public SystemInfoHolder createHolder(ViewGroup parent, int viewType) {
		View view;
		view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.system_item_info, parent, false);
		return new SystemInfoHolder(view);
	}

}
