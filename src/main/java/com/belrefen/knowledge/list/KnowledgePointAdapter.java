/*
 * Binds knowledge items to list rows: the title, a tag strip led by the first character of the
 * subject name, a favourite icon, and a play button tied to the shared AudioPlayerController. A
 * row whose audio the controller reports as the current media sends event 134 with its item and
 * shows the play button's playing state. Other rows send event 703 on tap, after setting the
 * controller's course and chapter ids. Tapping the row stores the item in the application's global
 * map under "knowledge_details" and opens CourseActivity with 609.
 */
package com.belrefen.knowledge.list;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.util.AppInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.knowledge.model.KnowledgeAudio;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.model.KnowledgeTag;
import com.belrefen.common.ui.AutoWrapLayout;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.CpaApplication;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class KnowledgePointAdapter extends HeaderFooterAdapter {

    private UiEventListener listener;

    public KnowledgePointAdapter(List lists, UiEventListener listener) {
        super(lists);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.knowledge_list_item;
    }

    @Override
    protected void bindData(final ItemViewHolder holder, Object data) {
        if (data instanceof KnowledgeItem) {
            final KnowledgeItem knowledge = (KnowledgeItem) data;
            /* 知识点名称 */
            holder.setText(R.id.title_knowledge_point, knowledge.getTitle());
            holder.findView(R.id.knowledge_point_rl).setVisibility(View.VISIBLE);
            AutoWrapLayout autoWrapLayout = (AutoWrapLayout) holder.findView(R.id.autoWrapLayout);
            List<KnowledgeTag> tags = knowledge.getTags();
            String subjectName = knowledge.getSubjectName();
            if (!TextUtils.isEmpty(subjectName)) {
                if (tags == null) {
                    tags = new ArrayList<>();
                }
                // The first character of the subject name becomes the leading tag; for example,
                // the subject "Tax" gives "T". It is inserted only when the first tag is not
                // already that text, so binding the same item again does not add it twice.
                String temp = subjectName.substring(0, 1);
                if (tags.size() > 0) {
                    if (!temp.equals(tags.get(0).getName())) {
                        KnowledgeTag tag = new KnowledgeTag();
                        tag.setName(temp);
                        tags.add(0, tag);
                    }
                } else {
                    KnowledgeTag tag = new KnowledgeTag();
                    tag.setName(temp);
                    tags.add(0, tag);
                }
            }
            // An empty tag list clears the layout, so a recycled row does not keep the previous
            // item's tags.
            if (tags != null && tags.size() > 0) {
                addTags(autoWrapLayout, tags);
            } else {
                autoWrapLayout.removeAllViews();
            }
            ImageView imgCollection = (ImageView) holder.findView(R.id.knowledge_collection_img);
            // Items reporting isNotLiked hide the favourite icon; all others show it.
            if (knowledge.isNotLiked()) {
                imgCollection.setVisibility(View.GONE);
            } else {
                imgCollection.setVisibility(View.VISIBLE);
            }
            final KnowledgeAudio audio = knowledge.getAudio();
            final ImageView playButton = (ImageView) holder.findView(R.id.media_iv_play);
            if (audio != null) {
                /** 说明正在播放当前媒体 */
                if(AudioPlayerController.getInstance().isSameMedia(0,knowledge.getCategoryId(),audio.getPartId(),audio.getAudioId())){
                    if(listener!=null){
                        listener.onUiEvent((short) 134,knowledge);
                    }
                    AudioPlayerController.getInstance().bindPlayButtonState(playButton,false);
                }else{
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // Sets course 0 and this item's chapter on the shared controller
                                // before the event, so the player can later recognise this row as
                                // the current media.
                                AudioPlayerController.getInstance().courseId = 0;
                                AudioPlayerController.getInstance().chapterId = knowledge.getCategoryId();
                                listener.onUiEvent((short) 703, knowledge,playButton);
                            }
                        }
                    });
                    playButton.setImageResource(R.drawable.audio_iv_play);
                }

                // The play button is shown only when there is a trial URL or a full audio URL.
                if(TextUtils.isEmpty(audio.getFreeUrl())
                        &&TextUtils.isEmpty(audio.getAudioUrl())) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }else{
                playButton.setVisibility(View.GONE);
            }
            /*
             * 点击条目进入知识点详情界面
             */
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is handed to the details screen through the global map rather than
                    // the launch call.
                    CpaApplication.getInstance().getGlobalMap().put("knowledge_details", knowledge);
                    CourseActivity.launch((Activity) context, (short) 609);
                }
            });
        }
    }

    /**
     * 添加标签
     *
     * @param autoWrapLayout
     * @param data
     */
    public void addTags(AutoWrapLayout autoWrapLayout, List<KnowledgeTag> data) {
        // Does nothing when the list is empty or the layout is null. The first tag is styled as a
        // square badge with the main colour; the others get a 1 px outline in the content colour
        // with padding. Sizes scale by AppInfo.density: at density 3, the badge is 66 px square
        // and the side padding is 24 px.
        if (data != null && data.size() > 0 && autoWrapLayout != null) {
            autoWrapLayout.removeAllViews();
            for (int i = 0; i < data.size(); i++) {
                GradientDrawable bgNoSelect = new GradientDrawable();
                bgNoSelect.setStroke(1,
                        context.getResources().getColor(R.color.gen_txt_tint_content));
                TextView childView = new TextView(context);
                childView.setText(data.get(i).getName());
                childView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                childView.setTextColor(context.getResources().getColor(R.color.gen_txt_tint_content));
                if (i == 0) {
                    childView.setBackgroundResource(R.drawable.home_bg_item_subject_category);
                    childView.setTextColor(context.getResources().getColor(R.color.app_main_color));
                    int x= (int) (AppInfo.density*22);
                    childView.setWidth(x);
                    childView.setHeight(x);
                    childView.setGravity(Gravity.CENTER);
                } else {
                    childView.setPadding((int) (8 * AppInfo.density), (int) (2 * AppInfo.density), (int) (8 * AppInfo.density), (int) (3 * AppInfo.density));
                    childView.setBackgroundDrawable(bgNoSelect);

                }
                autoWrapLayout.addView(childView);
            }
        }
    }


}
