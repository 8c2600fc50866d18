/*
 * Shows three swipeable guide images with a row of page indicators, plus buttons to log in or to
 * go to the main screen without logging in. onCreate wires the pager, its adapter and both click
 * targets, and onPageSelected recolours the indicator children to match the current page. Every
 * onResume sends a logged-in user straight to MainActivity and finishes this screen, so returning
 * here once logged in skips the guide.
 */
package com.sylera.snail.cpa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.BaseActivity;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{

	/**
	 * The array order is the page order, and its length drives both the page count and the
	 * indicator loop.
	 */
	private int[] guideImages = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

	private LinearLayout indexLayout;

	/**
	 * Each id here gets this activity as its click listener in onCreate.
	 */
	private int[] clickIds = {R.id.login, R.id.take_a_look};
	private ViewPager pager;

	/**
	 * Looks up the platform "status_bar_height" dimen by name and returns 0 when the resource is
	 * not found.
	 */
	public int getStatusBarHeight()
	{
		int result = 0;
		int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0)
		{
			result = getResources().getDimensionPixelSize(resId);
		}
		return result;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	// Highlights the page indicator of the selected page
	@Override
	public void onPageSelected(int position)
	{
		View v;
		// indexLayout must hold at least one child per guide image, since getChildAt is called for
		// each index.
		for (int i = 0; i < guideImages.length; i++)
		{
			v = indexLayout.getChildAt(i);
			if (i == position)
			{
				// The selected page's indicator is coloured, and every other indicator is reset to
				// white.
				v.setBackgroundColor(0xFF5550FC);
			}
			else
			{
				v.setBackgroundColor(0xFFFFFFFF);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login:
				// Login does not finish this screen, so onResume checks the login state again when
				// the user comes back.
				AccountActivity.launch(this, (short) 1);
				break;
			case R.id.take_a_look:
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				// Finishing removes the guide from the back stack.
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// From KitKat on, the status bar turns translucent and content draws under it. The top
		// spacer is sized to the status bar height so the views below stay uncovered. Its parent
		// must be a RelativeLayout for these params.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			View topView = findViewById(R.id.guide_view_top);
			RelativeLayout.LayoutParams layoutParams =
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
			topView.setLayoutParams(layoutParams);
        }


		pager = (ViewPager) findViewById(R.id.viewPager);
		PageAdapter adapter = new PageAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);

		indexLayout = (LinearLayout) findViewById(R.id.indexLayout);

		for (int i = 0; i < clickIds.length; i++)
		{
			findViewById(clickIds[i]).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(UserInfo.getInstance().isLoggedIn()){
			startActivity(new Intent(GuideActivity.this,MainActivity.class));
			finish();
		}
	}

	class PageAdapter extends PagerAdapter{

		private LayoutInflater inflater;

		public PageAdapter(){
			inflater = LayoutInflater.from(GuideActivity.this);
		}

		@Override
		public void destroyItem(
				ViewGroup container, int position, Object object){
		}

		@Override
		public int getCount(){
			return guideImages.length;
		}

		@Override
		public Object instantiateItem(
				ViewGroup container, int position){
			// Inflates without attaching, then adds the view explicitly; the returned view is the
			// key object that isViewFromObject compares against.
			View view = inflater.inflate(R.layout.guide_image, container,
					false);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.guide_image);
			imageView.setImageResource(guideImages[position]);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(
				View view, Object object){
			// Each page is keyed by its own view, so an identity comparison is enough.
			return view == object;
		}
	}
}
