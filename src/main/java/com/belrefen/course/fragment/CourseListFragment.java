/*
 * Lists the courses returned by a PackCourseRequest for the course held in CourseSelector,
 * reloading them on each pull to refresh. initViews sets up the list and triggers autoRefresh,
 * which calls onRefresh and then loadCourses, and the answer arrives in onRequestDone under code
 * 600. A single EmptyView footer marks an empty or failed load and is removed before each reload.
 * Tapping a row opens that course through the selector, and leaving clears the selector's course.
 */
package com.belrefen.course.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrefen.common.adapter.WidgetListAdapter;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.request.PackCourseRequest;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.empty.EmptyView;
import com.belrefen.util.http.ResponseCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sylera.snail.cpa.R;

import java.util.List;

public class CourseListFragment extends TitleBarFragment implements
        AdapterView.OnItemClickListener, ResponseCallback,OnRefreshListener {

    private WidgetListAdapter<CourseInfo> adapter;
    private CourseInfo course;
    private PackCourseRequest task;
    private EmptyView footerHelper;
    private ListView listView;
    private SmartRefreshLayout refreshLayout;

    /**
     * Each call replaces task, so onRequestDone reads the result of the latest request.
     */
    private void loadCourses() {
        task = new PackCourseRequest(this, (short) 600,
                course.getCourseId());
        task.start();
    }

    @Override
    public void initViews() {

        super.initViews();
        course = CourseSelector.getInstance().getCourse();
        // With no selected course there is nothing to load, so the screen closes.
        if (null == course) {
            finishActivity();
            return;
        }

        setTitle(R.string.kaoba_good_course);
        createBackButton();

        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.gen_empty_refresh_layout);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(this);

        adapter = new WidgetListAdapter<>(null, R.layout.home_item_list);
        listView = (ListView) contentView.findViewById(R.id.gen_empty_data_container);
        listView.setPadding(0, (int)(15 * AppInfo.density), 0, 0);
        listView.setDivider(null);
        listView.setSelector(R.color.transparent);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        footerHelper = new EmptyView();
        footerHelper.setContext(getActivity());
        footerHelper.buildView();
        // Starts the first load through onRefresh, so the spinner and footer handling match a
        // manual pull.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onRequestDone(short s) {
        final short code = JsonApiRequest.getCode(s);
        final short error = JsonApiRequest.getErrorType(s);
        switch (code) {
            case 600:
                // The refresh spinner stops on every code-600 answer, before any other check.
                this.refreshLayout.finishRefresh();
                if (null == task) {
                    return;
                }
                switch (error) {
                    case 0:
                        List<CourseInfo> list = task.getResult();
                        // A null list shows the empty footer, while a non-null list, even an empty
                        // one, replaces the adapter items.
                        if (null != list) {
                            adapter.setItems(list);
                        } else {
                            listView.addFooterView(footerHelper.getView());
                        }
                        break;
                    // Error type 12288 adds the empty footer and then falls through to default, so
                    // it also shows the task's message as a toast.
                    case 12288:
                        listView.addFooterView(footerHelper.getView());
                    default:
                        showToast(task.message);
                        break;
                }

                break;

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gen_listview;
    }

    @Override
    public boolean canGoBack() {
        StringUtil.cancelTasks(task);

        // Clears the selection held in CourseSelector.
        CourseSelector.getInstance().setCourse(null);

        return super.canGoBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gen_btn_topleft) {
            if (!canGoBack()) {
                return;
            }
            finishActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> p, View c, int pos, long id) {

        Object obj = p.getItemAtPosition(pos);
        // A footer row, whose item is null, and any other non-course item are ignored.
        if (null == obj || !(obj instanceof CourseInfo)) {
            return;
        }

        CourseInfo ci = (CourseInfo)obj;

        CourseSelector.getInstance().openCourse(ci, activity);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Removes the empty footer before reloading, so at most one footer is present after the
        // next answer.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerHelper.getView());
        }
        loadCourses();
    }
}
