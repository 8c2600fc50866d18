/*
 * Callbacks through which the detail presenter ends loading, shows recommended courses or reports
 * errors.
 */
package com.belrefen.faq.contract;

import com.belrefen.home.entity.CourseInfo;

import java.util.List;

public interface FaqDetailView {
    void hideLoading();

    void showRecommend(List<CourseInfo> actList);

    void showError(String msg);
}
