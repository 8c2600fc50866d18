/*
 * Binds FAQ questions into list rows, or into a single placeholder row of view type 1 when the
 * list is null or empty. Each data row shows the question text, with an inline icon in front when
 * the question has images, plus teacher name, subject, like count, like-state icon and an avatar
 * loaded by Glide. Taps on the like icon and on the rest of the row go to the UiEventListener
 * given to setListener, together with the question and the holder's position. updateItem swaps in
 * a refreshed question and redraws only that row.
 */
package com.belrefen.faq.adapter;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.faq.model.Question;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

public class FaqListAdapter extends HeaderFooterAdapter<Question> {

    /**
     * Null until setListener is called; until then both click handlers do nothing.
     */
    private UiEventListener listener;

    public FaqListAdapter(List<Question> data) {
        super(data);
    }

    @Override
    public int getItemCount() {
        // With no data the count is 1, so the placeholder row still appears; otherwise there is
        // one row per question.
        return items == null || items.size() == 0 ? 1 : items.size();
    }

    @Override
    public int getDataItemType(int position) {
        // In the empty state every position reports type 1, which getLayoutId maps to the empty
        // layout; data rows use type 0.
        return items == null || items.size() == 0 ? 1 : 0;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            // The placeholder has no question, so passing null makes bindData return at once
            // instead of taking the superclass path for a position with no item.
            bindData(holder, null);
        } else {
            super.bindItem(holder, position);
        }
    }

    @Override
    protected void bindData(final ItemViewHolder holder, final Question question) {
        if (question == null) return;
        TextView contentTxt = (TextView) holder.findView(R.id.faq_tv_content);
        String content = question.getQuestion();
        if (question.getHasImg() == 1) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.faq_ic_has_img);
            // ImageSpan draws the drawable inside its bounds, so they are set to the intrinsic
            // size; with unset bounds the icon would not show.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The 7-character "[smile]" prefix is a placeholder that the span replaces on screen
            // with the icon, so the question text is drawn right after it.
            SpannableString str = new SpannableString("[smile]" + content);
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            str.setSpan(span, 0, "[smile]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            contentTxt.setText(str);
        } else {
            contentTxt.setText(content);
        }
        holder.setText(R.id.faq_tv_teacher_name, question.getNickname());
        holder.setText(R.id.faq_tv_subject, question.getSubjectName());
        holder.setText(R.id.faq_tv_fav_num, String.valueOf(question.getAllLikeNum()));
        int favRes = question.getLike() == 1 ? R.drawable.faq_ic_yet_fav : R.drawable.faq_ic_not_fav;
        ImageView favStatusIv = (ImageView) holder.findView(R.id.faq_iv_fav_status);
        favStatusIv.setImageResource(favRes);
        favStatusIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Event 121 carries the question, the holder's current position and the tapped
                // icon view.
                if (listener != null) listener.onUiEvent((short) 121, question, holder.getPosition(), view);
            }
        });
        // The holder is kept on the icon so code that only has the view can reach its row.
        favStatusIv.setTag(holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Event 128 is sent for a tap elsewhere on the row, without the view argument.
                if (listener != null) listener.onUiEvent((short) 128, question, holder.getPosition());
            }
        });
        ImageView headerIv = (ImageView) holder.findView(R.id.faq_iv_teacher_photo);
        // The application context is used for the load; the default avatar shows until the head
        // image arrives.
        Glide.with(CpaApplication.getInstance().getApplicationContext())
                .load(question.getHeadUrl())
                .placeholder(R.drawable.ac_default_avatar)
                .into(headerIv);
    }

    public void setListener(UiEventListener listener) {
        this.listener = listener;
    }

    public void updateItem(int position, Question item) {
        // position must lie inside items, since List.set throws IndexOutOfBoundsException
        // otherwise.
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    protected int getLayoutId(int viewType) {
        int layoutId;
        switch (viewType) {
            case 1:
                layoutId = R.layout.gen_empty_view;
                break;
            default:
                layoutId = R.layout.faq_item_list;
                break;
        }
        return layoutId;
    }
}
