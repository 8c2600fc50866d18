/*
 * Models one course from the server. It is filled by the JSON constructor, by parse on an existing
 * instance, or by parseBasic, which sets only the id, name and thumbnail. The constructor and
 * parse read the same keys and then build the teacher and courseware lists. Each CoursePart gets
 * this course's purchase flag, id and subject. parse does not read subject_id or subject_name, so
 * those values come from earlier setter calls or from earlier state.
 */
package com.belrefen.home.entity;

import com.belrefen.common.util.DateUtil;
import com.belrefen.course.model.CoursePart;
import com.belrefen.course.model.Teacher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseInfo implements Serializable {

    private long courseId;
    private int qrcodeType;
    private String qrcode;
    private String qrcodeTypeName;
    private String qrcodeMoreInfo;
    private String name;
    private String typeName;
    private String contentUrl;
    private String shareUrl;
    private int partNum;
    //科目id
    private int subjectId;
    private String subjectName;
    private String thumb;
    private double price;
    private double offerPrice;
    //是否购买，0：未购买，1：已购买
    private boolean hasBuy;
    private String classes;
    private String showPrice;
    private int buyNum;
    private int nowStudy;
    //是否推荐：1，0
    private int isTj;
    //是否是免费：1是
    private int isFree;
    private int courseType;

    /**
     * Created only when course_ware_info holds at least one entry; otherwise it stays null, or
     * after parse it keeps its earlier list.
     */
    private List<CoursePart> courseWares;

    /**
     * True only when courseType is 2; this is a separate value from the is_free flag that isFree()
     * checks.
     */
    public Boolean isFreeCourseType() {
        return courseType == 2;
    }

    public int getCourseType() {
        return courseType;
    }

    private int studentsNum;
    private boolean isBig;
    private String thumbUrl;
    /**
     * Stored in seconds as read from the server; getDateRange scales them to milliseconds before
     * formatting.
     */
    private long startDate, endDate;
    private List<Teacher> teachers;

    /**
     * Each bound is multiplied by 1000 before formatting, e.g. a startDate of 90 becomes 90000 ms,
     * and the two formatted strings are joined by a single hyphen; an unset date is passed as 0
     * ms.
     */
    public String getDateRange() {

        return DateUtil.formatDotDate(startDate * 1000L) + "-" + DateUtil
                .formatDotDate(endDate * 1000L);
    }

    public CourseInfo() {

    }

    /**
     * optDouble yields NaN for a missing price or offerprice, while missing ints and longs become
     * 0 and missing strings become empty, so absent keys never throw.
     */
    public CourseInfo(JSONObject data) {
        courseId = data.optLong("course_id");
        qrcodeType = data.optInt("qcode_type");
        qrcode = data.optString("qcode");
        qrcodeTypeName = data.optString("qcode_type_name");
        qrcodeMoreInfo = data.optString("qcode_moreinfo");
        name = data.optString("name");
        // typeName reads the same qcode_type_name key as qrcodeTypeName, so the two hold the same
        // text.
        typeName = data.optString("qcode_type_name");
        contentUrl = data.optString("content_url");
        shareUrl = data.optString("share_url");
        partNum = data.optInt("part_num");
        subjectId = data.optInt("subject_id");
        subjectName = data.optString("subject_name");
        thumb = data.optString("app_thumb");
        studentsNum = data.optInt("studentsnum");
        price = data.optDouble("price");
        offerPrice = data.optDouble("offerprice");

        startDate = data.optLong("start_date");
        endDate = data.optLong("end_date");
        buyNum = data.optInt("buy_num");
        nowStudy = data.optInt("now_study");
        classes = data.optString("classes");
        showPrice = data.optString("show_price");
        // has_buy and is_big count as true only when they equal exactly 1; any other number or a
        // missing key gives false.
        hasBuy = data.optInt("has_buy") == 1;
        isBig = data.optInt("is_big") == 1;
        isTj = data.optInt("is_tj");
        isFree = data.optInt("is_free");
        courseType = data.optInt("course_type");
        // thumbUrl and thumb both come from app_thumb here, but parseBasic refreshes only
        // thumbUrl.
        thumbUrl = data.optString("app_thumb");
        // Entries that are not JSON objects are skipped; when the array is absent or empty,
        // teachers stays null rather than empty, so callers must check for null.
        JSONArray arr = data.optJSONArray("teacher_info");
        if (arr != null && arr.length() > 0) {
            teachers = new ArrayList<>();
            JSONObject _item;
            for (int i = 0; i < arr.length(); i++) {
                _item = arr.optJSONObject(i);
                if (_item != null) {
                    teachers.add(new Teacher(_item));
                }
            }
        }

        // Must run after hasBuy, courseId, subjectId and subjectName are assigned above, because
        // each part copies them; for a purchased course every part is marked finished.
        JSONArray courseArr = data.optJSONArray("course_ware_info");
        if (courseArr != null && courseArr.length() > 0) {

            courseWares = new ArrayList<>();
            JSONObject _item;
            for (int i = 0; i < courseArr.length(); i++) {

                _item = courseArr.optJSONObject(i);
                if (_item != null) {
                    CoursePart coursePart = new CoursePart(_item);
                    coursePart.setFinished(hasBuy);
                    coursePart.setCourseId(courseId);
                    coursePart.setSubjectId(subjectId);
                    coursePart.setSubjectName(subjectName);
                    courseWares.add(coursePart);
                }
            }
        }
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * Reads the same keys as the constructor except subject_id and subject_name, so each
     * CoursePart gets whatever setSubjectId and setSubjectName stored before this call. The
     * teacher and courseware lists are replaced only when the new arrays are non-empty; otherwise
     * the earlier lists stay.
     */
    public void parse(JSONObject data) {
        courseId = data.optLong("course_id");
        qrcodeType = data.optInt("qcode_type");
        qrcode = data.optString("qcode");
        qrcodeTypeName = data.optString("qcode_type_name");
        qrcodeMoreInfo = data.optString("qcode_moreinfo");
        name = data.optString("name");
        typeName = data.optString("qcode_type_name");
        contentUrl = data.optString("content_url");
        shareUrl = data.optString("share_url");
        partNum = data.optInt("part_num");
        thumb = data.optString("app_thumb");
        studentsNum = data.optInt("studentsnum");
        price = data.optDouble("price");
        offerPrice = data.optDouble("offerprice");

        startDate = data.optLong("start_date");
        endDate = data.optLong("end_date");
        buyNum = data.optInt("buy_num");
        nowStudy = data.optInt("now_study");
        classes = data.optString("classes");
        showPrice = data.optString("show_price");
        hasBuy = data.optInt("has_buy") == 1;
        isBig = data.optInt("is_big") == 1;
        isTj = data.optInt("is_tj");
        isFree = data.optInt("is_free");
        courseType = data.optInt("course_type");
        thumbUrl = data.optString("app_thumb");
        JSONArray arr = data.optJSONArray("teacher_info");
        if (arr != null && arr.length() > 0) {
            teachers = new ArrayList<>();
            JSONObject _item;
            for (int i = 0; i < arr.length(); i++) {
                _item = arr.optJSONObject(i);
                if (_item != null) {
                    teachers.add(new Teacher(_item));
                }
            }
        }

        JSONArray courseArr = data.optJSONArray("course_ware_info");
        if (courseArr != null && courseArr.length() > 0) {
            courseWares = new ArrayList<>();
            JSONObject _item;
            for (int i = 0; i < courseArr.length(); i++) {
                _item = courseArr.optJSONObject(i);
                if (_item != null) {
                    CoursePart coursePart = new CoursePart(_item);
                    coursePart.setFinished(hasBuy);
                    coursePart.setCourseId(courseId);
                    coursePart.setSubjectId(subjectId);
                    coursePart.setSubjectName(subjectName);
                    courseWares.add(coursePart);
                }
            }
        }
    }

    /**
     * Changes only this flag; CoursePart objects already built keep the finished state they were
     * given during parsing.
     */
    public void setHasBuy(boolean hasBuy) {
        this.hasBuy = hasBuy;
    }

    public boolean isFree() {
        return 1 == isFree;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    /**
     * Updates only the id, name and thumbUrl, and leaves every other field as it was, including
     * thumb.
     */
    public void parseBasic(JSONObject data) {
        courseId = data.optLong("course_id");
        name = data.optString("name");
        thumbUrl = data.optString("app_thumb");
    }

    public int getQrcodeType() {
        return qrcodeType;
    }

    public String getName() {
        return name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getQrcodeTypeName() {
        return qrcodeTypeName;
    }

    public String getQrcodeMoreInfo() {
        return qrcodeMoreInfo;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public double getPrice() {
        return price;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    public int getBuyNum() {
        return buyNum;
    }

    public String getShowPrice() {
        return showPrice;
    }

    public String getClasses() {
        return classes;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean getHasBuy() {
        return this.hasBuy;
    }

    public boolean isBig() {
        return this.isBig;
    }

    /**
     * Returns the same flag as getHasBuy.
     */
    public boolean isPurchased() {
        return this.hasBuy;
    }

    public int getPartNum() {
        return partNum;
    }

    public int isTj() {
        return this.isTj;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public List<CoursePart> getCourseWares() {
        return courseWares;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public int getNowStudy() {
        return nowStudy;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
