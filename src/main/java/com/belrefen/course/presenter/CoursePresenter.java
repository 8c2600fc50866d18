/*
 * Sits between a course page and two network requests, turning their responses into view calls and
 * item taps into playback. onRequestDone dispatches on the response code to the timetable or
 * day-live request and, on success, takes that request's token as the decryption key before
 * showing courses, dates, or empty or error states. onItemClick then needs that key, a logged-in
 * user and the canPlay flag to decrypt a live or playback URL into CourseSelector, hand a
 * VideoItem to PlaylistManager, or show a dialog. release clears the view, after which responses
 * are dropped.
 */
package com.belrefen.course.presenter;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import cn.udesk.api.UdeskAPI;

import com.belrefen.account.UserInfo;
import com.belrefen.common.base.ConfirmDialogFragment;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.util.CryptoUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.course.manager.CourseSelector;
import com.belrefen.course.model.CoursePart;
import com.belrefen.course.model.LiveInfo;
import com.belrefen.course.request.DayLiveRequest;
import com.belrefen.course.request.TimetableRequest;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.media.PlaylistManager;
import com.belrefen.media.VideoItem;
import com.belrefen.media.activity.FullScreenMediaActivity;
import com.belrefen.pay.util.CipherKeys;
import com.belrefen.util.http.ResponseCallback;
import com.sylera.snail.cpa.AccountActivity;
import com.sylera.snail.cpa.CourseActivity;
import com.sylera.snail.cpa.R;

import java.util.ArrayList;
import java.util.List;

public class CoursePresenter implements ResponseCallback {

    private CoursePageView         view;
    private DayLiveRequest         liveRequest;
    private TimetableRequest       timetableRequest;

    /**
     * Decryption key for stored URLs, set through setKey or from a request token; its two halves
     * are passed separately to CryptoUtil.decrypt.
     */
    private String key;
    /**
     * Gate set by setCanPlay; while false, taps by logged-in users do nothing.
     */
    private boolean canPlay;

    /**
     * Call when the page goes away: a null view makes later onRequestDone calls return early, and
     * both requests are handed to StringUtil.cancelTasks.
     */
    public void release() {
        this.view = null;
        StringUtil.cancelTasks(liveRequest, timetableRequest);
    }

    public void setView(CoursePageView view) {
        this.view = view;
    }

