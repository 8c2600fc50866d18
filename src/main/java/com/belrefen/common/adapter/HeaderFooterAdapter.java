/*
 * RecyclerView adapter that places at most one header row before the data items and at most one
 * footer row after them. Each of these rows is a LinearLayout container created on the first
 * insert, and header or footer views are added into it, so the container counts as one adapter
 * position however many views it holds. Positions run header (0 or 1 row), then items shifted by
 * getHeaderCount, then the footer. onCreateViewHolder returns the container itself for the two
 * special view types and inflates getLayoutId for every other type. Subclasses fill data rows
 * through bindData.
 */
package com.belrefen.common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 带 header 和 footer 的列表adapter
 *
 * @param <E> 数据 bean
 */
public abstract class HeaderFooterAdapter< E> extends RecyclerView.Adapter {

    /**
     * Reserved view types: a getDataItemType override must not return either value, or its data
     * rows would be built as the header or footer container.
     */
    public static final int VIEW_TYPE_HEADER = 0x0112;
    public static final int VIEW_TYPE_FOOTER = 0x0111;

    /**
     * Holds every header view; stays null until the first insertHeaderView call.
     */
    protected LinearLayout headerView;
    protected LinearLayout footerView;

    /**
     * Replaced with an empty list when the constructor gets null, but setItems and addItems can
     * still store null.
     */
    protected List<E> items;
    /**
     * Taken from the first parent that createItemViewHolder receives.
     */
    protected Context context;

    private OnItemClickListener onItemClickListener;

    public HeaderFooterAdapter(List<E> items) {
        if (null == items) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
    }

