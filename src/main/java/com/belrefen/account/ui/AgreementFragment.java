/*
 * Shows the service agreement text from the assets. Three fixed character ranges are set in bold
 * italic and underlined, and the back button closes the activity.
 */
package com.belrefen.account.ui;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.FileUtil;
import com.belrefen.home.main.PushMessageCache;
import com.sylera.snail.cpa.R;

public final class AgreementFragment extends TitleBarFragment {

	@Override
	public void initViews() {
		createBackButton();
		// The push-cache flag picks the title and is cleared straight away, so it affects only
		// this one opening.
		if (PushMessageCache.getInstance().clicked) {
			PushMessageCache.getInstance().clicked = false;
			setTitle(R.string.ac_agreement);
		} else {
			setTitle(R.string.ac_service_agreement);
		}
		// If the read returns null, the text view is left untouched.
		String text = FileUtil.readAssetText(getActivity(), "serviceAgreement.txt");
		if(text != null){
			SpannableString span = new SpannableString(text);
			// The offsets are character positions in the asset text, so the text must be at least
			// 1507 characters long or setSpan throws. Editing the file means these ranges must be
			// checked again.
			span.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 52, 144,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new UnderlineSpan(), 52, 144, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 1349, 1405,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new UnderlineSpan(), 1349, 1405, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 1408, 1507,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new UnderlineSpan(), 1408, 1507, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) contentView.findViewById(R.id.tv_user_agreeinfo)).setText(span);
		}
	}


	@Override
	public void release() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.acct_fm_agreement;
	}


	@Override
	public final void onClick(View v) {
		// 回退
		if (v.getId() == R.id.gen_btn_topleft) {
			finishActivity();
		}
	}
}
