/*
 * Builds the placeholder view shown in a list when there is no content, and forwards taps on its
 * button to a provider. setContext must come first, then setProvider if needed, then buildView,
 * and only then does getView return non-null. With no provider, the default layout is inflated at
 * screen width and two-thirds of screen height, and its children are neither bound nor given a
 * listener. With a provider, the layout, image, text, button label and height come from it, and
 * any value that is not positive keeps the layout's own.
 */
package com.belrefen.util.empty;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.common.util.StringUtil;
import com.sylera.snail.cpa.R;

public class EmptyView implements View.OnClickListener {

	private Context context;
	private View view;
	private ImageView imageView;
	private TextView textView;
	private TextView button;
	/**
	 * Null selects the bare default view in buildView and makes button taps do nothing.
	 */
	private EmptyViewProvider provider;

	public void buildView() {
		if (this.provider == null) {
			Point p = StringUtil.getScreenSize(context);
			this.view = LayoutInflater.from(this.context).inflate(R.layout.gen_empty_view, null);
			// AbsListView.LayoutParams lets the view sit inside a list. Example: a 1920-pixel-high
			// screen gives a height of 1280.
			this.view.setLayoutParams(new AbsListView.LayoutParams(p.x, p.y * 2 / 3));
		} else {
			int id = this.provider.getEmptyLayoutId();
			// An id of zero or less means the provider has no layout of its own.
			if (id > 0) {
				this.view = LayoutInflater.from(this.context).inflate(id, null);
			} else {
				this.view = LayoutInflater.from(this.context).inflate(R.layout.gen_empty_view, null);
			}
			Point p = StringUtil.getScreenSize(context);
			if (this.provider.getEmptyHeight() < 1) {
				this.view.setLayoutParams(new AbsListView.LayoutParams(p.x, p.y * 2 / 3));
			} else {
				// The provider's height is also cut to two thirds: 900 becomes 600.
				this.view.setLayoutParams(new AbsListView.LayoutParams(p.x, this.provider.getEmptyHeight() * 2 / 3));
			}

			this.imageView = (ImageView) this.view.findViewById(R.id.gen_empty_image);
			if (this.provider.getEmptyImageRes() > 0) {
				this.imageView.setImageResource(this.provider.getEmptyImageRes());
			}

			this.textView = (TextView) this.view.findViewById(R.id.gen_empty_text);
			if (this.provider.getEmptyTextRes() > 0) {
				this.textView.setText(this.provider.getEmptyTextRes());
			}

			this.button = (TextView) this.view.findViewById(R.id.gen_empty_button);
			// The listener is attached even when no label is set. The button is made visible only
			// when a label is given; otherwise its visibility stays as the layout declares it.
			this.button.setOnClickListener(this);
			if (this.provider.getEmptyButtonRes() > 0) {
				this.button.setText(this.provider.getEmptyButtonRes());
				this.button.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setProvider(EmptyViewProvider provider) {
		this.provider = provider;
	}

	public View getView() {
		return this.view;
	}

	@Override
	public void onClick(View v) {
		// Only the empty-view button forwards the click.
		if (v.getId() == R.id.gen_empty_button) {
			if (this.provider != null) {
				this.provider.onEmptyButtonClick();
			}
		}
	}
}
