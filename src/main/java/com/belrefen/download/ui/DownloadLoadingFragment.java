/*
 * Lists the unfinished download tasks handed in by the parent, through a LoadingDownloadAdapter
 * built over that list. It shows the empty view whenever the adapter has no items. On event 9 from
 * the adapter it removes the reported task and passes the task up to the parent listener.
 */
package com.belrefen.download.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belrefen.common.util.AppInfo;
import com.belrefen.download.adapter.LoadingDownloadAdapter;
import com.belrefen.download.model.DownloadInfo;
import com.sylera.snail.cpa.R;

import java.util.List;

public class DownloadLoadingFragment extends BaseDownloadListFragment {

    private List<DownloadInfo> downloads;

    public DownloadLoadingFragment() {
    }

    /**
     * The adapter is built on this list, so the list must be given before initViews runs
     * createAdapter; the no-argument form leaves it null.
     */
    public DownloadLoadingFragment(List<DownloadInfo> downloads) {
        super();
        this.downloads = downloads;
    }

    @Override
    protected void createAdapter() {
        adapter = new LoadingDownloadAdapter(downloads);
    }


    @Override
    public void initViews() {
        super.initViews();
        View view = new View(activity);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (15.0F * AppInfo.density));
        view.setLayoutParams(layout);
        if (adapter.getItemCount() < 1) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onEvent(short eventId, Object... param) {
        switch (eventId) {
            case 18:
                if (null != listener) {
                    listener.onUiEvent((short) 18);
                }
                break;
            case 9:
                // Event 9 carries the task at param[1]; indexOf finds its row by recordId through
                // DownloadInfo.equals.
                if (param.length >= 2 && adapter != null && adapter.getItemCount() >= 1) {
                    int position = adapter.getItems().indexOf(param[1]);
                    adapter.removeItem(position);

                    if (adapter.getItemCount() < 1) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (null != listener) {
                        // The parent receives the task as its first parameter, not the second it
                        // had here.
                        listener.onUiEvent((short) 9, param[1]);
                    }
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.down_fm_my_loading;
    }
}
