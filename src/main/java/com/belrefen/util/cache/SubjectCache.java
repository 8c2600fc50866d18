/*
 * Keeps the server's raw subject and home response text in files under a "request" disk-cache
 * directory and rebuilds subject lists from it. loadSubjects parses the cached "subjects" file and
 * falls back to two parallel resource arrays of default ids and names when nothing parses.
 * getSubjects prefers the list held by UserInfo. Only when that list is null does it build copies
 * of the loaded subjects whose ids appear in UserInfo's comma-separated visible-id string, in that
 * string's order.
 */
package com.belrefen.util.cache;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.belrefen.account.Subject;
import com.belrefen.account.UserInfo;
import com.belrefen.common.util.FileUtil;
import com.sylera.snail.cpa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SubjectCache {
	public static final boolean saveSubjects(final Context context,
			final String responseStr) {
		// The result is FileUtil's write flag. The "subjects" name must match the file that
		// loadSubjects reads.
		return FileUtil.writeStringToFile(new File(getCacheDir(context),
				"subjects"), responseStr);
	}

	public static final boolean saveHome(final Context context,
			final String responseStr) {
		// Nothing in this class reads the "home" file back.
		return FileUtil.writeStringToFile(new File(getCacheDir(context),
				"home"), responseStr);
	}

	public static final List<Subject> loadSubjects(final Context context) {
		List<Subject> subjectList = null;

		String fileStr = FileUtil.readFileToString(new File(
				getCacheDir(context), "subjects"));

		// Missing or empty file text skips parsing, so the list stays null and the defaults below
		// apply.
		if (!TextUtils.isEmpty(fileStr)) {
			subjectList = Subject.parseSubjects(fileStr);
		}

		// This branch is also reached when parseSubjects returns null. A parsed but empty list is
		// returned as it is.
		if (subjectList == null) {// 使用默认的科目
			Resources resources = context.getResources();
			String[] subjectNames = resources
					.getStringArray(R.array.gen_default_subject_names);
			int[] subjectIds = resources
					.getIntArray(R.array.gen_default_subject_ids);
			subjectList = new ArrayList<Subject>();

			// The loop runs over the id array, so the names array needs at least as many entries.
			for (int i = 0; i < subjectIds.length; i++) {
				subjectList.add(new Subject(subjectIds[i], subjectNames[i]));
			}
		}

		return subjectList;
	}

	public static final File getCacheDir(final Context context) {
		return FileUtil.getDiskCacheDir(context, "request");
	}

	public static final List<Subject> getSubjects(Context context) {
		List<Subject> subjects = UserInfo.getInstance().getSubjects();
		// An empty but non-null UserInfo list still reaches loadSubjects, but the branch below
		// only builds when subjects is null, so the empty list is returned unchanged.
		if (subjects == null || subjects.size() <= 0) {
			List<Subject> subjectList = SubjectCache.loadSubjects(context);
			// With nothing loaded, the result is null rather than an empty list.
			if (subjectList == null || subjectList.size() < 1) {
				subjects = null;
			} else {
				if (subjects == null) {
					String seeIDs = UserInfo.getInstance().getSeeSubjectIds();
					subjects = new ArrayList<Subject>();
					// Each entry must parse as an integer or Integer.valueOf throws. Example:
					// "3,1" against loaded ids [1,2,3] yields copies of subject 3 and then subject
					// 1.
					String[] seeIdArray = seeIDs.split(",");
					if (seeIdArray != null && seeIdArray.length > 0) {
						for (int index = 0; index < seeIdArray.length; index++) {
							for (int i = 0; i < subjectList.size(); i++) {
								if (Integer.valueOf(seeIdArray[index]) == subjectList
										.get(i).getSubjectId()) {
									// A new Subject carrying only the name and id, so edits to it
									// leave the loaded list untouched.
									Subject subject = new Subject();
									subject.setName(subjectList.get(i)
											.getName());
									subject.setSubjectId(subjectList.get(i)
											.getSubjectId());
									subjects.add(subject);
								}

							}
						}
					}

				}

			}
		}
		return subjects;
	}
}
