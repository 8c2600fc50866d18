/*
 * Callbacks CoursePresenter uses to push course lists, timetable dates, empty and error states and
 * messages to the page.
 */
package com.belrefen.course.presenter;

import com.belrefen.course.model.CoursePart;

import java.util.List;
import java.util.Map;

public interface CoursePageView {

    void showProgress();

    void showEmpty();

    void showError();

    void showDates(Map<String, String> dates);

    void showMessage(String msg);

    void showCourses(List<CoursePart> list);
}
