/*
 * List row showing one download's name, progress bar, byte counter and pause/resume button; it
 * polls the task every 100 ms instead of receiving callbacks. onBind swaps in the task held by
 * DownloadManager's listener when there is one, since only that object gets progress updates. run,
 * posted on the progress bar, redraws progress and reposts itself until the task fails or reaches
 * 100, then fires UI event 9 with the row position. A click toggles resumeTask or pauseTask, but
 * only on Wi-Fi.
 */
package com.belrefen.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.common.util.ToastUtil;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.R;

public class DownloadingItemView extends BaseItemView implements Runnable {

	/** 选择状态 */
	private CheckBox selectCheckBox;
	/** 下载状态 */
	private ImageView statusIcon;
	/** 下载进度 */
	private TextView progressText;
	/** 下载进度 */
	private ProgressBar progressBar;
	/** 课件/听课证名称 */
	private TextView partNameView;
	/** 文件总大小 */
	private String totalSize;

	private DownloadInfo task;

	public DownloadingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onInitViews() {
		selectCheckBox = (CheckBox) findViewById(R.id.down_cb_selecte);
		statusIcon = (ImageView) findViewById(R.id.down_iv_down_status);
		progressText = (TextView) findViewById(R.id.down_tv_progress);
		progressBar = (ProgressBar) findViewById(R.id.down_loading_progress);
		partNameView = (TextView) findViewById(R.id.down_tv_part_name);
	}

	@Override
	protected void onRelease() {

	}

	@Override
	protected void onBind(Object obj) {
		if (obj == null || !(obj instanceof DownloadInfo))
			return;
		task = (DownloadInfo) obj;
		// In edit mode the button is disabled so rows can't be paused or resumed.
		if (DownloadQueue.getInstance().isEditMode())
			statusIcon.setEnabled(false);
		else
			statusIcon.setEnabled(true);

		// 从下载管理器里面获取下载任务
		DownloadInfo tmpTask = DownloadManager.getInstance().findTask(task);
		// Without this swap, the row would keep showing the progress of the bound copy, which the
		// download never updates.
		if (tmpTask != null)
			task = tmpTask;

		partNameView.setText(task.getPartName());
		statusIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 网络问题
				if (!StringUtil.isNetworkAvailable(getContext())) {
					new ToastUtil(context).showToast(R.string.gen_network_error);
					return;
				} else if (!StringUtil.isWifi(getContext())) {// 非wifi网络
					new ToastUtil(context).showToast(R.string.down_hint_not_wifi);
				} else {
					statusIcon.setEnabled(false);
					// Dropping pending posts first keeps at most one polling loop per row after
					// the toggle.
					progressBar.removeCallbacks(DownloadingItemView.this);
					// 3: 已暂停, 4: 下载失败
					if (task.getState() == 3
							|| task.getState() == 4) {
						// State 0 is set locally before resuming; DownloadListener.onStarted later
						// moves it to 1. Polling restarts 100 ms later.
						task.setState(0);
						progressBar.postDelayed(DownloadingItemView.this, 100);
						DownloadManager.getInstance().resumeTask(task, null);
					} else {
						// Set to 3 at once so the icon flips before DownloadListener.onCancelled
						// stores the same state.
						task.setState(3);
						DownloadManager.getInstance().pauseTask(task);
					}
					// After the toggle the state is 0 (stop icon) or 3 (play icon), and the button
					// is enabled again.
					switch (task.getState()) {
					case 0:
					case 1:
						statusIcon.setEnabled(true);
						statusIcon.setImageResource(R.drawable.audio_iv_stop);
						break;
					case 3:
						statusIcon.setEnabled(true);
						statusIcon.setImageResource(R.drawable.audio_iv_play);
						break;
					default:
						statusIcon.setEnabled(true);
						statusIcon.setImageResource(R.drawable.audio_iv_play);
						break;
					}
				}
			}
		});
		// 进度条
		int progress = task.getProgress();

		progressBar.setProgress(progress);

		// Cached so run can reuse the formatted total on every tick.
		totalSize = FileUtil.formatSize(task.getFileLength());

		StringBuffer buffer = new StringBuffer();
		// Multiply before dividing: length 2000000 at progress 25 gives 50000000/100 = 500000
		// bytes, formatted with "B" appended to each size.
		buffer.append(FileUtil.formatSize(task.getFileLength() * progress / 100))
				.append("B").append("/").append(totalSize).append("B");
		progressText.setText(buffer.toString());

		// Only states 0 and 1 start polling. State 3 shows the play icon, and other states leave
		// the icon unchanged.
		switch (task.getState()) {
		case 0:
		case 1:
			progressBar.removeCallbacks(this);
			progressBar.postDelayed(this, 100);
			statusIcon.setImageResource(R.drawable.audio_iv_stop);
			break;
		case 3:
			statusIcon.setImageResource(R.drawable.audio_iv_play);
			break;
		default:
			break;
		}

	}

	@Override
	public void run() {
		// Guards against a tick arriving before the views are found or a task is bound.
		if (progressBar == null || task == null
				|| statusIcon == null)
			return;

		int progress = task.getProgress();

		statusIcon.setEnabled(true);
		// Below 100, only state 4 stops the loop and shows the play icon. A paused task (state 3)
		// keeps reposting. At 100 the loop ends and event 9 is sent.
		if (progress < 100) {
			if (task.getState() == 4) {
				statusIcon.setImageResource(R.drawable.audio_iv_play);
			} else {
				progressBar.postDelayed(this, 100);
			}
		} else {
			// 下载完成
			if (super.uiEventListener != null)
				super.uiEventListener.onUiEvent((short) 9, position, task);
		}
		// The display is refreshed on every tick, including the final one.
		progressBar.setProgress(progress);
		StringBuffer buffer = new StringBuffer();
		buffer.append(FileUtil.formatSize(task.getFileLength() * progress / 100));
		buffer.append("B");
		buffer.append("/");
		buffer.append(totalSize);
		buffer.append("B");
		progressText.setText(buffer.toString());
	}

}
