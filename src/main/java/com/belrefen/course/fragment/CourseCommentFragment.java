package com.belrefen.course.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrefen.common.adapter.ViewListAdapter;
import com.belrefen.common.base.BaseFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.model.Appraisal;
import com.belrefen.course.request.AppraisalRequest;
import com.belrefen.home.entity.CourseInfo;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.R;

import java.util.List;

public class CourseCommentFragment extends BaseFragment  implements ResponseCallback{
    private ViewListAdapter adapter ;
    private AppraisalRequest task;
    private LinearLayout emptyLayout;
    private TextView emptyText;

    /**
     * Does nothing before initViews has created the adapter, and does nothing once comments are
     * shown, so comments load only once.
     */
    public void loadComments(){

        if(null == adapter|| adapter.getCount()>0){
            return;
        }

        CourseInfo ci = CourseSelector.getInstance().getCourse();
        // A missing course, or a course id below 1, never triggers a request.
        if(null == ci || ci.getCourseId() < 1){
            return;
        }

        task = new AppraisalRequest(this, (short) 604, ci.getCourseId());
        task.start();

    }

    @Override
    public void initViews() {
        super.initViews();
        adapter = new ViewListAdapter<>(null,R.layout.course_item_comment);
        emptyLayout =(LinearLayout) rootView.findViewById(R.id.gen_empty_layout);
        emptyText = (TextView)rootView.findViewById(R.id.gen_empty_text);
        emptyText.setText(R.string.course_comment_empty);

        ListView lv = (ListView)rootView.findViewById(R.id.gen_empty_data_container);
        lv.setSelector(R.color.transparent);
        lv.setDivider(null);
        lv.setAdapter(adapter);
    }

    @Override
    public void onRequestDone(short s) {
        final short code = JsonApiRequest.getCode(s);
        final short error = JsonApiRequest.getErrorType(s);
        switch (code){

            case 604:

                // The result is read from the stored task, so a response that arrives with no task
                // is dropped.
                if(null != task){
                    switch (error){
                        case 0:
                            List<Appraisal> list = task.getResult();
                            // A null or empty result clears any old rows and shows the empty
                            // layout.
                            if(null != list && list.size() >0){
                                emptyLayout.setVisibility(View.GONE);
                                adapter.setItems(list);
                            }else {
                                adapter.clear();
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            // On error, rows already shown stay visible. The empty layout appears
                            // only if nothing is shown. The message is shown as a toast in both
                            // cases.
                            if(null == adapter || adapter.getCount() <1){
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                            showToast(task.message);
                            break;
                    }
                }

                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gen_normal_listview;
    }

    @Override
    public void release() {
        // Cancels any comment request still in flight before the base release.
        StringUtil.cancelTasks(task);
        super.release();
    }

}
