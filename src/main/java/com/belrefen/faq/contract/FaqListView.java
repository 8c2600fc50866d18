/*
 * Callbacks the list presenter drives while paging questions: clearing, showing pages, empty or
 * offline states, subject choices, the more-pages flag and errors.
 */
package com.belrefen.faq.contract;

import com.belrefen.faq.model.Question;

import java.util.List;

public interface FaqListView {
    void clearList();

    void hideProgress();

    void showEmpty();

    void showNoNetwork();

    void showList(List<Question> qList);

    void showSubjects(String[] subjects, int[] subjectIds);

    void setHasMore(boolean more);

    void showError(String msg);
}
