/*
 * Callbacks that report a like request's outcome, along with the action string that was sent.
 */
package com.belrefen.faq.contract;

public interface LikeView {
    void onLikeSucceeded(String msg, String action, int allLikeNum);

    void onLikeFailed(String msg, String action, short errType);
}
