/*
 * Binds rows for downloads still in progress. Display is delegated to the DownloadingItemView that
 * forms the row, which receives the event listener and the row position. On top of that, edit-mode
 * selection is added through the DownloadQueue singleton. The checkbox listener is detached while
 * the checked state is restored from the queue, and reattached afterwards, so the restore itself
 * does not add or remove tasks.
 */
package com.belrefen.download.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.common.util.AppInfo;
import com.belrefen.download.DownloadQueue;
import com.belrefen.download.DownloadingItemView;
import com.belrefen.download.model.DownloadInfo;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 加载中item适配器
 */
public class LoadingDownloadAdapter extends SimpleRecyclerAdapter<DownloadInfo> {

    public LoadingDownloadAdapter(List items) {
        super(items);
    }

    @Override
    protected int getLayoutId(int viewtype) {
        return R.layout.down_item_loading;
    }

    @Override
    protected void bindData(final ItemViewHolder vh, Object data) {

        if ((null == data) || !(data instanceof DownloadInfo)) {
            return;
        }
        final DownloadInfo info = (DownloadInfo) data;
        // The cast requires the row's root view from down_item_loading to be a
        // DownloadingItemView; any other view throws ClassCastException.
        DownloadingItemView view = (DownloadingItemView) vh.itemView;
        view.setUIEventListener(uiEventListener);
        // The position comes from indexOf, so it is the first equal element's index, or -1 if data
        // is absent.
        view.bindData(info, items.indexOf(data));

        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.findView(R.id.down_rl_content).getLayoutParams();
        final CheckBox checkBox = (CheckBox) vh.findView(R.id.down_cb_selecte);
        // Clearing the listener first keeps the setChecked below from firing a listener left by an
        // earlier bind. That listener would add or remove the earlier row's item in the queue.
        checkBox.setOnCheckedChangeListener(null);
        if (DownloadQueue.getInstance().isEditMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(DownloadQueue.getInstance().getTasks().contains(info));
            // The content's right margin becomes minus 30 dp in edit mode and 10 dp otherwise, so
            // at density 3 that is -90 px or 30 px.
            layoutParams.rightMargin = (int) -(AppInfo.density * 30);
        } else {
            checkBox.setVisibility(View.GONE);
            layoutParams.rightMargin = (int) (10 * AppInfo.density);
        }
        // In edit mode, a check adds the item to the queue's tasks and an uncheck removes it,
        // followed by event 18. Exceptions are printed and swallowed.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean isEditMode = DownloadQueue.getInstance().isEditMode();
                try {
                    if (isEditMode) {
                        if (b) {
                            DownloadQueue.getInstance().addTask(info);
                        } else {
                            DownloadQueue.getInstance().removeTask(info);
                        }
                        if (uiEventListener != null)
                            uiEventListener.onUiEvent((short) 18);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isEditMode = DownloadQueue.getInstance().isEditMode();
                // A row tap in edit mode flips the checkbox and so runs the listener above;
                // outside edit mode taps are ignored here.
                if (isEditMode) {
                    try {
                        checkBox.setChecked(!checkBox.isChecked());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
