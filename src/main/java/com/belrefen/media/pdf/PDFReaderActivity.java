/*
 * Shows a local PDF as a vertical list of page images. open passes the file path and title by
 * intent. onCreate opens the file read-only and builds a PdfRenderer, and the list adapter renders
 * each page, when its row is requested, into a bitmap as wide as the list. If opening fails the
 * renderer stays null, the adapter reports zero pages and only the title bar shows. onDestroy
 * closes the renderer before its file descriptor.
 */
package com.belrefen.media.pdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.common.util.AppInfo;
import com.sylera.snail.cpa.R;

import java.io.File;

/**
 * 本地 PDF 文档(讲义)阅读
 */
public class PDFReaderActivity extends Activity implements View.OnClickListener {

	private static final String EXTRA_PATH = "path";
	private static final String EXTRA_TITLE = "title";

	private PdfRenderer renderer;
	private ParcelFileDescriptor descriptor;

	/**
	 * 打开 PDF 文件
	 * @param filePath 本地文件路径
	 * @param title 标题
	 */
	public static void open(Activity activity, String filePath, String title) {
		Intent intent = new Intent(activity, PDFReaderActivity.class);
		intent.putExtra(EXTRA_PATH, filePath);
		intent.putExtra(EXTRA_TITLE, title);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_ac_pdf_reader);
		String path = getIntent().getStringExtra(EXTRA_PATH);
		((TextView) findViewById(R.id.pdf_tv_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
		findViewById(R.id.pdf_iv_back).setOnClickListener(this);
		try {
			// A missing path or an unreadable file throws here; the catch below leaves renderer
			// null.
			descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((ListView) findViewById(R.id.pdf_lv_pages)).setAdapter(new PageAdapter());
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The renderer is closed before the descriptor it reads from; an exception in the
			// first close skips the second.
			if (renderer != null) {
				renderer.close();
				renderer = null;
			}
			if (descriptor != null) {
				descriptor.close();
				descriptor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 逐页渲染 */
	private final class PageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return renderer == null ? 0 : renderer.getPageCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when it is an ImageView; the bottom padding puts a 4
			// dp gap under each page.
			ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PDFReaderActivity.this);
			imageView.setAdjustViewBounds(true);
			imageView.setPadding(0, 0, 0, (int) (4 * AppInfo.density));
			// Before the list is laid out its width is 0, so the screen width is used instead.
			int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
			Bitmap bitmap = null;
			if (renderer != null) {
				// PdfRenderer allows only one page to be open at a time, so opening, rendering and
				// closing a page happen under the activity's lock.
				synchronized (PDFReaderActivity.this) {
					PdfRenderer.Page page = renderer.openPage(position);
					// Keeps the page's aspect ratio in whole pixels: a 612 by 792 page at width
					// 1080 gives 1080 * 792 / 612 = 1397. The max(1, ...) calls guard against a
					// zero page width and a zero height.
					int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					// A new bitmap is transparent, so it is filled white before the page is drawn
					// on it.
					bitmap.eraseColor(Color.WHITE);
					page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					page.close();
				}
			}
			imageView.setImageBitmap(bitmap);
			return imageView;
		}
	}
}
