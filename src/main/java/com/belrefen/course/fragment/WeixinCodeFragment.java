/*
 * Shows a QR code image and, on long press, passes its content to a chat app. The image URL, the
 * content text and the target type all come from the PushMessageCache singleton. If the cache
 * already holds content text, a long press copies it to the clipboard and launches the app chosen
 * by the type. Otherwise the window is captured to a PNG on external storage and decoded on a
 * worker thread. The decoded text, or the cached text when decoding fails, is then shared on the
 * UI thread before the activity finishes. screenshotName links the saved file to the path the
 * worker thread reads.
 */
package com.belrefen.course.fragment;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.bumptech.glide.Glide;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.BitmapLuminanceSource;
import com.belrefen.home.main.PushMessageCache;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 识别二维码
 */
public class WeixinCodeFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Copied from the cache's qrcodeType: 0 selects the app checked by isQqInstalled, and 1 or 2
	 * the one checked by isWeixinInstalled; any other value makes shareToApp do nothing.
	 */
	private int shareType;
	private String screenshotName;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_weixin_code;
	}
	@Override
	public void initViews() {
		super.initViews();
		ImageView codeImg = (ImageView) rootView.findViewById(R.id.weixin_code_img);
		String weixinCodeUrl = PushMessageCache.getInstance().qrcode;
		shareType = PushMessageCache.getInstance().qrcodeType;
		// The bundled drawable shows while the image loads and when the URL fails to load.
		Glide.with(activity).load(weixinCodeUrl).placeholder(R.drawable.weixin_code_img).error(R.drawable.weixin_code_img).into(codeImg);
		codeImg.setOnLongClickListener(this);
		ImageView backBtn = (ImageView) rootView.findViewById(R.id.weixin_code_back_btn);
		backBtn.setOnClickListener(this);
	}

	@Override
	public boolean onLongClick(View view) {
		if (StringUtil.isEmpty(PushMessageCache.getInstance().qrcodeMoreInfo)) {
			saveScreenshot();
		} else {
			shareToApp (PushMessageCache.getInstance().qrcodeMoreInfo);
		}
		// Returning true consumes the long press.
		return true;
	}

	private File screenshot = null;
	private void saveScreenshot() {
		Bitmap bitmap = Bitmap.createBitmap(activity.getWindow().getDecorView().getRootView().getWidth(),
				activity.getWindow().getDecorView().getRootView().getHeight(), Bitmap.Config.ARGB_8888);
		View view = activity.getWindow().getDecorView().getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		// The decor view's drawing cache is the captured screen image that gets saved.
		bitmap = view.getDrawingCache();
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// A second-resolution timestamp names the file, so two captures in the same second share
		// one file name.
		screenshotName = timestampFormat.format(new Date());
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is saved, decoded or shared, and the screen
		// stays open.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			screenshot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/screen", screenshotName + ".png");
			// Creates the parent folder and an empty file first when the file is new.
			if (!screenshot.exists()) {
				screenshot.getParentFile().mkdirs();
				try {
					screenshot.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(screenshot);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					// Rebuilds the saved file's path from screenshotName, so it must match the
					// path built for screenshot above.
					String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/screen/" + screenshotName + ".png";
					final Result result = decodeQrCode(absolutePath);
					// A null result, from an unreadable file or a failed decode, falls back to the
					// cached content text.
					if (result == null) {
						activity.runOnUiThread (new Runnable() {
							@Override
							public void run() {
								shareToApp (PushMessageCache.getInstance().qrcodeMoreInfo);
								finishActivity();
							}
						});
					} else {
						activity.runOnUiThread (new Runnable() {
							@Override
							public void run() {
								shareToApp (result.toString());
								finishActivity();
							}
						});
					}
				}
			}).start();
			// The drawing cache is released right after the worker starts; the worker reads the
			// saved file, not the bitmap.
			view.setDrawingCacheEnabled(false);
		}
	}

	private void shareToApp (String content) {
		String packName = null;
		String classString = null;
		// If the app for the type is not installed, shows an install hint and closes the screen
		// without touching the clipboard.
		if (shareType == 0) {
			packName = "com.tencent.mobileqq";
			classString = "com.tencent.mobileqq.activity.SplashActivity";
			if (!isQqInstalled(activity)) {
				showToast(R.string.please_install_qq);
				finishActivity();
				return;
			}
		} else if (1 == shareType || 2 == shareType) {
			packName = "com.tencent.mm";
			classString = "com.tencent.mm.ui.LauncherUI";
			if (!isWeixinInstalled(activity)) {
				showToast(R.string.please_install_wx);
				finishActivity();
				return;
			}
		}
		if (!StringUtil.isEmpty(packName)) {
			ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// Content goes to the clipboard before the app's launcher activity opens in a new
			// task, so the user can paste it there.
			cm.setText(content);
			ComponentName cn = new ComponentName(packName, classString);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cn);
			this.startActivityForResult(intent, 0);
		}
	}

	private Result decodeQrCode(String qrImageLocalPath) {
		Result result = null;
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(qrImageLocalPath, opts);
		// Scales the decode down by height. Bounds are read first without loading pixels; a
		// 1920-pixel-tall image then gives 1920 / 400 = 4, and any image under 400 pixels gives 0,
		// which is raised to 1 for full size.
		opts.inSampleSize = opts.outHeight / 400;
		if (opts.inSampleSize <= 0) {
			opts.inSampleSize = 1;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(qrImageLocalPath, opts);
		if (bitmap == null) {
			return result;
		}
		BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		try {
			// Decode failures are swallowed, leaving result null.
			result = reader.decode(binaryBitmap, hints);
		} catch (Exception ne) {
		}
		return result;
	}

	public boolean isWeixinInstalled(Context context){
		// Linear scan of installed packages; a null list counts as not installed.
		List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
		if (pInfo != null){
			for (int i = 0; i < pInfo.size(); i++){
				if (pInfo.get(i).packageName.equals("com.tencent.mm")){
					return true;
				}
			}
		}
		return false;
	}

	public boolean isQqInstalled(Context context){
		List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
		if (pInfo != null){
			for (int i = 0; i < pInfo.size(); i++){
				if (pInfo.get(i).packageName.equals("com.tencent.mobileqq")){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.weixin_code_back_btn:
				finishActivity();
				break;
		}
	}
}
