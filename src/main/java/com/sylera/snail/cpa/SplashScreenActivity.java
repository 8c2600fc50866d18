/*
 * Shows the launch screen, waits two seconds for an opening ad, then either shows the ad with a
 * five-second skip countdown or moves straight on. onCreate starts the ad loader and schedules
 * run() after 2000 ms, and onRequestDone keeps the loader's cached ad if its request succeeded.
 * getNextIntent sends logged-in users to MainActivity and everyone else to GuideActivity.
 * Separately, while the push preference is on, the screen polls for a push registration id every
 * three seconds.
 */
package com.sylera.snail.cpa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.belrefen.account.UserInfo;
import com.belrefen.ad.AdInfo;
import com.belrefen.ad.OpeningAdLoader;
import com.belrefen.common.base.BaseActivity;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.AnalyticsUtil;
import com.belrefen.common.util.PrefUtil;
import com.belrefen.util.CheckThrottle;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.view.RoundRectButton;
import com.umeng.message.PushAgent;

import java.io.File;

public class SplashScreenActivity extends BaseActivity implements
		View.OnClickListener, ResponseCallback, Runnable{

	private ViewFlipper flipper;
	private ImageView adImage;
	private OpeningAdLoader adLoader;

	private RoundRectButton timeButton;

	private String skipText;
	/**
	 * Counts the seconds shown on the skip button, starting at 5 and decremented once per tick.
	 */
	private int countdown = 5;
	private Handler countdownHandler, pushHandler;

	private AdInfo adInfo;

	private Intent getNextIntent(){
		if(UserInfo.getInstance().isLoggedIn()){
			return new Intent(this, MainActivity.class);
		}else{
			return new Intent(this, GuideActivity.class);
		}
	}

	/**
	 * Removes any pending tick and clears the handler, so a second call does nothing.
	 */
	private void stopCountdown(){
		if(countdownHandler != null){
			countdownHandler.removeCallbacks(countdownRunnable);
			countdownHandler = null;
		}
	}

	private boolean finished;

	private Runnable countdownRunnable = new Runnable(){

		@Override
		public void run(){
			// Trace: the button first shows 5, each tick one second later shows 4, 3, 2, 1, and
			// the fifth tick reaches 0 and moves on. A tick that reaches zero after finish does
			// not start the next screen again.
			countdown--;
			if(countdown == 0 && !finished){
				startActivity(getNextIntent());
				finish();
			}else{
				timeButton.setText(countdown + "  " + skipText);
				countdownHandler.postDelayed(countdownRunnable, 1000);
			}
		}
	};


	@Override
	public void onRequestDone(
			short event){
		// The event short packs a request code and an error type, which JsonApiRequest unpacks.
		short code = JsonApiRequest.getCode(event);
		short type = JsonApiRequest.getErrorType(event);
		switch(code){
		case 257:
			// A non-zero error type leaves adInfo null, so run() forwards without showing an ad.
			if(type != 0){
				break;
			}
			// run() reads adInfo only once, so an ad stored after the two-second mark is never
			// shown.
			adInfo = adLoader.cachedAd;

			break;
		default:
		}
	}

	@Override
	public void finish(){
		// The flag is set before super.finish so the countdown tick sees it.
		finished = true;
		super.finish();
	}

	@Override
	public void onClick(
			View v){
		switch(v.getId()){
		case R.id.splash_image:
			// A tap is ignored unless the ad has a non-blank URL and isUrl is true.
			if(adInfo != null && !TextUtils.isEmpty(adInfo.getUrl())
					&& adInfo.isUrl() ){
				String url = adInfo.getUrl().trim();
				if(!TextUtils.isEmpty(url)){
					AnalyticsUtil.recordSimpleEvent(this,"openSpreadAd");
					Intent intent = new Intent(this, WebViewActivity.class);
					intent.putExtra("url",url);
					intent.putExtra("title",adInfo.getTitle());
					intent.putExtra("shareImgUrl",adInfo.getPic());
					intent.putExtra("shareContent",adInfo.getShareContent());

					// The next screen is stacked beneath the ad page, so pressing back from the ad
					// lands on the main or guide screen.
					startActivities(new Intent[]{getNextIntent(),intent});
					finish();
				}
			}
			break;
		case R.id.splash_time:
			startActivity(getNextIntent());
			finish();
			break;
		}
	}

	@Override
	protected void onClose(){
		// Clears both timers so neither fires after the screen closes.
		stopCountdown();
		pushHandler.removeCallbacks(pushCheckRunnable);
	}

	@Override
	protected void onCreate(
			Bundle savedInstanceState){
		AnalyticsUtil.recordSimpleEvent(this,"Launch");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// The push check defaults to on when the preference has never been set.
		if(PrefUtil.getBoolean(this, "open_push", true)){
			// Posting before super.onCreate works because pushHandler is created during
			// construction.
			pushHandler.post(pushCheckRunnable);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		flipper = (ViewFlipper) findViewById(R.id.splash_flipper);
		flipper.setDisplayedChild(0);
		adImage = (ImageView) findViewById(R.id.splash_image);
		adImage.setOnClickListener(this);
		CheckThrottle.getInstance().startDefaultWorker();
		timeButton = (RoundRectButton) findViewById(R.id.splash_time);
		timeButton.setOnClickListener(this);
		timeButton.setBgColor(0x40000000);
		timeButton.setCorner(18);
		// Gives the ad loader a two-second window before run() decides what to show.
		new Handler().postDelayed(this, 2000);
		// The 257 passed here is the code that onRequestDone matches.
		adLoader = new OpeningAdLoader(this, this, 12,
				(short) 257);
		adLoader.start();
		skipText = getString(R.string.jump);
	}

	@Override
	public boolean onKeyDown(
			int keyCode, KeyEvent event){
		// The back key is swallowed, so the user can leave only through the countdown, the skip
		// button or the ad.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void run(){
		// The ad is shown only if it is loaded and isAvailable reports true; the image is read
		// from its local file path.
		if(adInfo != null && adInfo.isAvailable() ){
			Glide.with(this).fromFile()
					.load(new File(adInfo.getPath())).into(adImage);
			flipper.setDisplayedChild(1);
			timeButton.setText(countdown + "  " + skipText);
			countdownHandler = new Handler();
			countdownHandler.postDelayed(countdownRunnable, 1000);
		}else{
			startActivity(getNextIntent());
			finish();
		}
	}

	// Polls until the push registration id becomes available
	private Runnable pushCheckRunnable = new Runnable(){

		@Override
		public void run(){
			if(TextUtils.isEmpty(PushAgent.getInstance(
					SplashScreenActivity.this).getRegistrationId())){
				// Re-posts itself every 3 s until the registration id is non-empty, or until
				// onClose removes it.
				pushHandler.postDelayed(pushCheckRunnable, 3000);
			}
		}
	};

	{
		// This instance initializer runs at construction, before onCreate posts the push check to
		// the handler.
		pushHandler = new Handler();
	}
}
