/*
 * Plain RecyclerView adapter with no header or footer, so an adapter position equals the list
 * index. Each row is inflated from getLayoutId(viewType) into an ItemViewHolder, and subclasses
 * fill it in bindData. Updates lock on HeaderFooterAdapter.class, the same lock that class uses,
 * so list changes in both kinds of adapter run one at a time.
 */
package com.belrefen.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrefen.util.ui.listener.UiEventListener;

import java.util.List;

/**
 * 纯列表adapter
 *
 * @param <E> first data bean
 */
public abstract class SimpleRecyclerAdapter<E> extends RecyclerView.Adapter {

    protected List<E> items;

    protected Context context;

    protected UiEventListener uiEventListener;


    public SimpleRecyclerAdapter(List<E> items) {
        // A null list is kept as given; getItemCount then returns 0 and bindItem does nothing.
        this.items = items;
    }

    public void setItems(List<E> items) {
        synchronized (HeaderFooterAdapter.class) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    protected abstract int getLayoutId(int viewType);

    /**
     * entity arrives as Object, so subclasses cast it to E.
     */
    protected abstract void bindData(ItemViewHolder holder, Object entity);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View itemView = LayoutInflater.from(context).inflate(getLayoutId(viewType), parent, false);
        return new ItemViewHolder(itemView);
    }

    public final void bindItem(final ItemViewHolder holder, final int position) {
        // Positions at or beyond the list size are skipped without binding.
        if (null != items && items.size() > position) {
            bindData(holder, items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void clearItems() {
        synchronized (HeaderFooterAdapter.class) {
            if (items != null) {
                items.clear();
                notifyDataSetChanged();
            }
        }
    }


    public void setUiEventListener(UiEventListener uiEventListener) {
        this.uiEventListener = uiEventListener;
    }

    public void removeItem(int position) {
        synchronized (HeaderFooterAdapter.class) {
            // Ignores a null list and any index outside 0 to size - 1.
            if (null != items && position >= 0 && items.size() > 0 && items.size() > position) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }
    }
    public List<E> getItems() {
        return items;
    }
}
