/*
 * Shared base for the download list screens. initViews finds the empty view and RecyclerView, lets
 * a subclass build the adapter in createAdapter, and attaches it. Adapter events come back through
 * onUiEvent and go either to the subclass or to the parent listener. Selection is kept in the
 * shared DownloadQueue rather than in the fragment: setSelectAll fills or clears that queue, and
 * deleteSelected removes whatever it holds once the user confirms. After such changes the adapter
 * is notified and event 18 tells the parent to recount.
 */
package com.belrefen.download.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.DownloadQueue;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public abstract class BaseDownloadListFragment extends BaseFragment implements UiEventListener {

    protected RecyclerView recyclerView;
    protected SimpleRecyclerAdapter adapter;
    protected View emptyView;

    /**
     * Re-reads the adapter from the RecyclerView rather than trusting the field; a missing adapter
     * is ignored.
     */
    public final void refreshAdapter() {
        adapter = (SimpleRecyclerAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void deleteSelected() {
        // The selection is read when delete is pressed and captured by the dialog callback; a null
        // or empty selection only shows a toast.
        final List<DownloadInfo> selected = DownloadQueue.getInstance().getTasks();
        if (selected == null || selected.size() < 1) {
            showToast(getString(R.string.please_select_and_delete));
            return;
        }
        new ConfirmDialogFragment().setMessage(getString(R.string.down_hint_is_delete))
                .setListener(new ConfirmDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter == null) {
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        List<DownloadInfo> list = ((SimpleRecyclerAdapter) adapter).getItems();
                        if (list != null) {
                            try {
                                DownloadManager manager = DownloadManager.getInstance();
                                // Each task is deleted through DownloadManager, dropped from the
                                // adapter list and passed to onTaskDeleted; an exception ends the
                                // loop with later tasks untouched and is only printed.
                                for (DownloadInfo info : selected) {
                                    manager.deleteTask(info);
                                    list.remove(info);
                                    onTaskDeleted(info);
                                }

                                if (adapter.getItemCount() < 1) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }

                                adapter.notifyDataSetChanged();
                                if (null != listener) {
                                    // Event 18 makes the parent recount the selection, and event
                                    // 23 follows; the parent handles 23 by clicking its edit
                                    // button.
                                    listener.onUiEvent((short) 18);
                                    listener.onUiEvent((short) 23);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show(getFragmentManager());
    }

    public void cancelAll() {
        // Pauses every task in the list, not only the selected ones; with no item list it only
        // shows the empty view.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<DownloadInfo> list = ((SimpleRecyclerAdapter) adapter).getItems();
        if (list == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            try {
                DownloadManager manager = DownloadManager.getInstance();
                for (DownloadInfo info : list) {
                    manager.pauseTask(info);
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subclass hook that must assign the adapter field; if it does not, a null adapter is set on
     * the RecyclerView.
     */
    protected void createAdapter() {
    }


    @Override
    public void initViews() {
        super.initViews();
        emptyView = rootView.findViewById(R.id.gen_empty_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.gen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // createAdapter runs after the layout manager is set and before setAdapter, so the
        // subclass adapter is the one attached, with this fragment as its event listener.
        createAdapter();
        if (adapter != null) {
            adapter.setUiEventListener(this);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    protected void onTaskDeleted(DownloadInfo info) {
    }

    @Override
    public final void onUiEvent(short eventId, Object... param) {
        switch (eventId) {
            case 18:
                if (null != listener) {
                    listener.onUiEvent((short) 18);
                }
                break;
            default:
                onEvent(eventId, param);
                break;
        }
    }

    protected void onEvent(short eventId, Object... param) {
    }


    public final void setSelectAll(boolean selectAll) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<DownloadInfo> list = ((SimpleRecyclerAdapter) adapter).getItems();
        if (list != null) {
            if (selectAll) {
                // Select-all adds every item of this list to the shared queue, while deselect
                // clears the whole queue, not only this list's items.
                DownloadQueue.getInstance().addTasks(list);
            } else {
                DownloadQueue.getInstance().clearTasks();
            }
            adapter.notifyDataSetChanged();
            if (null != listener) {
                listener.onUiEvent((short) 18);
            }
        }
    }
}
