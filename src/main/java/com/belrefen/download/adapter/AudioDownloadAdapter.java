/*
 * Binds each downloaded course-audio row in a recycler list. It shows the part name, a fixed audio
 * type label, the update date, and the teacher's photo and name, and it wires click handlers that
 * report to uiEventListener with short event codes. Selection state lives in the DownloadQueue
 * singleton: in edit mode the checkbox adds the item to or removes it from the queue's tasks.
 * Playback state lives in the AudioPlayerController singleton: a row whose ids match the
 * controller's current media gets its bottom controller view bound to the player. The edit-mode
 * branch at the end sets checkbox visibility, content margin and which controls are enabled on
 * every bind.
 */
package com.belrefen.download.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrefen.common.adapter.ItemViewHolder;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.DateUtil;
import com.belrefen.download.DownloadQueue;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 音频下载适配器
 */
public class AudioDownloadAdapter extends SimpleRecyclerAdapter<DownloadInfo> {

    /**
     * The raw list goes to the base adapter, and bindData later finds row positions in it with
     * indexOf.
     */
    public AudioDownloadAdapter(List items) {
        super(items);
    }

    @Override
    protected int getLayoutId(int viewtype) {
        return R.layout.down_item_yet_course_audio;
    }

    @Override
    protected void bindData(final ItemViewHolder vh, Object data) {

        // Null or non-DownloadInfo data returns before anything is set, so a recycled row keeps
        // whatever it showed last.
        if ((null == data) || !(data instanceof DownloadInfo)) {
            return;
        }
        final DownloadInfo info = (DownloadInfo) data;
        TextView textView = (TextView) vh.findView(R.id.course_tv_name);
        textView.setText(info.getPartName());

        textView = (TextView) vh.findView(R.id.course_tv_type);
        textView.setText(R.string.know_txt_audio);
        textView = (TextView) vh.findView(R.id.audio_update_time);
        // The pattern "yyyy.M.d" does not zero-pad single-digit months or days.
        String date = DateUtil.formatDate(info.getUpdateTime(), "yyyy.M.d");
        // The audio_update_time string resource must hold one format specifier, which receives the
        // formatted date.
        String content = String.format(context.getResources().getString(R.string.audio_update_time), date);
        textView.setText(content);

        final ImageView ivTeacherPhoto = (ImageView) vh.findView(R.id.course_teacher_photo);
        TextView tvTeacherName = (TextView) vh.findView(R.id.course_teacher_name);

        // The default avatar is shown while the teacher photo loads.
        Glide.with(context).
                load(info.getTeacherPhotoUrl())
                .placeholder(R.drawable.ac_default_avatar)
                .into(ivTeacherPhoto);
        tvTeacherName.setText(info.getTeacherName());

        //处理item中的相应的布局当切换到编辑模式时候
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.findView(R.id.down_ll_content).getLayoutParams();

        final CheckBox checkBox = (CheckBox) vh.findView(R.id.down_cb_selecte);
        // In edit mode, checking adds this info to the DownloadQueue tasks and unchecking removes
        // it, and then event 18 is sent. Outside edit mode the box changes without touching the
        // queue. Any exception from the queue is printed and swallowed.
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

        final View bottomView = vh.findView(R.id.video_controller_bottom);

        final ImageView ivPlay = (ImageView) vh.findView(R.id.media_iv_play);
        ivPlay.setImageResource(R.drawable.audio_iv_play);

        //判断数据源是否一致 然后切换ui
        if (AudioPlayerController.getInstance().isSameMedia(info.getCourseId(), 0L, info.getPartId(), info.getAudioId())) {
            if (uiEventListener != null)
                uiEventListener.onUiEvent((short) 22, info);
            // The row's bottom controller view is handed to the player controller so it can show
            // playback for this item.
            AudioPlayerController.getInstance().bindItemView(bottomView,false);
        }else{
            // A tap writes this item's ids into the controller, using the same key shape that
            // isSameMedia checks, before sending event 21. Event 21 carries the info, the bottom
            // view and the row position.
            ivPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap does nothing, and that includes leaving the
                    // controller ids unchanged.
                    if (uiEventListener != null) {
                        AudioPlayerController.getInstance().courseId = info.getCourseId();
                        AudioPlayerController.getInstance().chapterId = 0L;
                        AudioPlayerController.getInstance().sectionId = info.getPartId();
                        AudioPlayerController.getInstance().lessonId = info.getAudioId();
                        // indexOf returns the first equal element's position, or -1 if data is not
                        // in items.
                        uiEventListener.onUiEvent((short) 21, info,bottomView,AudioDownloadAdapter.this.items.indexOf(data));
                    }
                }
            });
        }

        final View detailView = vh.findView(R.id.down_tv_into_course_details);
        detailView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // Event 19 carries only the course id.
                if (uiEventListener != null)
                    uiEventListener.onUiEvent((short) 19, info.getCourseId());
            }
        });

        final View knowView = vh.findView(R.id.course_tv_document);
        knowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Event 20 carries the whole DownloadInfo.
                if (uiEventListener != null)
                    uiEventListener.onUiEvent((short) 20, info);
            }
        });

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isEditMode = DownloadQueue.getInstance().isEditMode();
                // In edit mode a row tap flips the checkbox, which runs its listener and updates
                // the queue.
                if (isEditMode) {
                    try {
                        checkBox.setChecked(!checkBox.isChecked());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //音频进度条 seekBar
        View seekBar = vh.findView(R.id.media_seekbar_video);
        // In edit mode the checkbox mirrors whether the queue's tasks contain this info. The
        // content gets a right margin of minus 30 dp, so at density 2 that is -60 px, and the
        // play, document, details and seek bar controls are disabled so a tap only selects.
        if (DownloadQueue.getInstance().isEditMode()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(DownloadQueue.getInstance().getTasks().contains(info));
            layoutParams.rightMargin = (int) -(AppInfo.density * 30);
            ivPlay.setEnabled(false);
            knowView.setEnabled(false);
            detailView.setEnabled(false);
            seekBar.setEnabled(false);
        } else {
            checkBox.setVisibility(View.GONE);
            // In normal mode the checkbox is gone and the margin is 10 dp, for example 20 px at
            // density 2.
            layoutParams.rightMargin = (int) (10 * AppInfo.density);
            ivPlay.setEnabled(true);
            knowView.setEnabled(true);
            detailView.setEnabled(true);
            seekBar.setEnabled(true);
        }

    }
}
