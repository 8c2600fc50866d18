/*
 * Base for ListView-style adapters over a list of E. Subclasses supply a layout id per position
 * and fill each row in bindView. getView inflates a row only when no recycled view is passed in.
 * Every mutator runs under one private lock and notifies the list after its change.
 */
package com.belrefen.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<E> extends BaseAdapter {

	private final Object lock = new Object();
	/**
	 * Null when the list constructor is given null; getCount then reports 0.
	 */
	protected List<E> items;
	protected LayoutInflater inflater;

	public BaseListAdapter(List<E> items) {
		super();
		this.items = items;
	}

	public BaseListAdapter() {
		super();
		items = new ArrayList<E>();
	}

	protected abstract int getLayoutId(int position);

	/**
	 * When no list is held, the passed list object itself is kept, so later changes to it show up
	 * in the adapter.
	 */
	public void addItems(List<E> items) {
		synchronized (lock) {
			if (this.items == null) {
				this.items = items;
			} else {
				this.items.addAll(items);
			}
			notifyDataSetChanged();
		}
	}

	public void setItems(List<E> items) {
		synchronized (lock) {
			this.items = items;
			notifyDataSetChanged();
		}
	}

	public void clear() {
		synchronized (lock) {
			if (items != null) {
				items.clear();
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they change when items shift.
		return position;
	}

	protected abstract void bindView(View itemView, int position);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (inflater == null){
				// The inflater is created from the first parent's context and reused for every
				// later row.
				inflater = LayoutInflater.from(parent.getContext());
			}
			view = inflater.inflate(getLayoutId(position), parent, false);
		}
		bindView(view, position);
		return view;
	}
}
