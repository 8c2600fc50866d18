/*
 * Lets the user choose subjects of interest and saves the choice. initViews marks cached subjects
 * whose ids appear in the user's stored comma-separated id string. A tap flips both the row view
 * and that Subject's flag. The OK button collects selected ids into a comma-terminated string and
 * sends it with ModifySeeSubjectRequest under code 1002. On success the same string is stored in
 * UserInfo and UserStore and the activity finishes.
 */
package com.belrefen.home.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.DividerItemDecoration;
import com.belrefen.common.adapter.HeaderFooterAdapter;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.home.main.SubjectAdapter;
import com.belrefen.home.request.ModifySeeSubjectRequest;
import com.belrefen.user.UserStore;
import com.belrefen.util.cache.SubjectCache;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.R;

import java.util.List;

/**
 * 选择感兴趣的科目，确定后通过接口保存所选科目Id;
 */
public class SelectSubjectFragment extends TitleBarFragment implements HeaderFooterAdapter.OnItemClickListener,
		ResponseCallback {
	private ModifySeeSubjectRequest saveRequest;
	private RecyclerView subjectRecycler;
	/**
	 * Built on each OK click and read again when the save response arrives, so it holds the exact
	 * string that was sent.
	 */
	private StringBuffer selectedIds;
	private List<Subject> subjects;
	private SubjectAdapter subjectAdapter;
	/**
	 * A compile-time constant, so it can serve as a case label in onRequestDone.
	 */
	private final short requestCode = 1002;

	@Override
	public void initViews() {
		super.initViews();
		// String.split drops trailing empty entries, so the stored "3,7," yields ["3","7"]; each
		// entry must parse as an integer or Integer.valueOf throws.
		String[] selectSubject = UserInfo.getInstance().getSeeSubjectIds().split(",");
		subjects = SubjectCache.loadSubjects(activity);
		// Each stored id is compared against every cached subject, and each match is marked
		// selected.
		for (int i = 0; i < selectSubject.length; i++) {
			for (int j = 0; j < subjects.size(); j++) {
				Subject subject = subjects.get(j);
				if (subject.getSubjectId() == Integer.valueOf(selectSubject[i])) {
					subject.setSelected(true);
				}
			}
		}
		subjectRecycler = (RecyclerView) contentView.findViewById(R.id.select_subject_rv);
		subjectRecycler.setLayoutManager(new LinearLayoutManager(activity));
		subjectRecycler.addItemDecoration(new DividerItemDecoration());
		subjectAdapter = new SubjectAdapter(subjects);
		subjectAdapter.setOnItemClickListener(this);
		subjectRecycler.setAdapter(subjectAdapter);
		contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
		selectedIds = new StringBuffer();
	}

	@Override
	public void onItemClick(HeaderFooterAdapter adapter, View view, int position) {
		// The view's state is flipped first and then copied into the model, so both stay in step;
		// position indexes subjects directly.
		view.setSelected(!view.isSelected());
		subjects.get(position).setSelected(view.isSelected());
	}

	@Override
	public void onRequestDone(short rspCode) {
		switch (JsonApiRequest.getCode(rspCode)) {
		// save selected subjects request
		case requestCode:
			switch (JsonApiRequest.getErrorType(rspCode)) {
			case 0:
				// On success the sent string becomes the user's subject ids in memory and in
				// storage.
				UserInfo.getInstance().setSeeSubjectIds(selectedIds.toString());
				UserStore.saveSelectSubjectIds(activity, selectedIds.toString());
				finishActivity();
				break;
			default:
				// Any error type other than 0 shows the server message and keeps the screen open.
				showToast(saveRequest.message);
				break;
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.select_subject_fm;
	}

	@Override
	public void release() {
		super.release();
		if (saveRequest != null) {
			saveRequest = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The buffer is cleared and rebuilt in list order; selected ids 3 and 7 give "3,7,"
			// with a trailing comma.
			selectedIds.setLength(0);
			for (int i = 0; i < subjects.size(); i++) {
				Subject subject = subjects.get(i);
				if (subject.isSelected()) {
					selectedIds.append((subject.getSubjectId() + ","));
				}
			}
			// If nothing is selected, a toast is shown and no request is sent.
			if (TextUtils.isEmpty(selectedIds)) {
				showToast(getString(R.string.please_select_subject));
				return;
			}
			saveRequest = new ModifySeeSubjectRequest(this, selectedIds.toString(), requestCode);
			saveRequest.start();
			break;
		}
	}
}
