/*
 * Shows finished downloads in one RecyclerView, filtered by two tab rows: a type row (knowledge or
 * course) and a subject row. Both TabLayouts report to onTabSelected, which finds the subject ID
 * and calls refreshTaskList to filter the matching caller-supplied list and attach the matching
 * adapter. Item actions from the adapters arrive in onEvent as short codes: open a course, open or
 * fetch a PDF, play a saved audio file or offer to download it again, and record a selection.
 * PdfDownloader reports back through the DownloadCallback methods, which read the pendingDocTask
 * and pdfLoader fields set in onEvent. addTask and onTaskDeleted keep the two backing lists in
 * step as downloads finish or are removed.
 */
package com.belrefen.download.ui;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.SimpleRecyclerAdapter;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.download.DownloadCallback;
import com.belrefen.course.download.PdfDownloader;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.download.DownloadManager;
import com.belrefen.download.adapter.AudioDownloadAdapter;
import com.belrefen.download.adapter.YetKnowledgeAudioAdapter;
import com.belrefen.download.model.DownloadInfo;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.home.main.AudioPlayerController;
import com.belrefen.media.pdf.PDFReaderActivity;
import com.belrefen.util.cache.SubjectCache;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ValidFragment lint check is suppressed because this fragment has a constructor that takes
 * arguments; the empty constructor leaves both task lists null.
 */
@SuppressLint("ValidFragment")
public class DownloadedFragment extends BaseDownloadListFragment implements TabLayout.OnTabSelectedListener, DownloadCallback {

    /**
     * Subjects from SubjectCache. The selected subject tab's position is used as an index into
     * this list in onTabSelected and addTask.
     */
    private List<Subject> subjects;

    /**
     * Set by event 21 (play) and event 22 (select). It is used to redraw the previously chosen row
     * and by the confirm dialog that restarts a download.
     */
    private DownloadInfo selectedTask;//当前点击的下载任务

    /**
     * Shown when type tab 1 (course) is selected. Only one of the two adapters is attached to
     * recyclerView at a time.
     */
    protected AudioDownloadAdapter courseAdapter;
    private YetKnowledgeAudioAdapter knowledgeAdapter;

    private TabLayout typeTabs;

    private TabLayout subjectTabs;
    /**
     * The order of these titles fixes what the type tab positions mean: position 0 is knowledge,
     * position 1 is course. refreshTaskList and addTask both rely on this.
     */
    private final int[] tabTitles = new int[]{R.string.down_knowledge, R.string.down_course};
    /**
     * Holds type 3 tasks and courseTasks holds type 2 tasks, as sorted by addTask. The constructor
     * stores both lists as given, so adding and removing here changes the caller's lists.
     */
    private List<DownloadInfo> knowledgeTasks;
    private List<DownloadInfo> courseTasks;
    // 文档下载器
    private PdfDownloader pdfLoader;

    // 文档信息
    private DownloadInfo pendingDocTask;
    /**
     * An overlay that swallows clicks so the tabs cannot be used. setInterceptShown toggles it.
     */
    private View interceptView;

    public DownloadedFragment() {
    }

    public DownloadedFragment(List<DownloadInfo> knowledgeTasks, List<DownloadInfo> courseTasks) {
        this.knowledgeTasks = knowledgeTasks;
        this.courseTasks = courseTasks;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_download_fm;
    }

    @Override
    public void initViews() {
        emptyView = rootView.findViewById(R.id.gen_empty_layout);
        View v = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (15 * AppInfo.density));
        v.setLayoutParams(params);