    public void setItems(List<E> items) {
        // Locks on the class object, so list updates across every instance, including
        // SimpleRecyclerAdapter which uses the same lock, run one at a time.
        synchronized (HeaderFooterAdapter.class) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public void addItems(List<E> items) {
        synchronized (HeaderFooterAdapter.class) {
            if (this.items == null) {
                this.items = items;
            } else {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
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

    protected abstract int getLayoutId(int viewType);

    protected abstract void bindData(ItemViewHolder holder, E e);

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
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // Header and footer rows reuse their single container view instead of inflating a
                // layout.
                itemView = headerView;
                break;
            case VIEW_TYPE_FOOTER:
                itemView = footerView;
                break;
            default:
                itemView = LayoutInflater.from(context).inflate(getLayoutId(viewType), parent, false);
                break;
        }
        return new ItemViewHolder(itemView);
    }

    public int addHeaderView(View headerView) {
        return insertHeaderView(headerView, -1);
    }

    /**
     * orientation only matters when the container is first created; later calls keep that first
     * orientation. A vertical container fills the width and wraps its height, and a horizontal one
     * does the reverse. An out-of-range index appends: with 2 children, -1 or 5 becomes 2. The
     * index actually used is returned.
     */
    public int insertHeaderView(View headerView, int index, int orientation) {
        if (null == this.headerView) {
            this.headerView = new LinearLayout(headerView.getContext());
            if (orientation == LinearLayout.VERTICAL) {
                this.headerView.setOrientation(LinearLayout.VERTICAL);
                this.headerView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                this.headerView.setOrientation(LinearLayout.HORIZONTAL);
                this.headerView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        int childCount = this.headerView.getChildCount();
        if (index < 0 || index > childCount) {
            index = childCount;
        }
        this.headerView.addView(headerView, index);
        // 如果之前header View个数为 0,则插入头部itemType
        if (this.headerView.getChildCount() == 1) {
            // This is 0 here, since the container now has a child.
            int position = getHeaderPosition();
            if (position != RecyclerView.NO_POSITION) {
                notifyItemInserted(position);
            }
        }
        return index;
    }

    public int insertHeaderView(View headerView, int index) {
        return insertHeaderView(headerView, index, LinearLayout.VERTICAL);
    }

    public int addFooterView(View footerView) {
        return insertFooterView(footerView, -1, LinearLayout.VERTICAL);
    }

    public int insertFooterView(View footerView, int index, int orientation) {
        if (null == this.footerView) {
            this.footerView = new LinearLayout(footerView.getContext());
            if (orientation == LinearLayout.VERTICAL) {
                this.footerView.setOrientation(LinearLayout.VERTICAL);
                this.footerView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                this.footerView.setOrientation(LinearLayout.HORIZONTAL);
                this.footerView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        int footerViewCount = this.footerView.getChildCount();
        if (index < 0 || index > footerViewCount) {
            index = footerViewCount;
        }
        this.footerView.addView(footerView, index);
        // Only the first footer view adds an adapter row; later views go into the container that
        // is already shown.
        if (this.footerView.getChildCount() == 1) {
            // The footer row comes right after the header row and every item: with a header and 5
            // items it sits at 1 + 5 = 6.
            int position = getFooterPosition();
            if (position != RecyclerView.NO_POSITION) {
                notifyItemInserted(position);

            }
        }
        return index;
    }

    public void removeFooterView(View footerView) {
        // Nothing to remove while the footer holds no views.
        if (getFooterCount() == 0) {
            return;
        }
        this.footerView.removeView(footerView);
        // The row is removed only when the last footer view leaves. Its position, header count
        // plus item count, does not depend on the footer count, so it is still correct after the
        // removal.
        if (this.footerView.getChildCount() == 0) {
            int position = getFooterPosition();
            if (position != RecyclerView.NO_POSITION) {
                notifyItemRemoved(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Header and footer add one row each when not empty: a header, 5 items and a footer give
        // 7. A null list gives 0 even when there is a header.
        return items == null ? 0 : getHeaderCount() + items.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header and 5 items, position 0 is the header, positions 1 to 5 map to data 0 to
        // 4, 6 is the footer, and anything beyond returns NO_POSITION.
        int numHeaders = getHeaderCount();
        if (position < numHeaders) {
            return VIEW_TYPE_HEADER;
        }

        int adjPosition = position - numHeaders;
        int adapterCount = items.size();
        if (adjPosition < adapterCount) {
            return getDataItemType(adjPosition);
        }

        adjPosition -= adapterCount;
        int numFooters = getFooterCount();
        if (adjPosition < numFooters) {
            return VIEW_TYPE_FOOTER;
        }
        return RecyclerView.NO_POSITION;
    }

    protected int getDataItemType(int position) {
        // RecyclerView.Adapter returns 0 by default; override this when data rows use several
        // layouts.
        return super.getItemViewType(position);
    }

    private int getHeaderPosition() {
        return headerView.getChildCount() > 0 ? 0 : RecyclerView.NO_POSITION;
    }

    private int getFooterPosition() {
        return getHeaderCount() + items.size();
    }

    public void bindItem(final ItemViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_FOOTER:
                break;
            default:
                if (null != items && items.size() > 0) {
                    // Shifts back past the header row: adapter position 3 with a header binds
                    // items.get(2). Null elements are skipped.
                    E e = items.get(position - getHeaderCount());
                    if (e != null) {
                        bindData(holder, e);
                    }
                }
        }
    }

    @Deprecated
    public int getFooterCountCompat() {
        return getFooterCount();
    }

    public int getFooterCount() {
        // At most 1, because the footer is a single row however many views it holds.
        return (footerView == null || footerView.getChildCount() == 0) ? 0 : 1;
    }

    public int getHeaderCount() {
        return (headerView == null || headerView.getChildCount() == 0) ? 0 : 1;
    }

    public E getItem(int index) {
        // index is a data index, not an adapter position.
        return items.get(index);
    }

    public void clearItems() {
        synchronized (HeaderFooterAdapter.class) {
            if (items != null) {
                items.clear();
                notifyDataSetChanged();
            }
        }
    }

    public List<E> getItems() {
        return items;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(HeaderFooterAdapter adapter, View view, int position);
    }

}