    /**
     * onclick of course item
     */
    public void onItemClick(Object item, final Activity activity, FragmentManager fm) {
        // Checks run in order: non-course items are ignored, logged-out users are sent to
        // AccountActivity with action 1 and nothing plays, then canPlay, the key and the live info
        // must all be present.
        if (item == null || !(item instanceof CoursePart)) {
            return;
        }
        if (!UserInfo.getInstance().isLoggedIn()) {
            AccountActivity.launch(activity, (short) 1);
            return;
        }
        if (!canPlay) {
            return;
        }
        CoursePart part = (CoursePart) item;
        final LiveInfo live = part.getLiveInfo();

        // Only parts carrying LiveInfo can be opened here; audio parts of type 2 have no live info
        // and stop at this check.
        if (StringUtil.isEmpty(key) || live == null) {
            return;
        }

        String decryptedUrl = null;
        // The status picks the action; any status other than 1, 3, 4 or 5 does nothing.
        switch (live.getNowStatus()) {
            case 1:
            case 3:
                // The key is split at its midpoint and passed first half then second: a
                // 10-character key gives characters 0-4 and 5-9, a 9-character key gives 4 then 5
                // characters.
                decryptedUrl = CryptoUtil.decrypt(CipherKeys.decode(live
                        .getLiveUrl()),
                        key.substring(0, key.length() / 2), key.substring(key
                                .length() / 2));
                // Only live type 1 appends autoLogin and the nickname as query parameters;
                // Uri.encode keeps spaces or ampersands in the nickname from splitting the query.
                String viewername = live.getLiveType() == 1 ? ("&autoLogin=true&viewername=" + Uri.encode(UserInfo
                        .getInstance().getNickname()))
                        : "";
                // The decrypted URL is cut at its first NUL before the nickname part is appended,
                // then stored in the shared CourseSelector instance before CourseActivity is
                // launched with action 304.
                CourseSelector.getInstance().liveRoomUrl = trimAtNull(decryptedUrl)
                        + viewername;
                CourseActivity.launch(activity, (short) 304);
                break;
            case 4:
                // With an encryption type below 1 the playback URL is decrypted the same way as
                // the live URL; otherwise the source id serves as both URL and local path and
                // plays in the full-screen player.
                if (live.getEncType() < 1) {
                    decryptedUrl = CryptoUtil.decrypt(CipherKeys.decode(live
                            .getPlaybackUrl()),
                            key.substring(0, key.length() / 2), key
                                    .substring(key.length() / 2));
                    CourseSelector.getInstance().liveRoomUrl = trimAtNull(decryptedUrl);
                    CourseActivity.launch(activity, (short) 304);
                } else {
                    VideoItem videoItem = new VideoItem();
                    videoItem.setLiveId(live.getLiveId());
                    videoItem.setUrl(live.getSourceId());
                    videoItem.setLocalPath(live.getSourceId());
                    videoItem.setEncType(live.getEncType());
                    videoItem.setPlayUrl(part.getName());
                    videoItem.setTitle(part.getName());
                    videoItem.courseId = part.getCourseId();
                    videoItem.setLocal(true);
                    // The playlist is replaced, not appended to, so it holds only this one item
                    // when the full-screen player starts.
                    PlaylistManager.getInstance().items = new ArrayList<VideoItem>();
                    PlaylistManager.getInstance().items.add(videoItem);

                    // A showing floating player is hidden and its flag cleared before the
                    // full-screen player opens.
                    if (FloatPlayerWindow.getInstance().isShowing()) {
                        FloatPlayerWindow.getInstance().hideWindow();
                        FloatPlayerWindow.getInstance().setShowing(false);
                    }
                    FullScreenMediaActivity.launch(activity, (short) 0);
                }
                break;
            case 5:
                // Status 5 only offers a confirmation dialog; confirming opens a UdeskAPI chat for
                // the current user and cancelling does nothing.
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setMessage(activity.getString(R.string.live_end_confirm))
                        .setListener(new ConfirmDialogFragment.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                UdeskAPI.openChat(activity,
                                        UserInfo.getInstance());
                            }

                            @Override
                            public void onCancel() {
                            }
                        }).show(fm);
                break;
        }
    }

    /** Cuts the string at the first '\0' character. */
    private String trimAtNull(String string) {
        // Null or empty input returns null. Otherwise characters are copied until one whose hash
        // code is 0, which for a Character is the NUL char, so "ab\0cd" becomes "ab" and a string
        // without NUL comes back whole.
        if (!StringUtil.isEmpty(string)) {
            StringBuffer buffer = new StringBuffer();
            for (char chs : string.toCharArray()) {
                if (Character.valueOf(chs).hashCode() == 0) {
                    break;
                }
                buffer.append(chs);
            }
            return buffer.toString();
        }
        return null;
    }

    /**
     * receive the key used to decrypt course urls when playing a course item.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * display list to page
     */
    public void displayCourses(List<CoursePart> courseParts) {
        // Requires a view set through setView and not yet released, since the view is used without
        // a null check.
        view.showCourses(courseParts);
    }

    @Override
    public void onRequestDone(short requestAction) {
        // A null view means release already ran or no view was set, so late responses are ignored.
        if (view == null)
            return;

        // Both the response code and the error type are derived from the single action value
        // through JsonApiRequest helpers.
        short code = JsonApiRequest.getCode(requestAction);
        short error = JsonApiRequest.getErrorType(requestAction);
        switch (code) {
            case 602:
                view.showProgress();
                if (timetableRequest != null) {
                    // Error 0 shows today's courses or the empty state, then the date map, and
                    // returns; 12288 shows empty, and 8192 shows error plus empty and returns.
                    // Every error except 0 and 8192 then reaches the logged-out check below.
                    switch (error) {
                        case 0:
                            List<CoursePart> items = timetableRequest
                                    .getTodayCourses();
                            // The token replaces the key only on success, so a failed refresh
                            // leaves the previous key in place.
                            key = timetableRequest.getToken();
                            if (items != null && items.size() > 0) {
                                view.showCourses(items);
                            } else {
                                view.showEmpty();
                            }
                            view.showDates(timetableRequest.getResult());
                            return;
                        case 12288:
                            view.showEmpty();
                            break;
                        case 8192:
                            view.showError();
                            view.showEmpty();
                            return;
                    }
                    // A logged-out request shows the error state; otherwise the request's message
                    // is shown.
                    if (timetableRequest.loggedOut) {
                        view.showError();
                    } else {
                        view.showMessage(timetableRequest.message);
                    }
                }
                break;
            case 605:
                view.showProgress();
                if (liveRequest != null)
                    switch (error) {
                        case 0:
                            List<CoursePart> items = liveRequest.getResult();
                            key = liveRequest.getToken();
                            if (items == null) {
                                view.showEmpty();
                                return;
                            }

                            view.showCourses(items);
                            break;
                        default:
                            view.showEmpty();
                            view.showMessage(liveRequest.message);
                            break;
                    }
                break;
        }
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

}