        // The title colour comes from selection state: the negative attr matches "not selected"
        // and uses gen_txt_title, while selected uses gen_subject_selected.
        int[] colors = new int[]{getResources().getColor(R.color.gen_txt_title), getResources().getColor(R.color.gen_subject_selected)};
        int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_selected};

        // 课程类型
        float density = getResources().getDisplayMetrics().density;
        Resources resources = getResources();
        LinearLayout.LayoutParams playout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * 25));

        typeTabs = (TabLayout) rootView.findViewById(R.id.down_tab_audio_type);
        // Tabs are cleared first so that running initViews again does not add duplicates.
        typeTabs.removeAllTabs();

        int len = tabTitles.length;
        for (int i = 0; i < len; i++) {
            TextView titleView = new TextView(activity);
            titleView.setText(getString(tabTitles[i]));
            titleView.setTextColor(new ColorStateList(states, colors));
            titleView.setLayoutParams(playout);
            titleView.setPadding((int) (density * 15), 0, (int) (density * 15), 0);
            titleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.know_sel_tab_app_color_circle_bg));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Only the first title starts selected, which matches position 0 as the starting type.
            if (i == 0) {
                titleView.setSelected(true);
            }
            titleView.setGravity(Gravity.CENTER);
            TabLayout.Tab tab = typeTabs.newTab();
            tab.setCustomView(titleView);
            typeTabs.addTab(tab);
        }
        // The listener is attached only after the type tabs are added. Adding the first tab
        // auto-selects it, and with no listener yet, no refresh runs before recyclerView and the
        // adapters exist.
        typeTabs.setOnTabSelectedListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.gen_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Both adapters start with no items; refreshTaskList fills them through setItems. Setting
        // this fragment as the UI listener is how item actions reach onEvent.
        courseAdapter = new AudioDownloadAdapter(null);
        courseAdapter.setUiEventListener(this);
        knowledgeAdapter = new YetKnowledgeAudioAdapter(null);
        knowledgeAdapter.setUiEventListener(this);

        subjectTabs = (TabLayout) rootView.findViewById(R.id.down_tab_subjects);
        // This listener is set before the subject tabs are added, so auto-selecting the first
        // subject tab already triggers onTabSelected and loads its list.
        subjectTabs.setOnTabSelectedListener(this);
        subjects = SubjectCache.getSubjects(activity);

        if (subjects == null) {
            subjects = new ArrayList<>();
        }
        // With no subjects, the tab row is hidden and the empty view is shown; no list is ever
        // loaded.
        if (subjects.size() < 1) {
            subjectTabs.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            subjectTabs.removeAllTabs();
            subjectTabs.setVisibility(View.VISIBLE);
            int selectID = 0;
            int sH = resources.getDimensionPixelSize(R.dimen.gen_height_titlebar);

            len = subjects.size();
            Subject subject;
            for (int i = 0; i < len; i++) {
                subject = subjects.get(i);
                // Null entries get no tab.
                if (subject != null) {

                    TextView titleView = new TextView(activity);
                    titleView.setText(subject.getName());
                    titleView.setTextColor(resources.getColor(R.color.gen_txt_title));
                    titleView.setHeight(sH);
                    titleView.setBackgroundResource(R.drawable.gen_sel_select_subject);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    titleView.setGravity(Gravity.CENTER);
                    // The user's current subject becomes the starting tab. If none matches, tab 0
                    // is used; if several match, the last one wins.
                    if (subject.getSubjectId() == UserInfo.getInstance().getSubjectId()) {
                        selectID = i;
                    }
                    TabLayout.Tab tab = subjectTabs.newTab();
                    tab.setTag(subject);
                    tab.setCustomView(titleView);
                    subjectTabs.addTab(tab);

                }
            }
            // Selecting a tab other than the auto-selected first one fires onTabSelected again
            // with that subject.
            subjectTabs.getTabAt(selectID).select();
        }

        interceptView = rootView.findViewById(R.id.down_vw_intercept_tablayout_click);
        // Starts hidden so the tabs can be clicked at first.
        interceptView.setVisibility(View.GONE);
        interceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不处理点击事件 - 用于禁用tab
            }
        });
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Subject tabs carry their Subject as a tag, and type tabs carry none. For a type tab, the
        // subject comes from the currently selected subject tab. For example, picking type tab 1
        // while subject tab 2 is selected calls refreshTaskList with subjects.get(2)'s ID against
        // the course list.
        Object obj = tab.getTag();
        if (obj != null && obj instanceof Subject) {
            refreshTaskList(((Subject) obj).getSubjectId());
        } else {
            int selectPosition = 0;
            if (subjectTabs != null) {
                selectPosition = subjectTabs.getSelectedTabPosition();
            }
            if (subjects != null && subjects.size() > 0 && subjects.size() > selectPosition) {
                Subject subject = subjects.get(selectPosition);
                if (subject != null) {
                    refreshTaskList(subject.getSubjectId());
                }
            }

        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Builds a new list each time from the backing list of the selected type, keeping tasks whose
     * subject ID equals subjectId. For example, for subjectId 5 and courseTasks with subjects 5, 7
     * and 5, the course adapter gets two items. IDs below 1 are ignored. Any exception is
     * swallowed, which leaves the view unchanged.
     */
    private void refreshTaskList(int subjectId) {
        if (subjectId < 1) {
            return;
        }
        try {
            List<DownloadInfo> items = new ArrayList<>();
            switch (typeTabs.getSelectedTabPosition()) {
                case 1:
                    for (DownloadInfo task : courseTasks) {
                        if (task.getSubjectId() == subjectId) {
                            items.add(task);
                        }
                    }
                    courseAdapter.setItems(items);
                    recyclerView.setAdapter(courseAdapter);
                    break;
                case 0:
                default:
                    for (DownloadInfo task : knowledgeTasks) {
                        if (task.getSubjectId() == subjectId) {
                            items.add(task);
                        }
                    }
                    knowledgeAdapter.setItems(items);
                    recyclerView.setAdapter(knowledgeAdapter);
                    break;

            }
            // The empty view tracks the filtered result, not the size of the backing list.
            if (items.size() < 1) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Type 2 goes to courseTasks, type 3 to knowledgeTasks, and any other type is not stored. The
     * screen shows a filtered list built in refreshTaskList, so storing the task is not enough. It
     * is also appended to the attached adapter's items, but only when the selected subject matches
     * the task and the type tab (1 for type 2, 0 for type 3) matches its type.
     */
    public final void addTask(DownloadInfo task) {
        try {
            if (task.getType() == 2) {
                courseTasks.add(task);
            } else if (task.getType() == 3) {
                knowledgeTasks.add(task);
            }

            // If nothing has been loaded yet, no adapter is attached, and the task is only stored.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && subjectTabs != null) {
                int index = subjectTabs.getSelectedTabPosition();
                if (subjects != null && subjects.size() > 0 && subjects.size() > index) {
                    Subject subject = subjects.get(index);
                    if (subject != null) {
                        if (subject.getSubjectId() == task.getSubjectId()) {

                            boolean show = false;

                            if (typeTabs.getSelectedTabPosition() == 1 && task.getType() == 2) {
                                show = true;
                            } else if (typeTabs.getSelectedTabPosition() == 0 && task.getType() == 3) {
                                show = true;
                            }
                            if (show) {

                                SimpleRecyclerAdapter ada = (SimpleRecyclerAdapter) adapter;
                                List<DownloadInfo> items = ada.getItems();
                                if (items != null) {
                                    items.add(task);
                                    ada.notifyDataSetChanged();
                                    emptyView.setVisibility(View.GONE);
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The event codes handled are: 9 shows a toast after a repeat download succeeds, 19 opens a
     * course, 20 opens a PDF, 21 plays a saved audio file, and 22 only records the selected task.
     * Any other code is ignored.
     */
    @Override
    protected void onEvent(final short eventCode, final Object... args) {
        switch (eventCode) {
            case 9:
                showToast(R.string.down_hint_again_down_success);
                break;

            case 19:
                if (args.length >= 1) {
                    // The network is checked before anything else, so offline taps only show a
                    // toast.
                    if (!StringUtil.isNetworkAvailable(activity)) {
                        showToast(R.string.gen_network_error);
                        return;
                    }
                    // args[0] must be a Long course ID. A CourseInfo holding only that ID is
                    // stored in the CourseSelector singleton before CourseActivity is launched.
                    long courseId = (Long) args[0];
                    CourseInfo course = new CourseInfo();
                    course.setCourseId(courseId);
                    CourseSelector.getInstance().setCourse(course);
                    CourseActivity.launch(activity, (short) 300);
                }
                break;

            case 20:
                if (args.length >= 1) {
                    Object oi = args[0];
                    if (oi instanceof DownloadInfo) {
                        pendingDocTask = (DownloadInfo) oi;
                        // A new downloader is made on every tap. pendingDocTask and pdfLoader are
                        // kept so that onComplete can open the file and title it with the part
                        // name.
                        pdfLoader = new PdfDownloader(activity);
                        pdfLoader.setListener(this);
                        pdfLoader.setUrl(pendingDocTask.getPdfUrl());
                        // A PDF already on disk opens directly without a network check. Otherwise
                        // the download starts only when a network is available.
                        if (pdfLoader.isDownloaded()) {
                            PDFReaderActivity.open(activity, pdfLoader.getFilePath(), pendingDocTask.getPartName());
                        } else {
                            boolean networkReady = StringUtil.isNetworkAvailable(activity);
                            if (networkReady) {
                                pdfLoader.startDownload();
                            } else {
                                showToast(R.string.gen_network_error);
                            }
                        }

                    }
                }
                break;
            case 21:

                // Requires at least three arguments, although only args[0] (the task) and args[1]
                // (the clicked view) are read.
                if (args.length >= 3) {
                    Object oi = args[0];
                    if (oi instanceof DownloadInfo) {

                        //将上一个选中的位置更新
                        if (selectedTask != null && selectedTask != oi) {
                            try {
                                SimpleRecyclerAdapter ada = (SimpleRecyclerAdapter) recyclerView.getAdapter();
                                if (ada != null) {
                                    int index = ada.getItems().indexOf(selectedTask);
                                    ada.notifyItemChanged(index);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        selectedTask = (DownloadInfo) oi;
                        String ivKey = selectedTask.getKeyIv();
                        // A task without the key-IV string is recorded as selected but not played.
                        if (StringUtil.isEmpty(ivKey)) {
                            return;
                        }

                        String filePath = selectedTask.getFileSavePath();
                        File f = new File(filePath);
                        boolean exist = f.exists();

                        // The saved file must exist and be non-empty; a zero-length file is
                        // treated as missing.
                        if (exist && f.length() > 0) {
                            View v = (View) args[1];
                            // The player gets the file path, the key-IV string and the part name,
                            // and playOnLoad is set right after the call.
                            AudioPlayerController.getInstance().playMedia(filePath, ivKey, selectedTask.getPartName());
                            AudioPlayerController.getInstance().playOnLoad = true;
                            // A tapped ImageView is bound as the play button; any other view is
                            // bound as the whole row.
                            if (v instanceof ImageView) {
                                AudioPlayerController.getInstance().bindPlayButtonState((ImageView) v, true);
                            } else {
                                AudioPlayerController.getInstance().bindItemView(v, true);
                            }
                        } else {
                            // The player's course, chapter, section and lesson IDs are zeroed
                            // whenever the saved file is missing or empty, whether or not Wi-Fi is
                            // on.
                            AudioPlayerController.getInstance().courseId = 0;
                            AudioPlayerController.getInstance().chapterId = 0;
                            AudioPlayerController.getInstance().sectionId = 0;
                            AudioPlayerController.getInstance().lessonId = 0;
                            boolean wifi = StringUtil.isWifi(activity);
                            // Downloading again is offered only on Wi-Fi; on any other connection
                            // only a toast is shown.
                            if (wifi) {
                                new ConfirmDialogFragment().setMessage(getString(R.string.down_hint_media_not_exits)).setListener(new ConfirmDialogFragment.ConfirmListener() {

                                    @Override
                                    public void onConfirm() {
                                        // Progress is reset to 0 before the task is handed to
                                        // resumeTask, with this fragment as the callback.
                                        selectedTask.setProgress(0);
                                        DownloadManager.getInstance().resumeTask(selectedTask, DownloadedFragment.this);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                }).show(getFragmentManager());

                            } else {
                                showToast(R.string.down_hint_medio_res_not_exist);
                            }

                        }

                    }
                }
                break;
            case 22:
                if (args.length >= 1) {
                    Object model = args[0];
                    if (model != null && model instanceof DownloadInfo) {
                        selectedTask = (DownloadInfo) model;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocked() {
    }

    /**
     * Called when the downloader finds no document; shows the course_no_have_doucment message and
     * drops the pending task.
     */
    @Override
    public void onReady() {
        showToast(R.string.course_no_have_doucment);
        pendingDocTask = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The part name is read before pendingDocTask is cleared; if it is already null, the PDF opens
     * with an empty title. pdfLoader is cleared after opening, so a repeated completion does
     * nothing.
     */
    @Override
    public void onComplete() {
        String lessonName = "";
        if (pendingDocTask != null) {
            lessonName = pendingDocTask.getPartName();
            pendingDocTask = null;
        }
        if (pdfLoader != null) {
            PDFReaderActivity.open(activity, pdfLoader.getFilePath(), lessonName);
            pdfLoader = null;
        }
    }

    /**
     * Only pendingDocTask is cleared here; pdfLoader stays set until the next event 20 replaces
     * it.
     */
    @Override
    public void onFailed() {
        showToast(R.string.course_down_fail);
        pendingDocTask = null;
    }

    /**
     * The flag is inverted: true hides the overlay so the tabs work, and false shows it so tab
     * clicks are swallowed.
     */
    public void setInterceptShown(boolean shown) {
        if (shown) {
            interceptView.setVisibility(View.GONE);
        } else {
            interceptView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the task from its backing list by type; the list the adapter is currently showing is
     * not changed here. remove(Object) matches by equals, so it removes the first equal entry.
     */
    @Override
    protected void onTaskDeleted(DownloadInfo task) {


        if (task != null) {
            if (task.getType() == 2) {
                if (courseTasks.contains(task)) {
                    courseTasks.remove(task);
                }
            } else if (task.getType() == 3) {
                if (knowledgeTasks.contains(task)) {
                    knowledgeTasks.remove(task);
                }
            }
        }

    }

    /**
     * On resume, the attached adapter is told to redraw every row, so rows re-bind to the current
     * player state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
