/*
 * Shows recommended courses as rows, each with a Glide-loaded cover and the course name, all in
 * one layout. The adapter itself is the click listener for every row: bindData stores each row's
 * CourseInfo as the row view's tag, and onClick reads that tag back and passes it to the
 * UiEventListener with event code 120.
 */
package com.belrefen.faq.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.List;

public class RecommendCourseAdapter extends HeaderFooterAdapter<CourseInfo> implements View.OnClickListener {

    /**
     * Null until setListener is called; clicks are dropped until then.
     */
    private UiEventListener listener;

    public RecommendCourseAdapter(List<CourseInfo> data) {
        super(data);
    }

    @Override
    protected void bindData(ItemViewHolder holder, CourseInfo data) {
        ImageView coverImg = (ImageView) holder.findView(R.id.faq_iv_course);
        Glide.with(CpaApplication.getInstance().getApplicationContext())
                .load(data.getThumbUrl()).placeholder(R.drawable.faq_ic_course_default).into(coverImg);
        TextView nameTxt=(TextView)holder.findView(R.id.faq_tv_course_name);
        nameTxt.setText(data.getName());
        // Rebinding replaces the tag, so a recycled row reports the course it currently shows.
        holder.itemView.setTag(data);
        holder.itemView.setOnClickListener(this);
    }

    public void setListener(UiEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutId(int viewType) {
        // viewType is ignored; every row uses the same layout.
        return R.layout.faq_item_recommend_course;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) listener.onUiEvent((short) 120, view.getTag());
    }
}
