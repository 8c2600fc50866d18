/*
 * Binds rows for downloaded knowledge-point audio: the part name, tag chips, edit-mode selection
 * through DownloadQueue, and a play button linked to AudioPlayerController. Tags come from the
 * first letter of the subject name followed by the comma-separated labels, and setTags draws them
 * as chips. The media key here uses course id 0 with the knowledge id in the chapter slot. The
 * play ImageView itself is what gets bound to the player or sent with event 21.
 */
package com.belrefen.download.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.snail.cpa.R;

import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.common.ui.AutoWrapLayout;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.download.DownloadQueue;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;

import java.util.List;

/**
 * 知识点音频下载adapter
 */
public class YetKnowledgeAudioAdapter extends SimpleRecyclerAdapter<DownloadInfo> {

    public YetKnowledgeAudioAdapter(List items) {
        super(items);
    }

    @Override
    protected int getLayoutId(int viewtype) {
        return com.sylera.snail.cpa.R.layout.down_item_yet_knowledge_audio;
    }

    //修改tab标签样式
    private void setTags(AutoWrapLayout autoWrapLayout, String[] tags) {

        // A null or empty array, or a null layout, returns before removeAllViews, so existing
        // chips stay.
        if (tags == null || tags.length <= 0 || autoWrapLayout == null)
            return;

        autoWrapLayout.removeAllViews();
        for (int i = 0; i < tags.length; i++) {
            // A fresh outline drawable with a 1 px stroke is made for every chip, though only
            // chips after the first use it.
            GradientDrawable shape = new GradientDrawable();
            shape.setStroke(1, context.getResources().getColor(R.color.gen_txt_tint_content));
            TextView textToTags = new TextView(context);
            textToTags.setText(tags[i]);
            textToTags.setTextColor(context.getResources().getColor(R.color.gen_txt_tint_content));
            // The first chip is a 25 dp square, for example 75 px at density 3, centred, in the
            // main color on the category background. It holds the subject initial when one is
            // present.
            if (i == 0) {
                textToTags.setBackgroundResource(com.sylera.snail.cpa.R.drawable.home_bg_item_subject_category);
                textToTags.setTextColor(context.getResources().getColor(R.color.app_main_color));
                int width = (int) (25 * AppInfo.density);
                textToTags.setWidth(width);
                textToTags.setHeight(width);
                textToTags.setGravity(Gravity.CENTER);
            } else {
                // Later chips get 8 dp side padding, 2 dp top and 3 dp bottom, inside the outline.
                textToTags.setPadding((int) (8 * AppInfo.density), (int) (2 * AppInfo.density), (int) (8 * AppInfo.density), (int) (3 * AppInfo.density));
                textToTags.setBackgroundDrawable(shape);
            }
            autoWrapLayout.addView(textToTags);
        }

    }


    @Override
    protected void bindData(final ItemViewHolder vh, Object data) {
        if ((null == data) || !(data instanceof DownloadInfo)) {
            return;
        }
        final DownloadInfo info = (DownloadInfo) data;

        //name
        TextView tvName = (TextView) vh.findView(com.sylera.snail.cpa.R.id.down_tv_part_name);
        tvName.setText(info.getPartName());

        //tags
        AutoWrapLayout wrapLayout = (AutoWrapLayout) vh.findView(com.sylera.snail.cpa.R.id.down_tags);

        // Example: subject "Audit" and labels "tax,law" build "A,tax,law", giving three chips with
        // "A" as the first. If both are empty, splitting "" gives one empty element, so one blank
        // chip is drawn in first-chip style.
        String tags = info.getLabels();
        StringBuffer sb = new StringBuffer();
        String subjectName = info.getSubjectName();
        if (!StringUtil.isEmpty(subjectName))
            sb.append(subjectName.substring(0, 1)).append(",");
        if (!StringUtil.isEmpty(tags))
            sb.append(tags);
        String[] labels = sb.toString().split(",");
        setTags(wrapLayout, labels);


        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                vh.findView(com.sylera.snail.cpa.R.id.down_rl_content).getLayoutParams();

        final CheckBox checkBox = (CheckBox) vh.findView(com.sylera.snail.cpa.R.id.down_cb_selecte);
        final ImageView ivPlay = (ImageView) vh.findView(com.sylera.snail.cpa.R.id.media_iv_play);

        // The listener is detached so that restoring the checked state from the queue below does
        // not fire an earlier bind's listener.
        checkBox.setOnCheckedChangeListener(null);
        if (DownloadQueue.getInstance().isEditMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(DownloadQueue.getInstance().getTasks().contains(info));
            // The edit-mode margin is minus 30 dp and the normal margin is 10 dp. Play is disabled
            // in edit mode so taps only select.
            layoutParams.rightMargin = (int) -(30 * AppInfo.density);
            ivPlay.setEnabled(false);
        } else {
            checkBox.setVisibility(View.GONE);
            layoutParams.rightMargin = (int) (10 * AppInfo.density);
            ivPlay.setEnabled(true);
        }
        // In edit mode, checking adds this info to the queue's tasks and unchecking removes it,
        // then event 18 is sent. Exceptions are printed and swallowed.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean isEditMode = DownloadQueue.getInstance().isEditMode();
                try {
                    if (isEditMode) {
                        if (b) {
                            DownloadQueue.getInstance().addTask(info);
                        } else {
                            DownloadQueue.getInstance().removeTask(info);
                        }
                        if (uiEventListener != null)
                            uiEventListener.onUiEvent((short) 18);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //默认设置暂停
        ivPlay.setImageResource(com.sylera.snail.cpa.R.drawable.audio_iv_play);

        //判断数据源是否一致 然后切换ui
        if (AudioPlayerController.getInstance().isSameMedia(0L, info.getKnowledgeId(), info.getPartId(), info.getAudioId())) {
            if (uiEventListener != null)
                uiEventListener.onUiEvent((short) 22, info);
            // For the current media the play ImageView itself is bound to the player, so its icon
            // can replace the default play image set above.
            AudioPlayerController.getInstance().bindItemView(ivPlay, false);
        } else
            vh.findView(com.sylera.snail.cpa.R.id.media_iv_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (uiEventListener != null) {
                        AudioPlayerController.getInstance().courseId = 0L;
                        AudioPlayerController.getInstance().chapterId = info.getKnowledgeId();
                        AudioPlayerController.getInstance().sectionId = info.getPartId();
                        AudioPlayerController.getInstance().lessonId = info.getAudioId();
                        uiEventListener.onUiEvent((short) 21, info, ivPlay, YetKnowledgeAudioAdapter.this.items.indexOf(info));
                    }
                }
            });

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a row tap flips the checkbox, which runs its listener and updates
                // the queue.
                boolean isEditMode = DownloadQueue.getInstance().isEditMode();
                if (isEditMode) {
                    try {
                        checkBox.setChecked(!checkBox.isChecked());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
