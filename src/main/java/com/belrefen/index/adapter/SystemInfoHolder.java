/*
 * Represents one message row. The delete button starts a DeleteInfoTask and, on a successful
 * response, asks the listener to remove the item. Tapping the row body stores the item in
 * PushMessageCache, launches AccountActivity with code 18 and hides the unread dot. setItem must
 * run before any click, because onClick uses item and activity.
 */
package com.belrefen.index.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.home.main.PushMessageCache;
import com.belrefen.index.model.IndexItem;
import com.belrefen.index.task.DeleteInfoTask;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.R;

public class SystemInfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		ResponseCallback {
	private Activity activity;
	public TextView titleView, timeView, contentView, unreadDot,deleteBtn;
	public LinearLayout itemLayout;
	private DeleteInfoTask deleteTask;
	private IndexItem item;
	/**
	 * A snapshot taken at delete time, so a holder rebound to another row before the response
	 * still removes the item that was actually deleted.
	 */
	private IndexItem deletedItem;
	private OnItemRemovedListener removeListener;

	public SystemInfoHolder(View itemView) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.sysTitle);
		timeView = (TextView) itemView.findViewById(R.id.sysTime);
		contentView = (TextView) itemView.findViewById(R.id.sysInfo);
		unreadDot = (TextView) itemView.findViewById(R.id.msg_unread_dot);
		deleteBtn = (TextView) itemView.findViewById(R.id.tv_delete);
		itemLayout = (LinearLayout) itemView.findViewById(R.id.sys_item_ll);
		deleteBtn.setOnClickListener(this);
		itemLayout.setOnClickListener(this);
	}


	public void setRemoveListener(OnItemRemovedListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setItem(IndexItem item, Activity activity) {
		this.item = item;
		this.activity = activity;
	}

	/**
	 * Code 1025 matches the code given to DeleteInfoTask, and other codes are ignored. An
	 * errorType of 0 counts as success, and anything else shows the task's message.
	 */
	@Override
	public void onRequestDone(short requestCode) {
		short code = JsonApiRequest.getCode(requestCode);
		short errorType = JsonApiRequest.getErrorType(requestCode);
		switch (code) {
		// 删除消息请求
		case 1025:
			if (deleteTask != null) {
				if (errorType == 0) {
					Toast.makeText(activity, R.string.delete_succeed,
							Toast.LENGTH_SHORT).show();
					if (removeListener != null) {
						removeListener.onItemRemoved(deletedItem);
					}
				} else {
					Toast.makeText(activity, deleteTask.message,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_delete:
			// The item is captured before the request starts, so the response refers to this row.
			deletedItem = item;
			deleteTask = new DeleteInfoTask(this, item.getId(),
					(short) 1025);
			deleteTask.start();
			break;
		case R.id.sys_item_ll:
			// SystemInfoDetailFragment reads this cached item in initViews.
			PushMessageCache.getInstance().indexItem = item;
			AccountActivity.launch(activity, (short) 18);
			// The detail fragment marks this same item object as read, so the dot also stays
			// hidden on later binds.
			unreadDot.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public interface OnItemRemovedListener {
		void onItemRemoved(IndexItem item);
	}

}
