/*
 * Builds the download management screen. It reads the current student's tasks from the database,
 * splits them into finished and unfinished lists, and hands them to two child fragments shown in a
 * ViewFlipper behind segmented tabs. An edit toggle switches the shared DownloadQueue into
 * selection mode, shows the delete bar and locks the tabs; the select-all box and delete button
 * then act on whichever child is visible. Children report back through onUiEvent: 18 refreshes the
 * selected count and size, 23 toggles edit mode, and 9 moves a task from the loading list into the
 * downloaded list.
 */
package com.belrefen.download.ui;

import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.ui.SegmentedRadioGroup;
import com.belrefen.common.util.FileUtil;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.DownloadQueue;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.util.ui.listener.UiEventListener;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, UiEventListener {
    private DownloadedFragment downloadedFragment;
    private DownloadLoadingFragment loadingFragment;
    private ViewFlipper contentFlipper;
    private TextView editButton;
    /**
     * Local edit flag flipped by the edit button; the same value is pushed to
     * DownloadQueue.setEditMode.
     */
    private boolean editMode;
    private TextView selectCountView;
    private TextView selectSizeView;
    private View downloadedTab;
    private View downloadingTab;
    /**
     * True while the downloading tab is shown; it decides which child select-all and delete act
     * on, and starts false to match flipper index 0.
     */
    private boolean showingDownloading;
    private CheckBox selectAllBox;

    private RelativeLayout deleteLayout;

    private boolean loaded=false;

    @Override
    public void initViews() {
        super.initViews();
        RelativeLayout titlebar = (RelativeLayout) rootView.findViewById(R.id.titleLayout_my_download);
        //设置左侧图标
        TitleBarViews.createLeftIcon(activity, titlebar, R.drawable.back).setOnClickListener(this);
        editButton = (TextView) TitleBarViews.createRightText(getActivity(), titlebar, R.string.down_edit);
        editButton.setOnClickListener(this);
        editMode = false;
        // On KitKat and later, the top spacer view is sized to the status bar height; on older
        // versions it keeps its layout size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View view = rootView.findViewById(R.id.fm_my_lesson_top_view);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            view.setLayoutParams(layout);
        }

        // Resets the shared selection state so a selection left by an earlier screen does not
        // carry into this one.
        DownloadQueue.getInstance().setEditMode(false);
        DownloadQueue.getInstance().setAllSelected(false);
        DownloadQueue.getInstance().clearTasks();

        ((SegmentedRadioGroup) rootView.findViewById(R.id.fm_my_download_rb_group)).setOnCheckedChangeListener(this);
        // The two tabs are kept in fields so edit mode can disable and re-enable them.
        downloadedTab = rootView.findViewById(R.id.rb_downloaded);
        downloadingTab = rootView.findViewById(R.id.rb_downloading);
        selectCountView = (TextView) rootView.findViewById(R.id.select_num);
        selectSizeView = (TextView) rootView.findViewById(R.id.select_memory);
        deleteLayout = (RelativeLayout) rootView.findViewById(R.id.download_delete_rl);

        selectAllBox = (CheckBox) rootView.findViewById(R.id.select_all_cb);
        selectAllBox.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.btn_delete).setOnClickListener(this);

        List<DownloadInfo> knowledgeTasks = new ArrayList<>();
        List<DownloadInfo> courseTasks = new ArrayList<>();
        List<DownloadInfo> downloading = new ArrayList<>();
        try {
            int studentId = UserInfo.getInstance().getStudentId();
            // Because studentIds is a comma-separated list, the four conditions match the id as
            // the whole value, the first item, the last item or a middle item. For id 7 they match
            // "7", "7,12", "3,7" and "3,7,12" respectively.
            List<DownloadInfo> list = DownloadManager.getInstance().getDb().selector(DownloadInfo.class)
                    .where("studentIds", "=", String.valueOf(studentId)).or("studentIds", "like", studentId + ",%")
                    .or("studentIds", "like", "%," + studentId).or("studentIds", "like", "%," + studentId + ",%")
                    .findAll();
            if (list != null && list.size() > 0) {
                for (DownloadInfo info : list) {
                    // state 2: finished, sorted by type; any other state is still downloading
                    switch (info.getState()) {
                        case 2:
                            // Finished tasks are split by type: 2 goes to the course list and 3 to
                            // the knowledge list; a finished task of any other type appears in
                            // neither list.
                            switch (info.getType()) {
                                case 2:
                                    courseTasks.add(info);
                                    break;
                                case 3:
                                    knowledgeTasks.add(info);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            downloading.add(info);
                            break;
                    }
                }
            }
        } catch (Exception e) {

        }


        contentFlipper = (ViewFlipper) rootView.findViewById(R.id.down_vf_content);
        // Both children are added in one transaction and take this fragment as listener, so their
        // events come back to onUiEvent.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        downloadedFragment = new DownloadedFragment(knowledgeTasks, courseTasks);
        downloadedFragment.setListener(this);
        ft.replace(R.id.down_fm_yet_down, downloadedFragment);

        loadingFragment = new DownloadLoadingFragment(downloading);
        loadingFragment.setListener(this);
        ft.replace(R.id.down_fm_loading, loadingFragment);
        ft.commit();


    }

    @Override
    public void onUiEvent(short eventId, Object... param) {
        switch (eventId) {
            case 23:
                // Reuses the edit button's click handling, so edit mode toggles exactly as if the
                // user had tapped it.
                editButton.performClick();
                break;
            case 18:
                // The count is the size of the shared queue, so it covers selections made by
                // whichever child is visible.
                if (selectCountView != null) {
                    List<DownloadInfo> list = DownloadQueue.getInstance().getTasks();
                    int num = 0;
                    if (list != null) {
                        num = list.size();
                    }
                    selectCountView.setText(String.format(getString(R.string.txt_select_count), num));
                }

                if (selectSizeView != null) {
                    List<DownloadInfo> list = DownloadQueue.getInstance().getTasks();
                    if (list != null) {
                        long size = 0;
                        // Each task counts its saved file when that exists, otherwise its partial
                        // file with a ".tmp" suffix, otherwise nothing. For example, a finished 3
                        // MB file plus a 1 MB partial file sum to 4 MB of bytes before formatting.
                        for (DownloadInfo info : list) {
                            File file = new File(info.getFileSavePath());
                            if (file.exists()) {
                                size += file.length();
                            } else {
                                File tmp = new File(info.getFileSavePath() + ".tmp");
                                if (tmp.exists()) {
                                    size += tmp.length();
                                }
                            }
                        }
                        String formatSize = FileUtil.formatSize(size);
                        selectSizeView.setText(String.format(getString(R.string.txt_select_total), formatSize));
                    }
                }
                break;
            case 9:
                // Event 9 carries the task at param[0], and it is added to the downloaded list.
                if (param.length >= 1) {
                    DownloadInfo info = ((DownloadInfo) param[0]);
                    if (downloadedFragment != null) {
                        downloadedFragment.addTask(info);
                    }

                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ke_fm_my_download;
    }


    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    @Override
    public void release() {
        super.release();
        // Clears the shared edit and selection state on release, since the DownloadQueue instance
        // outlives this fragment.
        DownloadQueue.getInstance().setEditMode(false);
        DownloadQueue.getInstance().setAllSelected(false);
        DownloadQueue.getInstance().clearTasks();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select-all acts only on the visible child, and the flag in DownloadQueue is set before
        // that child fills or clears the queue.
        if (showingDownloading) {
            //正在下载
            if (loadingFragment != null) {
                DownloadQueue.getInstance().setAllSelected(isChecked);
                if (isChecked) {
                    loadingFragment.setSelectAll(true);
                } else {
                    loadingFragment.setSelectAll(false);
                }
            }
        } else {
            //已下载完成的
            if (downloadedFragment != null) {
                DownloadQueue.getInstance().setAllSelected(isChecked);
                if (isChecked) {
                    downloadedFragment.setSelectAll(true);
                } else {
                    downloadedFragment.setSelectAll(false);
                }
            }
        }


    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // Flipper index 0 is the downloaded list and index 1 the loading list; onClick reads
            // the same index to choose which child to refresh.
            case R.id.rb_downloaded:
                showingDownloading = false;
                contentFlipper.setDisplayedChild(0);
                break;
            case R.id.rb_downloading:
                showingDownloading = true;
                contentFlipper.setDisplayedChild(1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id== R.id.gen_btn_topleft) {
            if (canGoBack()) {
                finishActivity();
            }
        } else if (id== R.id.gen_btn_topright) {
            // Entering edit mode locks the tabs, so the child used by select-all and delete cannot
            // change until edit mode ends. It also pauses every listed unfinished task through
            // cancelAll.
            editMode = !editMode;
            if (editMode) {
                DownloadQueue.getInstance().setEditMode(true);
                editButton.setText(R.string.down_cancel);

                deleteLayout.setVisibility(View.VISIBLE);

                downloadedTab.setEnabled(false);
                downloadingTab.setEnabled(false);

                downloadedFragment.setInterceptShown(false);
                loadingFragment.cancelAll();
            } else {
                // The queue is cleared before onUiEvent(18), so the recount sees no selection, and
                // the texts are then set to zero directly. If the box was checked, unchecking it
                // runs onCheckedChanged, which clears the queue again through setSelectAll(false).
                editButton.setText(R.string.down_edit);

                deleteLayout.setVisibility(View.GONE);
                DownloadQueue.getInstance().setEditMode(false);
                downloadedTab.setEnabled(true);
                downloadingTab.setEnabled(true);
                downloadedFragment.setInterceptShown(true);
                DownloadQueue.getInstance().clearTasks();
                DownloadQueue.getInstance().setAllSelected(false);
                onUiEvent((short) 18);
                selectCountView.setText(String.format(getString(R.string.txt_select_count), 0));
                selectSizeView.setText(String.format(getString(R.string.txt_select_total), "0B"));
                selectAllBox.setChecked(false);
            }
            // Only the visible child's adapter is refreshed, so its rows redraw for the new mode.
            if (contentFlipper.getDisplayedChild() == 1) {
                if (loadingFragment != null) {
                    loadingFragment.refreshAdapter();
                }
            } else {
                if (downloadedFragment != null) {
                    downloadedFragment.refreshAdapter();
                }
            }


        } else if (id== R.id.btn_delete) {
            // Deletion goes to the visible child, which asks for confirmation and then deletes
            // whatever DownloadQueue holds.
            if (showingDownloading) {
                if (loadingFragment != null) {
                    loadingFragment.deleteSelected();
                }
            } else {
                if (downloadedFragment != null) {
                    downloadedFragment.deleteSelected();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repositions the floating player window each time this screen resumes.
        FloatPlayerWindow.getInstance().updateWindowPosition(true);
    }


}
