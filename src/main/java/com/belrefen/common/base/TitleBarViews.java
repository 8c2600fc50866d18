/*
 * Static builders for title-bar views: icon buttons at the left or right edge, a text button on
 * the right, a search field and a search label. A further helper sizes a view by a screen-width
 * ratio. Each builder creates the view, gives it RelativeLayout params, adds it to the given
 * layout and returns it so the caller can attach listeners. Dimensions that are not resources are
 * in dp and are turned into pixels with the display density.
 */
package com.belrefen.common.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.belrefen.common.R;
import com.belrefen.common.util.StringUtil;

public final class TitleBarViews {

	
	public static final View createLeftIcon(Context context, RelativeLayout layout, int resId) {
		return createLeftIcon(context, layout, context.getResources().getDrawable(resId));
	}
	/**
	 * The button's width is gen_size_btn_intilte read with getDimensionPixelOffset, which
	 * truncates; it fills the bar's height at the left edge and gets id gen_btn_topleft.
	 */
	public static final View createLeftIcon(Context context, RelativeLayout layout, Drawable icon) {
		ImageView view = new ImageView(context);
		view.setBackgroundResource(R.drawable.gen_bg);
		view.setImageDrawable(icon);
		view.setScaleType(ScaleType.CENTER);
		view.setId(R.id.gen_btn_topleft);
		int size = context.getResources().getDimensionPixelOffset(R.dimen.gen_size_btn_intilte);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout.addView(view, params);

		return view;
	}
	
	public static final View createRightIcon(Context context, RelativeLayout layout, int resId){
		return createRightIcon(context, layout, context.getResources().getDrawable(resId));
	}
	/**
	 * Same as the left icon but right-aligned with id gen_btn_topright. Its width uses
	 * getDimensionPixelSize, which rounds, so it can differ from the left button by a pixel.
	 * createRightText uses the same id and alignment.
	 */
	public static final View createRightIcon(Context context, RelativeLayout layout, Drawable icon){
		ImageView view = new ImageView(context);
		view.setImageDrawable(icon);
		view.setBackgroundResource(R.drawable.gen_bg);
		view.setScaleType(ScaleType.CENTER);
		view.setId(R.id.gen_btn_topright);
		int size = context.getResources().getDimensionPixelSize(R.dimen.gen_size_btn_intilte);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(view, params);
		
		return view;
	}
	public static final View createRightText(Context context, RelativeLayout layout, int resId){
		return createRightText(context, layout, context.getString(resId));
	}
	public static final View createRightText(Context context, RelativeLayout layout, String text){
		final Resources res = context.getResources();
		TextView view = new TextView(context);
		view.setId(R.id.gen_btn_topright);
		view.setText(text);
		view.setBackgroundResource(R.drawable.gen_bg);
		// Size is given in raw pixels so the resource's pixel value is used without further
		// scaling.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.gen_txt_intiltebtn));
		view.setGravity(Gravity.CENTER);
		view.setTextColor(res.getColor(R.color.gen_txt_title));
		int padding = res.getDimensionPixelSize(R.dimen.gen_title_txtpadding);
		view.setPadding(padding, 0, padding, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(view, params);
		return view;
	}
	/**
	 * Builds a search box: an icon and an EditText inside a horizontal LinearLayout, centred
	 * vertically and matching the layout's width, with no rule tying it to the buttons. On density
	 * 2.0 the 4dp margins become 8px and the 10dp icon padding becomes 20px. Returns the EditText,
	 * with id knowledge_search_edittext and text as its hint.
	 */
	public static final View createSearchInput(Context context, RelativeLayout layout, String text, boolean flag){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float scale = displayMetrics.density;
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setBackgroundResource(R.drawable.shape_search_bg);
		LayoutParams linearParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		linearParams.topMargin = (int)(4 * scale);
		linearParams.bottomMargin = (int)(4 * scale);
		linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
		linearLayout.setLayoutParams(linearParams);
		
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.search_img);
		imageView.setPadding((int)(10 * scale), 0, (int)(10 * scale), 0);
		LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageParams);
		linearLayout.addView(imageView);
		
		EditText editText = new EditText(context);
		editText.setHintTextColor(context.getResources().getColor(R.color.gen_txt_tint_content));
		editText.setHint(text);
		editText.setId(R.id.knowledge_search_edittext);
		editText.setTextColor(context.getResources().getColor(R.color.gen_txt_title));
		editText.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		LayoutParams editParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(editParams);
		linearLayout.addView(editText);
		
		layout.addView(linearLayout);
		// With flag false the input type is TYPE_NULL, so the field takes no typed text and brings
		// up no soft keyboard.
		if(!flag) {
			editText.setInputType(EditorInfo.TYPE_NULL);
		}	
		return editText;
		
	}
	/**
	 * Same box as createSearchInput but with a 15dp TextView in place of the editable field,
	 * matching the layout's height with 5dp margins; returns the TextView.
	 */
	public static final View createSearchLabel(Context context, RelativeLayout layout, String text){
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float scale = displayMetrics.density;
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setBackgroundResource(R.drawable.shape_search_bg);
		LayoutParams linearParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		linearParams.topMargin = (int)(5 * scale);
		linearParams.bottomMargin = (int)(5 * scale);
		linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
		linearLayout.setLayoutParams(linearParams);
		
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.search_img);
		imageView.setPadding((int)(10 * scale), 0, (int)(10 * scale), 0);
		LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageParams);
		linearLayout.addView(imageView);
		
		TextView textView = new TextView(context);
		textView.setTextColor(context.getResources().getColor(R.color.gen_txt_tint_content));
		textView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setText(text);
		LayoutParams editParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(editParams);
		linearLayout.addView(textView);
		layout.addView(linearLayout);
		return textView;
		
	}
	
	/**
	 * Sets the height to screen width divided by ratio; a 1080px-wide screen with ratio 2.0 gives
	 * 540px. Only the existing params object is changed, so the view must already have layout
	 * params.
	 */
	public static final void setHeightByRatio(Context context, View view, float ratio) {
		Point screenSize = StringUtil.getScreenSize(context);
		int height = (int) (screenSize.x / ratio);
		view.getLayoutParams().height = height;
	}
}
