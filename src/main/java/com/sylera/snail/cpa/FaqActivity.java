/*
 * Hosts one FAQ fragment, chosen by a short type carried under the "KEY" extra, and handles UI
 * events raised by its fragments. The static launchers put the type into the intent and start this
 * activity. createFragment maps type 34 to the details page and 35 to the user's own questions. In
 * onUiEvent, event 119 opens the account screen; event 129 fills the ShareHelper singleton from a
 * Question and an icon image, then opens a dialog activity with type 20.
 */
package com.sylera.snail.cpa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;

import com.belrefen.common.base.SingleFragmentActivity;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.FileUtil;
import com.belrefen.course.manager.ShareHelper;
import com.belrefen.faq.model.Question;
import com.belrefen.faq.ui.FaqDetailsFragment;
import com.belrefen.faq.ui.FaqMyQuestionsFragment;
import com.belrefen.util.ui.listener.UiEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FaqActivity extends SingleFragmentActivity implements UiEventListener{

	public static final void launch(Activity activity, short type){
		launchWithIntent(activity, new Intent(), type);
	}

	public static final void launchWithIntent(Context activity, Intent intent,
			short type){
		// The context must really be an Activity, or this cast throws ClassCastException.
		Activity act = (Activity) activity;
		// The type is stored as a short, and createFragment switches on the same short values.
		intent.putExtra("KEY", type);
		intent.setClass(act, FaqActivity.class);
		act.startActivity(intent);
	}

	@Override
	protected Fragment createFragment(
			short type){
		TitleBarFragment fragment = null;
		switch(type){
		case 34:
			fragment = new FaqDetailsFragment();
			break;
		case 35:
			fragment = new FaqMyQuestionsFragment();
			break;
		default:
		}
		// Stays null for any type other than 34 or 35.
		return fragment;
	}

	@Override
	public void onUiEvent(
			short eventId, Object... data){
		switch(eventId){
		case 119:
			AccountActivity.launch(this, (short) 1);
			break;
		case 129:
			// Event 129 with no data does nothing, and no dialog is opened.
			if(data != null && data.length > 0){
				Question question = (Question) data[0];
				ShareHelper.getInstance().shareUrl = question.getShareUrl();
				ShareHelper.getInstance().shareTitle = question.getShareTitle();
				ShareHelper.getInstance().shareText = question.getShareContent();
				// Share image falls back to the app icon, cached as a PNG file
				File file = new File(FileUtil.getDiskCacheDir(FaqActivity.this,
						"img"), "app_ic_launcher.png");
				// The icon PNG is written only when absent, so later shares reuse the cached file.
				if(!file.exists()){
					Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(
							R.drawable.ic_launcher)).getBitmap();
					try(OutputStream out = new FileOutputStream(file.getAbsolutePath())){
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}catch(Exception e){
						// A failed write deletes any partial file, so the existence check below
						// gives a null path rather than a broken image.
						file.delete();
					}
				}
				// A null imagePath means the icon could not be cached.
				ShareHelper.getInstance().imagePath = file.exists() ? file.getAbsolutePath() : null;
				CustomDialogActivity.launch(this, (short) 20);
			}
			break;
		default:
		}
	}
}
