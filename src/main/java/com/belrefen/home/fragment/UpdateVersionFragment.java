/*
 * Offers an app update, downloads the APK into the disk cache on a worker thread, then offers to
 * install it. A ViewFlipper holds four screens indexed by viewState: 0 offer, 1 progress, 2 error,
 * 3 install prompt. The confirm event acts according to viewState. The download path does not
 * touch views; it posts codes 11 to 14 to uiHandler, which switches screens and updates progress.
 * CheckThrottle supplies the link, texts and statusCode; statusCode 2 gives single-button variants
 * and statusCode 1 enables the progress cancel button.
 */
package com.belrefen.home.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.util.FileUtil;
import com.belrefen.home.view.UpdateVersionView;
import com.belrefen.media.decoder.DownloadCallback;
import com.belrefen.media.decoder.Downloader;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CustomDialogActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 更新应用
 */
public class UpdateVersionFragment extends BaseFragment implements View.OnClickListener, DownloadCallback,
		UiEventListener, Runnable {

	private Downloader downloader;
	private Thread downloadThread;
	private String apkPath;
	private ViewFlipper viewFlipper;
	/**
	 * Index of the displayed flipper child; onUiEvent uses it to decide what confirm and other
	 * events do.
	 */
	private int viewState = 0;
	/**
	 * Content length from connect; 0 is treated as failure and also gates the progress display.
	 */
	public long totalBytes;
	/**
	 * End offset of the last chunk received; it must equal totalBytes for the download to count as
	 * complete.
	 */
	private long downloadedBytes;
	private ProgressBar progressBar;
	private TextView progressText;
	private final String apkFileName = "/CpaSnail.apk";
	private FileOutputStream apkStream = null;

	private final void downloadApk() {
		// The "apk" directory under the disk cache is created if missing, then the file name is
		// appended to form apkPath.
		File file = FileUtil.getDiskCacheDir(activity, "apk");
		StringBuffer buffer = new StringBuffer();
		buffer.append(file.getPath());
		File filepath = new File(buffer.toString());
		if (!filepath.exists()) {
			filepath.mkdirs();
		}
		buffer.append(apkFileName);
		apkPath = buffer.toString();
		File apkFile = new File(apkPath);
		// An existing file is deleted and recreated; if recreation fails, the download aborts to
		// the error screen.
		if (apkFile.exists()) {
			apkFile.delete();
			try {
				apkFile.createNewFile();
			} catch (IOException e) {
				abortDownload();
				return;
			}
		}
		downloader = new Downloader(CheckThrottle.getInstance().linkText);
		downloader.connect();
		totalBytes = downloader.getContentLength();
		if (totalBytes == 0) {
			abortDownload();
		} else {
			try {
				apkStream = new FileOutputStream(apkFile);
			} catch (FileNotFoundException e) {
				abortDownload();
				return;
			}
			// Requests the whole file as an inclusive range: a total of 1000 asks for bytes 0 to
			// 999. Chunks arrive in onDataReceived and the end status in onDownloadDone.
			downloader.setRange(0, totalBytes - 1);
			downloader.download(this);
		}
	}

	/**
	 * Cancels any started download and posts code 11, so the error screen is shown by uiHandler.
	 */
	private void abortDownload() {
		if (downloader != null)
			downloader.cancel();
		uiHandler.sendEmptyMessage(11);
	}

	private void showInstallPrompt() {
		viewState = 3;
		viewFlipper.setDisplayedChild(viewState);
		UpdateVersionView viewContainer = (UpdateVersionView) viewFlipper.getCurrentView();
		viewContainer.setTexts(getString(R.string.UMUpdateInstallTitle), null, getString(R.string.UMUpdateInstallContent));
		// statusCode 2 offers only Install; otherwise Cancel and Install are shown.
		if (CheckThrottle.getInstance().statusCode == 2) {
			viewContainer.setSingleBtn(R.string.UMUpdateInstall);
		} else {
			viewContainer.setDoubleBtn(R.string.UMInstallCancel, R.string.UMUpdateInstall);
		}
		viewContainer.setContentGravity(Gravity.CENTER_HORIZONTAL);
		viewContainer.setOnListener(this);
	}

	// 11: download error, 12: show progress view, 13: progress update, 14: download finished
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 14:
				showInstallPrompt();
				break;
			case 13:
				// Progress is skipped until the length is known and the progress view has been
				// looked up.
				if (totalBytes > 0 && progressBar != null) {
					// The percentage is computed in long: 2,500,000 of 10,000,000 bytes gives 25.
					progressBar.setProgress((int) (downloadedBytes * 100 / totalBytes));
					StringBuffer buffer = new StringBuffer();
					buffer.append(FileUtil.formatSize(downloadedBytes)).append("/")
							.append(FileUtil.formatSize(totalBytes));
					progressText.setText(buffer.toString());
				}
				break;
			case 11:
				showDownloadError();
				break;
			case 12:
				showDownloadProgress();
				break;
			}
		}

	};

	private void installApk() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens the downloaded file with ACTION_VIEW and the Android package archive MIME type.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public static final void showUpdateDialog(Activity activity) {

		if (activity != null) {
			// Opens CustomDialogActivity with code 18; a null activity does nothing.
			CustomDialogActivity.launch(activity, (short) 18);
		}
	}

	protected void showDownloadProgress() {
		viewState = 1;
		viewFlipper.setDisplayedChild(viewState);
		View view = viewFlipper.getCurrentView();
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_download);
		progressText = (TextView) view.findViewById(R.id.tv_progress);
		View btnView = view.findViewById(R.id.btn_progress_cancle);
		// Only statusCode 1 makes the cancel button visible and attaches the click listener here.
		if (CheckThrottle.getInstance().statusCode == 1) {
			btnView.setVisibility(View.VISIBLE);
			btnView.setOnClickListener(this);
		}
	}

	protected void showDownloadError() {
		viewState = 2;
		viewFlipper.setDisplayedChild(viewState);
		UpdateVersionView viewContainer = (UpdateVersionView) viewFlipper.getCurrentView();
		viewContainer.setTexts(getString(R.string.UMUpdateError), null, getString(R.string.UMErrorContent));
		viewContainer.setContentGravity(Gravity.CENTER_HORIZONTAL);
		if (CheckThrottle.getInstance().statusCode == 2) {
			viewContainer.setSingleBtn(R.string.UMUpdateAgain);
		} else {
			viewContainer.setDoubleBtn(R.string.UMToastCancel, R.string.UMUpdateAgain);
		}
		viewContainer.setOnListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.update_fm_update_version;
	}

	@Override
	public void initViews() {
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper_update);
		// Top padding is title bar height plus status bar height, so the flipper content starts
		// below both.
		viewFlipper
				.setPadding(
						0,
						(int) getResources().getDimension(R.dimen.gen_height_titlebar)
								+ getStatusBarHeight(), 0, 0);
		viewFlipper.setDisplayedChild(0);
		// This is the progress screen's cancel button; it is hidden up front when statusCode is 2.
		TextView btnView = (TextView) rootView.findViewById(R.id.btn_progress_cancle);
		UpdateVersionView viewContainer = (UpdateVersionView) viewFlipper.getCurrentView();
		viewContainer
				.setTexts(getString(R.string.UMUpdateTitle), CheckThrottle.getInstance().titleText, CheckThrottle.getInstance().contentText);
		if (CheckThrottle.getInstance().statusCode == 2) {
			viewContainer.setSingleBtn(R.string.UMUpdateNow);
			btnView.setVisibility(View.GONE);
		} else {
			viewContainer.setDoubleBtn(R.string.UMNotNow, R.string.UMUpdateNow);
			btnView.setVisibility(View.VISIBLE);
		}
		viewContainer.setOnListener(this);
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public void release() {
		// Stops any running download when the fragment is released.
		if (downloader != null) {
			downloader.cancel();
		}
	}

	@Override
	public void onDownloadDone(short status) {
		switch (status) {

		// transfer ended
		case -3:
			// The stream is flushed and closed before the result is judged; close errors are
			// ignored.
			try {
				if (apkStream != null) {
					apkStream.flush();
					apkStream.close();
				}
			} catch (IOException e) {
			}
			// Success requires received bytes equal to a nonzero total: offset 900 plus length 100
			// against a total of 1000 posts 14; a short transfer posts 11.
			if (downloadedBytes == totalBytes && totalBytes != 0)
				uiHandler.sendEmptyMessage(14);
			else
				uiHandler.sendEmptyMessage(11);
			break;
		default:
			// Any other end status is reported as a download error.
			uiHandler.sendEmptyMessage(11);
			break;
		}

	}

	@Override
	public void onUiEvent(short which, Object... objects) {
		switch (which) {
		// confirm button
		case -3:
		case -1:
			// From the offer or error screen, confirm starts a fresh download on a new thread;
			// from the install prompt it launches the installer; on the progress screen it does
			// nothing.
			switch (viewState) {
			case 0:
			case 2:
				showDownloadProgress();
				downloadThread = new Thread(this);
				downloadThread.start();
				break;
			case 3:
				installApk();
				break;
			default:
				break;
			}
			break;
		default:
			// Any other event cancels the download while progress is showing and otherwise closes
			// the activity.
			if (viewState == 1) {
				if (downloader != null)
					downloader.cancel();
			} else {
				finishActivity();
			}
			break;
		}
	}

	@Override
	public void onDataReceived(byte[] data, int length, long offset) {
		// Posted for every chunk; the handler reads downloadedBytes whenever it runs.
		uiHandler.sendEmptyMessage(13);

		try {
			// A null stream means the target file was never opened, so the chunk is dropped and
			// the error screen is requested.
			if (apkStream == null) {
				uiHandler.sendEmptyMessage(11);
				return;
			} else {
				apkStream.write(data, 0, length);
			}
		} catch (FileNotFoundException e) {
			downloader.cancel();
			uiHandler.sendEmptyMessage(11);
		} catch (IOException e) {
			downloader.cancel();
			uiHandler.sendEmptyMessage(11);
		}
		// Records the end of this chunk: offset 4096 plus length 1024 gives 5120.
		downloadedBytes = length + offset;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Cancels any running download and closes the screen.
		case R.id.btn_progress_cancle:
			if (downloader != null)
				downloader.cancel();
			finishActivity();
			break;

		default:
			break;
		}
	}

	@Override
	public void run() {

		// Entry point for downloadThread, so connect and download run off the main thread.
		downloadApk();
	}

}
