/*
 * Holds the currently selected course in a lazily created singleton that the course screens read,
 * and launches the course screen for a chosen course.
 */
package com.belrefen.course.manager;

import android.app.Activity;

import com.belrefen.home.entity.CourseInfo;
import com.sylera.snail.cpa.CourseActivity;

public class CourseSelector {
    private static CourseSelector instance;
    private CourseInfo course;
    public String liveRoomUrl;

    private CourseSelector() {
    }

    public static CourseSelector getInstance() {
        synchronized (CourseSelector.class) {
            if (null == instance) {
                instance = new CourseSelector();
            }
        }

        return instance;
    }

    public void setCourse(CourseInfo course) {
        this.course = course;
    }

    /**
     * 进入课程详情
     *
     * @param ci
     *            课程
     * @param activity
     *            from
     */
    public void openCourse(CourseInfo ci, Activity activity) {
        // Null input is ignored and keeps the previous selection. Otherwise the course is stored
        // before launching, so the new screen can read it, with code 302 for big courses and 300
        // for others.
        if (null == ci || null == activity) {
            return;
        }
        course = ci;
        if (ci.isBig()) {
            CourseActivity.launch(activity, (short) 302);
        } else {
            CourseActivity.launch(activity, (short) 300);
        }
    }

    public CourseInfo getCourse() {
        return course;
    }
}
