/*
 * Renders one question row in the list and forwards taps on its like icon. onInitViews looks up
 * the child views and registers the click listener. onBind fills the views from a Question and
 * stores that Question as the icon's tag, which onClick passes on with event 121 to the item's
 * listener.
 */
package com.belrefen.faq.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.faq.model.Question;
import com.belrefen.util.ui.view.BaseItemView;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

/***
 * 问答列表item条目View
 */
public class FaqListItemView extends BaseItemView implements View.OnClickListener {
    /** 问答老师头像 */
    private ImageView ivTeacherPhoto;
    /**
     * Shows only the first character of the subject name.
     */
    private TextView tvSubject;
    /** 问答老师名字 */
    private TextView tvTeacherName;
    /** 问答点赞按钮 */
    private ImageView ivFavStatus;
    /** 问答点赞数量 */
    private TextView tvFavNum;
    /** 问答内容 */
    private TextView tvContent;

    public FaqListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRelease() {

    }

    @Override
    protected void onInitViews() {

        tvContent = (TextView) findViewById(R.id.faq_tv_content);
        tvSubject = (TextView) findViewById(R.id.faq_tv_subject);
        tvFavNum = (TextView) findViewById(R.id.faq_tv_fav_num);
        tvTeacherName = (TextView) findViewById(R.id.faq_tv_teacher_name);
        ivTeacherPhoto = (ImageView) findViewById(R.id.faq_iv_teacher_photo);
        ivFavStatus = (ImageView) findViewById(R.id.faq_iv_fav_status);
        // Only the like icon gets this listener; onClick ignores any other id.
        ivFavStatus.setOnClickListener(this);
    }


    @Override
    protected void onBind(Object data) {
        // Data that is not a Question leaves the row unchanged.
        if (null != data && data instanceof Question) {
            Question question = (Question) data;
            ivFavStatus.setTag(question);
            String content = question.getQuestion();
            //内容前加个小图标
            Drawable d = getResources().getDrawable(R.drawable.faq_ic_has_img);
            // Bounds must be set before the drawable is wrapped in an ImageSpan, since a drawable
            // with empty bounds draws nothing.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            // The "[smile]" prefix is a placeholder: the span covers its 7 characters, so the icon
            // replaces them and the question text follows.
            SpannableString ss = new SpannableString("[smile]" + content);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            ss.setSpan(span, 0, "[smile]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvContent.setText(ss);

            //如果已收藏显示实心icon
            if (question.getLike() == 1) {
                ivFavStatus.setImageResource(R.drawable.faq_ic_yet_fav);
            } else {
                ivFavStatus.setImageResource(R.drawable.faq_ic_not_fav);
            }

            //显示科目名称的首字
            String subjectName = question.getSubjectName();
            // An empty or null name shows nothing instead of failing in substring.
            tvSubject.setText(TextUtils.isEmpty(subjectName) ? "" : subjectName.substring(0, 1));
            tvFavNum.setText(String.valueOf(question.getAllLikeNum()));
            //问答老师名字
            tvTeacherName.setText(question.getNickname());

            //老师头像
            Glide.with(CpaApplication.getInstance().getApplicationContext())
                    .load(question.getHeadUrl())
                    .placeholder(R.drawable.ac_default_avatar)
                    .into(ivTeacherPhoto);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.faq_iv_fav_status:
                if (uiEventListener != null) {

                    // The tag set in onBind carries the bound Question, so the listener gets the
                    // row's data without a position lookup.
                    uiEventListener.onUiEvent((short) 121, v.getTag());
                }
                break;
        }
    }
}
